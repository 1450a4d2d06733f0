/*
 * Checks that frames written by the serializer come back through the parser with their message
 * type and every field value, and that serializing the received messages again gives the same
 * bytes. Both sides share one configuration, and parsed messages reach mReceived through the
 * handler made in newParser, so assertions read that list in arrival order. The parser is fed
 * buffers that split a frame, hold unknown fields, or stop early. A frame whose bytes have not all
 * arrived is not delivered, while a complete frame with a cut payload makes parse throw
 * IOException.
 */
package com.google.android.gtalkservice.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** Frames written by ProtoBufStreamSerializerImpl and read by ProtoBufStreamParserImpl. */
@RunWith(RobolectricTestRunner.class)
public class ProtoBufStreamTest {
    /**
     * The same configuration goes to the serializer and to every parser, so frames are read with
     * the settings they were written with.
     */
    private final MobileProtoBufStreamConfiguration mConfig = new MobileProtoBufStreamConfiguration();
    private final ArrayList<ProtoBuf> mReceived = new ArrayList<ProtoBuf>();
    private final ProtoBufStreamParserImpl mParser = newParser();

    private ProtoBufStreamParserImpl newParser() {
        return new ProtoBufStreamParserImpl(mConfig, new ProtoBufEventHandler() {
            // The byte count is ignored; only the message is kept, in the order frames complete.
            public void handleProtoBuf(ProtoBuf protobuf, long nbytes) {
                mReceived.add(protobuf);
            }
        });
    }

    @Test
    public void framesKeepTypeAndEveryFieldKind() throws Exception {
        ProtoBuf status = new ProtoBuf(GtalkExtensionsMessageTypes.SHARED_STATUS);
        status.setString(SharedStatus.STATUS, "out \u263a");
        status.setBool(SharedStatus.INVISIBLE, true);
        // The nested list type is taken from the outer type's declaration of the STATUS_LIST
        // field, not from a separate constant.
        ProtoBuf list = new ProtoBuf((ProtoBufType) status.getType().getData(SharedStatus.STATUS_LIST));
        list.setInt(SharedStatus.STATUS_LIST_SHOW, 1);
        list.addString(SharedStatus.STATUS_LIST_STATUS, "busy");
        list.addString(SharedStatus.STATUS_LIST_STATUS, "away");
        status.addProtoBuf(SharedStatus.STATUS_LIST, list);
        ProtoBuf ext = new ProtoBuf(GtalkCoreMessageTypes.EXTENSION);
        ext.setInt(Extension.ID, ExtensionProtoBufTag.SHARED_STATUS);
        // Set as a nested message, but the receiver only gets the extension's data as bytes and
        // must parse them again with the SHARED_STATUS type.
        ext.setProtoBuf(Extension.DATA, status);
        ProtoBuf iq = new ProtoBuf(GtalkCoreMessageTypes.IQ_STANZA);
        // 1L << 40 needs more than 32 bits, so this checks that long varints survive; the -7 below
        // checks a negative int.
        iq.setLong(IqStanza.RMQ_ID, 1L << 40);
        iq.setInt(IqStanza.TYPE, IqStanza.IQ_TYPE_SET);
        iq.setString(IqStanza.ID, "x1");
        iq.addProtoBuf(IqStanza.EXTENSION, ext);
        iq.setInt(IqStanza.LAST_STREAM_ID_RECEIVED, -7);

        ProtoBuf data = new ProtoBuf(GtalkCoreMessageTypes.DATA_MESSAGE_STANZA);
        for (int i = 0; i < 2; i++) {
            ProtoBuf appData = new ProtoBuf(GtalkCoreMessageTypes.APP_DATA);
            appData.setString(AppData.KEY, "k" + i);
            appData.setString(AppData.VALUE, "v" + i);
            data.addProtoBuf(DataMessageStanza.APP_DATA, appData);
        }
        ProtoBuf http = new ProtoBuf(GtalkCoreMessageTypes.HTTP_REQUEST);
        // Zero, 0xff and 0x80 bytes must pass through unchanged; field 2 is set by number.
        byte[] body = {0, (byte) 0xff, (byte) 0x80, 10};
        http.setBytes(2, body);

        ProtoBufStreamSerializerImpl serializer = new ProtoBufStreamSerializerImpl(mConfig);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        serializer.serialize(iq, stream);
        serializer.serialize(data, stream);
        serializer.serialize(http, stream);
        byte[] bytes = stream.toByteArray();
        // Fed in two pieces, so a frame spans calls.
        mParser.parse(ByteBuffer.wrap(bytes, 0, 9));
        mParser.parse(ByteBuffer.wrap(bytes, 9, bytes.length - 9));

        assertEquals(3, mReceived.size());
        ProtoBuf gotIq = mReceived.get(0);
        assertSame(GtalkCoreMessageTypes.IQ_STANZA, gotIq.getType());
        assertEquals(1L << 40, gotIq.getLong(IqStanza.RMQ_ID));
        assertEquals(IqStanza.IQ_TYPE_SET, gotIq.getInt(IqStanza.TYPE));
        assertEquals("x1", gotIq.getString(IqStanza.ID));
        assertEquals(-7, gotIq.getInt(IqStanza.LAST_STREAM_ID_RECEIVED));
        ProtoBuf gotExt = gotIq.getProtoBuf(IqStanza.EXTENSION);
        assertEquals(ExtensionProtoBufTag.SHARED_STATUS, gotExt.getInt(Extension.ID));
        ProtoBuf gotStatus = new ProtoBuf(GtalkExtensionsMessageTypes.SHARED_STATUS);
        gotStatus.parse(new ByteArrayInputStream(gotExt.getBytes(Extension.DATA)));
        assertEquals("out \u263a", gotStatus.getString(SharedStatus.STATUS));
        assertTrue(gotStatus.getBool(SharedStatus.INVISIBLE));
        assertEquals(1, gotStatus.getCount(SharedStatus.STATUS_LIST));
        ProtoBuf gotList = gotStatus.getProtoBuf(SharedStatus.STATUS_LIST, 0);
        assertEquals(1, gotList.getInt(SharedStatus.STATUS_LIST_SHOW));
        assertEquals(2, gotList.getCount(SharedStatus.STATUS_LIST_STATUS));
        assertEquals("away", gotList.getString(SharedStatus.STATUS_LIST_STATUS, 1));

        ProtoBuf gotData = mReceived.get(1);
        assertSame(GtalkCoreMessageTypes.DATA_MESSAGE_STANZA, gotData.getType());
        assertEquals(2, gotData.getCount(DataMessageStanza.APP_DATA));
        assertEquals("v1",
                gotData.getProtoBuf(DataMessageStanza.APP_DATA, 1).getString(AppData.VALUE));
        assertSame(GtalkCoreMessageTypes.HTTP_REQUEST, mReceived.get(2).getType());
        assertArrayEquals(body, mReceived.get(2).getBytes(2));

        // Written again, the received messages give the same frames (queued messages are resent).
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        for (ProtoBuf received : mReceived) {
            serializer.serialize(received, again);
        }
        assertArrayEquals(bytes, again.toByteArray());
    }

