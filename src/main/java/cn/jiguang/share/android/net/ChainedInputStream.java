/*
 * Reads several InputStreams one after another as if they were one. index points at the current
 * stream, and reads move it forward each time a stream reports its end, until the last stream is
 * drained.
 */
package cn.jiguang.share.android.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Utility class for use to compose multiple InputStreams into one logical one.
 */
public class ChainedInputStream extends InputStream {

    ChainedInputStream() {
    }

    private ArrayList<InputStream> streams = new ArrayList<InputStream>();

    /**
     * Index of the stream being read; it only grows, so a drained stream is never read again.
     */
    private int index;

    public void addStream(InputStream ins) {
        streams.add(ins);
    }

    private boolean isEmpty() {
        return streams == null || index >= streams.size();
    }

    @Override
    public int available() throws IOException {
        // Reports only the current stream's count, not the total of the ones after it.
        return isEmpty() ? 0 : streams.get(index).available();
    }

    @Override
    public void close() throws IOException {
        // Closes every added stream, including ones already passed and ones not yet reached.
        for (InputStream in : streams) {
            in.close();
        }
    }

    @Override
    public long skip(long byteCount) throws IOException {
        throw new IOException();
    }

    @Override
    public int read() throws IOException {
        if (isEmpty()) {
            return -1;
        }

        int c = streams.get(index).read();
        // A drained stream returns -1, so the loop moves on; one call returns the first byte
        // found, or -1 once all streams are done.
        while (c < 0) {
            index++;
            if (index >= streams.size()) {
                break;
            }
            c = streams.get(index).read();
        }
        return c;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (isEmpty()) {
            return -1;
        }

        // One call fills bytes from a single stream only and never joins the end of one stream to
        // the start of the next, so it may return fewer than count.
        int length = streams.get(index).read(buffer, offset, count);
        while (length < 0) {
            index++;
            if (index >= streams.size()) {
                break;
            }
            length = streams.get(index).read(buffer, offset, count);
        }

        return length;
    }

}
