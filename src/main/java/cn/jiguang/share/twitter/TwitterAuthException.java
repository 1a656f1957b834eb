package cn.jiguang.share.twitter;

/** An authorization failure or cancel; it carries no code of its own. */
public class TwitterAuthException extends TwitterException {

    public TwitterAuthException(String msg) {
        super(0, msg);
    }
}
