package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.BatchPresence;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Fetches a contact's vCard when the avatar hash in its presence differs from the stored one, and
 * uploads the user's own avatar.
 */
public class VCardMgr implements PacketListener {
    private final static boolean LOCAL_DEBUG = false;
    private final static boolean DISABLE_VCARD = false;

    private static final String LOG_TAG = "GTalkService";

    /**
     * Pixel limit applied to both width and height, used for both upload scaling and stored-avatar
     * validation.
     */
    private final static int AVATAR_DIMENSION_LIMIT   = 96;

    final private static String[] AVATAR_HASH_PROJECTION =
        new String[] {"hash"};

    final private static String AVATAR_HASH_QUERY_SELECTION =
        "contact=?";

    final private static int AVATAR_HASH_COLUMN_INDEX = 0;

    private GTalkConnectionContext mGTalkConnectionContext;

    private ContentResolver mResolver;

    /**
     * Fixed from the connection in init, so init must run before any avatar is read or stored.
     */
    private long mProviderId;
    private long mAccountId;
    private String mUsername;
    private String[] mAvatarHashSelectionArgs;

    private PacketFilter mPresenceFilter;
    private PacketFilter mBatchPresenceFilter;

    /**
     * Users listed here get a broadcast when their avatar is stored. Everyone else only triggers a
     * roster refresh.
     */
    private HashMap<String, String> mAvatarChangedNotificationMap =
                new HashMap<String, String>();

    private Uri mAvatarUri;


    /**
     * Contacts whose VCard is currently being loaded from the server.
     */
    private Map<String, Object> mCurrentlyLoadingList;

    private static final String STR_PHOTO = "photo";

    /**
     * A no-op constructor.
     *
     */
    public VCardMgr() {

    }

    public void init(Context context, GTalkConnectionContext gtcc) {
        mGTalkConnectionContext = gtcc;
        mResolver = context.getContentResolver();
        GTalkConnection conn = mGTalkConnectionContext.getGTalkConnection();

        mProviderId = ImAccountInfo.getProviderId(conn);
        mAccountId = ImAccountInfo.getAccountId(conn);

        mAvatarUri = getAvatarUri(mProviderId, mAccountId);

        // Reused when fetching the avatar hash for contacts, we do this to
        // avoid allocating a new array each time.
        mAvatarHashSelectionArgs = new String[1];

        // Only the keys matter. Values are never read.
        mCurrentlyLoadingList = new HashMap<String, Object>();
    }

    /**
     * A null connection is ignored. The filters are created once and reused on reconnect.
     */
    void initConnection(XMPPConnection connection) {
        if (connection != null) {
            mUsername = connection.getUser();
            if (mPresenceFilter == null) {
                mPresenceFilter = new PacketTypeFilter(Presence.class);
            }
            connection.addPacketListener(this, mPresenceFilter);
            if (mBatchPresenceFilter == null) {
                mBatchPresenceFilter = new PacketTypeFilter(BatchPresence.class);
            }
            connection.addPacketListener(this, mBatchPresenceFilter);
        }
    }

    /**
     * Add a fake vcard entry to the _currentlyLoadingList_. This needs to be
     * removed by calling removeFromLoadingList() once the vcard operation is done.
     * Use isCurrentlyLoadingVCard() to check if the vcard for user is in the
     * loading list.
     **/
    private void addToLoadingList(String user) {
        synchronized(mCurrentlyLoadingList) {
            // The value must be non-null, because isCurrentlyLoadingVCard tests get() against null
            // rather than using containsKey.
            mCurrentlyLoadingList.put(user, "");
        }
    }

    /** Remove a vcard from the loading list. */
    private void removeFromLoadingList(String user) {
        synchronized(mCurrentlyLoadingList) {
            mCurrentlyLoadingList.remove(user);
        }
    }

    /**
     * Determines if the current vcard for the given user is being loaded from server.
     **/
    private boolean isCurrentlyLoadingVCard(String user) {
        synchronized (mCurrentlyLoadingList) {
            return null != mCurrentlyLoadingList.get(user);
        }
    }

