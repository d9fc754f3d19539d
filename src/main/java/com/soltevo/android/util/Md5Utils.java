/*
 * Computes a file's MD5 by streaming it through MessageDigest in 64 KiB reads, so memory use stays
 * fixed whatever the file size. The 16-byte digest is then written as 32 hex characters. The
 * stream is closed in finally even when a read throws.
 */
package com.soltevo.android.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums.
 */
public class Md5Utils {

    /** The lower-case hex MD5 of the file's content. */
    public static String md5OfFile(String path) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(path);
        try {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 only at end of file; a read of 0 bytes just loops again.
            while ((n = in.read(buffer)) >= 0)
                md5.update(buffer, 0, n);
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // Masking turns each signed byte into an int from 0 to 255, so byte -1 prints as ff; %02x
        // pads 10 to 0a.
        for (byte b : md5.digest())
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