    @Test
    public void unknownFieldsAreSkipped() throws Exception {
        // A HeartbeatAck holding unknown fields 9 (varint), 10 (fixed64), 11 (bytes), 12 (group)
        // and 13 (fixed32), and field 1 as bytes instead of a varint, around field 2 = 5.
        mParser.parse(ByteBuffer.wrap(new byte[] {1, 30,
                0x48, (byte) 0x96, 0x01, 0x51, 1, 2, 3, 4, 5, 6, 7, 8, 0x5a, 2, 'h', 'i',
                0x10, 5, 0x63, 0x08, 1, 0x64, 0x6d, 1, 2, 3, 4, 0x0a, 1, 0}));

        assertEquals(1, mReceived.size());
        assertSame(GtalkCoreMessageTypes.HEARTBEAT_ACK, mReceived.get(0).getType());
        assertEquals(5, mReceived.get(0).getInt(HeartbeatAck.LAST_STREAM_ID_RECEIVED));
        // The field 1 sent with the wrong wire type is skipped rather than stored, so STREAM_ID
        // stays unset.
        assertFalse(mReceived.get(0).has(HeartbeatAck.STREAM_ID));
    }

    @Test
    public void framesCutShortAreNotDelivered() throws Exception {
        // The stream stops before the end of the frame: the parser waits for the rest.
        mParser.parse(ByteBuffer.wrap(new byte[] {1, 2, 0x10}));
        // The length byte 2 promises two payload bytes but only 0x10 arrived, so the parser
        // neither delivers nor throws.
        assertTrue(mReceived.isEmpty());

        // A complete frame whose payload is cut: a varint without its value or its last byte, a
        // length past the end, a group without its end.
        byte[][] payloads = {{0x10}, {0x10, (byte) 0x80}, {0x1a, 5, 'a'}, {0x63, 0x08, 1}};
        for (byte[] payload : payloads) {
            // A fresh parser for each payload keeps state left by one failed parse from affecting
            // the next; its handler still appends to mReceived.
            ProtoBufStreamParserImpl parser = newParser();
            // Two extra bytes hold the tag and the one-byte length; flip sets the limit to what
            // was written, so parse sees only this frame.
            ByteBuffer frame = ByteBuffer.allocate(payload.length + 2);
            frame.put(MobileProtoBufStreamConfiguration.HEARTBEAT_ACK_TAG)
                    .put((byte) payload.length).put(payload).flip();
            try {
                parser.parse(frame);
                fail("parsed a cut payload");
            } catch (IOException expected) {
            }
        }
        // None of the cut payloads delivered a message before throwing.
        assertTrue(mReceived.isEmpty());
    }
}
