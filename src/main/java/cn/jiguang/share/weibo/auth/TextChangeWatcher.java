/*
 * Updates the editor's counter after every edit to show 140 minus the current text length; the
 * other two callbacks do nothing.
 */
package cn.jiguang.share.weibo.auth;

import android.text.Editable;
import android.text.TextWatcher;

/** Shows how many of the 140 characters are left. */
class TextChangeWatcher implements TextWatcher {
    final ShareEditActivity shareActivity;

    TextChangeWatcher(ShareEditActivity activity) {
        this.shareActivity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The count goes negative past 140, so 150 characters show -10, and nothing here stops
        // further typing.
        shareActivity.countView.setText(String.valueOf(140 - s.length()));
    }
}
