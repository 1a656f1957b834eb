/*
 * Relays a platform's share outcome to one caller-supplied listener and reports it through
 * ReportUtils. setListener stores that listener weakly, so this object does not keep it alive.
 * Each callback forwards to it at most once and then drops the reference. Afterwards it reports
 * COMPLETE, ERROR or CANCEL whenever the platform is an AbsPlatform, whether or not anything was
 * forwarded.
 */
package cn.jiguang.share.android.helper;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.utils.ReportUtils;
import cn.jiguang.share.android.utils.ReportUtils.ShareResultEnum;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ShareResultListener implements PlatActionListener {
    private WeakReference<PlatActionListener> listener;

    /**
     * A null argument is ignored, so any previously set listener stays in place.
     */
    public void setListener(PlatActionListener platActionListener) {
        if (platActionListener != null) {
            this.listener = new WeakReference(platActionListener);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        // The reference is read and cleared before the call, so only the first of onComplete,
        // onError or onCancel reaches the caller. Later results, or a listener that has already
        // been garbage-collected, are only reported.
        if (!(this.listener == null || this.listener.get() == null)) {
            PlatActionListener current = this.listener.get();
            this.listener.clear();
            this.listener = null;
            current.onComplete(platform, action, data);
        }
        // The report uses the platform's own context and share parameters, and it runs only after
        // the caller's listener returns.
        if (platform instanceof AbsPlatform) {
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), (AbsPlatform) platform, ShareResultEnum.COMPLETE, ((AbsPlatform) platform).getShareParams());
        }
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        // Same one-shot forwarding as onComplete, passing the error code and cause on unchanged.
        if (!(this.listener == null || this.listener.get() == null)) {
            PlatActionListener current = this.listener.get();
            this.listener.clear();
            this.listener = null;
            current.onError(platform, action, errorCode, error);
        }
        if (platform instanceof AbsPlatform) {
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), (AbsPlatform) platform, ShareResultEnum.ERROR, ((AbsPlatform) platform).getShareParams());
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (!(this.listener == null || this.listener.get() == null)) {
            PlatActionListener current = this.listener.get();
            this.listener.clear();
            this.listener = null;
            current.onCancel(platform, action);
        }
        if (platform instanceof AbsPlatform) {
            ReportUtils.reportShareData(((AbsPlatform) platform).getContext(), (AbsPlatform) platform, ShareResultEnum.CANCEL, ((AbsPlatform) platform).getShareParams());
        }
    }
}
