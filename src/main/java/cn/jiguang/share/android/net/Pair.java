/*
 * Holds a string key with a value of any type and prints them as the key, a fixed decoded string,
 * then the value.
 */
package cn.jiguang.share.android.net;

public class Pair<T> {
	public String key;
	public T value;

	private static final String strings;

	// The string is stored XOR-masked and decoded once at class load.
	static {
		strings = decode("");
	}

	/**
	 * Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses key 97.
	 * The result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 112;
					break;
				case 1:
					key = 26;
					break;
				case 2:
					key = 97;
					break;
				case 3:
					key = 120;
					break;
				default:
					key = 48;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public String toString() {
		// A null key or value prints as null through string concatenation.
		return key + strings + value;
	}
}
