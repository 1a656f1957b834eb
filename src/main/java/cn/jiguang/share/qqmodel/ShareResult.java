/*
 * Holds one activity result code and intent, filled by setResult.
 */
package cn.jiguang.share.qqmodel;

import android.content.Intent;

public class ShareResult {
	
	public int resultCode;
	public Intent data;

	public void setResult(int resultCode, Intent data) {
		this.resultCode = resultCode;
		this.data = data;
	}
}
