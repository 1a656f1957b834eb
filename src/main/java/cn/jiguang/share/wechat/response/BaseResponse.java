/*
 * Reads the common answer fields from the Bundle that WeChat returns. Subclasses such as
 * ShareResponse call this constructor first and then read any keys of their own.
 */
package cn.jiguang.share.wechat.response;

import android.os.Bundle;

import java.util.HashMap;

/** The WeChat app's answer to a request: errCode 0 done, -2 cancelled, others an error. */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
    public String openId;

    public BaseResponse(Bundle bundle) {
        // A missing errcode key reads as 0, so an empty Bundle looks like success.
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errMsg = bundle.getString("_wxapi_baseresp_errstr");
        transaction = bundle.getString("_wxapi_baseresp_transaction");
        openId = bundle.getString("_wxapi_baseresp_openId");
    }

    /**
     * Only transaction and openId go into the map, so errCode and errMsg are left out and null
     * values are stored as null.
     */
    public HashMap<String, Object> getData() {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("transaction", transaction);
        data.put("openId", openId);
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errCode=" + errCode + ", errMsg=" + errMsg + ", transaction=" + transaction + '}';
    }
}
