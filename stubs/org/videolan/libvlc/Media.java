// Stand-in for LibVLC (org.videolan.libvlc): a media read from an open file descriptor, starting
// at the descriptor's current position and running to the end of the file.
package org.videolan.libvlc;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Media {
    final FileDescriptor mFd;
    final long mOffset;
    final long mLength;

    public Media(LibVLC libVLC, FileDescriptor fd) {
        mFd = fd;
        long offset = 0;
        long length = Long.MAX_VALUE;
        try {
            // The stream is not closed: that would close the caller's descriptor.
            FileChannel channel = new FileInputStream(fd).getChannel();
            offset = channel.position();
            length = channel.size() - offset;
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOffset = offset;
        mLength = length;
    }

    /** Drops the caller's hold on the media. The stand-in holds no native media, so nothing is freed. */
    public void release() {
    }
}
