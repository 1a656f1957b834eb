/*
 * Hashes strings, byte arrays or streams with a MessageDigest and can render the hash as hex. Each
 * step passes its result to the next: digestHex, then digestString, then digestBytes, then
 * digestStream. The algorithm, charset, hex pattern and log tag come from a string table built
 * once in the static initializer. Failures are logged and turned into null instead of thrown,
 * except in urlEncode, which rethrows them.
 */
package cn.jiguang.share.android.net;

import android.text.TextUtils;

import cn.jiguang.share.android.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class DigestUtils {

	public static String digestHex(String s) {
		if (s == null) {
			return null;
		}
		// null here means hashing already failed further down and was logged there.
		byte[] data = digestString(s);
		if (data == null) {
			return null;
		}
		return toHex(data);
	}

	public static byte[] digestString(String s) {
		if (s == null) {
			return null;
		}
		byte[] data = null;
		try {
			// Encodes the string with the charset named by the table's fourth entry; an unknown
			// charset is caught and gives null.
			data = digestBytes(s.getBytes(strings[3]));
		} catch (Throwable t) {
			Logger.w(strings[0],  "" + t);
		}
		return data;
	}

	public static byte[] digestBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] digest = null;
		try {
			ByteArrayInputStream ins = new ByteArrayInputStream(data);
			digest = digestStream(ins);
			ins.close();
		} catch (Throwable t) {
			Logger.w(strings[0],  "" + t);
		}
		return digest;
	}

	public static byte[] digestStream(InputStream ins) {
		if (ins == null) {
			return null;
		}
		byte[] digest = null;
		try {
			// Reads in 1024-byte chunks and feeds only each read's actual length, so a short last
			// read adds no stale bytes. The stream is not closed here; the caller keeps it.
			byte[] buf = new byte[1024];
			MessageDigest algorithm = MessageDigest.getInstance(strings[1]);
			int len = ins.read(buf);
			while (len != -1) {
				algorithm.update(buf, 0, len);
				len = ins.read(buf);
			}
			// A read that throws partway leaves digest null rather than a hash of the part already
			// read.
			digest = algorithm.digest();
		} catch (Throwable t) {
			Logger.w(strings[0],  "" + t);
		}
		return digest;
	}


	private static String toHex(byte[] digestBytes) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < digestBytes.length; ++i) {
			// Formats one byte per call, using the table's third entry as the pattern.
			buf.append(String.format(strings[2], digestBytes[i]));
		}
		return buf.toString();
	}

    public static String urlEncode(String param, String enc) {
		String encodeStr = "";
        try {
			// An unsupported encoding name, or a null param, throws here, and the catch rethrows
			// it as-is through rethrowUnchecked.
			encodeStr = URLEncoder.encode(param, enc);
			if (!TextUtils.isEmpty(encodeStr)){
				encodeStr = encodeStr.replace("", strings[4]);
			}
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
		return encodeStr;
    }

	/**
	 * The cast to T is unchecked and erased, so the original throwable, checked or not, propagates
	 * without being wrapped. The RuntimeException return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
		throw (T) t;
	}



	private static final String[] strings;
	// Decodes the obfuscated string table.
	static{
		// Fills slots 0 to 4 in order: step starts at -1 and moves on after each stored entry, and
		// after slot 4 the finished array is published to strings. Each source char is XORed in
		// place with one of five values chosen by its position mod 5, then the result is interned.
		String[] decoded = new String[5];
		String[] target = decoded;
		int slot = 0;
		String source = "";
		int step = -1;
		outer :
		do {
			char[] chars = source.toCharArray();
			int length = chars.length;
			int pos = 0;
			char[] buffer = chars;
			int state;
			// A one-char source starts in the transform state. Any other length starts in the
			// check state, which hands off to the transform while chars remain, so each char is
			// handled once.
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] cs = buffer;
					int p = pos;
					while (true) {
						char c = cs[p];
						int mask;
						mask = pos % 5;
						switch (mask) {
							case 0:
								mask = 45;
								break;
							case 1:
								mask = 't';
								break;
							case 2:
								mask = 'U';
								break;
							case 3:
								mask = 'Y';
								break;
							default:
								mask = ',';
						}
						cs[p] = (char) (c ^ mask);
						pos++;
						if (length != 0) {
							break;
						}
						cs = buffer;
						p = length;
					}
					state = 1;
				} else {
					if (length <= pos) {
						String intern = new String(buffer).intern();
						switch (step) {
							case 0:
								target[slot] = intern;
								target = decoded;
								slot = 2;
								source = "";
								step = 1;
								continue outer;
							case 1:
								target[slot] = intern;
								target = decoded;
								slot = 3;
								source = "";
								step = 2;
								continue outer;
							case 2:
								target[slot] = intern;
								target = decoded;
								slot = 4;
								source = "";
								step = 3;
								continue outer;
							case 3:
								target[slot] = intern;
								strings = decoded;
								break outer;
							default:
								target[slot] = intern;
								target = decoded;
								slot = 1;
								source = "";
								step = 0;
								continue outer;
						}
					}
					state = 0;
				}
			}
		} while (true);
	}
}
