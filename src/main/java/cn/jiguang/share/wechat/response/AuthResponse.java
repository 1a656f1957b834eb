package cn.jiguang.share.wechat.response;

import android.os.Bundle;

public class AuthResponse extends BaseResponse {
    /** The code that is exchanged for the access token. */
    public String code;

    public AuthResponse(Bundle bundle) {
        super(bundle);
        code = bundle.getString("_wxapi_sendauth_resp_token");
    }
}
