/*
 * Checks FileAccessor over a temporary file. Writes go through its channel at the seek position
 * and return the count written, and reads return the count read, then -1 at end of file.
 */
package com.soltevo.android.td.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file a download's segments are written to and read back from. */
public class FileAccessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsCountBytesAndTheChannelWritesThePartAskedWhereSeekPoints() throws Exception {
        File f = tmp.newFile();
        FileAccessor out = new FileAccessor(f, "rw");
        // The channel is set by hand before the first write, since the write path goes through it.
        out.channel = out.file.getChannel();
        out.seek(2);
        // Writes bytes 1 to 3 of xabcy, that is abc, at offset 2. The skipped bytes 0 and 1 read
        // back as zeros.
        assertEquals(3, out.write("xabcy".getBytes(), 1, 3));
        out.close();
        assertArrayEquals(new byte[] {0, 0, 'a', 'b', 'c'}, Files.readAllBytes(f.toPath()));

        FileAccessor in = new FileAccessor(f, "r");
        byte[] buffer = new byte[8];
        // Asking for 8 bytes of the 5-byte file returns 5, and the next read returns -1.
        assertEquals(5, in.read(buffer, 0, 8));
        assertEquals(-1, in.read(buffer, 0, 8));
        in.close();
    }
}
