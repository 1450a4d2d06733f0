/*
 * Keeps each contact's off-the-record flag in the content provider in step with the server, using
 * OtrQuery IQ packets. init must run first, because every other method reads the connection
 * context and resolver it stores. initConnection attaches one shared listener to each connection
 * it is given. queryStatus sends a GET that carries the stored etag, and the listener applies
 * whatever OtrQuery packet arrives: it either skips a not-modified reply or rewrites contact rows
 * and then saves the new etag. The two goOffRecord methods send SETs through the IQ packet
 * manager, and their reply handlers only log errors.
 */
package com.google.android.gtalkservice;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gtalkservice.extensions.OtrQuery;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class OtrManager {
    private static final boolean DBG = true;

    /**
     * Set by init and null before it; every method except initConnection dereferences these
     * fields.
     */
    private GTalkConnectionContext mGTalkConnectionContext;
    private PacketFilter mQueryFilter;
    private PacketListener mQueryListener;
    private ContentResolver mResolver;

    public OtrManager() {
    }

    public void init(Context context, ContentResolver resolver,
            GTalkConnectionContext connectionCtx) {
        mGTalkConnectionContext = connectionCtx;
        mResolver = resolver;
    }

    void initConnection(XMPPConnection connection) {
        // The listener and filter are created once and reused, so packets from every connection
        // passed in reach the same handler instance.
        if (mQueryListener == null) {
            mQueryListener = new OtrQueryListener();
            mQueryFilter = new PacketTypeFilter(OtrQuery.class);
        }
        connection.addPacketListener(mQueryListener, mQueryFilter);
    }

    /**
     * Looks up the etag stored for the current connection's account; the result may be empty when
     * nothing has been saved yet.
     */
    public String getOtrEtag() {
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        return Im.ContactsEtag.getOtrEtag(mResolver, connection.getAccountId());
    }

    /**
     * Query the server about the OTR status for all our contacts. The
     * stored etag, if any, will be sent with the query.
     */
    public void queryStatus() {
        if (LogTag.sDebug) {
            log("queryStatus");
        }
        
        GTalkConnection connection = mGTalkConnectionContext.getGTalkConnection();
        OtrQuery query = new OtrQuery();
        query.setType(IQ.Type.GET);
        // The query is addressed to the user's own bare address.
        query.setTo(connection.getUserBareAddress());
        String etag = getOtrEtag();
        // Only a non-empty etag is attached; otherwise the GET goes out without one.
        if (!TextUtils.isEmpty(etag)) {
            query.setEtag(etag);
        }
        connection.sendPacket(query, false);
    }

    /**
     * Change the OTR status of the user with the specified remote contacts.
     * 
     * @param jids the jids of the contacts to change the status.
     * @param otrStatus the new OTR status.
     */
    public void goOffRecordWithContact(ArrayList<String> jids, 
            final boolean otrStatus) {
        OtrQuery packet = new OtrQuery();
        packet.setType(IQ.Type.SET);
        for (String jid : jids) {
            OtrQuery.Item item = new OtrQuery.Item(jid, otrStatus);
            packet.addItem(item);
        }
        IQPacketManager iqMgr = mGTalkConnectionContext.getIQPacketManager();
        iqMgr.sendPacket(packet, new IQPacketHandler() {
            @Override
            public void handlePacket(IQ packet) {
                if (packet.getType() == IQ.Type.ERROR) {
                    Log.e("GTalkService", "change OTR status to " + otrStatus + " failed");
                }
            }
        }, true);
    }

    /**
     * Unlike the contact variant, the SET is addressed to the room jid itself and holds one item
     * for that same jid.
     */
    public void goOffRecordInRoom(String jid, final boolean otrStatus) {
        OtrQuery packet = new OtrQuery();
        packet.setTo(jid);
        packet.setType(IQ.Type.SET);
        OtrQuery.Item item = new OtrQuery.Item(jid, otrStatus);
        packet.addItem(item);
        IQPacketManager iqMgr = mGTalkConnectionContext.getIQPacketManager();
        iqMgr.sendPacket(packet, new IQPacketHandler() {
            @Override
            public void handlePacket(IQ packet) {
                if (packet.getType() == IQ.Type.ERROR) {
                    Log.e("GTalkService", "change OTR status for group chat to "
                            + otrStatus + " failed");
                }
            }
        }, true);
    }

    private void log(String msg) {
        Log.d("GTalkService", "[OtrMgr] " + msg);
    }

    private class OtrQueryListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            // The cast holds because the listener is registered only with a PacketTypeFilter for
            // OtrQuery.
            OtrQuery otrQuery = (OtrQuery)packet;

            long accountId = mGTalkConnectionContext.getGTalkConnection().getAccountId();
            String etag = otrQuery.getEtag();
            Boolean notModified = otrQuery.getNotModified();
            // A missing not-modified flag counts as false, so the packet is processed.
            boolean otrNotModified = notModified != null ? notModified : false;
            if (otrNotModified) {
                log("OTR not modified");
            } else {
                // A RESULT is handled as the full list, with defaults for contacts not listed; any
                // other type is handled as a change to the listed contacts only.
                if (otrQuery.getType() == IQ.Type.RESULT) {
                    processOtrQueryResult(otrQuery, accountId);
                } else {
                    processOtrQuerySet(otrQuery, accountId);
                }
                // The etag is saved only after the rows are written; a not-modified reply leaves
                // the stored etag as it was.
                DatabaseHelper.setOtrEtag(mResolver, accountId, etag);
            }
         }

        /**
         * The OTR query result contains a default OTR value and a list of items.
         * Contacts whose item value differs from the default get the opposite
         * value; all other contacts get the default value.
         * 
         * @param otrQuery the OTR query.
         */
        private void processOtrQueryResult(OtrQuery otrQuery, long accountId) {
            OtrQuery.DefaultValue defaultType = otrQuery.getDefaultValue();
            boolean defaultValue;
            // Only ENABLED maps to true; every other constant gives a default of false.
            switch (defaultType) {
                case ENABLED:
                    defaultValue = true;
                    break;
                default:
                    defaultValue = false;
                    break;
            }

            log("processOtrQueryResult: defaultValue=" + defaultValue);

            ArrayList<OtrQuery.Item> items = otrQuery.getItems();
            // compact the jids which have the overwritten OTR values.
            StringBuilder selection1 = new StringBuilder();
            StringBuilder selection2 = new StringBuilder();
            // count is the number of items that differ from the default. Example: default true
            // with items a=true, b=false, c=false gives count 2, selection1 "username=? OR
            // username=?", selection2 "username!=? AND username!=?" and args [b, c].
            int count = 0;
            for (OtrQuery.Item item : items) {
                boolean existVal = item.isEnabled();
                if (existVal != defaultValue) {
                    if (count++ > 0) {
                        selection1.append(" OR ");
                        selection2.append(" AND ");
                    }
                    selection1.append("username").append("=?");
                    selection2.append("username").append("!=?");
                }
            }
            // The second pass walks the items in the same order and with the same test as the
            // first, so each jid lines up with its placeholder and index ends equal to count.
            String[] selectionArgs = new String[count];
            int index = 0;
            for (OtrQuery.Item item : items) {
                String jid = item.getJid();
                boolean existVal = item.isEnabled();
                if (existVal != defaultValue) {
                    selectionArgs[index++] = jid;
                }
            }

            if (index > 0) {
                // The listed exceptions get the opposite of the default. In the example, b and c
                // get 0, and the second update then gives every other contact 1.
                DatabaseHelper.updateOtrForContacts(mResolver, accountId,
                        defaultValue ? 0 : 1,
                        selection1.toString(), selectionArgs);
            }
            // Always runs; with no exceptions selection2 is empty and selectionArgs has length
            // zero, so every contact of the account gets the default.
            DatabaseHelper.updateOtrForContacts(mResolver, accountId,
                    defaultValue ? 1 : 0,
                    selection2.toString(), selectionArgs);
        }

        private void processOtrQuerySet(OtrQuery otrQuery, long accountId) {
            log("processOtrQuerySet");
            ArrayList<OtrQuery.Item> items = otrQuery.getItems();
            // One builder and one count per bucket; a builder exists only once an item lands in
            // its bucket.
            StringBuilder[] selection = new StringBuilder[3];
            int[] selectionArgsCount = new int[3];
            // bucket 0: disabled, 1: enabled by us, 2: enabled by the buddy
            for (OtrQuery.Item item : items) {
                String jid = item.getJid();
                boolean existVal = item.isEnabled();
                boolean changedByBuddy = item.getChangedByBuddy();
                log("  jid=" + jid + ", enabled=" + existVal + ", chgByBud=" + changedByBuddy);
                // changedByBuddy matters only for enabled items, so a disabled item goes to bucket
                // 0 whatever its flag.
                int index = existVal ? (changedByBuddy ? 2 : 1) : 0;
                if (selection[index] == null) {
                    selection[index] = new StringBuilder();
                }
                if (selectionArgsCount[index]++ > 0) {
                    selection[index].append(" OR ");
                }
                selection[index].append("username").append("=?");
            }
            // The arrays are sized exactly from the counts and stay null for empty buckets. The
            // second pass writes only into buckets that the first pass counted, so it never
            // indexes a null array.
            String[] disabledJids = null;
            String[] enabledNoOwnerJids = null;
            String[] enabledOwnerJids = null;
            if (selectionArgsCount[0] > 0) {
                disabledJids = new String[selectionArgsCount[0]];
            }
            if (selectionArgsCount[1] > 0) {
                enabledNoOwnerJids = new String[selectionArgsCount[1]];
            }
            if (selectionArgsCount[2] > 0) {
                enabledOwnerJids = new String[selectionArgsCount[2]];
            }
            int[] selectionArgsIndex = new int[3];
            selectionArgsIndex[0] = 0;
            selectionArgsIndex[1] = 0;
            selectionArgsIndex[2] = 0;
            for (OtrQuery.Item item : items) {
                String jid = item.getJid();
                boolean existVal = item.isEnabled();
                if (existVal) {
                    boolean changedByBuddy = item.getChangedByBuddy();
                    if (changedByBuddy) {
                        enabledOwnerJids[selectionArgsIndex[2]++] = jid;
                    } else {
                        enabledNoOwnerJids[selectionArgsIndex[1]++] =jid;
                    }
                } else {
                    disabledJids[selectionArgsIndex[0]++] = jid;
                }
            }
            // The buckets are stored as 0, 2 and 3. Contacts absent from the packet keep their
            // current value, unlike in the result handler.
            if (selectionArgsCount[0] > 0) {
                DatabaseHelper.updateOtrForContacts(mResolver, accountId, 0,
                        selection[0].toString(), disabledJids);
            }
            if (selectionArgsCount[1] > 0) {
                DatabaseHelper.updateOtrForContacts(mResolver, accountId, 2,
                        selection[1].toString(), enabledNoOwnerJids);
            }
            if (selectionArgsCount[2] > 0) {
                DatabaseHelper.updateOtrForContacts(mResolver, accountId, 3,
                        selection[2].toString(), enabledOwnerJids);
            }
        }
     }
}
