/*
 * Matches IQ replies to handlers registered by packet id at send time. sendPacket stores the
 * handler under the packet's id, then routes the packet through an Rmq manager (Rmq2 preferred
 * when set) or straight over the MCS connection. initConnection installs a listener that passes
 * only RESULT and ERROR IQs to processPacket. processPacket finds the handler, runs it, then
 * removes it. The handler map is shared between sending threads and the listener thread and is
 * only touched under its own monitor.
 */
package com.google.android.gtalkservice;

import android.util.Log;

import com.google.android.gtalkservice.rmq.Rmq2Manager;
import com.google.android.gtalkservice.rmq.RmqManager;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public class IQPacketManager implements PacketListener {

    private static final String LOG_TAG = "GTalkService";

    /**
     * Both Rmq managers are set only through their setters; sending with storeInRmq needs at least
     * one of them set.
     */
    private RmqManager mRmqManager;
    private Rmq2Manager mRmq2Manager;
    /**
     * Keyed by packet id, so a second send with the same id replaces the earlier handler.
     */
    private HashMap<String, IQPacketHandler> mHandlersMap;
    private GTalkConnection mConnection;

    public IQPacketManager(GTalkConnection connection) {
        mConnection = connection;
        mHandlersMap = new HashMap<String, IQPacketHandler>();
    }

    /**
     * Server-initiated GET and SET IQs fail the filter and never reach processPacket.
     */
    public void initConnection(XMPPConnection connection) {
        PacketFilter typeFilter = new PacketTypeFilter(IQ.class);
        PacketFilter iqFilter = new AndFilter(typeFilter, new PacketFilter() {
            public boolean accept(Packet packet) {
                IQ iq = (IQ) packet;
                IQ.Type type = iq.getType();

                return (type == IQ.Type.ERROR || type == IQ.Type.RESULT);
            }
        });

        connection.addPacketListener(this, iqFilter);
    }

    public RmqManager getRmqManager() {
        return mRmqManager;
    }

    public void setRmqManager(RmqManager rmqMgr) {
        mRmqManager = rmqMgr;
    }

    public Rmq2Manager getRmq2Manager() {
        return mRmq2Manager;
    }

    public void setRmq2Manager(Rmq2Manager rmq2Mgr) {
        mRmq2Manager = rmq2Mgr;
    }

    public void sendPacket(IQ packet, IQPacketHandler handler) {
        sendPacket(packet, handler, false);
    }

    /**
     * The handler is registered before the packet goes out, so a fast reply can find it. With a
     * null handler the packet is still sent and its reply is dropped.
     */
    public void sendPacket(IQ packet, IQPacketHandler handler, boolean storeInRmq) {
        if (handler != null) {
            String id = packet.getPacketID();
            synchronized (mHandlersMap) {
                mHandlersMap.put(id, handler);
            }

            if (LogTag.sVerbose) {
                log("send packet " + packet.getClass().getName() + ", id=" + id);
            }
        }

        if (storeInRmq) {
            if (mRmq2Manager != null) {
                mRmq2Manager.send(packet);
            } else {
                mRmqManager.send(packet);
            }
        } else {
            mConnection.sendPacketOverMcsConnection(packet);
        }
    }

    /**
     * Replies with no registered id are ignored. The handler runs outside the lock and is removed
     * only after handlePacket returns normally.
     */
    public void processPacket(Packet packet) {
        IQ iq = (IQ) packet;
        String id = iq.getPacketID();

        IQPacketHandler handler;

        synchronized (mHandlersMap) {
            handler = mHandlersMap.get(id);
        }

        if (handler != null) {
            if (LogTag.sVerbose) {
                log("got packet " + iq.getClass().getName() + ", id=" + id);
            }

            handler.handlePacket(iq);

            synchronized (mHandlersMap) {
                mHandlersMap.remove(id);
            }
        }
    }

    private void log(String msg) {
        Log.d(LOG_TAG, "[IQPacketMgr] " + msg);
    }
}