    /**
     * Upload the given avatar to server. Used when user wants to change his/her
     * avatar.
     *
     * @param bitmap
     *            The new avatar in a Bitmap.
     */
    public void uploadAvatar(Bitmap bitmap) {
        if (bitmap != null) {
            //
            // Scale and compress the bitmap before uploading.
            //
            // We need this so that we won't break server when uploading a
            // huge bitmap
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Integer division rounds the factor up, so the longer side always ends at or under
            // the limit. For 200x150, scale = (200 + 95) / 96 = 3, giving 66x50. For 97x40, scale
            // is 2, giving 48x20. The aspect ratio is kept only to integer precision.
            if (bitmapWidth > AVATAR_DIMENSION_LIMIT
                    || bitmapHeight > AVATAR_DIMENSION_LIMIT) {
                // round the factor up so the result fits within the limit
                int larger = bitmapWidth > bitmapHeight ? bitmapWidth : bitmapHeight;
                int scale = (larger + AVATAR_DIMENSION_LIMIT - 1)
                        / AVATAR_DIMENSION_LIMIT;
                // Math.max keeps a very thin image from reaching zero width or height. For 1000x5,
                // scale is 11, giving 90x0, which is raised to 90x1.
                bitmapWidth = Math.max(1, bitmapWidth / scale);
                bitmapHeight = Math.max(1, bitmapHeight / scale);
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth,
                        bitmapHeight, true);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The result is JPEG at quality 75, so any transparency is not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
            // Create a new byte array and upload it.
            byte[] output = os.toByteArray();
            uploadAvatar(output);
        }
    }

    /** Load an avatar from DB and upload it to server. */
    public void uploadAvatarFromDb(String contact) {
        Cursor c = mResolver.query(mAvatarUri,
            new String[] {"data"},
            AVATAR_HASH_QUERY_SELECTION,
            new String[] {contact},
            null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    final byte[] data =
                        c.getBlob(c.getColumnIndexOrThrow("data"));
                    // Only stored images within the dimension limit are uploaded again. Anything
                    // else is logged and skipped.
                    if (null != data && validateAvatar(data)) {
                        uploadAvatar(data);
                    } else {
                        Log.e(LOG_TAG, "uploadAvatarFromDb: avatar data invalid");
                    }
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("uploadAvatarFromDb");
        }
    }

    /** Check if the avatar image is valid. */
    private boolean validateAvatar(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Data that does not decode as an image is invalid.
        return bitmap != null &&
            bitmap.getWidth() <= AVATAR_DIMENSION_LIMIT &&
            bitmap.getHeight() <= AVATAR_DIMENSION_LIMIT;
    }

    /**
     * Upload the avatar for the current user.
     *
     * @param avatar
     *            The new avatar that the current user want to set.
     */
    public void uploadAvatar(byte[] avatar) {
        (new VCardUploader()).uploadToServer(avatar);
    }

    /**
     * Handle the presence packet.
     *
     * @param packet
     *            The packet containing the presence info.
     * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
     */
    public void processPacket(Packet packet) {
        if (packet instanceof Presence) {
            processPresencePacket(packet);

        } else if (packet instanceof BatchPresence) {
            BatchPresence batchPresence = (BatchPresence) packet;
            for (Presence p : batchPresence.getPresenceStanzaList()) {
                processPresencePacket(p);
            }
        }

    }

    private void processPresencePacket(Packet packet) {
        Presence p = (Presence) packet;
        Presence.Type type = p.getType();

        String user = StringUtils.parseBareAddress(p.getFrom());

        // Presences from group chat addresses never trigger a vCard fetch.
        if(XmppUtils.isGroupChat(user)){
            return;
        }

        // Only AVAILABLE presences carry the hash check. Other presence types leave stored avatars
        // alone.
        if (type == Presence.Type.AVAILABLE) {
            // get vcard avatar if the presence is available
            if (DISABLE_VCARD || isCurrentlyLoadingVCard(user)) {
                // do nothing
            } else {
                // We use the avatar hash to see if an avatar has changed.
                if (DISABLE_VCARD == false) {
                    checkAvatarUpdates(p, user);
                } // end if
            } // end if
        } // end if
    }

