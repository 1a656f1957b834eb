/*
 * Joins several sources into one. Opening it opens each added source in the order addSource was
 * called and chains their streams. Its length is the sum of theirs, and its text form is their
 * text forms joined together.
 */
package cn.jiguang.share.android.net;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CompositeSource extends StreamSource {
	private ArrayList<StreamSource> sources;
		
	public CompositeSource() {
		sources = new ArrayList<StreamSource>();
	}
	
	/**
	 * Returns this so calls can be chained. A source added twice is opened and counted twice.
	 */
	public CompositeSource addSource(StreamSource src) {
		sources.add(src);
		return this;
	}
	
	@Override
	protected InputStream openStream() throws FileNotFoundException, UnsupportedEncodingException {
		ChainedInputStream in = new ChainedInputStream();
		try {
			for (StreamSource src : sources) {
				in.addStream(src.openStream());
			}
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		return in;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (StreamSource src : sources) {
			builder.append(src.toString());
		}
		return builder.toString();
	}

	@Override
	protected long length() throws UnsupportedEncodingException {
		// An empty composite reports 0, and parts of 10 and 25 bytes give 35.
		long length = 0;
		for (StreamSource src : sources) {
			length += src.length();
		}
		return length;
	}
}
