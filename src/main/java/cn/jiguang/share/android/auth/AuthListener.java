package cn.jiguang.share.android.auth;

import android.os.Bundle;

/** What an auth screen reports back to its AuthorizeHelper. */
public interface AuthListener {
    void onComplete(Bundle uiBundle);

    void onException(int errCode, Throwable t);

    void onCancel();
}