    void onLogout() {
        // Drops marks for requests that will never be answered, so loads can start again after the
        // next login.
        mCurrentlyLoadingList.clear();
    }

    private void checkAvatarUpdates(final Presence p, final String user) {
        final String hash = p.getAvatarHash();
        // A null or empty hash means no avatar is advertised, and nothing is fetched.
        if (!TextUtils.isEmpty(hash)) {
            checkAndLoadVCard(user, hash);
        }
    }

    /**
     * Check whether a user's avatar is changed or not. If so load it from the
     * server.
     */
    private void checkAndLoadVCard(String user, String hash) {
        final String oldhash = getStoredAvatarHashForContact(user);
        // No stored row gives a null hash, which always forces a load.
        if (oldhash == null || ! oldhash.equals(hash)) {
            loadAvatarForUser(user, oldhash);
        }
    }

    public void addToNotificationMap(String user) {
        mAvatarChangedNotificationMap.put(user, user);
    }

    /**
     * Load the avatar for the given user form the server.
     *
     * @param user
     *            The user whose avatar is going to be loaded.
     * @param oldHash
     *            The locally stored avatar hash, or null.
     */
    public void loadAvatarForUser(String user, String oldHash) {
        VCardLoader vcardLoader = new VCardLoader(user, oldHash);
        vcardLoader.sendLoadRequest();
    }

    /**
     * Return an Avatar Uri for the given account.
     *
     * @param providerId
     *            The provider id.
     * @param accountId
     *            The account id.
     */
    private Uri getAvatarUri(long providerId, long accountId) {
        // The resulting path ends with the provider id and then the account id.
        Uri.Builder builder = Im.Avatars.CONTENT_URI_AVATARS_BY.buildUpon();
        ContentUris.appendId(builder, providerId);
        ContentUris.appendId(builder, accountId);
        return builder.build();
    }

    /**
     * Get the avatar hash stored in DB of the given user. Should not be called from UI thread.
     *
     * @param user
     *            The user whose avatar hash we want to get
     */
    public String getStoredAvatarHashForContact(String user) {
        String result = null;

        if (user == null) {
            Log.e(LOG_TAG, "getStoredAvatarHashForContact: null contact!");
            return result;
        }
        // The shared one-element array is overwritten on each call.
        mAvatarHashSelectionArgs[0] = user;

        Cursor c = mResolver.query(mAvatarUri, AVATAR_HASH_PROJECTION,
                AVATAR_HASH_QUERY_SELECTION, mAvatarHashSelectionArgs, null);
        if (null != c) {
            try {
                if (c.moveToFirst()) {
                    result = c.getString(AVATAR_HASH_COLUMN_INDEX);
                }
            } finally {
                c.close();
            }
        } else {
            logEmptyCursor("getStoredAvatarHashForContact");
        }

        return result;
    }

    /**
     * Store the avatar data in the database and notify user if necessary.
     *
     * @param user
     *            The user whose avatar we are storing in DB.
     * @param data
     *            The avatar data of the user.
     */
    public void storeAvatarData(String user, byte[] data, String hash) {
        ContentValues cv = new ContentValues(3);

        cv.put("contact", user);
        cv.put("data", data);
        cv.put("hash", hash);

        // One row keyed by contact. It carries the hash so later presences can be compared against
        // it.
        mResolver.insert(getAvatarUri(mProviderId, mAccountId), cv);

        if (mAvatarChangedNotificationMap.get(user) != null) {
            notifyAvatarChanged(user, mProviderId, mAccountId);
        } else {
            mGTalkConnectionContext.getRosterHandler().notifyRosterChanged();
        }
    }

