package cn.jiguang.share.weibo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.jiguang.share.android.utils.Logger;

import java.security.MessageDigest;

/**
 * The key_hash of the authorize URL: the lowercase hex MD5 of the package's first signing
 * certificate, or null when it cannot be read.
 */
class KeyHashUtil {

	static String getKeyHash(Context context, String packageName) {
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
			byte[] md = MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray());
			StringBuilder sb = new StringBuilder();
			for (byte b : md) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Throwable t) {
			Logger.e("SinaHelper", "get key hash error:" + t);
			return null;
		}
	}
}
