/*
 * Drives QZone sharing end to end under Robolectric. Each share goes through JShareInterface,
 * waits for the SDK to start the shell activity, builds it and reads the ACTION_VIEW request it
 * sent for a result; the request's data URI is compared with one rebuilt here from Base64-encoded
 * key=value pairs. Failure cases instead wait on the TestSdk.Result listener for an error. The
 * installed QQ package's version decides whether a share is sent, and replies come back either as
 * a new shell launch under the app's scheme or as an activity result on the first shell.
 */
package cn.jiguang.share.qqmodel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.helper.TestSdk;
import cn.jiguang.share.android.ui.JiguangShellActivity;
import cn.jiguang.share.android.utils.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QZoneTest {
    static final String QQ = "com.tencent.mobileqq";
    static final String PUBLISH = "mqqapi://qzone/publish?src_type=app&version=1&file_type=news";
    static final String TO_QZONE = "mqqapi://share/to_qzone?src_type=app&version=1&file_type=news";

    /** ShareParams keys are a hidden "": these params answer from fields of their own. */
    static class Params extends ShareParams {
        /**
         * Share type number; these tests use 1 for text, 2 image, 3 webpage, 4 music and 5 video.
         */
        final int type;
        String text, title, url, imagePath, imageUrl, musicUrl, videoPath;
        String[] imageArray;
        Params(int type, String text) { this.type = type; this.text = text; }
        @Override public int getShareType() { return type; }
        @Override public String getText() { return text; }
        @Override public String getTitle() { return title; }
        @Override public String getUrl() { return url; }
        @Override public String getImagePath() { return imagePath; }
        @Override public String getImageUrl() { return imageUrl; }
        @Override public String getMusicUrl() { return musicUrl; }
        @Override public String getVideoPath() { return videoPath; }
        @Override public String[] getImageArray() { return imageArray; }
    }

    TestSdk.Result result;

    @Before
    public void setUp() throws Exception {
        // Static state of earlier tests: the helper's first QZone and screens waiting under the scheme.
        TestSdk.forgetInstance(QZoneHelper.class);
        // pendingActivities is a private static map in the shell; clearing it drops screens left
        // waiting by earlier tests, so a reply launch can only find this test's screen.
        Field pending = JiguangShellActivity.class.getDeclaredField("pendingActivities");
        pending.setAccessible(true);
        ((Map<?, ?>) pending.get(null)).clear();
        // "1104" comes back as share_id in every request and in the reply scheme used below.
        TestSdk.start("QZone", "AppId", "1104");
        // A version high enough to share; tests reinstall other versions to change the outcome.
        installQq("8.9.58");
        // The name is 22 characters long, so tail() can check that it is cut.
        DeviceInfo.getInstance().setAppname("Example Share App Name");
    }

    static void installQq(String version) {
        PackageInfo qq = new PackageInfo();
        qq.packageName = QQ;
        qq.versionName = version;
        // The tests rely on a repeat install under the same package name replacing the version
        // seen before.
        shadowOf(TestSdk.app().getPackageManager()).installPackage(qq);
    }

    /** Shares and runs the shell the SDK starts for QZonePluginActivity. */
    ActivityController<JiguangShellActivity> share(Params p) throws Exception {
        // Cleared so the next started activity can only be the launch caused by this share.
        shadowOf(TestSdk.app()).clearNextStartedActivities();
        result = new TestSdk.Result();
        JShareInterface.share("QZone", p, result);
        // The share completes off the test's direct call, so this drains the main looper and polls
        // for a started activity every 20 ms, up to 500 times (about 10 s), then fails showing
        // what the listener got.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent launch = shadowOf(TestSdk.app()).getNextStartedActivity();
            if (launch != null) {
                return Robolectric.buildActivity(JiguangShellActivity.class, launch).setup();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no screen shown: " + result.kind + " " + result.error);
    }

    /** The request the screen sent to QQ. */
    static ShadowActivity.IntentForResult sent(ActivityController<JiguangShellActivity> shell) {
        // Every request must use code 10103 and carry "is_qq_mobile_share" set to true.
        ShadowActivity.IntentForResult sent = shadowOf(shell.get()).getNextStartedActivityForResult();
        assertEquals(10103, sent.requestCode);
        assertEquals(Intent.ACTION_VIEW, sent.intent.getAction());
        assertEquals(true, sent.intent.getBooleanExtra("is_qq_mobile_share", false));
        return sent;
    }

    /** key=Base64(value) pairs as the helper appends them. */
    static String q(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Values are encoded with standard Base64 and padding, e.g. "hello" becomes
            // "aGVsbG8=".
            sb.append('&').append(keyValues[i]).append('=').append(Base64.getEncoder().encodeToString(keyValues[i + 1].getBytes()));
        }
        return sb.toString();
    }

    /** app_name (cut to 20 chars + "..."), share_id (plain), url, share_qq_ext_str, req_type, cflag. */
    static String tail(String url, String text, String reqType) {
        // The first 20 characters of the app name are "Example Share App Na", hence the "..."
        // form; share_id stays plain, and url appears only when given.
        return q("app_name", "Example Share App Na...") + "&share_id=1104"
                + (url == null ? "" : q("url", url)) + q("share_qq_ext_str", text, "req_type", reqType, "cflag", "1");
    }

    TestSdk.Result fails(Params p) throws Exception {
        result = new TestSdk.Result();
        JShareInterface.share("QZone", p, result);
        // Waits for the listener, then expects an error with action 9; the caller checks the code
        // or message.
        result.await();
        assertEquals("error", result.kind);
        assertEquals(9, result.action);
        return result;
    }

    static File file(String name, int size) throws Exception {
        // The file holds size zero bytes, so its length equals size, e.g. 1234 for the video's
        // expected videoSize.
        File f = File.createTempFile(name, null);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @Test
    public void textAndImageGoToQqAsBase64LinkWhenQqIsAtLeast450() throws Exception {
        // Exactly 4.5.0 is enough: text goes to the publish URI with description and req_type "3".
        installQq("4.5.0");
        assertEquals(PUBLISH + q("description", "hello") + tail(null, "hello", "3"), sent(share(new Params(1, "hello"))).intent.getDataString());

        // Compared part by part, 10 > 5 makes 4.10 newer, whereas as text "4.10" sorts before
        // "4.5.0".
        installQq("4.10"); // newer than 4.5.0 by number, not by text
        Params image = new Params(2, "pic");
        image.imagePath = file("photo", 10).getAbsolutePath();
        // imageUrl is set too, but the expected request carries only the local imagePath as
        // image_url.
        image.imageUrl = "https://example.com/a.png";
        assertEquals(PUBLISH + q("image_url", image.imagePath, "description", "pic") + tail(null, "pic", "3"),
                sent(share(image)).intent.getDataString());

        // 4.4.9 is refused with a message; with the package deleted, the code is NOT_INSTALL_APP
        // instead.
        installQq("4.4.9");
        assertEquals("is not support below qq4.5.0", fails(new Params(1, "hello")).error.getMessage());
        shadowOf(TestSdk.app().getPackageManager()).deletePackage(QQ);
        assertEquals(ErrorCodeEnum.NOT_INSTALL_APP.getCode(), fails(new Params(1, "hello")).code);
    }

    @Test
    public void webpageAndMusicNeedUrlAndTitleAndGoToShareToQzone() throws Exception {
        Params page = new Params(3, "read");
        page.title = "Page";
        // The url is checked before the title: with a title but no url the code is URL_EMPTY, then
        // with a url but no title it is TITLE_EMPTY.
        assertEquals(ErrorCodeEnum.URL_EMPTY.getCode(), fails(page).code);
        page.url = "https://example.com/p";
        page.title = null;
        assertEquals(ErrorCodeEnum.TITLE_EMPTY.getCode(), fails(page).code);
        page.title = "Page";
        // The empty entry is expected to be skipped and the others joined with ";"; for a webpage,
        // audioUrl carries the page url.
        page.imageArray = new String[]{"https://example.com/1.png", "", "https://example.com/2.png"};
        assertEquals(TO_QZONE + q("image_url", "https://example.com/1.png;https://example.com/2.png", "audioUrl", page.url,
                "title", "Page", "description", "read") + tail(page.url, "read", "3"), sent(share(page)).intent.getDataString());

        Params music = new Params(4, "listen");
        music.title = "Song";
        music.url = "https://example.com/s";
        music.musicUrl = "https://example.com/s.mp3";
        music.imagePath = file("cover", 10).getAbsolutePath();
        // For music, the local cover goes as file_data, audioUrl is the music url, and the page
        // url goes in the tail.
        assertEquals(TO_QZONE + q("file_data", music.imagePath, "audioUrl", music.musicUrl, "title", "Song", "description", "listen")
                + tail(music.url, "listen", "3"), sent(share(music)).intent.getDataString());
    }

    @Test
    public void videoGoesWithDurationAndSizeFromMediaPlayer() throws Exception {
        Params video = new Params(5, "watch");
        video.videoPath = file("clip", 1234).getAbsolutePath();
        // Registers a 12000 ms duration for this path in ShadowMediaPlayer; the request must carry
        // it as videoDuration, the file's 1234 bytes as videoSize, and req_type "4".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.videoPath), new ShadowMediaPlayer.MediaInfo(12000, 0));
        assertEquals(PUBLISH + q("videoPath", video.videoPath, "videoDuration", "12000", "videoSize", "1234", "description", "watch")
                + tail(null, "watch", "4"), sent(share(video)).intent.getDataString());

        // A path with no file behind it must fail with FILE_NOT_EXIST before anything is sent.
        video.videoPath = video.videoPath + ".gone";
        assertEquals(ErrorCodeEnum.FILE_NOT_EXIST.getCode(), fails(video).code);
    }

    @Test
    public void qqReplyReachesTheListenerByTheSchemeAndByActivityResult() throws Exception {
        ActivityController<JiguangShellActivity> shell = share(new Params(1, "hello"));
        sent(shell);
        // Cleared so the count below sees only what the reply causes.
        TestSdk.reports().clear();
        // The reply arrives as a VIEW launch under the app's scheme; the new shell must find the
        // screen already waiting, and destroying it delivers the result.
        Intent reply = new Intent(Intent.ACTION_VIEW, Uri.parse("tencent1104://qzone?action=shareToQzone&result=error&response=busy"));
        ActivityController<JiguangShellActivity> answered = Robolectric.buildActivity(JiguangShellActivity.class, reply).setup();
        assertSame(shell.get().getExecutor(), answered.get().getExecutor());
        answered.destroy();
        assertEquals("error", result.await().kind);
        // result=error maps to SHARE_FAIL with the response text as the message.
        assertEquals(ErrorCodeEnum.SHARE_FAIL.getCode(), result.code);
        assertEquals("busy", result.error.getMessage());
        assertEquals("one result for one reply", 1, TestSdk.reports().size());

        sent(share(new Params(1, "hello")));
        // The same reply intent is reused, now with result=cancel, for the second share's waiting
        // screen.
        reply.setData(Uri.parse("tencent1104://qzone?action=shareToQzone&result=cancel"));
        Robolectric.buildActivity(JiguangShellActivity.class, reply).setup().destroy();
        assertEquals("cancel", result.await().kind);

        shell = share(new Params(1, "hello"));
        // Third route: the reply comes as an activity result on the original shell; its
        // percent-encoded JSON response is expected parsed into result.data with ret 0.
        reply.setData(Uri.parse("tencent1104://qzone?action=shareToQzone&result=complete&response=%7B%22ret%22%3A0%7D"));
        shadowOf(shell.get()).receiveResult(sent(shell).intent, Activity.RESULT_OK, reply);
        shell.destroy();
        assertEquals("complete", result.await().kind);
        assertEquals(0, result.data.get("ret"));
    }
}
