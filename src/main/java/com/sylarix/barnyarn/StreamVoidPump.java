package com.sylarix.barnyarn;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream to its end and drops what it reads, so a child process never blocks on a full
 * pipe.
 */
class StreamVoidPump implements Runnable
{
    private InputStream mStream;

    StreamVoidPump(InputStream stream)
    {
        mStream = stream;
    }

    /**
     * Returns at end of stream or on the first read error. The stream is left open.
     */
    public void run()
    {
        // The buffer size only sets how much one read drops. Any size drains the stream.
        byte[] buffer = new byte[1024];
        try {
            while (mStream.read(buffer) != -1) {
                // dropped
            }
        } catch (IOException e) {
            // The stream closed with the process; nothing is left to drain.
        }
    }
}
