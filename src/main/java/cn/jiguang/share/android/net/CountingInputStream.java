/*
 * Passes reads through to a source stream and keeps a running total of bytes read. After each read
 * that returned data it reports the total to an optional ProgressListener.
 */
package cn.jiguang.share.android.net;

import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends InputStream {

	private InputStream source;

	private long count;

	private long markCount;

	private ProgressListener listener;

    public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public CountingInputStream(InputStream source) {
		this.source = source;
	}

	@Override
	public int read() throws IOException {
		int result = source.read();
		if (result >= 0) {
			count += 1;

			if (listener != null) {
				listener.onProgress(count);
			}
		}

		return result;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		int result = source.read(b, off, len);
		// Only positive results count: neither -1 at end nor 0 is added or reported.
		if (result > 0) {
			count += result;

			if (listener != null) {
				listener.onProgress(count);
			}
		}

		return result;
	}

	@Override
	public void mark(int readlimit) {
		source.mark(readlimit);
		// Remembers the total at the mark, so reset can roll count back to match the source's
		// position.
		markCount = count;
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		source.reset();
		count = markCount;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes are not added to count, so the total can trail the stream's position.
		return source.skip(n);
	}

	@Override
	public int available() throws IOException {
		return source.available();
	}

	@Override
	public void close() throws IOException {
		source.close();
	}
}
