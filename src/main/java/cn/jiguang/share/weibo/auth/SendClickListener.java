package cn.jiguang.share.weibo.auth;

import android.view.View;

/** The send button: the edited text goes into the share params, which go to the listener. */
class SendClickListener implements View.OnClickListener {
    final ShareEditActivity shareActivity;

    SendClickListener(ShareEditActivity activity) {
        this.shareActivity = activity;
    }

    @Override
    public void onClick(View v) {
        shareActivity.shareParams.setText(shareActivity.editText.getText().toString());
        if (shareActivity.resultListener != null) {
            shareActivity.resultListener.onShare(shareActivity.activity, shareActivity.shareParams, shareActivity.attachImage);
        }
    }
}
