package cn.jiguang.share.weibo.auth;

import android.view.View;

/** A click on the image attaches it or takes it off again; the clear mark shows while it is attached. */
class ImageClickListener implements View.OnClickListener {
    final ShareEditActivity shareActivity;

    ImageClickListener(ShareEditActivity activity) {
        this.shareActivity = activity;
    }

    @Override
    public void onClick(View v) {
        shareActivity.attachImage = !shareActivity.attachImage;
        shareActivity.clearImageView.setVisibility(shareActivity.attachImage ? View.VISIBLE : View.GONE);
    }
}
