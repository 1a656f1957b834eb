/*
 * Sits between a platform and the caller's PlatActionListener, holding the caller's listener only
 * through a weak reference. The first of onComplete, onError or onCancel is forwarded and the
 * reference is then dropped, so at most one callback per setListener reaches the caller.
 * Separately from the listener, each callback whose platform is an AbsPlatform reports its result
 * and share params through ReportUtils.
 */
package cn.jiguang.share.android.helper;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.utils.ReportUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class WeakPlatActionListener implements PlatActionListener {

    /**
     * Null until setListener receives a non-null listener, and null again after a callback has
     * been forwarded.
     */
    private WeakReference<PlatActionListener> listener;

    public void setListener(PlatActionListener listener) {
        // A null argument keeps any earlier listener instead of clearing it.
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        // Nothing is forwarded when no listener was set, when it was already used, or when it has
        // been garbage-collected.
        if (listener != null && listener.get() != null) {
            listener.get().onComplete(platform, action, data);
            listener.clear();
            listener = null;
        }
        // Reporting runs even when the listener is gone, so every callback on an AbsPlatform is
        // reported.
        if (platform instanceof AbsPlatform) {
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), ((AbsPlatform) platform), ReportUtils.ShareResultEnum.COMPLETE, ((AbsPlatform) platform).getShareParams());
        }

    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        if (listener != null && listener.get() != null) {
            listener.get().onError(platform, action, errorCode, error);
            listener.clear();
            listener = null;
        }
        if (platform instanceof AbsPlatform) {
            // A failure is reported as ERROR whatever errorCode was passed.
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), ((AbsPlatform) platform), ReportUtils.ShareResultEnum.ERROR, ((AbsPlatform) platform).getShareParams());
        }

    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (listener != null && listener.get() != null) {
            listener.get().onCancel(platform, action);
            listener.clear();
            listener = null;
        }

        if (platform instanceof AbsPlatform) {
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), ((AbsPlatform) platform), ReportUtils.ShareResultEnum.CANCEL, ((AbsPlatform) platform).getShareParams());
        }
    }
}
