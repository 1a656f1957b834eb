package cn.jiguang.share.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.auth.ClientLoginActivity;
import cn.jiguang.share.android.helper.TestSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JiguangShellActivityTest {

    /** Records what ClientLoginActivity hands on; the platform side is not needed here. */
    static class RecordingHelper extends AuthorizeHelper {
        /**
         * Each recorded call adds a word and a space, e.g. "result:1000 " for one result with
         * request code 1000.
         */
        final StringBuilder calls = new StringBuilder();

        @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            calls.append("result:").append(requestCode).append(' ');
        }
        @Override public void checkUrl(Activity activity, String url) {}
        @Override public String getAuthorizeUrl() { return null; }
        @Override public String getRedirectUri() { return null; }
        @Override public void onAuthSuccess(Bundle uiBundle) {}
        @Override public void onAuthError(int errCode, Throwable t) {}
        @Override public void onAuthCancle() { calls.append("cancel "); }
        @Override protected void shareInternal(ShareParams shareParams) {}
        @Override protected void authInternal(String clickTag) {}
        @Override protected void getUserInfoInternal() {}
        @Override protected boolean checkShareParams(ShareParams shareParams) { return false; }
    }

    /**
     * Registers a ClientLoginActivity with the given helper and app intent, then builds a shell
     * from the intent that show started; assertSame proves the shell found the registered object
     * rather than making a new one.
     */
    private static ActivityController<JiguangShellActivity> showLogin(RecordingHelper helper, Intent third) {
        ClientLoginActivity login = new ClientLoginActivity();
        login.setAuthorizeHelper(helper);
        login.setThirdIntent(third);
        // show only starts an intent on the application; nothing of the screen runs until the
        // shell is built below.
        login.show(TestSdk.app(), null);
        Intent launch = shadowOf(TestSdk.app()).getNextStartedActivity();
        assertNotNull(launch.getStringExtra("launch_time"));
        assertEquals(ClientLoginActivity.class.getName(), launch.getStringExtra("executor_name"));
        // setup runs create, start and resume, during which the login screen starts the app intent
        // for a result.
        ActivityController<JiguangShellActivity> shell = Robolectric.buildActivity(JiguangShellActivity.class, launch).setup();
        assertSame(login, shell.get().getExecutor());
        return shell;
    }

    @Test
    public void shellRunsTheRegisteredScreenAndHandsItTheResult() {
        RecordingHelper helper = new RecordingHelper();
        Intent third = new Intent().setClassName("com.example.app", "com.example.app.Login");
        ActivityController<JiguangShellActivity> shell = showLogin(helper, third);
        ShadowActivity shadow = shadowOf(shell.get());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // ClientLoginActivity.REQUEST_CODE is the code that later shows up as 1000 in the recorded
        // "result:1000 ".
        assertEquals(ClientLoginActivity.REQUEST_CODE, started.requestCode);
        assertEquals("com.example.app.Login", started.intent.getComponent().getClassName());

        // An OK result with data must reach the helper's onActivityResult, after which the shell
        // finishes.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("uid", "1"));
        assertEquals("result:1000 ", helper.calls.toString());
        assertTrue(shell.get().isFinishing());
    }

    @Test
    public void nullAnswerAndBackPressCancel() {
        RecordingHelper helper = new RecordingHelper();
        ActivityController<JiguangShellActivity> shell = showLogin(helper, new Intent().setClassName("com.example.app", "com.example.app.Login"));
        ShadowActivity shadow = shadowOf(shell.get());
        // A canceled result with null data is expected to reach the helper as onAuthCancle, not
        // onActivityResult.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel ", helper.calls.toString());

        RecordingHelper back = new RecordingHelper();
        // With a null app intent there is nothing to start, so the screen finishes at once; a back
        // press still reports a single cancel.
        ActivityController<JiguangShellActivity> second = showLogin(back, null);
        assertTrue("no app to start: the screen finishes", second.get().isFinishing());
        second.get().onBackPressed();
        assertEquals("cancel ", back.calls.toString());
    }

    /** Records the calls the shell hands on; it vetoes finishing while asked to and takes the back key. */
    static class RecordingScreen extends PluginActivity {
        final StringBuilder calls = new StringBuilder();
        /**
         * Returned from onFinish; while true, the shell is expected to stay open when the screen
         * asks to finish.
         */
        boolean keepOpen = true;

        @Override public void onCreate() { calls.append("create "); }
        @Override public void onStart() { calls.append("start "); }
        @Override public void onResume() { calls.append("resume "); }
        @Override public void onPause() { calls.append("pause "); }
        @Override public void onStop() { calls.append("stop "); }
        @Override public void sendResult() { calls.append("result "); }
        @Override public void onDestroy() { calls.append("destroy "); }
        @Override public boolean onFinish() { calls.append("finish "); return keepOpen; }
        /**
         * Takes only the back key, so the shell's onKeyDown reports it as handled.
         */
        @Override public boolean onKeyEvent(int keyCode, KeyEvent event) {
            calls.append("key ");
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    }

    @Test
    public void shellHandsOnLifecycleKeysAndFinish() {
        RecordingScreen screen = new RecordingScreen();
        screen.show(TestSdk.app(), null);
        ActivityController<JiguangShellActivity> shell = Robolectric.buildActivity(JiguangShellActivity.class,
                shadowOf(TestSdk.app()).getNextStartedActivity()).setup();
        assertTrue(shell.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The first finish is vetoed by keepOpen; the second, with keepOpen false, closes the
        // shell, and both show up as "finish finish".
        screen.finish();
        assertFalse("the screen kept the shell open", shell.get().isFinishing());
        screen.keepOpen = false;
        screen.finish();
        assertTrue(shell.get().isFinishing());
        // The expected sequence shows sendResult running after stop and before destroy.
        shell.pause().stop().destroy();
        assertEquals("create start resume key finish finish pause stop result destroy ", screen.calls.toString());
    }

    @Test
    public void launchWithoutRegisteredScreenFinishes() {
        // "launch_time" is set but no "executor_name", so no screen is found and the shell
        // finishes during create.
        Intent launch = new Intent(TestSdk.app(), JiguangShellActivity.class).putExtra("launch_time", "1");
        JiguangShellActivity shell = Robolectric.buildActivity(JiguangShellActivity.class, launch).create().get();
        assertTrue(shell.isFinishing());
    }
}
