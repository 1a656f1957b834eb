package cn.jiguang.share.twitter;

/** The answer of an asynchronous Twitter call. */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable throwable);
}
