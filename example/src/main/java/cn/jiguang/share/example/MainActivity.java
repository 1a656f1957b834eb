/*
 * Starts the sharing SDK when the activity is created, lists the configured platforms and asks it
 * to share a text-type post to Twitter, with this activity as the listener. Every callback and the
 * platform list go through show, which writes to the log and to a single TextView.
 */
package cn.jiguang.share.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;

import java.util.HashMap;

/** The example host app: starts the SDK, shares a text to Twitter and shows what the listener receives. */
public class MainActivity extends Activity implements PlatActionListener {
    private static final String TAG = "JShareExample";
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is the whole content view; it must exist before show is first called, since
        // show appends to it.
        output = new TextView(this);
        setContentView(output);
        // Debug mode is set before init, and init comes before the platform list is read and the
        // share is started.
        JShareInterface.setDebugMode(true);
        JShareInterface.init(this);
        show("platforms: " + JShareInterface.getPlatformList());
        ShareParams params = new ShareParams();
        params.setShareType(Platform.SHARE_TEXT);
        JShareInterface.share("Twitter", params, this);
    }

    /**
     * runOnUiThread lets this be called from any thread: it runs the append at once when already
     * on the UI thread and posts it otherwise, while the log line is written immediately.
     */
    private void show(final String line) {
        Log.i(TAG, line);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                output.append(line + "\n");
            }
        });
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        show("onComplete: " + platform.getName() + " action " + action + " " + data);
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        // Only this callback allows a null platform, printing a placeholder instead of its name.
        show("onError: " + (platform == null ? "no platform" : platform.getName()) + " action " + action
                + " code " + errorCode + " " + error.getMessage());
    }

    @Override
    public void onCancel(Platform platform, int action) {
        show("onCancel: " + platform.getName() + " action " + action);
    }
}
