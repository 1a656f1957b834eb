package cn.jiguang.share.android.model;

/** A user's profile as a platform returned it: openid, name, image url and gender (1 male, 2 female). */
public class UserInfo extends BaseResponseInfo {
    public UserInfo(String originData) {
        super(originData);
    }

    public void setOpenid(String openid) {
        put("openid", openid);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setImageUrl(String imageUrl) {
        put("imageUrl", imageUrl);
    }

    public void setGender(int gender) {
        put("gender", gender);
    }
}
