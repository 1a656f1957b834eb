/*
 * Connects the AuthListener callbacks to the AuthorizeHelper that created this listener. Each
 * callback goes to the matching helper hook, and nothing happens if the helper is null.
 */
package cn.jiguang.share.android.auth;

import android.os.Bundle;

public class InnerAuthListener implements AuthListener{
    private static final String TAG = decode("");

    /**
     * Set once in the constructor, with no setter, so every callback reaches the same helper.
     */
    private AuthorizeHelper authorizeHelper;

    public InnerAuthListener(AuthorizeHelper authorizeHelper) {
        this.authorizeHelper = authorizeHelper;
    }

    @Override
    public void onComplete(Bundle uiBundle) {
        if (authorizeHelper != null) {
            authorizeHelper.onAuthSuccess(uiBundle);
        }
    }

    @Override
    public void onException(int errCode, Throwable t) {
        if (authorizeHelper != null) {
            authorizeHelper.onAuthError(errCode, t);
        }
    }

    @Override
    public void onCancel() {
        if (authorizeHelper != null) {
          authorizeHelper.onAuthCancle();
        }
    }

    // 对混淆后的字符串逐字符异或还原
    private static String decode(String encoded) {
        // The mask repeats every five chars using 82, 59, 69, 114 and 23; for example, index 9
        // gives 9 % 5 = 4, so the mask is 23.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 82;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }
}
