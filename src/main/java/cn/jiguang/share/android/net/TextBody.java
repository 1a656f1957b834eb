/*
 * Collects text through chained append calls and exposes it to StreamSource as bytes in a charset
 * decoded at class load. openStream and length each encode the current text again, so an append
 * between them changes both, and length always equals the byte count that openStream yields for
 * the same text.
 */
package cn.jiguang.share.android.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 文本内容包装类，可以通过多次append的方式追加文本
 */
public class TextBody extends StreamSource
{
    /**
     * Decoded once at class load. If the name is not a supported charset, getBytes throws
     * UnsupportedEncodingException from both openStream and length.
     */
    private static final String charset = decode("");
    private StringBuilder builder = new StringBuilder();

    /**
     * 按位异或还原字符串
     */
    private static String decode(String str)
    {
        // XORs each character with one of five keys chosen by position mod 5; the last two
        // positions share a key.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * 追加文本
     */
    public TextBody append(String str)
    {
        // StringBuilder appends a null argument as the text "null". Returning this allows chained
        // calls.
        builder.append(str);
        return this;
    }

    @Override
    protected InputStream openStream() throws UnsupportedEncodingException
    {
        // The stream reads a snapshot of the bytes, so later appends do not change it.
        byte[] buf = builder.toString().getBytes(charset);
        return new ByteArrayInputStream(buf);
    }

    @Override
    public String toString()
    {
        return builder.toString();
    }

    @Override
    protected long length() throws UnsupportedEncodingException
    {
        // Counts encoded bytes, not characters, so multibyte characters make this larger than
        // toString().length().
        return builder.toString().getBytes(charset).length;
    }
}
