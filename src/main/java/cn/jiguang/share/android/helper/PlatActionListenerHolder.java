/*
 * Wraps a caller-supplied share callback so that each completion, error or cancel event is first
 * passed to that callback, if one is set, and then reported through ReportUtils with the matching
 * result kind. Reporting happens only when the platform is an AbsPlatform, which supplies the
 * context and the share parameters; other platforms are forwarded to but not reported. setListener
 * may be called at any time and replaces the earlier callback, and with none set, events are still
 * reported.
 */
package cn.jiguang.share.android.helper;

import android.content.Context;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.utils.ReportUtils;
import cn.jiguang.share.android.utils.ReportUtils.ShareResultEnum;

import java.util.HashMap;

public class PlatActionListenerHolder implements PlatActionListener {

    /**
     * Delegate target; may be null, in which case forwarding is skipped and only reporting runs.
     */
    private PlatActionListener listener;

    public void setListener(PlatActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
        if (listener != null) {
            listener.onComplete(platform, action, data);
        }
        // Reporting runs after the delegate returns, so if the delegate throws, no report is sent
        // for this event.
        if (platform instanceof AbsPlatform) {
            Context context = ((AbsPlatform) platform).getContext();
            ReportUtils.reportShareData(context, (AbsPlatform) platform, ShareResultEnum.COMPLETE, ((AbsPlatform) platform).getShareParams());
        }
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        if (listener != null) {
            listener.onError(platform, action, errorCode, error);
        }
        // errorCode and error go only to the delegate; the report carries just the ERROR kind and
        // the platform's share parameters.
        if (platform instanceof AbsPlatform) {
            Context context = ((AbsPlatform) platform).getContext();
            ReportUtils.reportShareData(context, (AbsPlatform) platform, ShareResultEnum.ERROR, ((AbsPlatform) platform).getShareParams());
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (listener != null) {
            listener.onCancel(platform, action);
        }
        if (platform instanceof AbsPlatform) {
            Context context = ((AbsPlatform) platform).getContext();
            ReportUtils.reportShareData(context, (AbsPlatform) platform, ShareResultEnum.CANCEL, ((AbsPlatform) platform).getShareParams());
        }
    }
    
}
