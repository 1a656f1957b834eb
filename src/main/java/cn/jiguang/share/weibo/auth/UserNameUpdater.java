package cn.jiguang.share.weibo.auth;

/** Puts the fetched user name on the editor's name line, on the UI thread. */
class UserNameUpdater implements Runnable {
    final UserInfoHandler handler;

    UserNameUpdater(UserInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.shareActivity.userNameView.setText(handler.shareActivity.userName);
    }
}
