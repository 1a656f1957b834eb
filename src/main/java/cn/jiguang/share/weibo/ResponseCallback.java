/*
 * Receives the raw body of a background HTTP request.
 */
package cn.jiguang.share.weibo;

public interface ResponseCallback {
	void onResponse(String response);
}
