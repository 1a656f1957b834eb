/*
 * Joins one AbsPlatform with its stored account and an inner result listener, and turns the public
 * actions into PlatformTask runs. The constructor opens the PlatformDb named from the platform's
 * name and vcode, calls platform.init with that name, then creates the ShareResultListener;
 * setActionListener hands the app's listener to that inner one. authorize, share and showUser each
 * start a new PlatformTask with an action constant and its data, while share reports missing
 * params straight to the inner listener.
 */
package cn.jiguang.share.android.api;

import android.content.Context;

import cn.jiguang.share.android.helper.ShareResultListener;

public class PlatformHelper {
    private static final String TAG = decode("");
    AbsPlatform platform;
    private Context context;
    private PlatformDb platformDb;
    private ShareResultListener platActionListener;

    // Restores a string stored XOR-masked in the class file.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 53;
                    break;
                default:
                    mask = 124;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public PlatformHelper(Context context, AbsPlatform platform) {
        this.context = context;
        this.platform = platform;
        // The account store exists before init runs, but the inner listener is assigned only after
        // init, so it is still null while platform.init executes.
        this.platformDb = new PlatformDb(context, platform.getName(), platform.getVcode());
        init(this.platform.getName());
        this.platActionListener = new ShareResultListener();
    }

    public PlatformDb getPlatformDb() {
        return this.platformDb;
    }

    public boolean isValid() {
        return this.platformDb.isValid();
    }

    private void init(String name) {
        this.platform.init(name);
    }

    public void authorize(String[] permissions) {
        doAction(Platform.ACTION_AUTHORIZING, permissions);
    }

    public void share(ShareParams data) {
        // A null ShareParams never reaches a task: it is reported at once as MISS_SHARE_PARAMS
        // (40006) on the calling thread.
        if (data == null) {
            this.platActionListener.onError(this.platform, Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS.getCode(), new Throwable(ErrorCodeEnum.MISS_SHARE_PARAMS.getDesc()));
        } else {
            doAction(Platform.ACTION_SHARE, data);
        }
    }

    public void followFriend(String account) {
    }

    public void showUser(String userId) {
        doAction(Platform.ACTION_USER_INFOR, userId);
    }

    public void setActionListener(PlatActionListener listener) {
        this.platActionListener.setListener(listener);
    }

    public PlatActionListener getInnerPlatActionListener() {
        return this.platActionListener;
    }

    /**
     * Each call builds a new PlatformTask around this helper, the action constant and its data (a
     * permissions array, a ShareParams or a user id) and starts it.
     */
    private void doAction(int action, Object data) {
        new PlatformTask(this, action, data).start();
    }
}
