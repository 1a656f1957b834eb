/*
 * WeiboAuthHelper.authInternal binds this to the installed client's remote SSO service. On
 * connection it reads the login activity's package and class names, unbinds the helper's shared
 * connection, and hands both names to launchClientLogin. A RemoteException is only printed, so no
 * login starts and nothing is notified.
 */
package cn.jiguang.share.weibo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cn.jiguang.share.android.utils.Logger;

import com.sina.sso.RemoteSSO;

class SsoServiceConnection implements ServiceConnection {

	final WeiboAuthHelper owner;

	SsoServiceConnection(WeiboAuthHelper owner) {
		this.owner = owner;
	}

	public void onServiceDisconnected(ComponentName name) {
	}

	public void onServiceConnected(ComponentName name, IBinder service) {

		RemoteSSO remoteSso = RemoteSSO.Stub.asInterface(service);
		try {
			String packageName = remoteSso.getPackageName();
			String activityName = remoteSso.getActivityName();
			Logger.e("SinaHelper", "packageName:" + packageName + ",ssoActivityName:" + activityName);
			owner.getPlatform().getContext().unbindService(owner.serviceConnection);
			owner.launchClientLogin(packageName, activityName);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
