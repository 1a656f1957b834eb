/*
 * Builds a white, vertical LinearLayout that holds one WebView filling its whole area, for showing
 * an authorization page. The Context-only constructor creates the WebView, strips the
 * searchBoxJavaBridge_ JavaScript interface from it, adds it as the only child and gives it focus.
 * getWebView then hands that view to callers, who load pages into it.
 */
package cn.jiguang.share.android.auth;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.lang.reflect.Method;

public class AuthView extends LinearLayout {

    /**
     * Assigned only in setupWebView, which the Context-only constructor calls.
     */
    private WebView webView;

    public AuthView(Context context) {
        super(context);
        setupWebView(context);
    }

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setupWebView(Context context) {
        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);
        // Built on the application context rather than the given one, so the WebView does not hold
        // the context passed to the constructor.
        webView = new WebView(context.getApplicationContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);

        // 移除存在安全隐患的 searchBoxJavaBridge_ 接口
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        } else {
            // At API 11 and below the method is looked up by reflection instead. Any failure,
            // including the method being absent, is swallowed, and setup goes on to add the view.
            try {
                final Class<?> aClass = webView.getClass();
                final Method removeJavascriptInterface = aClass.getMethod(
                        "removeJavascriptInterface", String.class);
                removeJavascriptInterface.setAccessible(true);
                removeJavascriptInterface.invoke(webView, "searchBoxJavaBridge_");
            } catch (Throwable tr) {

            }

        }

        addView(webView);
        webView.requestFocus();
    }

    public WebView getWebView() {
        return webView;
    }

}
