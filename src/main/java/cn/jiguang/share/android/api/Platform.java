/*
 * Contract each shareable platform fulfils, a name, installed-client check, result listener and
 * share, plus action codes for callbacks and content-type codes.
 */
package cn.jiguang.share.android.api;

public interface Platform {
    int ACTION_AUTHORIZING = 1;
    int ACTION_SHARE = 9;
    int ACTION_UNKOWN = -1;
    int ACTION_USER_INFOR = 8;
    int SHARE_APPS = 6;
    int SHARE_EMOJI = 8;
    int SHARE_FILE = 7;
    int SHARE_IMAGE = 2;
    int SHARE_MUSIC = 4;
    int SHARE_TEXT = 1;
    int SHARE_VIDEO = 5;
    int SHARE_WEBPAGE = 3;

    String getName();

    boolean isClientValid();

    void setPlatActionListener(PlatActionListener platActionListener);

    void share(ShareParams shareParams);
}
