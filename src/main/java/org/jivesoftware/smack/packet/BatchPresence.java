/*
 * Wraps a list of Presence stanzas in one iq element for XML. Callers add stanzas with
 * addPresenceStanza, then toXML nests each stanza's own XML inside a batch element in the mobile
 * presence namespace, in insertion order. The constructor creates the list empty, and
 * getPresenceStanzaList hands that same list out, so changes made through it show up in the next
 * toXML. Protobuf encoding throws UnsupportedOperationException, so this packet can only be
 * written as XML.
 */
package org.jivesoftware.smack.packet;

import android.util.Log;

import com.google.common.io.protocol.ProtoBuf;

import java.util.ArrayList;
import java.util.Iterator;

public class BatchPresence extends Packet {
    private static final String LOG_TAG = "Smack";

    /**
     * The order of this list is the order the stanzas appear in the batch; duplicates are kept.
     */
    private ArrayList<Presence> mPresenceList;

    public BatchPresence() {
        mPresenceList = new ArrayList<Presence>();
    }


    public int getNumPresenceStanzas() {
        return mPresenceList.size();
    }

    public ArrayList<Presence> getPresenceStanzaList() {
        return mPresenceList;
    }

    final public Iterator<Presence> getPresenceStanzaIterator() {
        return mPresenceList.iterator();
    }

    public Presence getPresenceStanza(int i) {
        return mPresenceList.get(i);
    }

    public void addPresenceStanza(Presence stanza) {
        mPresenceList.add(stanza);
    }

    /**
     * Builds the iq start tag from packet fields, then the batch body; an empty list gives an
     * empty batch element.
     */
    public String toXML() {

        StringBuffer buf = new StringBuffer();
        buf.append("<iq");

        String myPacketID = getPacketID();
        String to = getTo();
        String persistent_id = getRmq2Id();
        int last_stream_id = getLastStreamId();
        int stream_id = getStreamId();

        // Each attribute is written only when set: null strings and stream ids of -1 are left out.
        // For example, stream_id 7 with no id and no to yields <iq stream_id="7">. Values are
        // appended without XML escaping.
        if (myPacketID != null)
            buf.append(" id=\"").append(myPacketID).append("\"");
        if (to != null) 
            buf.append(" to=\"").append(to).append("\"");
        if (persistent_id != null)
            buf.append(' ').append("persistent_id=\"").append(persistent_id).append("\"");
        if (last_stream_id != -1)      
            buf.append(' ').append("last_stream_id=\"").append(last_stream_id).append("\"");
        if (stream_id != -1)
            buf.append(' ').append("stream_id=\"").append(stream_id).append("\"");

        buf.append(">");
        buf.append("<mp:batch xmlns:mp=\"google:mobile:presence\">");


        int i, len = getNumPresenceStanzas();
        for(i=0; i<len; i++) {
            Presence stanza = mPresenceList.get(i);
            buf.append(stanza.toXML());
        }

        buf.append("</mp:batch>");
        buf.append("</iq>");
        return buf.toString();
    }

    public ProtoBuf toProtoBuf() {
        throw new UnsupportedOperationException("BatchPresence.toProtoBuf() should not be called!");
    }    


    private static void log(String log) {
        Log.d(LOG_TAG, "[BatchPresence] " + log);
    }
}
