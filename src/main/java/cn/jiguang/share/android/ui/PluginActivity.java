package cn.jiguang.share.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * A screen of the SDK that runs inside JiguangShellActivity: the shell hands it its activity,
 * lifecycle, results, keys and menu. The hooks do nothing until a screen overrides them.
 */
public class PluginActivity {
    public Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    /** Registers this screen and starts a shell for it. */
    public void show(Context context, Intent intent) {
        show(context, intent, false);
    }

    /** As show(Context, Intent); the flag is accepted as callers pass it, and the shell reads nothing of it. */
    public void show(Context context, Intent intent, boolean flag) {
        String key = JiguangShellActivity.putActivityWithNewKey(this);
        Intent launch = intent == null ? new Intent() : intent;
        launch.setClass(context, JiguangShellActivity.class);
        launch.putExtra("launch_time", key);
        launch.putExtra("executor_name", getClass().getName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    /** Registers this screen under a key of its own too, such as the scheme an outside app replies by. */
    protected void putActivity(String key) {
        JiguangShellActivity.putActivity(key, this);
    }

    public void finish() {
        if (activity != null) {
            activity.finish();
        }
    }

    public void onCreate() {
    }

    public void setContentView(View view) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onBackPress() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onRestart() {
    }

    public void sendResult() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean onKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean onFinish() {
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
