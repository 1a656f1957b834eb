/*
 * Tests the WeChat platform, which talks to the WeChat app only through Intents, with no network.
 * setUp installs a ProxySelector that records every URI it is asked for and then throws, so each
 * HTTP call fails but its URL stays in `asked`. It also installs a WeChat package with a given
 * signature and SDK-version metadata and starts the platform with AppId wx1 and AppSecret sec1.
 * Outgoing requests are read back from the started activities and their checksum is recomputed.
 * WeChat's answers are delivered by launching the host app's WXEntryActivity with a reply Intent.
 * Token and user replies are parsed by calling TokenTask and UserInfoTask's onResponse directly.
 */
package cn.jiguang.share.wechat;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.helper.TestSdk;
import cn.jiguang.share.example.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    /**
     * The signature the installed WeChat package carries; isClientValid holds with this value and
     * fails with "0a0b0c".
     */
    private static final String SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    private static final String WX = "com.tencent.mm";

    /** ShareParams' own keys are a hidden "": the getters the share reads are given here. */
    static class Params extends ShareParams {
        /**
         * Mutable fields left at 0 or null unless a test sets them, so scene defaults to 0.
         */
        int type;
        int scene;
        String text, title, imagePath, url, filePath;

        Params(int type) {
            this.type = type;
        }

        @Override public int getShareType() { return type; }
        @Override public int getScence() { return scene; }
        @Override public String getText() { return text; }
        @Override public String getTitle() { return title; }
        @Override public String getImagePath() { return imagePath; }
        @Override public String getUrl() { return url; }
        @Override public String getFilePath() { return filePath; }
    }

    private Application app;
    private Wechat wechat;
    /**
     * The JVM-wide default selector, put back in tearDown.
     */
    private ProxySelector system;
    /** Every URL the code asks for; none goes out (the selector refuses each). */
    private final List<URI> asked = new CopyOnWriteArrayList<URI>();

    @Before
    public void setUp() throws Exception {
        TestSdk.forgetInstance(WeChatHelper.class);
        system = ProxySelector.getDefault();
        // Any request through the default selector is recorded and then refused by the exception.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                asked.add(uri);
                throw new IllegalArgumentException("no network in tests");
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        app = TestSdk.app();
        // The client is installed before start, so the platform sees it from its first call.
        installWeChat(SIGNATURE, 620756993);
        wechat = (Wechat) TestSdk.start("Wechat", "AppId", "wx1", "AppSecret", "sec1").getPlatform("Wechat");
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(system);
    }

    /**
     * Installing again replaces the package; tests do this to change the signature or the version
     * metadata.
     */
    private void installWeChat(String signature, int openSdk) {
        PackageInfo info = new PackageInfo();
        info.packageName = WX;
        info.signatures = new Signature[]{new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WX;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdk);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** WeChat's checksum of a message, by the protocol's formula. */
    private static byte[] checksum(String content, int sdk, String pkg) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest((content + sdk + pkg + "mMcShCsTr").substring(1, 9).getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b));
        }
        // The checksum is the 32 lowercase hex characters as bytes, not the raw 16-byte digest.
        return hex.toString().getBytes();
    }

    /** The next Intent the SDK started (from its worker thread). */
    private Intent started() throws Exception {
        // Up to 500 tries of 20 ms, so 10 seconds; each call takes one intent off the started
        // list.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    /** A request to WeChat, checked for what every request carries. */
    private Intent request(int command) throws Exception {
        // Every request must target WeChat's stub WXEntryActivity with the given command type, the
        // sendreq content for wx1, the host package, the platform's version code and a checksum
        // over those three.
        Intent intent = started();
        assertEquals(WX, intent.getComponent().getPackageName());
        assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", intent.getComponent().getClassName());
        assertEquals(command, intent.getIntExtra("_wxapi_command_type", 0));
        assertEquals("weixin://sendreq?appid=wx1", intent.getStringExtra("_mmessage_content"));
        assertEquals(app.getPackageName(), intent.getStringExtra("_mmessage_appPackage"));
        assertEquals(wechat.getVcode(), intent.getIntExtra("_mmessage_sdkVersion", 0));
        assertArrayEquals(checksum("weixin://sendreq?appid=wx1", wechat.getVcode(), app.getPackageName()),
                intent.getByteArrayExtra("_mmessage_checksum"));
        return intent;
    }

    private Intent share(Params params) throws Exception {
        JShareInterface.share("Wechat", params, new TestSdk.Result());
        // Shares use command type 2; the scene must equal params.scene, and -1 as the default
        // tells a missing extra from scene 0.
        Intent intent = request(2);
        assertEquals(params.scene, intent.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        assertEquals(wechat.getVcode(), intent.getIntExtra("_wxobject_sdkVer", 0));
        return intent;
    }

    private TestSdk.Result shareError(Params params) throws Exception {
        TestSdk.Result result = new TestSdk.Result();
        JShareInterface.share("Wechat", params, result);
        // The Result's await blocks until the listener has fired; every failed share must report
        // action 9.
        assertEquals("error", result.await().kind);
        assertEquals(9, result.action);
        return result;
    }

    /** WeChat's answer, as it starts the host app's wxapi.WXEntryActivity. */
    private TestSdk.Result reply(Intent answer, boolean goodChecksum) throws Exception {
        String content = "weixin://sendresp?appid=wx1";
        // The answer is aimed at the host app's WXEntryActivity, which must handle it and finish
        // itself at once.
        answer.setClass(app, WXEntryActivity.class);
        answer.putExtra("_mmessage_appPackage", WX);
        answer.putExtra("_mmessage_content", content);
        answer.putExtra("_mmessage_sdkVersion", 620823552);
        // A forged reply checksums "" instead of the content, so the receiver's checksum check
        // fails.
        answer.putExtra("_mmessage_checksum", checksum(goodChecksum ? content : "", 620823552, WX));
        TestSdk.Result result = new TestSdk.Result();
        // The listener is set before launching, since the activity delivers the answer during
        // setup.
        wechat.setPlatActionListener(result);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        return result.await();
    }

    private static Intent shareAnswer(int errCode) {
        // errstr is "err" plus the code, for example "err-4" for -4.
        return new Intent().putExtra("_wxapi_command_type", 2).putExtra("_wxapi_baseresp_errcode", errCode)
                .putExtra("_wxapi_baseresp_errstr", "err" + errCode).putExtra("_wxapi_baseresp_transaction", "t1");
    }

    private File file(String name, byte[] data) throws Exception {
        // Files go in the app cache dir and overwrite any earlier file of that name.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void initRegistersWithWeChatAndClientCheckNeedsItsSignature() throws Exception {
        Intent register = null;
        // The last broadcast with the register action is kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(intent.getAction())) {
                register = intent;
            }
        }
        assertNotNull(register);
        assertEquals("weixin://registerapp?appid=wx1", register.getStringExtra("_mmessage_content"));
        assertEquals(app.getPackageName(), register.getStringExtra("_mmessage_appPackage"));
        // The register checksum uses the fixed version 587268097, not the installed package's
        // metadata value.
        assertArrayEquals(checksum("weixin://registerapp?appid=wx1", 587268097, app.getPackageName()),
                register.getByteArrayExtra("_mmessage_checksum"));
        assertTrue(JShareInterface.isClientValid("Wechat"));
        // Same package with another signature: the client is no longer valid, nor after it is
        // removed.
        installWeChat("0a0b0c", 620756993);
        assertFalse(JShareInterface.isClientValid("Wechat"));
        shadowOf(app.getPackageManager()).deletePackage(WX);
        assertFalse(JShareInterface.isClientValid("Wechat"));
    }

    @Test
    public void shareSendsEachMessageToWeChat() throws Exception {
        Params text = new Params(1);
        text.text = "hello";
        text.scene = 1;
        // A text share puts the text in both the text object and the message description.
        Intent intent = share(text);
        assertEquals("com.tencent.mm.sdk.openapi.WXTextObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals("hello", intent.getStringExtra("_wxtextobject_text"));
        assertEquals("hello", intent.getStringExtra("_wxobject_description"));

        Params image = new Params(2);
        image.imagePath = file("a.png", new byte[]{1, 2, 3}).getPath();
        image.title = "pic";
        intent = share(image);
        assertEquals("com.tencent.mm.sdk.openapi.WXImageObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals(image.imagePath, intent.getStringExtra("_wximageobject_imagePath"));
        assertEquals("pic", intent.getStringExtra("_wxobject_title"));

        Params page = new Params(3);
        page.url = "https://example.com/p";
        page.scene = 2;
        intent = share(page);
        assertEquals("com.tencent.mm.sdk.openapi.WXWebpageObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals(page.url, intent.getStringExtra("_wxwebpageobject_webpageUrl"));

        Params doc = new Params(7);
        doc.filePath = file("a.pdf", new byte[]{4}).getPath();
        intent = share(doc);
        assertEquals("com.tencent.mm.sdk.openapi.WXFileObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals(doc.filePath, intent.getStringExtra("_wxfileobject_filePath"));
    }

    @Test
    public void shareChecksEndInTheHelpersCodes() throws Exception {
        Params missing = new Params(2);
        missing.imagePath = new File(app.getCacheDir(), "none.png").getPath();
        assertEquals(ErrorCodeEnum.FILE_NOT_EXIST.getCode(), shareError(missing).code);

        Params big = new Params(2);
        big.imagePath = new File(app.getCacheDir(), "big.png").getPath();
        try (RandomAccessFile raf = new RandomAccessFile(big.imagePath, "rw")) {
            // 10485761 bytes is 10 × 1048576 + 1, one byte past 10 MiB.
            raf.setLength(10485761L);
        }
        assertEquals(ErrorCodeEnum.PIC_SIZE_OUT_LIMIT.getCode(), shareError(big).code);

        // An image share without a path gives IMAGE_PARA_EMPTY, and type 6 gives
        // INVALID_MEDIATYPE.
        assertEquals(ErrorCodeEnum.IMAGE_PARA_EMPTY.getCode(), shareError(new Params(2)).code);
        assertEquals(ErrorCodeEnum.INVALID_MEDIATYPE.getCode(), shareError(new Params(6)).code);
        // No file path: 007 calls startsWith on null, which ends as SHARE_FAIL.
        assertEquals(ErrorCodeEnum.SHARE_FAIL.getCode(), shareError(new Params(7)).code);
        Params longTitle = new Params(3);
        longTitle.url = "https://example.com/p";
        // 513 NUL chars turned into 't', giving a 513-character title.
        longTitle.title = new String(new char[513]).replace('\0', 't');
        assertEquals(ErrorCodeEnum.TITLE_SIZE_OUT_LIMIT.getCode(), shareError(longTitle).code);
        shadowOf(app.getPackageManager()).deletePackage(WX);
        // The same params now fail with NOT_INSTALL_APP instead of the title error, so the install
        // check comes before the title check.
        assertEquals(ErrorCodeEnum.NOT_INSTALL_APP.getCode(), shareError(longTitle).code);
    }

    @Test
    public void weChatsAnswerReachesTheListener() throws Exception {
        Params text = new Params(1);
        text.text = "hello";
        share(text);
        // Code 0 completes with the transaction "t1", -2 cancels, and any other code is an error
        // carrying that code and errstr.
        TestSdk.Result done = reply(shareAnswer(0), true);
        assertEquals("complete", done.kind);
        assertEquals(9, done.action);
        assertEquals("t1", done.data.get("transaction"));
        TestSdk.Result cancel = reply(shareAnswer(-2), true);
        assertEquals("cancel", cancel.kind);
        assertEquals(9, cancel.action);
        TestSdk.Result failed = reply(shareAnswer(-4), true);
        assertEquals("error", failed.kind);
        assertEquals(9, failed.action);
        assertEquals(-4, failed.code);
        assertEquals("err-4", failed.error.getMessage());
        // A reply whose checksum does not match ends as COMMON_ERROR "checksum fail".
        TestSdk.Result forged = reply(shareAnswer(0), false);
        assertEquals("error", forged.kind);
        assertEquals(ErrorCodeEnum.COMMON_ERROR.getCode(), forged.code);
        assertEquals("checksum fail", forged.error.getMessage());
    }

    @Test
    public void authorizeSendsTheScopeAndExchangesTheAnswersCode() throws Exception {
        wechat.authorize(null);
        // An auth request uses command type 1 and carries the userinfo scope and the jshare state.
        Intent intent = request(1);
        assertEquals("snsapi_userinfo", intent.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("jshare_wechat_auth", intent.getStringExtra("_wxapi_sendauth_req_state"));
        TestSdk.Result result = reply(new Intent().putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0).putExtra("_wxapi_sendauth_resp_token", "code1"), true);
        // The token request is refused here (no network): its URL carries the answer's code.
        assertEquals("error", result.kind);
        assertEquals(1, result.action);
        assertEquals(ErrorCodeEnum.GET_USRINFO_FAIL.getCode(), result.code);
        // The token URL carries appid wx1, secret sec1, the reply's code and the
        // authorization_code grant type.
        assertEquals(URI.create("https://api.weixin.qq.com/sns/oauth2/access_token?&appid=wx1&secret=sec1&code=code1"
                + "&grant_type=authorization_code"), asked.get(0));
    }

    @Test
    public void tokenAndUserRepliesAreParsedAndTheTokenServesUserInfo() throws Exception {
        WeChatHelper helper = WeChatHelper.getInstance();
        // The helper needs the platform set before the tasks can report to its listener.
        helper.setPlatform(wechat);
        TestSdk.Result result = new TestSdk.Result();
        wechat.setPlatActionListener(result);
        // onResponse reports before it returns, which is why the results are read without await. A
        // good reply stores the token, openid and refresh token in the platform's db.
        new TokenTask(helper, "code1").onResponse("{\"access_token\":\"tok\",\"expires_in\":7200,"
                + "\"refresh_token\":\"ref\",\"openid\":\"oid\",\"scope\":\"snsapi_userinfo\"}");
        assertEquals("complete", result.kind);
        assertEquals("tok", result.data.get("token"));
        assertTrue(wechat.isAuthValid());
        assertEquals("oid", wechat.getDb().getUserId());
        assertEquals("ref", wechat.getDb().getRefreshToken());

        result = new TestSdk.Result();
        wechat.setPlatActionListener(result);
        // An errcode reply becomes an error whose code is the errcode and whose message is errmsg.
        new TokenTask(helper, "bad").onResponse("{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        assertEquals(40029, result.code);
        assertEquals("invalid code", result.error.getMessage());

        result = new TestSdk.Result();
        wechat.setPlatActionListener(result);
        new UserInfoTask(helper, "tok", "oid").onResponse("{\"openid\":\"oid\",\"nickname\":\"Ann\","
                + "\"sex\":2,\"headimgurl\":\"https://example.com/h.png\"}");
        assertEquals("complete", result.kind);
        assertEquals("Ann", result.data.get("name"));
        // sex comes through as the int gender.
        assertEquals(2, result.data.get("gender"));
        assertEquals("https://example.com/h.png", result.data.get("imageUrl"));

        // With the stored token, user info asks for the user right away (refused here: no network).
        result = new TestSdk.Result();
        wechat.setPlatActionListener(result);
        wechat.showUser(null);
        assertEquals(8, result.await().action);
        assertEquals(ErrorCodeEnum.GET_USRINFO_FAIL.getCode(), result.code);
        // asked.get(0) is this call's URL because the onResponse calls above made no request.
        assertEquals(URI.create("https://api.weixin.qq.com/sns/userinfo?&access_token=tok&openid=oid"), asked.get(0));
    }

    @Test
    public void miniProgramFallsBackToAWebpageOnAnOldWeChat() throws Exception {
        Params mini = new Params(10);
        mini.url = "https://example.com/old";
        // The mini-program name gains "@app", the path gets ".html" before its query, the type is
        // passed through and the url becomes the webpage fallback.
        mini.setMiniProgramUserName("gh_1");
        mini.setMiniProgramPath("pages/a?id=1");
        mini.setMiniProgramType(2);
        Intent intent = share(mini);
        assertEquals("com.tencent.mm.sdk.openapi.WXMiniProgramObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals("gh_1@app", intent.getStringExtra("_wxminiprogram_username"));
        assertEquals("pages/a.html?id=1", intent.getStringExtra("_wxminiprogram_path"));
        assertEquals(2, intent.getIntExtra("_wxminiprogram_type", -1));
        assertEquals(mini.url, intent.getStringExtra("_wxminiprogram_webpageurl"));

        // Reinstalling with version metadata one lower makes the same params go out as a plain
        // webpage carrying the url.
        installWeChat(SIGNATURE, 620756992);
        intent = share(mini);
        assertEquals("com.tencent.mm.sdk.openapi.WXWebpageObject", intent.getStringExtra("_wxobject_identifier_"));
        assertEquals(mini.url, intent.getStringExtra("_wxwebpageobject_webpageUrl"));
    }
}
