package cn.jiguang.share.weibo.auth;

import android.view.View;

/** The cancel button of the title bar: as the back key, then the screen closes. */
class CancelClickListener implements View.OnClickListener {
    final AuthBaseActivity authActivity;

    CancelClickListener(AuthBaseActivity activity) {
        this.authActivity = activity;
    }

    @Override
    public void onClick(View v) {
        authActivity.onBackPress();
        authActivity.finish();
    }
}
