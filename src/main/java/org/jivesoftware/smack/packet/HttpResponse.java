/*
 * HTTP response packet holding raw body bytes set through setData. toXML gives only a summary
 * element with the id and any persistent id and stream ids, never the body bytes. toProtoBuf
 * throws UnsupportedOperationException.
 */
package org.jivesoftware.smack.packet;

import android.text.TextUtils;

import com.google.common.io.protocol.ProtoBuf;

public class HttpResponse extends Packet {
    /**
     * Held by reference; setData and getData neither copy the array nor check it for null.
     */
    private byte[] data;
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<http-response id=\"");
        sb.append(getPacketID()).append("\" ");

        String rmq2Id = getRmq2Id();
        int lastStreamId = getLastStreamId();
        int streamId = getStreamId();
        // A null or empty persistent id is omitted, as is any stream id of -1; each attribute ends
        // with a space before the closing />.
        if (!TextUtils.isEmpty(rmq2Id))
            sb.append("persistent_id=\"").append(rmq2Id).append("\" ");
        if (lastStreamId != -1)
            sb.append("last_stream_id=\"").append(lastStreamId).append("\" ");
        if (streamId != -1)
            sb.append("stream_id=\"").append(streamId).append("\" ");

        sb.append("/>");
        return sb.toString();
    }

    public ProtoBuf toProtoBuf() {
        throw new UnsupportedOperationException("HttpResponse.toProtoBuf() should not be called!");
    }
}