    private void notifyAvatarChanged(String friend, long providerId, long accountId) {

        if (LogTag.sDebug) {
            log("### notifyAvatarChanged for " + friend);
        }
        Intent intent = new Intent("android.intent.action.GTALK_AVATAR_CHANGED");
        intent.putExtra("from", friend);
        intent.putExtra("providerId", providerId);
        intent.putExtra("accountId", accountId);

        mGTalkConnectionContext.getContext().sendBroadcast(intent);

    }

    private class VCardLoader implements IQPacketHandler {
        private String mContact;

        private String mAvatarHash;

        /**
         * A VCard Loader.
         *
         * @param contact
         *            The contact whose avatar is loaded.
         */
        VCardLoader(String contact, String avatarHash) {
            mContact = contact;
            mAvatarHash = avatarHash;
        }

        void sendLoadRequest() {
            if (LogTag.sVerbose) {
                log("load vcard for user " + mContact);
            }

            // The contact is marked before the request goes out, so presences that arrive
            // meanwhile do not start a second load. The mark is cleared only in handlePacket, or
            // by onLogout when no reply ever comes.
            addToLoadingList(mContact);
            IQPacketManager iqPacketManager = mGTalkConnectionContext
                    .getIQPacketManager();

            VCard vcard = new VCard();

            vcard.setTo(mContact);
            vcard.setType(IQ.Type.GET);
            // The stored hash goes with the request. It is null when no avatar is stored yet.
            vcard.setLocalAvatarHash(mAvatarHash);

            iqPacketManager.sendPacket(vcard, this);
        }

        public void handlePacket(IQ packet) {
            // The loading mark is cleared for any reply, including a packet that is not a vCard.
            removeFromLoadingList(mContact);
            if (!(packet instanceof VCard)) {
                if (LogTag.sDebug) {
                    log("VCardLoader.handlePacket: got packet"
                            + " of class " + packet.getClass().getName() + ", ignore");
                }

            } else {
                VCard vcard = (VCard) packet;
                boolean hasModified = vcard.hasModified();
                boolean isModified = vcard.isModified();

                // The flags give three outcomes. If the server sent no modified flag, the row is
                // stored only when avatar bytes came back. If it flagged the avatar as modified,
                // the row is stored even with null data. If it flagged it as unmodified, nothing
                // is written.
                if (!hasModified || isModified) {
                    byte[] data = vcard.getAvatar();
                    if (data != null || (hasModified && isModified)) {
                        String hash = vcard.getAvatarHash();
                        storeAvatarData(mContact, data, hash);
                    }
                }
            }
        }
    }

    private class VCardUploader implements IQPacketHandler {
        /**
         * Upload the given avatar to server
         *
         * @param avatar
         *            The new avatar which is in byte[] format
         */
        void uploadToServer(byte[] avatar) {
            if (LogTag.sDebug) {
                log("upload vcard for user");
            }

            IQPacketManager iqPacketManager = mGTalkConnectionContext
                    .getIQPacketManager();

            VCard vcard = new VCard();
            // The sender is the user recorded by initConnection. Before that call it is null.
            vcard.setFrom(mUsername);
            vcard.setType(IQ.Type.SET);
            vcard.setAvatarForUpload(avatar);

            iqPacketManager.sendPacket(vcard, this, true);
        }

        public void handlePacket(IQ packet) {
            IQ.Type type = packet.getType();
            // A result needs no action. An error is only logged, and the upload is not retried.
            if (IQ.Type.RESULT == type) {
                // vcard upload completed successfully
            } else if (IQ.Type.ERROR == type) {
                Log.e(LOG_TAG, "VCardUploader: upload avatar failed!");
            }
        }
    }


    private void log(String log) {
        Log.v(LOG_TAG, "[VCargMgr] " + log);
    }

    private void logw(String log) {
        Log.w(LOG_TAG, "WARNING [VCargMgr] " + log);
    }

    private void logEmptyCursor(String callername) {
        Log.e(LOG_TAG, "[VCardMgr] " + callername +
                ": empty cursor, possibly low memory");
    }
}
