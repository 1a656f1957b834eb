/*
 * A vertical, white-backed LinearLayout that wraps one full-size WebView and exposes it through
 * getWebView. Only the one-argument constructor builds the WebView. Before adding it, that
 * constructor asks the WebView to drop a JavaScript interface whose name comes from a string table
 * decoded when the class loads. On newer API levels it calls the removal method directly, and on
 * older ones it finds the method by reflection.
 */
package cn.jiguang.share.android.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class AuthView extends LinearLayout {

    /**
     * Stays null when the AttributeSet constructor is used, because only the one-argument
     * constructor calls init.
     */
    private WebView webView;
    /**
     * Index 0 is the interface name passed for removal, and index 1 is the method name looked up
     * by reflection on older API levels.
     */
    private static final String[] lookupStrings = { decode(""), decode("") };

    public AuthView(Context context) {
        super(context);
        init(context);
    }

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init(Context context) {
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        // Built from the application context, so the WebView holds no reference to the hosting
        // activity.
        webView = new WebView(context.getApplicationContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 移除JavaScript接口
        if (VERSION.SDK_INT > VERSION_CODES.HONEYCOMB) {
            // Above HONEYCOMB the method is called directly. At or below it, the same removal is
            // tried by reflection.
            webView.removeJavascriptInterface(lookupStrings[0]);
        } else {
            try {
                // Resolves a public method named by lookupStrings[1] that takes one String. If the
                // method is absent or the call fails, the Throwable catch leaves the WebView
                // unchanged.
                Method method = webView.getClass().getMethod( //
                    lookupStrings[1], new Class[] { String.class }
                );
                method.setAccessible(true);
                method.invoke(webView, new Object[] { lookupStrings[0] });
            } catch (Throwable t) {}
        }

        this.addView(webView);
        webView.requestFocus();
    }

    public WebView getWebView() {
        return webView;
    }

    // 对混淆后的字符串逐字符异或还原
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The character at index i is XORed with the value chosen by i % 5, so index 7 uses
            // the case-2 value. Applying the same pass twice gives back the input.
            switch (i % 5) {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 32;
                    break;
                case 2:
                    mask = 21;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
