package cn.jiguang.share.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

/** A platform's account: its token, expiry, refresh token, user id and name, kept in SharedPreferences. */
public class PlatformDb {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_TIME = "expiresTime";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";

    private final SharedPreferences db;

    public PlatformDb(Context context, String platformName, int vcode) {
        db = context.getSharedPreferences("jshare_" + platformName + "_" + vcode, Context.MODE_PRIVATE);
    }

    /** A token is valid while it is set and, if it was given an expiry, that time has not passed. */
    public boolean isValid() {
        if (TextUtils.isEmpty(getToken())) {
            return false;
        }
        long expiresTime = db.getLong(KEY_EXPIRES_TIME, 0);
        return expiresTime == 0 || expiresTime > System.currentTimeMillis();
    }

    public String getToken() {
        return db.getString(KEY_TOKEN, null);
    }

    public void putToken(String token) {
        db.edit().putString(KEY_TOKEN, token).apply();
    }

    /** expiresIn in seconds from now; 0 or less stores no expiry. */
    public void putExpiresIn(long expiresIn) {
        db.edit().putLong(KEY_EXPIRES_TIME, expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0).apply();
    }

    public String getRefreshToken() {
        return db.getString(KEY_REFRESH_TOKEN, null);
    }

    public void putRefreshToken(String refreshToken) {
        db.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    public String getUserId() {
        return db.getString(KEY_USER_ID, null);
    }

    public void putUserId(String userId) {
        db.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getUserName() {
        return db.getString(KEY_USER_NAME, null);
    }

    public void putUserName(String userName) {
        db.edit().putString(KEY_USER_NAME, userName).apply();
    }

    public void removeAccount() {
        db.edit().clear().apply();
    }

    public HashMap<String, Object> exportData() {
        return new HashMap<String, Object>(db.getAll());
    }
}
