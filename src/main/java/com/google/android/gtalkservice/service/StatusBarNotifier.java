package com.google.android.gtalkservice.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.android.apps.gtalkservice.R;
import com.google.android.gtalkservice.ConnectionAuthErrorDialog;
import com.google.android.gtalkservice.GroupChatInvitation;
import com.google.android.gtalkservice.LogTag;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.util.StringUtils;

public class StatusBarNotifier {

    private static final String LOG_TAG = "GTalkService";

    private static final boolean LOCAL_DEBUG = false;

    private static final int MAX_NUMBER_NAMES = 5;

    // can't have too many avatars
    private static final int MAX_AVATARS_IN_DASHBOARD = 6;

    private static final char ELLIPSIS_CHAR = '\u2026';

    private NotificationManager mNotificationMgr;

    private HashMap<Integer, NotificationInfo> mNotificationInfos;

    private ArrayList<Long> mPresenceNotificationFilter = new ArrayList<Long>();

    private Context mContext;

    private Im.ProviderSettings.QueryMap mSettingsQueryMap;
    private OnDeletedReceiver mNotificationDeletedReceiver;
    private Intent mNotificationOnDeleteIntent;

    // control whether to show a chat notification with avatars and name list
    private static final boolean RICH_CHAT_NOTIFICATION = false;

    // control whether to show buddy list when there are multiple chats
    private static final boolean SHOW_BUDDY_LIST_FOR_MULTIPLE_CHATS = true;
    private static final Intent MULTI_CHATS_NOTIFICATION_INTENT;

    // the minimal interval to play sound notification twice
    private static final long SUPPRESS_SOUND_INTERVAL_MS = 3000;
    private long mLastSoundPlayedMs;

    private static final String[] AVATAR_PROJECTION = new String[] {
        "avatars_data"
    };

    private static final String NOTIFICATION_DELETED_ACTION = "com.google.android.GTalkService.NOTIFICATION_DELETED_ACTION";
    private static final String NOTIFICATION_ID_EXTRA = "notification_id";

    private static final int AVATAR_DATA_COLUMN = 0;

    // used to release resources when the service is destroyed.
    public void onServiceDestroyed() {
        if (mSettingsQueryMap != null) {
            mSettingsQueryMap.close();
        }
        // Unregisters the receiver registered in the constructor. Android throws if the same
        // receiver is unregistered twice, so this must run only once per instance.
        mContext.unregisterReceiver(mNotificationDeletedReceiver);
    }

    static {
        MULTI_CHATS_NOTIFICATION_INTENT = new Intent(Intent.ACTION_VIEW, Im.Contacts.CONTENT_URI)
                .addCategory("com.android.im.category.GTALK");
    }

