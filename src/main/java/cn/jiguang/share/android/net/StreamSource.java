/*
 * Base for byte sources. Subclasses supply openStream and length, and getInputStream wraps the
 * opened stream in a counting stream tied to the listener.
 */
package cn.jiguang.share.android.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class StreamSource {
	private long offset;
	private ProgressListener listener;

	protected abstract InputStream openStream() throws FileNotFoundException, UnsupportedEncodingException;

	protected abstract long length() throws UnsupportedEncodingException;

	public InputStream getInputStream() throws IOException {
		CountingInputStream cis = new CountingInputStream(openStream());
		cis.setListener(listener);
		// At offset zero nothing is skipped, so reading starts at the first byte.
		if (offset > 0) {
			cis.skip(offset);
		}
		return cis;
	}
}
