package cn.jiguang.share.example.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.share.wechat.WeChatHelper;

/** WeChat answers a request by starting <app package>.wxapi.WXEntryActivity (exported); the SDK reads the answer. */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatHelper.getInstance().handleResponse(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WeChatHelper.getInstance().handleResponse(this);
        finish();
    }
}
