/*
 * A share answer carrying only the common fields that BaseResponse reads.
 */
package cn.jiguang.share.wechat.response;

import android.os.Bundle;

public class ShareResponse extends BaseResponse {
    public ShareResponse(Bundle bundle) {
        super(bundle);
    }
}
