package cn.jiguang.share.android.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Runs PlatformManager's work on its worker thread: message 1 reloads the config and platforms. */
class MessageHandler extends Handler {
    private final PlatformManager manager;

    MessageHandler(PlatformManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            manager.reload();
        }
    }
}