    public class OnDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent i) {
            // Defaults to 0 when the extra is absent.
            int id = i.getIntExtra(NOTIFICATION_ID_EXTRA, 0);
            if (LogTag.sDebug) {
                log("##### NotificationDeletedReceiver.onReceive: remove notification for id=" + id);
            }
            // notification is dismissed electively by the user,
            // we need to clean up our state as well
            internalRemoveNotifications(id);
        }
    }

    private int computeNotificationId(long providerId) {
        // The cast keeps only the low 32 bits of the provider id, so each provider gets exactly
        // one status bar notification, and every sender for that provider shares it. For example,
        // providerId 3 gives notification id 3. Two provider ids that differ only above bit 31 map
        // to the same id.
        return (int) providerId;
    }

    public StatusBarNotifier(Context context, long providerId) {
        if (LogTag.sDebug) {
            log("StatusBarNotifier providerId=" + providerId);
        }

        // Prepare a notification manager
        mNotificationInfos = new HashMap<Integer, NotificationInfo>();
        mContext = context;
        mNotificationMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        mSettingsQueryMap = new Im.ProviderSettings.QueryMap(mContext.getContentResolver(), providerId,
                true /* keep updated */, null /* no handler */);

        mNotificationDeletedReceiver = new OnDeletedReceiver();

        IntentFilter f = new IntentFilter();
        f.addAction(NOTIFICATION_DELETED_ACTION);
        context.registerReceiver(mNotificationDeletedReceiver, f);

        mNotificationOnDeleteIntent = new Intent(NOTIFICATION_DELETED_ACTION);

    }

    public void enablePresenceNotification(long providerId, boolean enable) {
        synchronized (mPresenceNotificationFilter) {
            if (enable) {
                // The contains check keeps the filter free of duplicates, so one remove call fully
                // disables a provider.
                if (!mPresenceNotificationFilter.contains(providerId)) {
                    mPresenceNotificationFilter.add(providerId);
                }
            } else {
                // providerId is autoboxed to Long here because a long cannot narrow to the int
                // index overload, so this removes by value, not by position.
                mPresenceNotificationFilter.remove(providerId);
            }
        }
    }

    private boolean isPresenceNotificationEnabled(long providerId) {
        synchronized (mPresenceNotificationFilter) {
            return mPresenceNotificationFilter.contains(providerId);
        }
    }

    public void notifyChat(String chatSession, String nickName, String body, long providerId,
            long accountId, long threadId, boolean lightWeightNotify) {
        if (!mSettingsQueryMap.getEnableNotification()) {
            if (LogTag.sDebug) {
                log("notifyChat: notification not enabled");
            }
            return;
        }

        String contactId = StringUtils.parseBareAddress(chatSession);

        Uri uri;
        // A non-zero thread id marks a group chat thread, which is opened by thread. One-to-one
        // chats are opened by account and bare contact address.
        if (threadId != 0) {
            uri = Im.Messages.getContentUriByThreadId(threadId);
        } else {
            uri = Im.Messages.getContentUriByContact(accountId, contactId);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // NEW_TASK is required to start an activity from outside an activity context. SINGLE_TOP
        // with CLEAR_TOP reuses an existing chat screen instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("from", chatSession);
        intent.putExtra("providerId", providerId);
        intent.putExtra("accountId", accountId);
        // Tell the ChatView that the chat was launched from the notification.
        intent.putExtra("from_notify", true);

        if (threadId != 0) {
            intent.putExtra("is_muc", true);
        }

        String title = nickName;
        String tickerText = mContext.getResources().getString(R.string.notification_format,
                nickName, body);


        int notificationId = computeNotificationId(providerId);

        // The bare contact address is the key for this sender's entry. removeChatNotificationFor
        // can pass a full address because cancelNotify strips the resource.
        notify(accountId, contactId, nickName, title, tickerText, body, notificationId, intent,
                lightWeightNotify);
    }

    public void removeChatNotificationFor(String from, long providerId) {
        cancelNotify(from, computeNotificationId(providerId));
    }

    public void notifySubscriptionRequest(String from, String status, long providerId,
            long accountId) {
        if (LogTag.sDebug) {
            log("notifySubs: contact=" + from + ", msg=" + status);
        }
        String contact = StringUtils.parseBareAddress(from);

        // create an intent with ManageSubscriptionView class as the target
        Intent intent = new Intent("android.intent.action.GTALK_MANAGE_SUBSCRIPTION", (Uri) null);
        intent.setType("vnd.android.cursor.item/gtalk-contacts");
        intent.putExtra("from", from);
        intent.putExtra("accountId", accountId);
        intent.putExtra("from_notify", true);

        String title = from;

        String tickerText = status;
        int notificationId = computeNotificationId(providerId);
        // The sender key and display name are the bare contact. The title keeps the address as
        // received. Sound is always allowed.
        notify(accountId, contact, contact, title, tickerText, status, notificationId, intent,
                false);
    }

    public void removeSubscriptionNotificationFor(String who, long providerId) {
        String address = StringUtils.parseBareAddress(who);

        cancelNotify(address, computeNotificationId(providerId));
    }

    // public API to show a notification based on a group invitation

    public void notifyGroupChatInvitation(GroupChatInvitation invitation, long providerId,
            long accountId) {
        // Use the existing content uri for messages
        Uri uri = Im.Messages.getContentUriByThreadId(invitation.getGroupContactId());

        // Create an Intent to open the chat
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        String from = invitation.getRoomAddress();

        // Tell the intent the sender's name
        intent.putExtra("from", from);
        intent.putExtra("providerId", providerId);
        intent.putExtra("accountId", accountId);
        intent.putExtra("is_muc", true);
        intent.putExtra("muc_inviter", invitation.getInviter());
        intent.putExtra("muc_password", invitation.getPassword());
        intent.putExtra("from_notify", true);
        intent.putExtra("state", true);

        String title = mContext.getString(R.string.notify_groupchat_label);

        String inviter = StringUtils.parseBareAddress(invitation.getInviter());
        String tickerText = mContext.getString(R.string.group_chat_invite_notify_text, inviter);
        String body = invitation.getReason();

        int notificationId = computeNotificationId(providerId);
        // The room address is the key for this entry, so a later invitation to the same room
        // replaces the earlier one. The inviter is shown as the name.
        notify(accountId, from, inviter, title, tickerText, body, notificationId, intent, false);
    }

    public void removeGroupChatInvitationNotificationFor(String roomAddress, long providerId) {
        cancelNotify(roomAddress, computeNotificationId(providerId));
    }

    private boolean shouldSuppressSoundNotification() {
        long now = SystemClock.elapsedRealtime();
        // Uses elapsed realtime, so wall-clock changes do not affect the window. For example, with
        // a sound at 10000 ms, a request at 12500 ms gives 2500 < 3000 and is suppressed, while
        // one at 13000 ms plays. The field starts at 0, so sound is also suppressed during the
        // first 3000 ms after boot.
        return now - mLastSoundPlayedMs < SUPPRESS_SOUND_INTERVAL_MS;
    }
    /**
     * This method is called to actually display a new notification to the status bar.
     * @param accountId the account id of the notification
     * @param senderUri the from field e.g. for chat "user1@example.com/6783". This is
     * used to match which existing notification is being displayed for that user
     * @param displayName the name shown in the notification list e.g. "user1@example.com"
     * @param title the title of the new notification
     * @param tickerText the text to show as the new notification is posted
     * @param body the message text of the new notification
     * @param notificationId the id of the status bar notification
     * @param intent the intent to launch when the notification is clicked
     * @param disableSound suppresses the ticker text and the sound
     */
    private void notify(long accountId, String senderUri, String displayName, String title,
            String tickerText, String body, int notificationId, Intent intent,
            boolean disableSound) {

        String contentTitle = null;
        String contentMessage = null;
        RemoteViews remoteViews = null;

        NotificationInfo notificationInfo;
        // The map lock is held only to look up or create the per-id state. The state itself is
        // then changed under its own lock, so different notification ids do not block each other.
        synchronized (mNotificationInfos) {

            notificationInfo = mNotificationInfos.get(notificationId);
            if (notificationInfo == null) {
                notificationInfo = new NotificationInfo(mContext);
                mNotificationInfos.put(notificationId, notificationInfo);
            }
        }
        synchronized (notificationInfo) {
            // With an empty sender nothing is recorded. The notification is then posted with null
            // title and text, and with the caller's own intent.
            if (!TextUtils.isEmpty(senderUri)) {
                notificationInfo.add(accountId, senderUri, displayName, title, body, intent);
                contentTitle = notificationInfo.mTitle;
                contentMessage = notificationInfo.mSnippet;
                remoteViews = notificationInfo.getRemoteView();
                // The click intent comes from the newest item. When several senders are listed, it
                // is the contacts list intent instead.
                intent = notificationInfo.mIntent;
            }
        }

        Notification notification = createNotification(notificationId, tickerText, contentTitle,
                contentMessage, remoteViews, intent, disableSound);
        mNotificationMgr.notify(notificationId, notification);
    }


    /**
     * This method is called to remove the notification from the status bar.
     * @param senderUri the from field e.g. for chat "user1@example.com/6783".
     * This is used to match which existing notification we are trying to
     * dismiss for that user.
     * Note: as of present, it ignores the resource when trying to match
     * the notifications, so all the notifications from this senderUri
     * will be dismissed.
     */
    private void cancelNotify(String senderUri, int notificationId) {
        // Only the bare address is used for matching, so any resource on the sender is ignored and
        // the entry stored for that contact is removed.
        String senderAddr = StringUtils.parseBareAddress(senderUri);

        if (LogTag.sDebug) {
            log("cancelNotify for " + senderAddr + ", id = " + notificationId);
        }

        NotificationInfo notificationInfo;
        synchronized (mNotificationInfos) {
            // Get the notification info for this id
            notificationInfo = mNotificationInfos.get(notificationId);
            if (notificationInfo == null) {
                if (LogTag.sDebug) {
                    log("cancelNotify: no notification found");
                    // This really should never happen unless this is called with the
                    // wrong notificationId
                }
                return;
            }
        }

        synchronized (notificationInfo) {
            // Remove the sender from the list. If this sender isn't in
            // this list, there is nothing to cancel.
            boolean found = notificationInfo.remove(senderAddr);
            if (!found) {
                if (LogTag.sDebug) {
                    log("cancelNotify: cannot find notification for " + senderAddr);
                    // This really should never happen unless this is called with the
                    // wrong notificationId
                }
                return;
            }
        }

        // Once the last sender is gone, the status bar entry is cancelled. Otherwise it is
        // re-posted below to reflect the remaining senders, with no ticker and no sound.
        if (!notificationInfo.hasNotification()) {
            if (LogTag.sDebug) {
                log("cancelNotify: removed notification for " + notificationId);
            }

            mNotificationMgr.cancel(notificationId);
            return;
        }

        if (LogTag.sDebug) {
            log("cancelNotify: re-post notification, #notifications="
                    + notificationInfo.mNotificationItems.getList().size()
                    + ", title=" + notificationInfo.mTitle + ", mIntent=" + notificationInfo.mIntent);
        }

        Notification notification = createNotification(notificationId,
                // No ticker-text
                null,
                // Use the title from the last notification
                notificationInfo.mTitle,
                // Use the snippet from the last notification so the user still sees something in
                // the notification bar
                notificationInfo.mSnippet, notificationInfo.getRemoteView(),
                // Use the intent from the last notification
                notificationInfo.mIntent,
                // suppress sound
                true);

        // Re-post the notification
        mNotificationMgr.notify(notificationId, notification);
    }

    /**
     * Dismiss all 'unseen' chat notifications for this provider
     *
     * @param providerId the notification associated with this provider will be dismissed
     *
     */
    public void dismissNotifications(long providerId) {
        // Same cast as computeNotificationId, so this targets the provider's single notification.
        int notificationId = (int) providerId;

        if (LogTag.sDebug) {
            log("dismissChatNotifications: id=" + notificationId);
        }

        // The tracked senders are dropped as well, so the next message starts a fresh list instead
        // of showing senders already dismissed.
        mNotificationMgr.cancel(notificationId);
        internalRemoveNotifications(notificationId);
    }

    /**
     * Drops the tracked state of the notification with the given id.
     * @param notificationId the id of the notification whose state is dropped
     */
    private void internalRemoveNotifications(int notificationId) {
        synchronized (mNotificationInfos) {
            mNotificationInfos.remove(notificationId);
        }
    }

    /**
     * Dismisses the notification for the given sender.
     * @param providerId the provider id of the notification being dismissed
     * @param sender the sender address of the notification being dismissed
     */
    public void dismissNotificationFor(String sender, long providerId) {
        cancelNotify(sender, computeNotificationId(providerId));
    }

    private Notification createNotification(int notificationId, String tickerText,
                                            String bigText, String summaryText,
                                            RemoteViews remoteView, Intent intent, boolean disableSound) {

        Notification n = new Notification();
        n.icon = android.R.drawable.stat_notify_chat;

        // Suppressed notifications, such as re-posts after a cancel, update silently without a
        // ticker.
        if (disableSound) {
            // no ticker text
            n.tickerText = null;
        } else {
            n.tickerText = tickerText;
        }
        n.when = System.currentTimeMillis();

        // FLAG_UPDATE_CURRENT with request code 0 makes the existing PendingIntent carry this
        // intent's extras. Without it, a re-post could open an older chat.
        n.setLatestEventInfo(mContext, bigText, summaryText,
                PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A green light, on for 500 ms and off for 2000 ms.
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB = 0xff00ff00;
        n.ledOnMS = 500;
        n.ledOffMS = 2000;

        // Set deleted intent
        mNotificationOnDeleteIntent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
        // The request code keeps one delete intent, with its own id, per notification.
        n.deleteIntent = PendingIntent.getBroadcast(mContext, notificationId,
                mNotificationOnDeleteIntent, 0);


        // Set vibration and ringtone unless sound is disabled or was played recently
        if (disableSound || shouldSuppressSoundNotification()) {
            // do not have sound
            if (LogTag.sDebug) {
                log("createNotification: suppress sound notification");
            }
        } else {
            setRinger(n);
        }
        return n;
    }


    private void setRinger(Notification n) {
        String uriString = mSettingsQueryMap.getRingtoneURI();
        boolean vibrate = mSettingsQueryMap.getVibrate();

        // An empty or null ringtone setting means no sound. In that case the timestamp below is
        // not touched, so the suppression window only starts after a sound was actually attached.
        n.sound = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);
        if (n.sound != null) {
            mLastSoundPlayedMs = SystemClock.elapsedRealtime();
        }
        if (LogTag.sVerbose) log("setRinger: notification.sound = " + n.sound);

        // Vibration is added whether or not a sound was set.
        if (vibrate) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
            if (LogTag.sVerbose) log("setRinger: defaults |= vibrate");
        }
    }

    // notification for auth error
    private Notification mAuthErrorNotification = null;

    // public API to show a notification for authentication error
    public void notifyAuthError(long providerId, String prompt, long accountId) {
        // A single Notification object is reused for every auth error, and its fields are
        // overwritten on each call.
        if (mAuthErrorNotification == null) {
            mAuthErrorNotification = new Notification();
        }

        mAuthErrorNotification.icon = android.R.drawable.stat_sys_warning;
        mAuthErrorNotification.when = System.currentTimeMillis();
        mAuthErrorNotification.tickerText =
                mContext.getString(R.string.conn_auth_error_notify_ticker);
        // FLAG_AUTO_CANCEL removes the entry when the user taps it.
        mAuthErrorNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Cleared first, so a suppressed repeat doesn't ring with the earlier settings.
        mAuthErrorNotification.sound = null;
        mAuthErrorNotification.defaults = 0;
        if (!shouldSuppressSoundNotification()) {
            setRinger(mAuthErrorNotification);
        }

        Intent i = new Intent();
        // start the ConnectionAuthErrorDialog as a new activity
        // we pass the prompt string along as an extra
        i.setClass(mContext, ConnectionAuthErrorDialog.class);
        i.putExtra("accountId", accountId);
        i.putExtra("username", prompt);

        mAuthErrorNotification.setLatestEventInfo(
                mContext,
                mContext.getString(R.string.conn_auth_error_notify_title),
                prompt,
                PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));

        // This uses the same id as the provider's chat notification, so it replaces that entry in
        // the status bar. The tracked chat senders are left untouched.
        mNotificationMgr.notify(computeNotificationId(providerId), mAuthErrorNotification);
    }

    // NotificationInfo class - models a 'chat' notification. A notification showing unread
    // messages with the same 'from' address
    class NotificationInfo {
        private ItemsListMap mNotificationItems = new ItemsListMap();

        public String mTitle;
        public String mSnippet;
        public RemoteViews mRemoteView;

        long mAccountId;
        Context mContext;

        // RemoteViews
        Intent mIntent;
        RemoteViews mRemoteViewForOneChat;
        RemoteViews mRemoteViewForChatDashboard;

        public NotificationInfo(Context context) {
            mContext = context;
            mRemoteViewForOneChat =
                new RemoteViews(mContext.getPackageName(), R.layout.one_chat_notification);
            mRemoteViewForChatDashboard =
                new RemoteViews(mContext.getPackageName(), R.layout.chat_notification_dashboard);

        }


        Item getFirstItem() {
            ArrayList<Item> items = mNotificationItems.getList();
            return items.size() == 0 ? null : items.get(0);
        }

        public boolean hasNotification() {
            // This is false once update() has cleared everything. It is also false when the only
            // item's message is null, even though the list is not empty.
            return (mSnippet != null || mRemoteView != null);
        }

        public boolean add(long accountId, String sender, String displayName, String title,
                String snippet, Intent intent) {
            mAccountId = accountId;
            //
            // if this sender doesn't have a chat session list entry yet, then add it
            //
            if (!mNotificationItems.containsSender(sender)) {
                // addItem inserts at the front, so the list stays ordered newest first.
                mNotificationItems
                        .addItem(new Item(mContext, sender, displayName, title, snippet, intent));
            } else {
                // The first item in the list is the newest sender.
                Item item = mNotificationItems.getItem(0);
                // only update if the item already exists
                String firstSender = item.mUsername;
                if (LogTag.sVerbose) {
                    log("NotificationInfo.add(" + sender + "), old first sender =" + firstSender);
                }

                // A sender that is already present but is not the newest is moved to the front.
                // This way the title, snippet and intent follow the most recent message.
                if (!firstSender.equals(sender)) {
                    if (LogTag.sVerbose) {
                        log("NotificationInfo.add: reshuffle sender names");
                    }

                    // this sender is not the first one. First remove its item,
                    // then add it again
                    item = mNotificationItems.removeItemBySender(sender);
                    mNotificationItems.addItem(item); // add it to the front
                }

                item.mTitle = title;
                item.mMessage = snippet;
                item.mNotificationIntent = intent;
            }

            // with the new item added, update the title, snippet and intent
            update();

            // Always returns true. Both a new sender and an updated existing sender count as an
            // addition.
            return true;
        }

        public boolean remove(String sender) {
            boolean found = false;
            if (mNotificationItems.containsSender(sender)) {
                found = true;
                mNotificationItems.removeItemBySender(sender);
                // need to update the title and snippet of this notification since
                // the sender list has changed.
                update();
            }
            return found;
        }

        /**
         * Update the main display items from the first person
         */
        private void update() {
            ArrayList<Item> items = mNotificationItems.getList();
            int size = items.size();
            // An empty list clears every display field, which makes hasNotification() false.
            if (size == 0) {
                mTitle = null;
                mSnippet = null;
                mRemoteView = null;
                mIntent = null;
            } else {
                Item firstItem = items.get(0);
                mIntent = firstItem.mNotificationIntent;
                if (size == 1) {
                    mTitle = firstItem.mTitle;
                    mSnippet = firstItem.mMessage;
                    if (RICH_CHAT_NOTIFICATION) {
                        updateOneChatView(firstItem);
                    } else {
                        mRemoteView = null;
                    }
                } else {
                    // With more than one sender, the title becomes a generic label and the snippet
                    // becomes the list of names.
                    mTitle = mContext.getString(R.string.newMessages_label);
                    buildSnippet(items);
                    if (RICH_CHAT_NOTIFICATION) {
                        mRemoteView = null;
                    } else {
                        mRemoteView = null;
                    }
                    // The shared static intent gets this account's id each time several senders
                    // are shown.
                    if (SHOW_BUDDY_LIST_FOR_MULTIPLE_CHATS) {
                        mIntent = MULTI_CHATS_NOTIFICATION_INTENT;
                        mIntent.putExtra("accountId", mAccountId);
                    }
                }
            }
        }

        private void updateOneChatView(Item item) {
            mRemoteViewForOneChat.setTextViewText(R.id.message, item.mMessage);
            if (item.mAvatar != null) {
                mRemoteViewForOneChat.setImageViewBitmap(R.id.avatar, item.mAvatar);
            } else {
                mRemoteViewForOneChat.setImageViewResource(R.id.avatar, R.drawable.avatar_unknown);
            }
            mRemoteView = mRemoteViewForOneChat;
        }

        /**
         * Builds the multi-sender snippet from nicknames in list order, newest first. At most
         * MAX_NUMBER_NAMES names are shown, and an ellipsis is added directly after the fifth name
         * when more remain. For example, seven senders a..g give "a, b, c, d, e…". Exactly five
         * senders give "a, b, c, d, e" with no ellipsis.
         */
        private void buildSnippet(ArrayList<Item> items) {
            StringBuilder buf = new StringBuilder();
            int i = 0;
            for (Item item : items) {
                if (i >= MAX_NUMBER_NAMES) {
                    buf.append(ELLIPSIS_CHAR);
                    break;
                }
                // The post-increment puts a separator before every name except the first.
                if (i++ > 0) {
                    buf.append(", ");
                }
                buf.append(item.mNickname);
            }
            mSnippet = buf.toString();
        }

        private void updateChatDashboardView(ArrayList<Item> items) {
            int i = 0;
            for (Item item : items) {
                int resId = getNthAvatarResId(i);
                mRemoteViewForChatDashboard.setViewVisibility(resId, View.VISIBLE);
                if (item.mAvatar != null) {
                    mRemoteViewForChatDashboard.setImageViewBitmap(resId, item.mAvatar);
                }
                else {
                    mRemoteViewForChatDashboard.setImageViewResource(
                            resId, R.drawable.avatar_unknown);
                }
                i++;
            }
            for (; i < MAX_AVATARS_IN_DASHBOARD; i++) {
                mRemoteViewForChatDashboard.setViewVisibility(
                        getNthAvatarResId(i), View.GONE);
            }
            mRemoteView = mRemoteViewForChatDashboard;
        }

        /* Return the nth avatar resouce ID. If nth is 0, return avatar1. */
        private int getNthAvatarResId(int nth) {
            int resId;
            switch (nth) {
                case 0:
                default: resId = R.id.avatar1; break;
                case 1: resId = R.id.avatar2; break;
                case 2: resId = R.id.avatar3; break;
                case 3: resId = R.id.avatar4; break;
                case 4: resId = R.id.avatar5; break;
                case 5: resId = R.id.avatar6; break;
            }
            return resId;
        }

        public RemoteViews getRemoteView() {
            return mRemoteView;
        }

        class ItemsListMap {
            HashMap<String, Item> mMap; // username to Item map
            ArrayList<Item> mList;

            public ItemsListMap() {
                mMap = new HashMap<String, Item>();
                mList = new ArrayList<Item>();
            }

            Item getItem(int index) {
                return mList.get(index);
            }

            /**
             * The username is the key. An item whose username is already present is ignored and
             * false is returned, so map and list never hold duplicates.
             */
            boolean addItem(Item item) {
                boolean added = false;
                String name = item.mUsername;
                if (mMap.get(name) == null) {
                    mMap.put(name, item);
                    mList.add(0, item);
                    added = true;
                }
                return added;
            }

            boolean containsSender(String sender) {
                return (mMap.get(sender) != null);
            }

            Item removeItemBySender(String sender) {
                Item item = mMap.remove(sender);
                if (item != null) {
                    // ArrayList.remove matches through Item.equals, which compares usernames only.
                    mList.remove(item);
                }
                return item;
            }

            ArrayList<Item> getList() {
                return mList;
            }
        }

        // Item class - models the contents of a chat item (username, avatar, etc.)
        class Item {
            Context mContext;
            Resources mResources;
            String mUsername; // remember the original sender address for later matching

            String mTitle;
            String mNickname;
            String mMessage;
            Bitmap mAvatar;

            // the intent to be attached to the notification (which will be the chat view intent
            Intent mNotificationIntent;

            public Item(Context context, String username, String nickName, String title,
                    String message, Intent intent) {
                this.mContext = context;
                this.mResources = mContext.getResources();
                this.mUsername = username;
                this.mNickname = nickName;
                this.mTitle = title;
                this.mMessage = message;
                this.mNotificationIntent = intent;

                if (RICH_CHAT_NOTIFICATION)
                    this.mAvatar = loadAvatar();
            }

            private Bitmap loadAvatar() {
                Bitmap retVal = null;
                // get the avatar
                ContentResolver r = mContext.getContentResolver();
                Uri avatarRef = Im.Contacts.CONTENT_URI;
                Cursor c = r.query(avatarRef, AVATAR_PROJECTION, "username=?",
                                new String[] { mUsername }, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            retVal = getAvatarFromCursor(c, AVATAR_DATA_COLUMN);
                        }
                    } finally {
                                c.close();
                    }
                } else {
                    logEmptyCursor("loadAvatar");
                }
                return retVal;
            }

            private Bitmap getAvatarFromCursor(Cursor c, int dataColumn) {
                byte[] data = c.getBlob(dataColumn);
                if (data == null)
                    return null;
                else
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
            }

            @Override
            public boolean equals(Object object) {
                if (LogTag.sVerbose) {
                    log("NotificationInfo.Item.equals: " + mUsername);
                }
                // Two items are equal when their sender addresses match, whatever their text or
                // intent.
                if (object instanceof Item) {
                    return this.mUsername.equals(((Item)object).mUsername);
                } else {
                    return false;
                }
            }
        }
    }

    private void log(String msg) {
        Log.d(LOG_TAG, "[StatusBarNotify] " + msg);
    }

    private void logEmptyCursor(String method) {
        Log.e(LOG_TAG, "[StatusBarNotify] " + method + ": empty cursor, possibly low memory");
    }
}
