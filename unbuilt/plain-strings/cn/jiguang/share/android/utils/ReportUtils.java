/*
 * Records the outcome of a share as JSON and hands it to the JCore reporting channel. report
 * builds the record from the platform and share params, then reportOrCache queues the work on a
 * shared single-thread executor. That work reads the share_cache file. If the device is validly
 * registered, it sends the cached records plus the new one in one array and clears the file;
 * otherwise it adds the new record to the cache for a later call.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ShareParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {

	/**
	 * Created on first use. Tasks given to it run one after another in order, so one task's cache
	 * read, update and write finish before the next task starts.
	 */
	private static ExecutorService reportExecutor;

	public static void report(Context context, AbsPlatform platform, ShareResult result, ShareParams params) {
		if (context == null || params == null) {
			return;
		}

		String url = params.getUrl();
		// With a null platform, data is null, but it is still queued, so a registered device can
		// still flush earlier cached records.
		JSONObject data = buildReport(platform, params.getShareType(), result, params.getTitle(), params.getText(), url);

		reportOrCache(context, data);
		Logger.d("ReportUtils", "report share data:" + data);
	}

	// Sends cached and new data when registered, otherwise appends the new data to the cache file.
	private static void reportOrCache(final Context context, final JSONObject data) {
		if (context == null) {
			Logger.d("ReportUtils", "context is null, give up report");
			return;
		}
		if (reportExecutor == null) {
			reportExecutor = Executors.newSingleThreadExecutor();
		}

		reportExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					boolean valid = JCoreInterface.isValidRegistered();

					JSONObject jsonFile = JsonFileUtils.readJson(context, "share_cache");
					if (jsonFile == null) {
						jsonFile = new JSONObject();
					}
					JSONArray array = jsonFile.optJSONArray("content");
					if (array == null) {
						array = new JSONArray();
					}
					if (valid) {
						if (data != null) {
							array.put(data);
						}
						if (array.length() > 0) {
							JCoreInterface.reportHttpData(context, array, "");
						}
						// This runs even when nothing was sent. If reportHttpData throws, the
						// catch skips it, and the cached records stay for the next attempt.
						JsonFileUtils.clearFile(context, "share_cache");
					} else {
						// While unregistered, a null record leaves the cache file untouched.
						if (data != null) {
							array.put(data);
							jsonFile.put("content", array);
							JsonFileUtils.saveJson(context, "share_cache", jsonFile);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The code, not the ordinal, becomes the report's "result" value; for example, CANCEL is
	 * written as 3.
	 */
	public enum ShareResult {
		SHARE(0),
		SUCC(1),
		FAIL(2),
		CANCEL(3),
		UNKOWN(4);

		ShareResult(int code) {
			this.code = code;
		}

		private int code;

		int getCode() {
			return code;
		}
	}

	/**
	 * If a put fails, the JSONException is printed and the partly filled object is still returned.
	 */
	private static JSONObject buildReport(AbsPlatform platform, int type, ShareResult result, String title, String text, String url) {
		if (platform == null) {
			return null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("itime", JCoreInterface.getReportTime());
			json.put("type", "share");
			json.put("result", result.getCode());
			json.put("destination_platform", platform.getType());
			json.put("mediaType", type); // 分享类型
			JSONObject msg = new JSONObject();
			msg.put("title", title == null ? "" : title);    // /标题不能为null
			msg.put("text", text == null ? "" : text);    // 分享内容(普通分享)不能为null
			msg.put("url", url == null ? "" : url);
			json.put("message", msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}


}
