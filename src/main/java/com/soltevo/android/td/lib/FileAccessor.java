/*
 * Reads, writes, seeks and closes a file through either a RandomAccessFile or, when channel is
 * set, a FileChannel over a ParcelFileDescriptor. The constructor opens only the RandomAccessFile,
 * and each method prefers the channel whenever it is non-null. In channel mode the class tracks
 * its own position and swaps between an input and an output channel on the descriptor whenever the
 * direction changes. inputMode records which kind is open.
 */
package com.soltevo.android.td.lib;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileAccessor {
    private ParcelFileDescriptor descriptor;
    public RandomAccessFile file;
    public FileChannel channel;
    private long position;
    private boolean inputMode;

    public FileAccessor(File file, String mode) throws FileNotFoundException {
        this.file = new RandomAccessFile(file,mode);
    }

    public void seek(long position) throws IOException {
        // In channel mode the position is stored so that read and write can reapply it to
        // whichever channel is open.
        if(channel!=null){
            this.position=position;
            channel.position(position);
        }
        else if(file!=null){
            file.seek(position);
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result=0;
        if(channel!=null){
            // A channel left by a write is closed and replaced by an input channel on the same
            // descriptor; if that fails, the error is only printed.
            if(!inputMode){
                try {
                    channel.close();
                    FileInputStream fileInputStream = new FileInputStream(descriptor.getFileDescriptor());
                    channel=fileInputStream.getChannel();
                    inputMode=true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            try {
                // The tracked position is applied before each read, and the channel's new position
                // is stored after it; reading 100 bytes at position 0 leaves position at 100.
                channel.position(position);
                result= channel.read(ByteBuffer.wrap(buffer, offset, length));
                position=channel.position();
            } catch (IOException e) {
                e.printStackTrace();
                // In channel mode, I/O errors come back as -1 instead of being thrown.
                result=-1;
            }

        }
        else if(file!=null) {
            // RandomAccessFile.read returns the byte count, or -1 at end of file.
            result = file.read(buffer, offset, length);
        }
        return result;
    }


    public void close() throws IOException {
        if(channel!=null)
            channel.close();
        if(file!=null)
            file.close();
    }

    public int write(byte[] buffer, int offset, int length) throws IOException {
        // Starts at length, which the RandomAccessFile branch returns because
        // RandomAccessFile.write either writes every byte or throws.
        int result=length;
        if(channel!=null){
            if(inputMode){
                try {
                    channel.close();
                    FileOutputStream fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
                    channel=fileOutputStream.getChannel();
                    inputMode=false;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            try {
                channel.position(position);
                // Returns the count the channel reports written and advances the tracked position
                // by it.
                result= channel.write(ByteBuffer.wrap(buffer, offset, length));
                position=channel.position();
            } catch (IOException e) {
                e.printStackTrace();
                result=-1;
            }

        }
        else if(file!=null) {
            file.write(buffer, offset, length);
        }
        return result;    }
}
