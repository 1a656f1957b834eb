/*
 * Runs on the executor that ReportUtils.sendReport feeds and either delivers or defers one share
 * report. When JCoreInterface reports a valid registration, it merges the new report with any
 * reports cached in a JSON file, sends them all in one reportHttpData call and clears the file.
 * Otherwise it appends the report to the cached array and saves the file for a later run.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;

import cn.jiguang.api.JCoreInterface;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareReportTask implements Runnable {
	final Context         context;
	final JSONObject      report;

	ShareReportTask(Context context, JSONObject report) {
		this.context = context;
		this.report = report;
	}

	/**
	 * Example: two cached reports plus a new one while registered gives one call carrying three
	 * reports and then an empty file. If any step throws, the trace is printed; a failure before
	 * clearFile leaves the cached file in place for a later run. A null report while unregistered
	 * changes nothing.
	 */
	@Override
	public void run() {
		try {
		    boolean isSDKInit = JCoreInterface.isValidRegistered();
		    JSONObject cachedReports = JsonFileUtils.readJson(this.context, strings[1]);
		    if (cachedReports == null) {
		        cachedReports = new JSONObject();
		    }

			JSONArray datas = cachedReports.optJSONArray(strings[0]);
		    if (datas == null) {
		        datas = new JSONArray();
		    }
		    if (isSDKInit) {
		    	if (report != null) {
		    		datas.put(report);
		    	}
		    	if (datas.length() > 0) {
		    		JCoreInterface.reportHttpData(this.context, datas, "");
		    	}
		    	// The file is cleared even when nothing was sent, because datas then held nothing
		    	// worth keeping.
		    	JsonFileUtils.clearFile(this.context, strings[1]);
		    } else if (report != null) {
		    	datas.put(report);
		    	cachedReports.put(strings[0], datas);
		    	JsonFileUtils.saveJson(this.context, strings[1], cachedReports);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// obfuscated string table, each entry XOR-decoded with a five-value key
	private  static  final  String[]strings;
	static {
		// Two entries: the array key inside the cached object (index 0) and the name passed to
		// every JsonFileUtils call (index 1); filled once at class load.
		String[]s=new String[2];
		String n="";
		char[]temp=n.toCharArray();

		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)126);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)22);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)39);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)115);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)122);
			}
		}
		s[0]=new String(temp).intern();
		n="";
		temp=n.toCharArray();
		for(int j=0;j<temp.length;j++){
			switch(j%5){
				case  0:
					temp[j]=(char) (temp[j]^(int)126);
					break;
				case 1:
					temp[j]=(char) (temp[j]^(int)22);
					break;
				case  2:
					temp[j]=(char) (temp[j]^(int)39);
					break;
				case  3:
					temp[j]=(char) (temp[j]^(int)115);
					break;
				default:
					temp[j]=(char) (temp[j]^(int)122);
			}
		}
		s[1]=new String(temp).intern();
		strings=s;
	}
}
