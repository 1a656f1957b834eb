package cn.jiguang.share.twitter;

/** A share that could not be built; it carries no code of its own. */
public class TwitterShareException extends TwitterException {

    public TwitterShareException(String msg) {
        super(0, msg);
    }
}
