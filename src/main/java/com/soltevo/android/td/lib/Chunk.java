/*
 * Mutable holder for four public long values: a start and end byte position, a running count of
 * bytes read, and an original start position. log() writes each value as its own line under the
 * tag Chunk.
 */
package com.soltevo.android.td.lib;

import com.soltevo.android.base.Logger2;

public class Chunk {
    public long origByteStart;
    public long startBytes;
    public long endBytes;
    public long totalBytesRead;

    /**
     * The arguments are in a different order from the field declarations: origByteStart comes
     * last.
     */
    public Chunk(long startBytes, long endBytes, long totalBytesRead, long origByteStart) {
        this.startBytes = startBytes;
        this.endBytes = endBytes;
        this.totalBytesRead = totalBytesRead;
        this.origByteStart = origByteStart;
    }

    public void log() {
        Logger2.log("Chunk", "startBytes: " + startBytes);
        Logger2.log("Chunk", "endBytes: " + endBytes);
        Logger2.log("Chunk", "totalBytesRead: " + totalBytesRead);
        Logger2.log("Chunk", "origByteStart: " + origByteStart);
    }
}
