package cn.jiguang.share.android.net;

/** Timeouts in milliseconds for one request; 0 leaves the connection's default. */
public class NetworkTimeOut {
    public int readTimout;
    public int connectionTimeout;
}
