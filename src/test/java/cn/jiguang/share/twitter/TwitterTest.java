/*
 * Runs the Twitter platform end to end against a local HttpServer on the loopback address, with
 * OAuthHelper's API and upload bases pointed at it. setUp loads canned answers keyed by "METHOD
 * path", starts the server and points OAuthHelper at it. The server's handler checks the consumer
 * key and recomputes the HMAC-SHA1 signature of every request, then records it in `requests`,
 * which the tests compare against. Shares and account calls go through JShareInterface or the
 * platform with a TestSdk.Result listener. until and await pump the main Looper while the SDK's
 * worker threads run. Authorization is driven by catching the JiguangShellActivity the SDK starts
 * and then feeding its WebView a callback URL, its activity a result, or a back press.
 */
package cn.jiguang.share.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatformDb;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.helper.TestSdk;
import cn.jiguang.share.android.ui.JiguangShellActivity;
import cn.jiguang.share.twitter.core.OAuthHelper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    /**
     * Finds name="value" pairs in the Authorization header: group 1 is the word-character name and
     * group 2 the raw value without quotes, possibly empty. For example, oauth_token="rt" gives
     * ("oauth_token", "rt").
     */
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private HttpServer server;
    /**
     * Server root URL, set once the port is known; it points OAuthHelper at the server and is also
     * the prefix of the URL the handler re-signs, so both must agree.
     */
    private String base;
    /** Each request as "METHOD path token=<oauth_token> <form or multipart body>". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** "METHOD path" -> answer; "!" before an answer makes it a 500. */
    private final Map<String, String> answers = new HashMap<String, String>();

    /** ShareParams keys are a hidden "": the getters the share reads are overridden. */
    static class Params extends ShareParams {
        /**
         * Plain final fields that back the overridden getters; the tests use share types 1, 2, 3
         * and 5.
         */
        final int type;
        final String text, url, imagePath, videoPath;

        Params(int type, String text, String url, String imagePath, String videoPath) {
            this.type = type;
            this.text = text;
            this.url = url;
            this.imagePath = imagePath;
            this.videoPath = videoPath;
        }

        @Override public int getShareType() { return type; }
        @Override public String getText() { return text; }
        @Override public String getUrl() { return url; }
        @Override public String getImagePath() { return imagePath; }
        @Override public String getVideoPath() { return videoPath; }
    }

    @Before
    public void setUp() throws Exception {
        // Drops the cached TwitterAuthHelper so this test's start builds a new one with the config
        // it passes.
        TestSdk.forgetInstance(TwitterAuthHelper.class);
        // The tokens in these answers must match the handler's secret choice below (rt with rts,
        // anything else with ats) and the values start(true, ...) stores (at, ats, 42).
        answers.put("POST /oauth/request_token", "oauth_token=rt&oauth_token_secret=rts&oauth_callback_confirmed=true");
        answers.put("POST /oauth/access_token", "oauth_token=at&oauth_token_secret=ats&user_id=42&screen_name=jg");
        answers.put("POST /1.1/media/upload.json", "{\"media_id_string\":\"777\"}");
        answers.put("POST /1.1/statuses/update.json", "{\"id_str\":\"1\",\"text\":\"posted\"}");
        answers.put("GET /1.1/users/show.json", "{\"id_str\":\"42\",\"name\":\"JG\",\"profile_image_url_https\":\"https://img/jg.png\"}");
        // Port 0 lets the system pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so binary multipart content keeps its bytes
            // in the recorded string.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // A request with no Content-Type counts as a form; a multipart body is left out of the
            // signed params, as OAuth 1.0 signs only form-encoded bodies.
            boolean form = type == null || type.startsWith("application/x-www-form-urlencoded");
            String query = exchange.getRequestURI().getRawQuery();
            // Checks the HMAC-SHA1 signature as Twitter does: oauth params, query and form params.
            HashMap<String, String> params = new HashMap<String, String>();
            Matcher m = HEADER_PARAM.matcher(exchange.getRequestHeaders().getFirst("Authorization"));
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
            // Query and form body are joined with "&", and pieces without "=" (such as the empty
            // one when either side is missing) are skipped. For a GET with query user_id=42 and no
            // body, the pieces are "user_id=42" and "", so only user_id goes in. A repeated name
            // keeps its last value.
            for (String pair : ((query == null ? "" : query) + "&" + (form ? body : "")).split("&")) {
                if (pair.contains("=")) {
                    // The limit of 2 keeps any further "=" inside the value.
                    params.put(URLDecoder.decode(pair.split("=")[0], "UTF-8"), URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
                }
            }
            // The received signature is taken out so it is not part of the params that are signed
            // again.
            String signature = params.remove("oauth_signature");
            String token = params.get("oauth_token");
            // No token means the request-token step, which is signed with the consumer secret
            // only. Token "rt" uses "rts", and any other token is checked against "ats".
            String secret = token == null ? null : token.equals("rt") ? "rts" : "ats";
            String answer = answers.get(key);
            // An unknown key gives 404, an answer starting with "!" gives 500 and anything else
            // gives 200; the key and signature check below can still turn any of these into 401.
            int status = answer == null ? 404 : answer.startsWith("!") ? 500 : 200;
            try {
                // The signature is recomputed over method and base plus path, without the query,
                // using consumer secret "cs"; a wrong key, a different signature or an exception
                // from sign all give 401.
                if (!"ck".equals(params.get("oauth_consumer_key"))
                        || !OAuthHelper.sign(key.split(" ")[0], base + key.split(" ")[1], params, "cs", secret).equals(signature)) {
                    status = 401;
                }
            } catch (Exception e) {
                status = 401;
            }
            // For example, "POST /1.1/statuses/update.json token=at status=hello". GET requests
            // record their query, form posts their decoded body and others "multipart " plus the
            // raw body; a form post with an empty body ends in a bare trailing space.
            requests.add(key + " token=" + token + " " + (query != null ? query : form ? URLDecoder.decode(body, "UTF-8") : "multipart " + body));
            // replace strips every "!" in the answer, not only the leading one.
            byte[] out = (answer == null ? "" : answer.replace("!", "")).getBytes(StandardCharsets.UTF_8);
            // With an empty body the length is 0, which HttpServer sends as chunked; closing the
            // stream ends it.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
        // These bases are static, so they are reset before each test's platform starts.
        OAuthHelper.apiBase = base;
        OAuthHelper.uploadBase = base;
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Polls for up to 10 seconds, failing with "timed out". Each round idles the main Looper so
     * posted callbacks run, then sleeps 5 ms to let worker threads move on. A condition that is
     * already true returns at once.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Finished means the Result's latch has reached zero.
     */
    private static TestSdk.Result await(TestSdk.Result result) throws InterruptedException {
        until(() -> result.latch.getCount() == 0);
        return result;
    }

    /** The reports the JCore stand-in has kept, emptied. */
    private static List<?> reports() throws Exception {
        // The list is cleared in place and returned live, so later size checks count only reports
        // made after this call.
        List<?> reports = TestSdk.reports();
        reports.clear();
        return reports;
    }

    /**
     * When authorized, it first writes token "at", refresh token "ats" and user 42 into the
     * platform's PlatformDb, the values the server signs with. config is passed as alternating
     * keys and values.
     */
    private static AbsPlatform start(boolean authorized, String... config) throws Exception {
        if (authorized) {
            PlatformDb db = new PlatformDb(TestSdk.app(), "Twitter", 0);
            db.putToken("at");
            db.putRefreshToken("ats");
            db.putUserId("42");
        }
        return (AbsPlatform) TestSdk.start("Twitter", config).getPlatform("Twitter");
    }

    /** Runs the shell that the SDK started for TwitterAuthActivity. */
    private static JiguangShellActivity openAuthPage() throws Exception {
        // One-element array so the lambda can hand out the intent it found; each poll takes the
        // next started intent, and intents for other executors are dropped.
        Intent[] launch = new Intent[1];
        until(() -> {
            Intent next = shadowOf(TestSdk.app()).getNextStartedActivity();
            if (next != null && TwitterAuthActivity.class.getName().equals(next.getStringExtra("executor_name"))) {
                launch[0] = next;
            }
            return launch[0] != null;
        });
        // setup() drives the shell through create, start and resume so the auth page builds its
        // view.
        return Robolectric.buildActivity(JiguangShellActivity.class, launch[0]).setup().get();
    }

    /** The OAuth page's WebView, once the authorize page of the temporary token is loaded in it. */
    private WebView authorizePage(JiguangShellActivity shell) throws Exception {
        // The auth page's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The page must load the authorize URL with the request token "rt" from the request_token
        // answer.
        assertEquals(base + "/oauth/authorize?oauth_token=rt", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test
    public void shareTextAuthorizesOnTheWebPageThenPostsTheStatus() throws Exception {
        // Nothing is stored, so the text share (type 1) has to authorize through the web page
        // first.
        AbsPlatform twitter = start(false, "ConsumerKey", "ck", "ConsumerSecret", "cs");
        List<?> reports = reports();
        TestSdk.Result result = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(1, "hello", null, null, null), result);

        JiguangShellActivity shell = openAuthPage();
        WebView web = authorizePage(shell);
        // A callback URL carrying verifier v1 must be taken over by the WebViewClient (true),
        // which starts the access-token exchange with token rt.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "twittersdk://callback?oauth_token=rt&oauth_verifier=v1"));
        await(result);

        assertEquals("complete", result.kind);
        // Action 9 is the share action here; the other tests see 1 for authorize and 8 for
        // showUser.
        assertEquals(9, result.action);
        assertEquals("posted", result.data.get("text"));
        assertTrue(shell.isFinishing());
        assertEquals("at", twitter.getDb().getToken());
        assertEquals("ats", twitter.getDb().getRefreshToken());
        assertEquals("42", twitter.getDb().getUserId());
        // The request-token call carries no token, the exchange carries rt and the status update
        // the new at, in that order.
        assertEquals("[POST /oauth/request_token token=null , POST /oauth/access_token token=rt , "
                + "POST /1.1/statuses/update.json token=at status=hello]", requests.toString());
        // Reports arrive asynchronously, so the count is polled instead of read.
        until(() -> reports.size() == 2); // START, then COMPLETE
    }

    @Test
    public void shareUploadsImageAndVideoFirstAndChecksParams() throws Exception {
        // Stored credentials skip authorization, so every recorded request carries token=at.
        start(true, "ConsumerKey", "ck", "ConsumerSecret", "cs");
        File image = File.createTempFile("pic", ".png");
        Files.write(image.toPath(), "image-bytes".getBytes(StandardCharsets.UTF_8));
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), "video-bytes".getBytes(StandardCharsets.UTF_8));

        TestSdk.Result pic = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(2, "pic", null, image.getPath(), null), pic);
        assertEquals("complete", await(pic).kind);
        // (?s) lets "." cross the line breaks of the multipart body.
        assertTrue(requests.get(0), requests.get(0).matches("(?s)POST /1.1/media/upload.json token=at multipart .*name=\"media\".*image-bytes.*"));
        // The form-pair order is not fixed, so pairs are sorted before comparing.
        assertEquals("POST /1.1/statuses/update.json token=at media_ids=777&status=pic", sorted(requests.get(1)));

        requests.clear();
        TestSdk.Result clip = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(5, "clip", "https://x.y/v", null, video.getPath()), clip);
        assertEquals("complete", await(clip).kind);
        // total_bytes=11 is the UTF-8 length of "video-bytes". Every upload call gets the same
        // canned answer, so media id 777 comes back from INIT and is used by FINALIZE and the
        // status.
        assertEquals("POST /1.1/media/upload.json token=at command=INIT&media_type=video/mp4&total_bytes=11", sorted(requests.get(0)));
        String append = requests.get(1);
        // A multipart field is its headers, a blank line (\r\n\r\n) and then the value, so segment
        // index 0 shows as that sequence.
        assertTrue(append, append.startsWith("POST /1.1/media/upload.json token=at multipart ") && append.contains("APPEND")
                && append.contains("segment_index\"\r\n\r\n0\r\n") && append.contains("video-bytes"));
        assertEquals("POST /1.1/media/upload.json token=at command=FINALIZE&media_id=777", sorted(requests.get(2)));
        // The status is the text, a space and the URL.
        assertEquals("POST /1.1/statuses/update.json token=at media_ids=777&status=clip https://x.y/v", sorted(requests.get(3)));

        TestSdk.Result both = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(3, "both", "https://x.y", image.getPath(), video.getPath()), both);
        assertEquals(ErrorCodeEnum.IMAGE_VIDEO_TOGETTHER.getCode(), await(both).code);

        // The helper is forgotten again so the next start rebuilds it without ConsumerKey, and a
        // share then fails with MISS_APPID.
        TestSdk.forgetInstance(TwitterAuthHelper.class);
        start(true, "ConsumerSecret", "cs");
        TestSdk.Result noKey = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(1, "hello", null, null, null), noKey);
        assertEquals(ErrorCodeEnum.MISS_APPID.getCode(), await(noKey).code);
    }

    /** The form params of a recorded request in name order. */
    private static String sorted(String request) {
        // Skips past the last " token=at ", 10 characters long, and sorts the "&" pairs after it
        // as whole strings; for example, "status=pic&media_ids=777" becomes
        // "media_ids=777&status=pic". Only requests with token at are handled.
        int space = request.lastIndexOf(" token=at ") + 10;
        String[] pairs = request.substring(space).split("&");
        java.util.Arrays.sort(pairs);
        return request.substring(0, space) + String.join("&", pairs);
    }

    @Test
    public void authorizeThroughTheTwitterApp() throws Exception {
        // With a package named com.twitter.android installed, authorization goes through that app
        // via startActivityForResult instead of the web page.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        shadowOf(TestSdk.app().getPackageManager()).installPackage(app);
        AbsPlatform twitter = start(false, "ConsumerKey", "ck", "ConsumerSecret", "cs");

        TestSdk.Result result = new TestSdk.Result();
        twitter.setPlatActionListener(result);
        twitter.authorize(null);
        JiguangShellActivity shell = openAuthPage();
        ShadowActivity.IntentForResult sso = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(1001, sso.requestCode);
        assertEquals("com.twitter.android", sso.intent.getComponent().getPackageName());
        assertEquals("ck", sso.intent.getStringExtra("ck"));
        assertEquals("cs", sso.intent.getStringExtra("cs"));
        // The app's answer carries tk, ts, screen_name and a long user_id; the listener must see
        // user 42 as the string "42" and the token "stk", and "sts" must end up as the stored
        // refresh token.
        shadowOf(shell).receiveResult(sso.intent, Activity.RESULT_OK, new Intent().putExtra("tk", "stk")
                .putExtra("ts", "sts").putExtra("screen_name", "jg").putExtra("user_id", 42L));
        assertEquals("complete", await(result).kind);
        assertEquals(1, result.action);
        assertEquals("stk", result.data.get("token"));
        assertEquals("42", result.data.get("openid"));
        assertTrue(twitter.isAuthValid());
        assertEquals("sts", twitter.getDb().getRefreshToken());
        assertTrue(shell.isFinishing());

        TestSdk.Result refused = new TestSdk.Result();
        twitter.setPlatActionListener(refused);
        twitter.authorize(null);
        JiguangShellActivity again = openAuthPage();
        // A canceled result carrying an auth_error exception must end as AUTH_FAIL with that
        // exception's message.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("auth_error", new TwitterAuthException("refused")));
        assertEquals("error", await(refused).kind);
        assertEquals(ErrorCodeEnum.AUTH_FAIL.getCode(), refused.code);
        assertEquals("refused", refused.error.getMessage());
    }

    @Test
    public void showUserFetchesTheUserOfTheStoredToken() throws Exception {
        // The stored user 42 and token at must produce a single signed GET with user_id=42.
        AbsPlatform twitter = start(true, "ConsumerKey", "ck", "ConsumerSecret", "cs");
        TestSdk.Result result = new TestSdk.Result();
        twitter.setPlatActionListener(result);
        twitter.showUser(null);
        assertEquals("complete", await(result).kind);
        assertEquals(8, result.action);
        assertEquals("42", result.data.get("openid"));
        assertEquals("JG", result.data.get("name"));
        assertEquals("https://img/jg.png", result.data.get("imageUrl"));
        assertEquals("[GET /1.1/users/show.json token=at user_id=42]", requests.toString());
    }

    @Test
    public void serverErrorAndBackPressEndInErrors() throws Exception {
        AbsPlatform twitter = start(true, "ConsumerKey", "ck", "ConsumerSecret", "cs");
        // The "!" prefix makes the server answer 500, and the error message starts with "HTTP 500:
        // " followed by the body.
        answers.put("POST /1.1/statuses/update.json", "!{\"errors\":[{\"code\":187}]}");
        List<?> reports = reports();
        TestSdk.Result failed = new TestSdk.Result();
        JShareInterface.share("Twitter", new Params(1, "dup", null, null, null), failed);
        assertEquals(ErrorCodeEnum.SHARE_FAIL.getCode(), await(failed).code);
        assertTrue(failed.error.getMessage(), failed.error.getMessage().startsWith("HTTP 500: {\"errors\""));
        // One failure, one error: once Twitter's worker and the report queue are done, START and ERROR.
        TwitterAuthHelper.getInstance().getExecutor().submit(() -> { }).get();
        assertEquals(2, TestSdk.reports().size());

        // With the account removed, showUser has to authorize first; pressing back on the loaded
        // page ends it as GET_USRINFO_FAIL with the cancel message.
        twitter.removeAccount();
        TestSdk.Result back = new TestSdk.Result();
        twitter.setPlatActionListener(back);
        twitter.showUser(null);
        JiguangShellActivity shell = openAuthPage();
        authorizePage(shell);
        shell.onBackPressed();
        assertEquals("error", await(back).kind);
        assertEquals(8, back.action);
        assertEquals(ErrorCodeEnum.GET_USRINFO_FAIL.getCode(), back.code);
        assertEquals("Authorization failed, request was canceled.", back.error.getMessage());
        assertTrue(shell.isFinishing());
    }

    @Test
    public void signatureMatchesTwittersWorkedExample() throws Exception {
        // Fixed params, nonce, timestamp, consumer secret and token secret must give this exact
        // Base64 signature, so sign depends on nothing but its inputs.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("status", "Hello Ladies + Gentlemen, a signed OAuth request!");
        params.put("include_entities", "true");
        params.put("oauth_consumer_key", "xvz1evFS4wEEPTGEFPHBog");
        params.put("oauth_nonce", "kYjzVBB8Y0ZFabxSWbWovY3uYSQ2pTgmZeNu2VS4cg");
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", "1318622958");
        params.put("oauth_token", "379629081-TrCcUDmFiGpMDrEGElAFRpVFFO2IwXVlP3tqZFKd");
        params.put("oauth_version", "1.0");
        assertEquals("hCtSmYh+iHYCEqBWrE7C7hYmtUk=", OAuthHelper.sign("POST", "https://api.twitter.com/1.1/statuses/update.json",
                params, "kAcSOqF21Fu85e7zjz7ZN2U4ZRhfV3WpwPAoE3Z7kBw", "LswwdoUaIvS8ltyTt5jkRh4J50vUPVVHtR2YPi5kE"));
    }
}
