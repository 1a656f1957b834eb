/*
 * Keeps an authorization result as a string-keyed map. Typed accessors read and write fixed keys,
 * and values copied from a Bundle sit next to them under their own keys.
 */
package cn.jiguang.share.android.model;

import android.os.Bundle;

/** An authorization's result: the values the platform returned, plus token, expiry, refresh token and openid. */
public class AccessTokenInfo extends BaseResponseInfo {
    public static final String TOKEN = "token";
    public static final String EXPIRES_IN = "expiresIn";
    public static final String REFRESH_TOKEN = "refeshToken";
    public static final String OPENID = "openid";

    public AccessTokenInfo(String originData) {
        super(originData);
    }

    /**
     * Copies every Bundle entry under its own key, so getToken finds a token only if the Bundle
     * used the key "token". A null Bundle gives an empty map.
     */
    public AccessTokenInfo(Bundle values) {
        if (values != null) {
            for (String key : values.keySet()) {
                put(key, values.get(key));
            }
        }
    }

    public String getToken() {
        // A value other than a String stored under this key makes the cast throw
        // ClassCastException.
        return (String) get(TOKEN);
    }

    public void setToken(String token) {
        put(TOKEN, token);
    }

    public long getExpiresIn() {
        Object expiresIn = get(EXPIRES_IN);
        // Only a Long counts here: an Integer or a String stored under expiresIn, such as one
        // copied from a Bundle, yields 0.
        return expiresIn instanceof Long ? (Long) expiresIn : 0;
    }

    public void setExpiresIn(long expiresIn) {
        put(EXPIRES_IN, expiresIn);
    }

    public String getRefeshToken() {
        return (String) get(REFRESH_TOKEN);
    }

    public void setRefeshToken(String refreshToken) {
        put(REFRESH_TOKEN, refreshToken);
    }

    public String getOpenid() {
        return (String) get(OPENID);
    }

    public void setOpenid(String openid) {
        put(OPENID, openid);
    }
}
