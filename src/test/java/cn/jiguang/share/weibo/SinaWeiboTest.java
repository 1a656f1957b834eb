/*
 * Drives the Weibo platform of the share SDK under Robolectric through its login, share and
 * user-info paths: the app's SSO service, the web login page, the app share intent, the API share
 * editor and the user-info reply. Each test gets a fresh SDK from start, triggers an action, then
 * finds the launched shell activity with nextScreen and feeds it results, redirects or back
 * presses. Reports come from a platform thread, so assertResult awaits before checking kind,
 * action and code (1 authorize, 9 share, 8 user info). listen swaps in a fresh Result before each
 * further action so the assertions read only the next report.
 */
package cn.jiguang.share.weibo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthView;
import cn.jiguang.share.android.auth.WebLoginActivity;
import cn.jiguang.share.android.helper.TestSdk;
import cn.jiguang.share.android.ui.JiguangShellActivity;
import cn.jiguang.share.weibo.auth.ShareEditActivity;

import com.sina.sso.RemoteSSO;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboTest {
    /**
     * Component that installWeibo registers and authorizeThroughTheWeiboApp binds; in these tests,
     * whether it is registered decides between the app paths and the web paths.
     */
    private static final ComponentName SSO = new ComponentName("com.sina.weibo", "com.sina.weibo.business.RemoteSSOService");
    /**
     * Redirect URI expected in the web authorize URL; URLs starting with it that the WebViewClient
     * is asked to load carry the token or the error back as query parameters.
     */
    private static final String REDIRECT = "https://api.weibo.com/oauth2/default.html";

    /** ShareParams keys are a hidden "" (one value at a time): these params answer the getters the share reads. */
    static class Params extends ShareParams {
        final String text;
        final String imagePath;

        Params(String text, String imagePath) {
            this.text = text;
            this.imagePath = imagePath;
        }

        @Override public String getText() { return text; }
        @Override public String getImagePath() { return imagePath; }
    }

    private SinaWeibo weibo;
    /**
     * Replaced on every start and listen call, so each assertion reads the listener attached for
     * the current action.
     */
    private TestSdk.Result result;

    @Before
    public void setUp() throws Exception {
        // App key 123 and scope all are the values the SSO intent and web URL assertions expect;
        // tests that need other keys call start again.
        start("AppKey", "123", "AppSecret", "s3", "Scope", "all");
    }

    /** The helper is a static instance that keeps the platform of an earlier test: forget it first. */
    private void start(String... keyValues) throws Exception {
        TestSdk.forgetInstance(WeiboAuthHelper.class);
        // keyValues go in pairs, config name then value.
        weibo = (SinaWeibo) TestSdk.start("SinaWeibo", keyValues).getPlatform("SinaWeibo");
        listen();
    }

    private TestSdk.Result listen() {
        result = new TestSdk.Result();
        weibo.setPlatActionListener(result);
        return result;
    }

    private static WeiboAuthHelper helper() {
        // The helper singleton; tests call its doAuth and onActivityResult directly, with null
        // where an activity would go.
        return WeiboAuthHelper.getInstance(null);
    }

    private static void installWeibo() throws Exception {
        // The service plus an intent filter for the remotessoservice action let a bind to that
        // action resolve to SSO; declareActionUnbindable later makes that same bind fail.
        ShadowPackageManager pm = shadowOf(TestSdk.app().getPackageManager());
        pm.addServiceIfNotPresent(SSO);
        pm.addIntentFilterForService(SSO, new IntentFilter("com.sina.weibo.remotessoservice"));
    }

    /** The next SDK screen started (from a platform thread: waits), as the shell that hosts it. */
    private static ActivityController<JiguangShellActivity> nextScreen() throws Exception {
        // Up to 200 polls with a 50 ms sleep after each empty one, about 10 seconds in all;
        // started activities without an executor_name extra are dropped without sleeping, since
        // only the shell carries that extra.
        for (int i = 0; i < 200; i++) {
            Intent launch = shadowOf(TestSdk.app()).getNextStartedActivity();
            if (launch != null && launch.hasExtra("executor_name")) {
                // Built but not yet created: callers either read its intent or call setup to run
                // the lifecycle.
                return Robolectric.buildActivity(JiguangShellActivity.class, launch);
            }
            if (launch == null) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no screen started");
    }

    private static ShadowActivity open() throws Exception {
        // setup runs create, start, postCreate, resume and visible, after which the activities the
        // shell started can be read from its shadow.
        return shadowOf(nextScreen().setup().get());
    }

    private static WebView webViewOf(JiguangShellActivity shell) {
        // Relies on the login shell's content view holding an AuthView as its first child.
        return ((AuthView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0)).getWebView();
    }

    private void assertResult(String kind, int action, int code) throws Exception {
        result.await();
        assertEquals(kind, result.kind);
        assertEquals(action, result.action);
        assertEquals(code, result.code);
    }

    @Test
    public void authorizeThroughTheWeiboApp() throws Exception {
        installWeibo();
        // Binding SSO yields this local Stub; with onServiceConnected called directly, Weibo's
        // package and login activity are read from it synchronously.
        shadowOf(TestSdk.app()).setComponentNameAndServiceForBindService(SSO, new RemoteSSO.Stub() {
            @Override public String getPackageName() { return "com.sina.weibo"; }
            @Override public String getActivityName() { return "com.sina.weibo.SSOActivity"; }
        });
        shadowOf(TestSdk.app()).setBindServiceCallsOnServiceConnectedDirectly(true);
        weibo.authorize(null);
        ShadowActivity shell = open();
        // One unbound connection shows the SSO service is released after it has been read, before
        // any login answer arrives.
        assertEquals(1, shadowOf(TestSdk.app()).getUnboundServiceConnections().size());
        ShadowActivity.IntentForResult login = shell.getNextStartedActivityForResult();
        // The login intent targets exactly the package and activity the service returned, carrying
        // appKey and scope from the config.
        assertEquals(new ComponentName("com.sina.weibo", "com.sina.weibo.SSOActivity"), login.intent.getComponent());
        assertEquals("123", login.intent.getStringExtra("appKey"));
        assertEquals("all", login.intent.getStringExtra("scope"));
        // _weibo_appPackage marks the answer as coming from the app; the next test shows that
        // without it even a token is an error.
        shell.receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("_weibo_appPackage", "com.sina.weibo")
                .putExtra("access_token", "tok").putExtra("expires_in", "3600").putExtra("uid", "42").putExtra("refresh_token", "ref"));
        assertResult("complete", 1, 0);
        assertEquals("tok", result.data.get("token"));
        assertTrue(weibo.isAuthValid());
        assertEquals("42", weibo.getDb().getUserId());
        assertEquals("ref", weibo.getDb().getRefreshToken());
        // An expires_in of 3600 seconds is stored as an absolute time in milliseconds, now plus
        // 3,600,000, so it clears now plus 3,000,000 with margin.
        assertTrue((Long) weibo.getDb().exportData().get("expiresTime") > System.currentTimeMillis() + 3000 * 1000L);

        listen();
        weibo.authorize(null);
        shell = open();
        // RESULT_CANCELED with no data is a cancel, not an error.
        shell.receiveResult(shell.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertResult("cancel", 1, 0);
    }

    @Test
    public void appLoginAnswersThatAreNotATokenAreErrorsAndARefusedBindFallsBackToTheWeb() throws Exception {
        helper().doAuth(null); // action 1; without the app it opens the web login, not used here
        // Drops the web login launch so it cannot reach a later nextScreen.
        shadowOf(TestSdk.app()).getNextStartedActivity();
        // Without _weibo_appPackage a token answer is a common error.
        helper().onActivityResult(null, 1000, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
        assertResult("error", 1, ErrorCodeEnum.COMMON_ERROR.getCode());
        listen();
        // _weibo_resp_errcode and _weibo_resp_errstr become the reported code and message.
        helper().onActivityResult(null, 1000, Activity.RESULT_OK, new Intent().putExtra("_weibo_appPackage", "com.sina.weibo")
                .putExtra("_weibo_resp_errcode", 21330).putExtra("_weibo_resp_errstr", "denied"));
        assertResult("error", 1, 21330);
        assertEquals("denied", result.error.getMessage());
        listen();
        // A token without expires_in (or expire_in) is not taken.
        helper().onActivityResult(null, 1000, Activity.RESULT_OK, new Intent().putExtra("_weibo_appPackage", "com.sina.weibo")
                .putExtra("access_token", "tok"));
        assertResult("error", 1, -1);
        assertFalse(weibo.isAuthValid());

        installWeibo();
        // With the service present but the bind refused, authorize falls back to the web login
        // executor.
        shadowOf(TestSdk.app()).declareActionUnbindable("com.sina.weibo.remotessoservice");
        weibo.authorize(null);
        assertEquals(WebLoginActivity.class.getName(), nextScreen().getIntent().getStringExtra("executor_name"));
    }

    @Test
    public void authorizeOnTheWeb() throws Exception {
        weibo.authorize(null);
        JiguangShellActivity shell = nextScreen().setup().get();
        WebView web = webViewOf(shell);
        String url = shadowOf(web).getLastLoadedUrl();
        // Pattern.quote makes the fixed part literal, its dots and question mark included, leaving
        // only key_hash to match as 32 lowercase hex characters.
        assertTrue(url, url.matches(Pattern.quote("https://open.weibo.cn/oauth2/authorize?client_id=123&response_type=code"
                + "&version=0031405000&redirect_uri=" + REDIRECT + "&display=mobile&scope=all&packagename="
                + TestSdk.app().getPackageName() + "&key_hash=") + "[0-9a-f]{32}"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A redirect with access_token, expires_in and uid completes the login, stores uid and
        // finishes the shell.
        client.shouldOverrideUrlLoading(web, REDIRECT + "?access_token=tok&expires_in=60&uid=7");
        assertResult("complete", 1, 0);
        assertEquals("7", weibo.getDb().getUserId());
        assertTrue(weibo.isAuthValid());
        assertTrue(shell.isFinishing());

        listen();
        // error_code and error_description give the reported code and message; the same client is
        // reused though its shell is already finishing.
        client.shouldOverrideUrlLoading(web, REDIRECT + "?error_code=21330&error_description=denied");
        assertResult("error", 1, 21330);
        assertEquals("denied", result.error.getMessage());
    }

    @Test
    public void webLoginBackKeyAndBrowserCloseRedirects() throws Exception {
        weibo.authorize(null);
        ActivityController<JiguangShellActivity> shell = nextScreen().setup();
        WebView web = webViewOf(shell.get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page that is not a redirect is left to load and keeps the screen open.
        client.shouldOverrideUrlLoading(web, "https://passport.weibo.cn/signin");
        assertFalse(shell.get().isFinishing());
        // Back on the login screen reports a cancel.
        shell.get().onBackPressed();
        assertResult("cancel", 1, 0);

        // The code parameter of this close URL decides the outcome: 0 completes, another value is
        // an error carrying msg, and none at all is a cancel.
        String close = "sinaweibo://browser/close?access_token=tok&expires_in=60&uid=7";
        listen();
        client.shouldOverrideUrlLoading(web, close + "&code=0");
        assertResult("complete", 1, 0);
        // The reported data is exactly the exported account data.
        assertEquals(weibo.getDb().exportData(), result.data);
        assertEquals("tok", weibo.getDb().getToken());
        listen();
        client.shouldOverrideUrlLoading(web, close + "&code=5&msg=busy");
        assertResult("error", 1, 5);
        assertEquals("busy", result.error.getMessage());
        listen();
        // Clears the account so that any valid token after the cancel can only come from this
        // close URL.
        weibo.getDb().removeAccount();
        client.shouldOverrideUrlLoading(web, close);
        assertResult("cancel", 1, 0);
        // The token is kept though the page reports a cancel.
        assertTrue(weibo.isAuthValid());
    }

    @Test
    public void shareThroughTheWeiboApp() throws Exception {
        installWeibo();
        // The image must exist: a missing file fails the share with PIC_SIZE_OUT_LIMIT, as a later
        // test shows.
        File image = new File(TestSdk.app().getCacheDir(), "a.png");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{1, 2, 3});
        out.close();
        JShareInterface.share("SinaWeibo", new Params("hello", image.getPath()), result);
        JiguangShellActivity host = nextScreen().setup().get();
        ShadowActivity shell = shadowOf(host);
        // With the app installed the share goes to Weibo as an activity for result, started from
        // the shell.
        Intent sent = shell.getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", sent.getPackage());
        assertEquals("123", sent.getStringExtra("_weibo_appKey"));
        assertEquals(TestSdk.app().getPackageName(), sent.getStringExtra("_weibo_appPackage"));
        // Command type 1 with parcelled TextObject and ImageObject extras; the image goes by path,
        // not by bytes.
        assertEquals(1, sent.getIntExtra("_weibo_command_type", 0));
        assertEquals("hello", ((TextObject) sent.getParcelableExtra("_weibo_message_text")).text);
        assertEquals(image.getPath(), ((ImageObject) sent.getParcelableExtra("_weibo_message_image")).imagePath);
        // errcode 0 completes the share and finishes the host.
        shell.receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("_weibo_resp_errcode", 0));
        assertResult("complete", 9, 0);
        assertTrue(host.isFinishing());

        listen();
        JShareInterface.share("SinaWeibo", new Params("hello", null), result);
        shell = open();
        // A nonzero errcode reports that code with errstr as the message.
        shell.receiveResult(shell.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("_weibo_resp_errcode", 2).putExtra("_weibo_resp_errstr", "fail"));
        assertResult("error", 9, 2);
        assertEquals("fail", result.error.getMessage());

        listen();
        JShareInterface.share("SinaWeibo", new Params("hello", null), result);
        shell = open();
        // A canceled result with no data is a cancel under the share action.
        shell.receiveResult(shell.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertResult("cancel", 9, 0);
    }

    @Test
    public void shareThroughTheApiWhenNotInstalled() throws Exception {
        // A stored token without the app sends the share to the API editor instead of the login.
        weibo.getDb().putToken("tok");
        Params params = new Params("hello", null);
        JShareInterface.share("SinaWeibo", params, result);
        ActivityController<JiguangShellActivity> shell = nextScreen();
        try {
            // The editor fails while it is being created, but the shell already holds its
            // executor, which is checked after the catch.
            shell.setup();
            fail("the editor has no colours");
        } catch (Throwable t) {
            // Its colours are hidden strings: Color.parseColor("") reads a char that is not there.
            while (t.getCause() != null) {
                t = t.getCause();
            }
            assertTrue(String.valueOf(t), t instanceof StringIndexOutOfBoundsException);
        }
        assertTrue(shell.get().getExecutor() instanceof ShareEditActivity);

        // What its send button hands on: the POST to statuses/update.json fails on TextBody's hidden charset
        // before it connects.
        new ShareDelegate(helper()).onShare(shell.get(), params, false);
        // The failed POST reports SHARE_FAIL under the share action.
        assertResult("error", 9, ErrorCodeEnum.SHARE_FAIL.getCode());
        // The task finishes the screen after it has reported.
        for (int i = 0; i < 100 && !shell.get().isFinishing(); i++) {
            // Up to 100 waits of 20 ms, about 2 seconds, for the finish that follows the report.
            Thread.sleep(20);
        }
        assertTrue(shell.get().isFinishing());
    }

    @Test
    public void shareChecksKeysAndImageAndLogsInFirstWithoutToken() throws Exception {
        // Without AppKey the share fails with MISS_APPKEY, and with AppKey but no AppSecret with
        // MISS_APPSECRET, each from a freshly configured SDK.
        start("AppSecret", "s3");
        JShareInterface.share("SinaWeibo", new Params("hello", null), result);
        assertResult("error", 9, ErrorCodeEnum.MISS_APPKEY.getCode());
        start("AppKey", "123");
        JShareInterface.share("SinaWeibo", new Params("hello", null), result);
        assertResult("error", 9, ErrorCodeEnum.MISS_APPSECRET.getCode());

        // Both keys but no Scope; with the app installed, a missing image file is rejected with
        // PIC_SIZE_OUT_LIMIT and the message checked below.
        start("AppKey", "123", "AppSecret", "s3");
        installWeibo();
        JShareInterface.share("SinaWeibo", new Params("hello", "/nowhere/a.png"), result);
        assertResult("error", 9, ErrorCodeEnum.PIC_SIZE_OUT_LIMIT.getCode());
        assertEquals("image file not exists", result.error.getMessage());

        // Not installed, no token: the web login first, then the editor for the share.
        shadowOf(TestSdk.app().getPackageManager()).removeService(SSO);
        listen();
        JShareInterface.share("SinaWeibo", new Params("hello", null), result);
        // Completing this login through the redirect lets the pending share go on to the editor.
        JiguangShellActivity login = nextScreen().setup().get();
        WebView web = webViewOf(login);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, REDIRECT + "?access_token=tok&expires_in=60&uid=7");
        // Only the intent is read: the editor is not set up, since creating it fails as the
        // previous test shows.
        assertEquals(ShareEditActivity.class.getName(), nextScreen().getIntent().getStringExtra("executor_name"));
        assertTrue(weibo.isAuthValid());
    }

    @Test
    public void userInfoReplyBecomesUserInfo() throws Exception {
        // Not authorized and no app: user info logs in first. (users/show.json is a fixed https URL: the reply
        // is fed to the callback.)
        weibo.showUser(null);
        // The login is started but never completed; the reply is fed to the callback instead.
        assertEquals(WebLoginActivity.class.getName(), nextScreen().getIntent().getStringExtra("executor_name"));
        // Built directly on the helper so each JSON reply can be pushed into it in turn.
        ResponseCallback callback = new UserInfoCallback(helper());
        callback.onResponse("{\"id\":7,\"screen_name\":\"Wei\",\"profile_image_url\":\"https://img/7.jpg\",\"gender\":\"f\"}");
        assertResult("complete", 8, 0);
        assertEquals("7", result.data.get("openid"));
        assertEquals("Wei", result.data.get("name"));
        assertEquals("https://img/7.jpg", result.data.get("imageUrl"));
        // Gender f is reported as 2, and the numeric id as the string openid.
        assertEquals(2, result.data.get("gender"));

        listen();
        callback.onResponse("{\"error_code\":21332,\"error\":\"invalid_access_token\"}");
        // An error_code in the reply becomes the reported code.
        assertResult("error", 8, 21332);
        listen();
        // A reply with only an id is not taken as user info: GET_USRINFO_FAIL, as for a null
        // reply.
        callback.onResponse("{\"id\":7}");
        assertResult("error", 8, ErrorCodeEnum.GET_USRINFO_FAIL.getCode());
        listen();
        callback.onResponse(null);
        assertResult("error", 8, ErrorCodeEnum.GET_USRINFO_FAIL.getCode());
    }
}
