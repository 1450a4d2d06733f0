/*
 * Subclass of java.util.zip.Deflater that sends every operation to its own native zlib stream from
 * the gtalk_jni library, so that each deflate call can carry a flush mode;
 * FlushableDeflaterOutputStream uses this to request Z_SYNC_FLUSH. The constructor creates the
 * native stream at once and keeps its handle; each method that calls into the stream first checks
 * that handle, and end sets it back to -1. Level and strategy are kept in fields and pushed to the
 * stream at the first setInput after creation or reset. Every public method is synchronized on the
 * instance.
 */
package com.google.android.gtalkservice.extensions;

import java.util.zip.Deflater;

public class FlushableDeflater extends Deflater {

    static {
        // The library must be loaded before any native method runs, so it is loaded first, then
        // the one-time native setup runs.
        System.loadLibrary("gtalk_jni");
        // An empty array that deflate passes to setInput when no input has been set, so the native
        // levels still get applied.
        STUB_INPUT_BUFFER = new byte[0];
        oneTimeInitialization();
    };
    
    // Stream internal state
    private byte[] inputBuffer;

    /**
     * needsInput compares inRead with inLength; setInput sets inLength to the byte count and
     * inRead to 0.
     */
    private int inRead;

    private int inLength;

    /**
     * Returned by finished() and cleared by reset.
     */
    private boolean finished;

    private static final byte[] STUB_INPUT_BUFFER;

    /**
     * The flush mode used by the three-argument deflate; it starts as Z_NO_FLUSH (0), finish
     * changes it to Z_FINISH and reset changes it back.
     */
    private int flushParm = 0;

    /**
     * -1 is Deflater.DEFAULT_COMPRESSION; the constructor and setLevel accept -1 through 9.
     */
    private int compressLevel = -1;

    private static final int Z_NO_FLUSH = 0;

    /**
     * Public so that the output stream can request a sync flush through the four-argument deflate.
     */
    public static final int Z_SYNC_FLUSH = 2;

    private static final int Z_FINISH = 4;

    // For streaming, 'streamHandle' is the zlib handle.
    private long streamHandle = -1;

    /**
     * Zero is zlib's default strategy; setStrategy accepts 0 through 2.
     */
    private int strategy = 0;

    private static native void oneTimeInitialization();

    private native long createStream(int level, int strategy, boolean noHeader);
    
    private synchronized native int deflateImpl(byte[] buf, int off, int nbytes, long streamHandle, int flushParm);
    
    private synchronized native void endImpl(long streamHandle);
    
    private synchronized native int getAdlerImpl(long streamHandle);
    
    private synchronized native long getTotalInImpl(long streamHandle);
    
    private synchronized native long getTotalOutImpl(long streamHandle);
    
    private synchronized native void resetImpl(long streamHandle);
    
    private synchronized native void setDictionaryImpl(byte[] buf, int offset, int length, long streamHandle);
    
    private synchronized native void setInputImpl(byte[] buf, int offset, int length, long streamHandle);
    
    private synchronized native void setLevelsImpl(int level, int strategy, long streamHandle);

    public FlushableDeflater(int level, boolean noHeader) {
        // super() also sets up the parent Deflater's own state, which end releases through
        // super.end.
        super();
        // Rejects levels outside -1..9, for example 10, before any native stream is created.
        if (level < -1 || level > 9) {
            throw new IllegalArgumentException();
        }
        compressLevel = level;
        // Create stream immediately
        streamHandle = createStream(compressLevel, strategy, noHeader);
    }

    @Override
    public synchronized int deflate(byte[] buf, int off, int nbytes) {
        return deflate(buf, off, nbytes, flushParm);
    }

    @Override
    public synchronized int deflate(byte[] buf, int off, int nbytes, int flushParm) {
        // A handle of -1 means end has already run.
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        // Bounds rule: with buf.length 10 and off 4, at most 6 bytes fit, so an nbytes of 7
        // throws.
        if (off > buf.length || nbytes < 0 || off < 0 || buf.length - off < nbytes) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // If deflate is called before any setInput, the empty stub is set as input, which also
        // applies the levels.
        if (inputBuffer == null) {
            setInput(STUB_INPUT_BUFFER);
        }
        // Returns the number of compressed bytes written into buf starting at off.
        return deflateImpl(buf, off, nbytes, streamHandle, flushParm);
    }

