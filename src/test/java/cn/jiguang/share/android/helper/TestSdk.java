package cn.jiguang.share.android.helper;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.HandlerThread;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.utils.ReportUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK as an app does, and puts a platform's config section where the hidden asset name
 * keeps the SDK's own config from being read.
 */
public final class TestSdk {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the manager of an earlier test: JShareInterface keeps it in a static field. */
    public static void reset() throws Exception {
        managerField().set(null, null);
        // An installed app is signed; DeviceInfo reads the signature.
        PackageInfo own = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        own.signatures = new Signature[]{new Signature("0a0b0c")};
    }

    /** Forgets a singleton helper: each keeps the platform and config of the first it was bound to. */
    public static void forgetInstance(Class<?> helper) throws Exception {
        Field instance = helper.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The reports the JCore stand-in keeps, once the report queue (made at the first report) is done. */
    public static List<?> reports() throws Exception {
        Field field = ReportUtils.class.getDeclaredField("executor");
        field.setAccessible(true);
        ExecutorService queue = (ExecutorService) field.get(null);
        if (queue != null) {
            queue.submit(() -> { }).get();
        }
        Field kept = JCoreInterface.class.getDeclaredField("reports");
        kept.setAccessible(true);
        return (List<?>) kept.get(null);
    }

    /** init, then the given section (key, value, key, value ...) and a reload that creates its platform. */
    public static PlatformManager start(String section, String... keyValues) throws Exception {
        reset();
        JShareInterface.init(app());
        PlatformManager manager = (PlatformManager) managerField().get(null);
        awaitWorker(manager);
        HashMap<String, String> config = new HashMap<String, String>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            config.put(keyValues[i], keyValues[i + 1]);
        }
        synchronized (manager) {
            manager.configs.put(section, config);
        }
        manager.reload();
        return manager;
    }

    /** Waits until the manager's worker has handled what was posted to it (the first reload). */
    public static void awaitWorker(PlatformManager manager) throws Exception {
        Field thread = PlatformManager.class.getDeclaredField("workerThread");
        thread.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(((HandlerThread) thread.get(manager)).getLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    private static Field managerField() throws Exception {
        Field field = JShareInterface.class.getDeclaredField("platformManager");
        field.setAccessible(true);
        return field;
    }

    /** Records the first callback a listener gets, from whatever thread it comes. */
    public static class Result implements PlatActionListener {
        public final CountDownLatch latch = new CountDownLatch(1);
        public volatile String kind;
        public volatile Platform platform;
        public volatile int action;
        public volatile int code;
        public volatile Throwable error;
        public volatile HashMap<String, Object> data;

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
            record("complete", platform, action, 0, null, data);
        }

        @Override
        public void onError(Platform platform, int action, int code, Throwable error) {
            record("error", platform, action, code, error, null);
        }

        @Override
        public void onCancel(Platform platform, int action) {
            record("cancel", platform, action, 0, null, null);
        }

        private void record(String kind, Platform platform, int action, int code, Throwable error, HashMap<String, Object> data) {
            if (latch.getCount() == 0) {
                return;
            }
            this.platform = platform;
            this.action = action;
            this.code = code;
            this.error = error;
            this.data = data;
            this.kind = kind;
            latch.countDown();
        }

        public Result await() throws InterruptedException {
            latch.await(10, TimeUnit.SECONDS);
            return this;
        }
    }
}
