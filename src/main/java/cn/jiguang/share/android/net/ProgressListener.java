package cn.jiguang.share.android.net;

/** Told how many bytes of a body have been read so far. */
public interface ProgressListener {
    void onProgress(long bytesSoFar);
}
