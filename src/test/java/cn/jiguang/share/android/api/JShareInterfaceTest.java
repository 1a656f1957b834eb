/*
 * Robolectric tests of the SDK entry point: what init sets up, how share reports its errors
 * through a listener, and how debug mode controls log output. Each test begins with TestSdk.reset,
 * so the static manager left by an earlier test is gone. shareError sends a share with empty
 * ShareParams and waits on a TestSdk.Result for the single callback, which must be an error for
 * ACTION_SHARE.
 */
package cn.jiguang.share.android.api;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.share.android.helper.TestSdk;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.twitter.TwitterAuthHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JShareInterfaceTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
    }

    /**
     * Returns the error code of a share to the named platform and fails the test if the callback
     * is a completion or a cancel. await gives up after ten seconds, so a share that never answers
     * shows up as a failed kind assertion (null) instead of a hang.
     */
    private static int shareError(String name) throws Exception {
        TestSdk.Result result = new TestSdk.Result();
        JShareInterface.share(name, new ShareParams(), result);
        result.await();
        assertEquals("error", result.kind);
        assertEquals(Platform.ACTION_SHARE, result.action);
        return result.code;
    }

    @Test
    public void initStartsCoreDeviceInfoAndManagerWithoutPlatforms() throws Exception {
        // Even before init, share answers through the listener with UNFINISHED_INIT instead of
        // throwing.
        assertEquals(ErrorCodeEnum.UNFINISHED_INIT.getCode(), shareError("Twitter"));
        JShareInterface.init(TestSdk.app());
        assertTrue(JCoreInterface.isValidRegistered());
        // init records the application's package name in DeviceInfo.
        assertEquals(TestSdk.app().getPackageName(), DeviceInfo.getInstance().getPkgname());
        // The config asset's name is a hidden "": nothing is read and no platform is created.
        assertTrue(JShareInterface.getPlatformList().isEmpty());
        // With no config read, field lookups return null and the client check is false.
        assertNull(JShareInterface.getFieldByName("Twitter", "ConsumerKey"));
        assertFalse(JShareInterface.isClientValid("Twitter"));
    }

    @Test
    public void initGoesOnWhenTheDeviceIdIsRefused() throws Exception {
        // From Android 10 an app that holds READ_PHONE_STATE is still refused the device id.
        shadowOf(TestSdk.app().getPackageManager()).getInternalMutablePackageInfo(TestSdk.app().getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        shadowOf((TelephonyManager) TestSdk.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // DeviceInfo is a singleton, so the instance from an earlier init is dropped to make this
        // init read the device id again.
        TestSdk.forgetInstance(DeviceInfo.class);
        JShareInterface.init(TestSdk.app());
        assertTrue(DeviceInfo.getInstance().isInit());
        // The refused id ends up as an empty string, and init still completes.
        assertEquals("", DeviceInfo.getInstance().getImei());
    }

    @Test
    public void shareChecksAnswerWithTheirOwnCodes() throws Exception {
        JShareInterface.init(TestSdk.app());
        // The three expected codes separate an empty name, Facebook, and a Twitter that has no
        // config section.
        assertEquals(ErrorCodeEnum.MISS_PLATFORM.getCode(), shareError(""));
        assertEquals(ErrorCodeEnum.INVALID_PLATFORM.getCode(), shareError("Facebook"));
        assertEquals(ErrorCodeEnum.DISABLED_PLATFORM.getCode(), shareError("Twitter"));
    }

    @Test
    public void aShareStartedFromAnErrorGetsItsOwnResult() throws Exception {
        // Twitter answers from its worker thread; without a ConsumerKey each share is an error.
        TestSdk.forgetInstance(TwitterAuthHelper.class);
        // TestSdk.start resets, inits, and then reloads with a Twitter section that holds only
        // ConsumerSecret.
        TestSdk.start("Twitter", "ConsumerSecret", "cs");
        final TestSdk.Result retried = new TestSdk.Result();
        // The second share starts inside the first one's error callback, before super records the
        // first result; retried must still get its own callback rather than being lost or folded
        // into first.
        TestSdk.Result first = new TestSdk.Result() {
            @Override
            public void onError(Platform platform, int action, int code, Throwable error) {
                JShareInterface.share("Twitter", new ShareParams(), retried);
                super.onError(platform, action, code, error);
            }
        };
        JShareInterface.share("Twitter", new ShareParams(), first);
        // first still records its code, even though its record step runs after the nested share
        // was started.
        assertEquals(ErrorCodeEnum.MISS_APPID.getCode(), first.await().code);
        // retried waits on its own latch, so a callback that never arrives shows up as kind null.
        assertEquals("error", retried.await().kind);
        assertEquals(ErrorCodeEnum.MISS_APPID.getCode(), retried.code);
    }

    @Test
    public void debugModeSwitchesTheLoggersDebugOutput() {
        // ShadowLog keeps entries from earlier tests, and clearing it first makes the expected
        // string exact.
        ShadowLog.clear();
        JShareInterface.setDebugMode(true);
        Logger.d("JShareTest", "shown");
        // The ee lines are expected in both modes, while d output is expected only while debug
        // mode is on.
        Logger.ee("JShareTest", "always");
        JShareInterface.setDebugMode(false);
        Logger.d("JShareTest", "hidden");
        Logger.ee("JShareTest", "always");
        StringBuilder seen = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JShareTest")) {
            // Any level other than DEBUG is written as e:, so the check tells apart only debug
            // output and everything else.
            seen.append(item.type == Log.DEBUG ? "d:" : "e:").append(item.msg).append(' ');
        }
        // The expected order is the debug line from the on phase, then the two ee lines; hidden
        // must not appear.
        assertEquals("d:shown e:always e:always ", seen.toString());
    }
}
