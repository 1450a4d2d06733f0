package com.google.android.gtalkservice;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.HttpResponse;
import org.jivesoftware.smack.packet.Packet;

/**
 * Delivers HttpResponse packets to the callback registered under the response's packet id.
 */
public class HttpResponseManager implements PacketListener {
    /**
     * Keyed by packet id. addPending with an existing tag replaces the earlier callback, and each
     * entry is removed on its first response, so a repeat response finds none. Binder threads add
     * and the connection's listener thread removes, both under the map's monitor.
     */
    private HashMap<String, IHttpRequestCallback> pending =
        new HashMap<String, IHttpRequestCallback>();

    public void init(Context context, GTalkConnectionContext ctx, Handler handler) {
    }

    void initConnection(XMPPConnection connection) {
        PacketFilter filter = new PacketTypeFilter(HttpResponse.class);
        connection.addPacketListener(this, filter);
    }
    
    public void addPending(String tag, IHttpRequestCallback cb) {
        synchronized (pending) {
            pending.put(tag, cb);
        }
    }

    public void processPacket(Packet packet) {
        HttpResponse pkt = (HttpResponse) packet;
        if (LogTag.sVerbose) {
            log("received packet " + pkt.toXML());
        }

        String tag = pkt.getPacketID();
        IHttpRequestCallback cb;
        synchronized (pending) {
            cb = pending.remove(tag);
        }
        if (cb == null) {
            log("no callback for tag [" + tag + "]!");
        } else {
            try {
                // On RemoteException the result is lost. The entry was already removed, so it
                // won't be retried.
                cb.requestComplete(pkt.getData());
            } catch (RemoteException e) {
                log("remote exception for tag [" + tag + "]");
            }
        }
    }

    private static void log(String msg) {
        Log.d("GTalkService", "[HttpRespMgr] " + msg);
    }
}
