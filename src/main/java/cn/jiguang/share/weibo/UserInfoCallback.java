/*
 * Turns the users/show JSON from UserInfoRequest into a UserInfo and reports it under the helper's
 * current action. An empty or unparsable body ends as GET_USRINFO_FAIL.
 */
package cn.jiguang.share.weibo;

import android.text.TextUtils;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class UserInfoCallback implements ResponseCallback {

	final WeiboAuthHelper owner;

	UserInfoCallback(WeiboAuthHelper owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(String response) {
		Logger.d("SinaHelper", "httpGetWithUrl:" + response);
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jobj = new JSONObject(response);
				// An error_code field means the API rejected the call, so its code and error text
				// are passed on unchanged rather than as a generic failure.
				if (jobj.has("error_code")) {
					int errorCode = jobj.getInt("error_code");
					String errorMessage = jobj.getString("error");
					owner.getPlatform().notifyError(owner.getAction(), errorCode, errorMessage);
				} else {
					UserInfo usr = new UserInfo(response);
					// getString throws when a field is absent, so a reply missing id, screen_name,
					// profile_image_url or gender goes to the JSONException branch.
					usr.setOpenid(jobj.getString("id"));
					usr.setName(jobj.getString("screen_name"));
					usr.setImageUrl(jobj.getString("profile_image_url"));
					String gender = jobj.getString("gender");
					// Gender is matched case-insensitively: m gives 1 and f gives 2, and any other
					// value leaves the gender unset.
					if (gender != null && gender.equalsIgnoreCase("m")) {
						usr.setGender(1);
					} else if (gender != null && gender.equalsIgnoreCase("f")) {
						usr.setGender(2);
					}
					owner.getPlatform().notifyComplete(owner.getAction(), usr);

				}
			} catch (JSONException e) {
				e.printStackTrace();
				owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.GET_USRINFO_FAIL, "get userinfo error:" + e.toString());
			}

		} else {
			owner.getPlatform().notifyError(owner.getAction(), ErrorCodeEnum.GET_USRINFO_FAIL, "get userinfo error");
		}
	}

}
