package cn.jiguang.share.twitter;

/** A Twitter failure; errorcode is an ErrorCodeEnum code, or 0 to let the helper pick one by action. */
public class TwitterException extends Exception {
    public int errorcode;

    public TwitterException(int code, String msg) {
        super(msg);
        this.errorcode = code;
    }
}
