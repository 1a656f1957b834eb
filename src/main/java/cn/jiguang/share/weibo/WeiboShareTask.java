/*
 * Posts a status to the Weibo API on the thread started by runShareTask. When uploadImage is set
 * it attaches a picture from a file path or a bitmap, then turns the reply or exception into a
 * complete or error notification. The finally block finishes the given activity whatever the
 * outcome.
 */
package cn.jiguang.share.weibo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.helper.HttpManager;
import cn.jiguang.share.android.net.KVPair;
import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.BitmapUtil;
import cn.jiguang.share.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

class WeiboShareTask implements Runnable {
	final WeiboAuthHelper owner;
	final ShareParams params;
	final boolean uploadImage;
	final Activity activity;

	WeiboShareTask(WeiboAuthHelper owner, ShareParams params, boolean uploadImage, Activity activity) {
		this.owner = owner;
		this.params = params;
		this.uploadImage = uploadImage;
		this.activity = activity;
	}

	public void run() {
		try {
			String text = params.getText();
			ArrayList<KVPair<String>> postParams = new ArrayList<KVPair<String>>();
			postParams.add(new KVPair<String>("source", owner.appKey));
			postParams.add(new KVPair<String>("access_token", owner.getPlatform().getDb().getToken()));
			postParams.add(new KVPair<String>("status", TextUtils.isEmpty(text) ? "" : text));
			String imagePath = params.getImagePath();
			Bitmap imageData = params.getImageData();
			KVPair bmpData = null;

			// Text alone goes to update.json. The URL switches to upload.json only when a picture
			// is attached, and an existing file path wins over a bitmap.
			String url = "https://upload.api.weibo.com/2/statuses/update.json";
			if (uploadImage && !TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
				url = "https://upload.api.weibo.com/2/statuses/upload.json";
				bmpData = new KVPair("pic", imagePath);
			} else if (uploadImage && imageData != null && !imageData.isRecycled()) {
				url = "https://upload.api.weibo.com/2/statuses/upload.json";
				// If conversion fails, the share ends in SHARE_FAIL and nothing is posted.
				try {
					byte[] imageBytes = BitmapUtil.bitmapToByte(imageData);
					bmpData = new KVPair("pic", imageBytes);
				} catch (Throwable e) {
					e.printStackTrace();
					owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.SHARE_FAIL, e.getMessage());
					return;
				}
			}

			try {
				NetworkTimeOut nto = new NetworkTimeOut();
				nto.readTimout = 3000;
				nto.connectionTimeout = 3000;
				String response = HttpManager.httpPost(url, postParams, bmpData, null, nto);

				if (TextUtils.isEmpty(response)) {
					owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.SHARE_FAIL, "response is empty.");
				} else {
					Logger.dd("SinaHelper", "share weibo:" + response);
					// A reply that is not JSON throws here and is reported through the catch
					// below.
					JSONObject json = new JSONObject(response);
					// Success is judged only by both id and idstr being present. Any other JSON
					// object counts as SHARE_FAIL.
					if (json.has("idstr") && json.has("id")) {
						owner.getPlatform().notifyComplete(owner.getAction(), null);
					} else {
						owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.SHARE_FAIL);
					}
				}
			} catch (Throwable t) {
				// The exception message is parsed as JSON whose error field holds another JSON
				// string with error_code and error. If that nested parse fails, a generic
				// SHARE_FAIL carries the raw message.
				try {
					JSONObject jobj = new JSONObject(t.getMessage());
					String error = jobj.getString("error");
					JSONObject errorObj = new JSONObject(error);
					int code = errorObj.getInt("error_code");
					String msg = errorObj.getString("error");
					owner.getPlatform().notifyError(owner.getAction(), code, msg);
				} catch (Exception e) {
					e.printStackTrace();
					owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.SHARE_FAIL, t.getMessage());
				}

			}
		} finally {
			// Also runs after the early return on a failed bitmap conversion, so a given activity
			// is finished on every path.
			if (activity != null) {
				activity.finish();
			}
		}

	}
}
