/*
 * Static, independent Android helpers: draining a stream into bytes, checking connectivity,
 * parsing URL parameters into a Bundle, converting dp to pixels and building a two-state color
 * list.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

public class AndroidUtils {

    /**
     * Reads until -1 and leaves the stream open; the caller closes it.
     */
    public static byte[] readInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static boolean isConnected(Context context) {
        // Any failure, such as a missing service, counts as not connected.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    /** The query and fragment parameters of a URL, decoded; null when the URL cannot be read. */
    public static Bundle urlToBundle(String url) {
        try {
            Uri uri = Uri.parse(url);
            Bundle bundle = new Bundle();
            putParameters(bundle, uri.getEncodedQuery());
            putParameters(bundle, uri.getEncodedFragment());
            return bundle;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void putParameters(Bundle bundle, String parameters) throws Exception {
        if (TextUtils.isEmpty(parameters)) {
            return;
        }
        for (String pair : parameters.split("&")) {
            // Splits only at the first '=', so "k=a=b" gives k mapped to "a=b".
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            // URLDecoder turns '+' into a space and throws on a malformed % escape, which makes
            // urlToBundle return null.
            bundle.putString(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adds 0.5 before truncating, which rounds: 10 dp at density 2.75 gives 27.5 + 0.5, so 28
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static ColorStateList createColorStateList(int normal, int pressed) {
        // State sets are matched in order, so pressed must come first; the empty set matches every
        // other state and gives normal.
        return new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressed, normal});
    }
}
