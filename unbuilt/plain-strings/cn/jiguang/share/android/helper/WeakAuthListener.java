/*
 * Wraps an AuthListener in a weak reference and forwards to it the first onComplete, onError or
 * onCancel, then drops the reference so later callbacks reach no one. A null passed to setListener
 * leaves any earlier listener in place, and a listener collected before the callback simply
 * receives nothing. Unlike the share listener wrapper, it reports nothing itself.
 */
package cn.jiguang.share.android.helper;

import cn.jiguang.share.android.api.AuthListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.model.BaseResponseInfo;

import java.lang.ref.WeakReference;

public class WeakAuthListener implements AuthListener {
    private WeakReference<AuthListener> listener;

    public void setListener(AuthListener listener) {
        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    @Override
    public void onComplete(Platform platform, int action, BaseResponseInfo data) {
        if (listener != null && listener.get() != null) {
            listener.get().onComplete(platform, action, data);
            listener.clear();
            listener = null;
        }
    }

    @Override
    public void onError(Platform platform, int action, int errorCode, Throwable error) {
        if (listener != null && listener.get() != null) {
            listener.get().onError(platform, action, errorCode, error);
            listener.clear();
            listener = null;
        }

    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (listener != null && listener.get() != null) {
            listener.get().onCancel(platform, action);
            listener.clear();
            listener = null;
        }

    }
}
