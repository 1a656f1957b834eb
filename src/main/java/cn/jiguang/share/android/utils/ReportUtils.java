/*
 * Builds share-event reports and hands them to a background thread for delivery. Either
 * reportShareData overload turns a platform, share type, result and title, text and url into a
 * JSONObject through buildShareReport, then sendReport queues a ShareReportTask, which sends the
 * report or caches it on disk. The executor is static and single-threaded, so all callers share it
 * and reports are processed one at a time in the order they were queued.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ShareParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportUtils {
	/**
	 * Result codes 0 to 3 are written into each report through getValue; the numbers are part of
	 * the report data, so renumbering or reordering the constants changes what is sent.
	 */
	public enum ShareResultEnum {
		START(0), COMPLETE(1), ERROR(2), CANCEL(3);

		private final int value;

		ShareResultEnum(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Created on the first sendReport call and reused for every later report.
	 */
	private static ExecutorService executor;

	/**
	 * Assembles one report: a timestamp from JCoreInterface, a fixed value from the string table,
	 * the numeric result, the platform type and the share type at top level, plus a nested object
	 * holding title, text and url with null turned into an empty string. Returns null when
	 * platform is null; sendReport still queues that null, and the task then only flushes cached
	 * reports. result must not be null, because the NullPointerException from getValue is not a
	 * JSONException and escapes to the caller. If put throws, the trace is printed and the partly
	 * filled object is returned.
	 */
	private static JSONObject buildShareReport(AbsPlatform platform, int shareType, ShareResultEnum result, String title, String text, String url) {
		if (platform == null) {
			return null;
		}
	    JSONObject reportData = new JSONObject();
	    try {
			reportData.put(strings[2], JCoreInterface.getReportTime());
	    	reportData.put(strings[10], strings[8]);
	    	reportData.put(strings[7], result.getValue());
	    	reportData.put(strings[5], platform.getType());
	    	reportData.put(strings[3], shareType);
	    	JSONObject extra = new JSONObject();
	    	extra.put(strings[4], title == null ? "" : title);
	    	extra.put(strings[9], text == null ? "" : text);
	    	extra.put(strings[11], url == null ? "" : url);
	    	reportData.put(strings[6], extra);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return reportData;
	}

	/**
	 * Reports a share from explicit fields; a null context drops the report before anything is
	 * built.
	 */
	public static void reportShareData(Context context, AbsPlatform platform, int shareType, ShareResultEnum result, String title, String text, String url) {
		if (context == null) {
			return;
		}
		sendReport(context, buildShareReport(platform, shareType, result, title, text, url));
	}

	/**
	 * Reports a share from ShareParams, reading share type, title, text and url from it, and
	 * returns without reporting when context or params is null. The log line runs after queuing
	 * and prints the same JSONObject instance that the task reads on the executor thread.
	 */
	public static void reportShareData(Context ctx, AbsPlatform platform, ShareResultEnum result, ShareParams params) {
		if (ctx == null || params == null) {
			return;
		}
		String url = params.getUrl();
		JSONObject jsonObject = buildShareReport(platform, params.getShareType(), result, params.getTitle(), params.getText(), url);

		sendReport(ctx, jsonObject);
		Logger.d(strings[1], strings[0] + jsonObject);
	}

	/**
	 * Queues the work on the executor so that the file and report calls inside ShareReportTask run
	 * off the caller's thread.
	 */
	private static void sendReport(Context ctx,JSONObject jsonObject){
		if (ctx == null) {
			Logger.d(strings[1], strings[12]);
			return;
		}
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(new ShareReportTask(ctx, jsonObject));
	}
	// obfuscated string table, each entry XOR-decoded with a five-value key
	private  static  final  String[]strings;
	static {
		// Thirteen entries: the report keys and fixed value used by buildShareReport, and the log
		// arguments used by reportShareData and sendReport; filled once at class load.
		String[]s=new String[13];
		String n="";
		char[]temp=n.toCharArray();

		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[0]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[1]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[2]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[3]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[4]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[5]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[6]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[7]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[8]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[9]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[10]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[11]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)47);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)123);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)48);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)30);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)89);
			}
		}
		s[12]=new String(temp).intern();
		strings=s;
	}
}