    @Override
    public synchronized void end() {
        // Free up zlib and its resources
        if (streamHandle != -1) {
            // After the handle is reset to -1, later calls throw instead of reaching the native
            // stream; most throw IllegalStateException, while reset and the byte counters throw
            // NullPointerException.
            endImpl(streamHandle);
            inputBuffer = null;
            streamHandle = -1;
        }
        // The parent's own stream, made by super(), is freed too.
        super.end();
    }

    @Override
    public synchronized void finish() {
        // finish only records Z_FINISH; it takes effect on the next three-argument deflate, and
        // the four-argument form uses its own flush argument.
        flushParm = Z_FINISH;
    }

    @Override
    public synchronized boolean finished() {
        return finished;
    }

    @Override
    public synchronized int getAdler() {
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        return getAdlerImpl(streamHandle);
    }

    @Override
    public synchronized int getTotalIn() {
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        // The native total is a long and is cast to int, so 2^31 bytes would show as a negative
        // number; getBytesRead returns the full long.
        return (int) getTotalInImpl(streamHandle);
    }

    @Override
    public synchronized int getTotalOut() {
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        return (int) getTotalOutImpl(streamHandle);
    }

    @Override
    public synchronized boolean needsInput() {
        // An input that was never set counts as needing input.
        return inputBuffer == null ? true : inRead == inLength;
    }

    @Override
    public synchronized void reset() {
        if (streamHandle == -1) {
            // On an ended stream this throws NullPointerException rather than
            // IllegalStateException.
            throw new NullPointerException();
        }
        flushParm = Z_NO_FLUSH;
        finished = false;
        resetImpl(streamHandle);
        // Clearing inputBuffer makes the next setInput push the level and strategy again.
        inputBuffer = null;
    }

    @Override
    public synchronized void setDictionary(byte[] buf, int off, int nbytes) {
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        if (off > buf.length || nbytes < 0 || off < 0 || buf.length - off < nbytes) {
            throw new ArrayIndexOutOfBoundsException();
        }
        setDictionaryImpl(buf, off, nbytes, streamHandle);
    }

    @Override
    public synchronized void setInput(byte[] buf, int off, int nbytes) {
        if (streamHandle == -1) {
            throw new IllegalStateException();
        }
        if (off > buf.length || nbytes < 0 || off < 0 || buf.length - off < nbytes) {
            throw new ArrayIndexOutOfBoundsException();
        }
        inLength = nbytes;
        inRead = 0;
        // Level and strategy reach the native stream only on the first input after creation or
        // reset, which is why setLevel and setStrategy refuse changes once input is set.
        if (inputBuffer == null) {
            // Preset all the zstream fields for io and compression levels
            setLevelsImpl(compressLevel, strategy, streamHandle);
        }
        inputBuffer = buf;
        setInputImpl(buf, off, nbytes, streamHandle);
    }

    @Override
    public synchronized void setLevel(int level) {
        if (level < -1 || level > 9) {
            throw new IllegalArgumentException();
        }
        // Once input is set, a new level would never reach the native stream, so the change is
        // refused.
        if (inputBuffer != null) {
            throw new IllegalStateException();
        }
        compressLevel = level;
    }

    @Override
    public synchronized void setStrategy(int strategy) {
        if (strategy < 0 || strategy > 2) {
            throw new IllegalArgumentException();
        }
        if (inputBuffer != null) {
            throw new IllegalStateException();
        }
        this.strategy = strategy;
    }

    @Override
    public synchronized long getBytesRead() {
        if (streamHandle == -1) {
            throw new NullPointerException();
        }
        return getTotalInImpl(streamHandle);
    }

    @Override
    public synchronized long getBytesWritten() {
        if (streamHandle == -1) {
            throw new NullPointerException();
        }
        return getTotalOutImpl(streamHandle);
    }
}
