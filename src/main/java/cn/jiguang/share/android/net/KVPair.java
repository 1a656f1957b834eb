/*
 * Immutable name–value pair, generic in the value type. toString joins the name, a fixed separator
 * set in the static initializer, and the value.
 */
package cn.jiguang.share.android.net;

public class KVPair<T> {

	public final String name;
    /**
     * May be null, in which case toString prints "null" for it.
     */
    public final T value;

    public KVPair(String name, T value) {
        this.name = name;
        this.value = value;
    }

	/**
	 * Separator placed between name and value in toString.
	 */
	private static final String text;

	@Override
	public String toString() {
		return name + text + value;
	}


	// Decodes the obfuscated separator string.
	static {
		char[] chars = "".toCharArray();
		// XORs one character per step with a key picked by pos % 5, for example pos 6 gives key 8.
		// The result is interned once pos reaches length.
		int length = chars.length;
		int pos = 0;
		char[] buffer = chars;
		int state;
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
							mask = 53;
							break;
						case 1:
							mask = 8;
							break;
						case 2:
							mask = 23;
							break;
						case 3:
							mask = 122;
							break;
						default:
							mask = 10;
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

					text = intern;
					break;
				}
				state = 0;
			}
		}
	}
}
