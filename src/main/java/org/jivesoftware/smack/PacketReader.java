/*
 * Runs a daemon reader thread that reads the socket in chunks of up to 4096 bytes and hands each
 * chunk to ProtoBufStreamParserImpl, which reports each complete frame through handleProtoBuf. The
 * volatile done flag ends the read loop. It is set by shutdown, by a stream error and by a Close,
 * and once set it also stops a later read exception from resetting the connection. The expected
 * order is construction, then startup once, then shutdown.
 */
package org.jivesoftware.smack;

import android.util.Log;

import com.google.android.gtalkservice.proto.GtalkCoreMessageTypes;
import com.google.android.gtalkservice.proto.ProtoBufEventHandler;
import com.google.android.gtalkservice.proto.ProtoBufStreamConfiguration;
import com.google.android.gtalkservice.proto.ProtoBufStreamParser;
import com.google.android.gtalkservice.proto.ProtoBufStreamParserImpl;
import com.google.android.gtalkservice.proto.StreamErrorStanza;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.util.PacketParserUtils;

/**
 * Reads the socket on its own thread and feeds the stream parser, which calls handleProtoBuf for
 * each complete frame. A Close from the server closes the connection; a stream error, the end of
 * the stream or a read or framing error closes it with an error.
 */
class PacketReader implements ProtoBufEventHandler {

    private static final String LOG_TAG = "Smack";

    private final XMPPConnection connection;
    private final InputStream in;
    private final ProtoBufStreamParser parser;
    private final Thread readerThread;
    /**
     * Volatile because shutdown is called from other threads while the reader thread polls it.
     */
    private volatile boolean done = false;

    PacketReader(XMPPConnection connection, InputStream in, ProtoBufStreamConfiguration config) {
        this.connection = connection;
        this.in = in;
        parser = new ProtoBufStreamParserImpl(config, this);
        readerThread = new Thread("Smack Packet Reader") {
            public void run() {
                readPackets();
            }
        };
        readerThread.setDaemon(true);
    }

    void startup() {
        readerThread.start();
    }

    void shutdown() {
        done = true;
    }

    private void readPackets() {
        byte[] buffer = new byte[4096];
        try {
            // The flag is checked only between reads, so a read that is already blocked returns or
            // throws before shutdown takes effect.
            while (!done) {
                int count = in.read(buffer);
                if (count < 0) {
                    // Turning end of stream into an exception sends it through the same
                    // resetConnection path as a read error.
                    throw new EOFException("The server closed the stream.");
                }
                parser.parse(ByteBuffer.wrap(buffer, 0, count));
            }
        } catch (Exception e) {
            // After shutdown, a stream error or a Close, the exception thrown by the closing
            // socket is ignored rather than reported again.
            if (!done) {
                connection.resetConnection(e);
            }
        }
    }

    public void handleProtoBuf(ProtoBuf protobuf, long nbytes) {
        // Called for every frame, including stream errors and Close, before the type is checked.
        connection.frameReceived();
        ProtoBufType type = protobuf.getType();
        // ProtoBufType compares by identity, so this matches only frames the parser built with
        // that exact type object.
        if (type == GtalkCoreMessageTypes.STREAM_ERROR_STANZA) {
            StreamError error = new StreamError(protobuf.getString(StreamErrorStanza.TYPE),
                    protobuf.has(StreamErrorStanza.TEXT)
                            ? protobuf.getString(StreamErrorStanza.TEXT) : null);
            // Set before the reset so the read loop stops once this parse call returns.
            done = true;
            connection.resetConnection(new XMPPException(error));
        } else if (type == GtalkCoreMessageTypes.CLOSE) {
            done = true;
            connection.close(true);
        } else {
            try {
                // A null result is a frame with no packet form; it is skipped without logging.
                Packet packet = PacketParserUtils.parseProtoBuf(protobuf);
                if (packet != null) {
                    connection.processPacket(packet, nbytes);
                }
            } catch (Exception e) {
                // A stanza that cannot be read or handled is dropped; the stream goes on.
                Log.w(LOG_TAG, "dropped an inbound stanza", e);
            }
        }
    }
}
