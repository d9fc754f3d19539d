package com.soltevo.android.td.lib;

import com.soltevo.android.base.Logger2;

/**
 * Byte range of a transfer and how much of it has been read.
 */
public class Chunk {
    public long origByteStart;
    public long startBytes;
    public long endBytes;
    public long totalBytesRead;

    /**
     * Arguments are start, end, bytes read, original start, in that order, not the field order.
     */
    public Chunk(long s, long e, long t, long o) {
        this.startBytes = s;
        this.endBytes = e;
        this.totalBytesRead = t;
        this.origByteStart = o;
    }

    public void log() {
        Logger2.log("Chunk", "startBytes: " + startBytes);
        Logger2.log("Chunk", "endBytes: " + endBytes);
        Logger2.log("Chunk", "totalBytesRead: " + totalBytesRead);
        Logger2.log("Chunk", "origByteStart: " + origByteStart);
    }
}
