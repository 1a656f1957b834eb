/*
 * Shows a platform's web authorization page in a WebView inside a plugin activity.
 * setAuthorizeHelper and setWebViewClient must be called before onCreate, and without a helper
 * onCreate builds nothing. onCreate builds the view, sets up storage and scrolling, gives the
 * client the activity, installs it, and then loads the helper's authorize URL. A back press sends
 * a cancel to the helper's listener, and onDestroy detaches and destroys the WebView.
 */
package cn.jiguang.share.android.auth;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jiguang.share.android.ui.JGWebViewClient;
import cn.jiguang.share.android.ui.PluginActivity;

public class WebLoginActivity extends PluginActivity {

    /**
     * Name of the private app directory whose path becomes the WebView database path.
     */
    private static final String databaseDirName = decode("");

    private static final String TAG = decode("");

    private AuthorizeHelper authorizeHelper;
    private JGWebViewClient webViewClient;
    /**
     * Read by onBackPress to decide whether a back press should be reported as a cancel.
     */
    private boolean hasActioned;
    private WebView webView;
    private AuthView authView;

    public void setAuthorizeHelper(AuthorizeHelper helper) {
        authorizeHelper = helper;
    }

    public void setWebViewClient(JGWebViewClient client) {
        webViewClient = client;
    }

    @Override
    public void onCreate() {

        if (authorizeHelper != null) {
            authView = new AuthView(activity);
            webView = authView.getWebView();

            WebSettings webSet = webView.getSettings();
            webSet.setBuiltInZoomControls(true);
            webSet.setJavaScriptEnabled(true);
            // Cached pages are served whenever available, even if they are stale, and the network
            // is used only on a cache miss.
            webSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSet.setDomStorageEnabled(true);

            // 启用数据库存储
            webSet.setDatabaseEnabled(true);
            // 不保存密码
            webSet.setSavePassword(false);
            // 设置数据库路径
            String dir = activity.getDir(databaseDirName,
                    Context.MODE_PRIVATE).getPath();
            // getDir creates the directory if it does not yet exist, so the path is ready before
            // pages use database storage.
            webSet.setDatabasePath(dir);

            /* 取消WebView中滚动或拖动到附近的滚动条的外观 */
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);

            if (webViewClient != null) {
                // The client receives the activity before it is installed, so its callbacks can
                // act on the host activity.
                webViewClient.setActivity(activity);
            }
            webView.setWebViewClient(webViewClient);

            activity.setContentView(authView);
            // Loading starts only after the view is shown and the client is installed, so the
            // client sees the first page's events.
            webView.loadUrl(authorizeHelper.getAuthorizeUrl());
        }
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        /* 如果用户未选择验证方法，就按了硬件返回键，
		 * 需要告知第三方处理取消登录事件 */
        if (!hasActioned && authorizeHelper != null
                && authorizeHelper.getAuthorizeListener() != null) {
            authorizeHelper.getAuthorizeListener().onCancel();
        }
    }

    @Override
    public void onDestroy() {
        // Any exception here is swallowed, so failing to detach the view does not stop the
        // teardown that follows.
        try {
            ViewGroup parentView = (ViewGroup) webView.getParent();
            if (parentView != null) {
                parentView.removeView(webView);
            }
        } catch (Exception e) {}
        if (webView != null) {
            try {
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {}
            // Clearing the field makes a repeated onDestroy skip the removeAllViews and destroy
            // calls.
            webView = null;
        }
        // The parent's teardown runs only after the WebView has been released.
        super.onDestroy();
    }

    // 对混淆后的字符串逐字符异或还原
    private static String decode(String encoded) {
        // The mask repeats every five chars using 50, 34, 63, 95 and 31; for example, index 3
        // gives 3 % 5 = 3, so the mask is 95.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 34;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
