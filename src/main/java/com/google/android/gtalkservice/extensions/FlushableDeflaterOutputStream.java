package com.google.android.gtalkservice.extensions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class FlushableDeflaterOutputStream extends DeflaterOutputStream {

    /**
     * Constructs a new {@code FlushableDeflaterOutputStream} for the
     * specified {@code OutputStream}.
     * 
     * @param os
     *            the OutputStream to write compressed data
     */
    public FlushableDeflaterOutputStream(OutputStream os) {
        // Default level with the zlib header.
        super(os, new FlushableDeflater(Deflater.DEFAULT_COMPRESSION, false));
    }
    
    @Override
    public void flush() throws IOException {
        // A sync flush emits the pending compressed bytes on a byte boundary without ending the
        // stream, so the reader can decode everything written so far. A full buffer means zlib
        // may hold more, so it is asked again.
        int cnt;
        do {
            cnt = ((FlushableDeflater)def).deflate(buf, 0, buf.length,
                    FlushableDeflater.Z_SYNC_FLUSH);
            if (cnt > 0) {
                out.write(buf, 0, cnt);
            }
        } while (cnt == buf.length);
        out.flush();
    }
}
