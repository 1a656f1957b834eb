/*
 * Supplies content to StreamSource either from an in-memory byte array or from a file path. When
 * both are set, the array wins in openStream, length and toString. Each openStream call returns a
 * new stream positioned at the first byte.
 */
package cn.jiguang.share.android.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileDataSource extends StreamSource {

	private File file;
	private byte[] data;

	/**
	 * Only wraps the path. The file is not checked until openStream opens it, which then throws
	 * FileNotFoundException if it is missing.
	 */
	public void setFile(String path) {
		file = new File(path);
	}

    /**
     * Keeps a reference to the array rather than a copy, so later changes to it alter what is
     * read.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

	@Override
	protected InputStream openStream() throws FileNotFoundException {
		if (data != null) {
			return new ByteArrayInputStream(data);
		}
		return new FileInputStream(file);
	}

	@Override
	public String toString() {
		if (data != null) {
			// Describes byte content with a fixed text instead of its bytes.
			return text;
		}

		return file.toString();
	}

	@Override
	protected long length() {
		if (data != null) {
			return data.length;
		}

		// File.length() returns 0 for a missing file, so this can report 0 while openStream would
		// throw.
		return file.length();
	}

    private static final String text;
    // Decodes the obfuscated description string.
    static {
        char[] chars = "".toCharArray();
        // XORs one character per step with a key picked by pos % 5 from '*', 'L', 16, '}' and 9;
        // for example, pos 3 uses '}'. The string is interned once pos reaches length.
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
                            mask = '*';
                            break;
                        case 1:
                            mask = 'L';
                            break;
                        case 2:
                            mask = 16;
                            break;
                        case 3:
                            mask = '}';
                            break;
                        default:
                            mask = 9;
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
