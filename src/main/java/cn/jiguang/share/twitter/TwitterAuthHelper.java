/*
 * Drives Twitter authorization, sharing and user lookup as one process-wide AuthorizeHelper. It
 * holds the cached token pair, the consumer config, a single-thread executor and 30-second HTTP
 * timeouts. An auth result arrives in onActivityResult; it is saved, cached as a TwitterAuthToken,
 * and then the pending action resumes: user info, share, or a plain authorize completion. Share
 * and user-info requests first check isAuthValid, and when that fails they open
 * TwitterAuthActivity and continue only after a successful result. Network calls run on the
 * executor, and every outcome reaches the platform through notifyComplete or notifyError.
 */
package cn.jiguang.share.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.model.AccessTokenInfo;
import cn.jiguang.share.android.model.UserInfo;
import cn.jiguang.share.android.net.NetworkTimeOut;
import cn.jiguang.share.android.utils.Logger;
import cn.jiguang.share.twitter.api.ShareApi;
import cn.jiguang.share.twitter.core.api.UserInfoApi;
import cn.jiguang.share.twitter.data.ImageShareContent;
import cn.jiguang.share.twitter.data.ShareContent;
import cn.jiguang.share.twitter.data.TwitterAuthToken;
import cn.jiguang.share.twitter.data.VideoShareContent;
import cn.jiguang.share.twitter.data.WebShareContent;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TwitterAuthHelper extends AuthorizeHelper {
    private static final String TAG = "TwitterHelper";
    private static TwitterAuthHelper instance;
    private TwitterAuthToken token;
    /**
     * With a single thread, share and user-info calls run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService executor;
    private final NetworkTimeOut httpTimeout;
    private TwitterAuthConfig authConfig = null;

    /**
     * Double-checked creation under the inherited lock, so concurrent first calls build only one
     * instance.
     */
    public static TwitterAuthHelper getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new TwitterAuthHelper();
                }
            }
        }
        return instance;
    }

    private TwitterAuthHelper() {
        executor = Executors.newSingleThreadExecutor();
        httpTimeout = new NetworkTimeOut();
        // Both timeouts are 30 * 1000 ms, which is 30 seconds.
        httpTimeout.readTimout = 30 * 1000;
        httpTimeout.connectionTimeout = 30 * 1000;
    }

    public void bindPlatform(AbsPlatform platform) {
        setPlatform(platform);
        if (platform.isAuthValid()) {
            // The stored token and the refresh-token slot, which holds the token secret, are
            // rebuilt into the pair that signs API calls.
            token = new TwitterAuthToken(getPlatform().getDb().getToken(), getPlatform().getDb().getRefreshToken());
        }
        // The first non-null config is kept, and later bindings do not replace it.
        if(authConfig == null){
            authConfig = ((Twitter) getPlatform()).getAuthConfig();
        }
    }

    private TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public NetworkTimeOut getHttpTimeout() {
        return httpTimeout;
    }

    @Override
    public void onActivityResult(Activity activity, int requestId, int resultCode, Intent data) {
        // Other request codes are ignored, but the activity is still closed so the login screen
        // never stays open.
        if (requestId == 1001) {
            handleAuthResult(resultCode, data);
        }
        if (activity != null) {
            activity.finish();
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    private void handleAuthResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            String authToken = data.getStringExtra("tk");
            String authTokenSecret = data.getStringExtra("ts");
            String sreenName = data.getStringExtra("screen_name");
            // A missing user_id defaults to 0, so the stored openid becomes "0".
            long userId = data.getLongExtra("user_id", 0);

            // Every extra is copied into the token info first, and then the four known fields are
            // set explicitly.
            AccessTokenInfo accessTokenInfo = new AccessTokenInfo(data.getExtras());
            accessTokenInfo.setOpenid(String.valueOf(userId));
            accessTokenInfo.setToken(authToken);
            accessTokenInfo.setRefeshToken(authTokenSecret);

            Logger.dd(TAG, "auth succ:" + accessTokenInfo);
            saveAccessToken(accessTokenInfo);
            // The cache is refreshed after saving, so the resumed share or lookup below signs its
            // request with the new pair.
            token = new TwitterAuthToken(authToken, authTokenSecret);

            // action still holds the request that started authorization, so a successful login
            // resumes that work rather than ending there.
            if (action == Platform.ACTION_USER_INFOR) {
                //继续获取个人信息
                getUserInfoInternal();
            } else if (action == Platform.ACTION_SHARE) {
                //继续分享
                shareInternal(platform.getShareParams());
            } else {
                platform.notifyComplete(action, accessTokenInfo);
            }
        } else if (data != null && data.hasExtra("auth_error")) {
            // The auth_error extra carries the exception set by the activity, for example on a
            // back press.
            Throwable throwable = (Throwable) data.getSerializableExtra("auth_error");
            handleAuthError(throwable);
        } else {
            handleAuthError(new TwitterAuthException("Authorize failed."));
        }
    }
    private void handleAuthError(Throwable e) {

        if (e != null) {
            int code = 0;
            // A TwitterException keeps its own error code; any other throwable starts from 0.
            if (e instanceof TwitterException) {
                code = ((TwitterException) e).errorcode;
            }
            // When no code is known, it falls back by action. For example, a plain Throwable
            // during ACTION_SHARE is reported with SHARE_FAIL. Any action other than the three
            // listed stays at code 0.
            if (code == 0) {
                if (action == Platform.ACTION_SHARE) {
                    code = ErrorCodeEnum.SHARE_FAIL.getCode();
                } else if (action == Platform.ACTION_USER_INFOR) {
                    code = ErrorCodeEnum.GET_USRINFO_FAIL.getCode();
                } else if (action == Platform.ACTION_AUTHORIZING) {
                    code = ErrorCodeEnum.AUTH_FAIL.getCode();
                }
            }
            platform.notifyError(action,code, e);
        } else {
            // A null throwable is reported with COMMON_ERROR.
            platform.notifyError(action, ErrorCodeEnum.COMMON_ERROR.getCode(),e);
        }
    }
    private void notifyError(ErrorCodeEnum code) {
        platform.notifyError(action, code);
    }

    public void checkUrl(Activity activity, String url) {

    }

    public String getAuthorizeUrl() {
        return null;
    }

    public String getRedirectUri() {
        return null;
    }

    public void onAuthSuccess(Bundle values) {

    }

    public void onAuthError(int errType, Throwable e) {

    }

    public void onAuthCancle() {

    }

    protected void shareInternal(final ShareParams shareParams) {
        // Without a valid token the share is not queued; authInternal opens login, and
        // handleAuthResult calls this method again with the platform's share params.
        if (platform.isAuthValid()) {
            Logger.dd(TAG, "share...");
            final ShareContent shareContent = buildShareContent(shareParams);
            // buildShareContent returns null for null params or for a share type it does not
            // match.
            if(shareContent == null){
                Logger.ee(TAG,"share fail, process share params fail.");
                handleAuthError(new TwitterShareException("share fail, process share params fail."));
                return;
            }
            // The content's own validation code, such as a missing file, is reported unchanged.
            ErrorCodeEnum errorCodeEnum = shareContent.check();
            if (ErrorCodeEnum.OK != errorCodeEnum) {
                notifyError(errorCodeEnum);
                return;
            }
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    // token and authConfig are read on the executor thread when the task runs, not
                    // when it is queued.
                    ShareApi.share(token, authConfig, shareContent, new ResultCallback<HashMap>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            Logger.ee(TAG, "share fail:" + throwable);
                            handleAuthError(throwable);
                        }

                        @Override
                        public void onSuccess(HashMap response) {
                            // The raw response map becomes the share result.
                            platform.notifyComplete(action, response);
                        }
                    });
                }

            });
        } else {
            Logger.dd(TAG, "token is invalid, will get acctoken first.");
            authInternal(null);
        }

    }

    private ImageShareContent buildImageShare(ShareParams shareParams) {
        // All three image sources are copied unconditionally, and ImageShareContent decides which
        // to use.
        ImageShareContent imageShareContent = new ImageShareContent(shareParams.getShareType());
            imageShareContent.setImageArray(shareParams.getImageArray());
            imageShareContent.setImageData(shareParams.getImageData());
            imageShareContent.setImagePath(shareParams.getImagePath());
        return imageShareContent;
    }

    private VideoShareContent buildVideoShare(ShareParams shareParams) {
        VideoShareContent videoShareContent = new VideoShareContent(shareParams.getShareType());
        videoShareContent.setVideoPath(shareParams.getVideoPath());
        return videoShareContent;
    }

    private ShareContent buildShareContent(ShareParams shareParams) {
        if(shareParams == null){
            return  null;
        }
        ShareContent content = null;
        int shareType = shareParams.getShareType();
        String text = shareParams.getText();

        // Any share type not listed leaves content null, which shareInternal reports as a share
        // failure.
        switch (shareType) {

            case Platform.SHARE_TEXT:
                content = new ShareContent(shareType);
                break;
            case Platform.SHARE_IMAGE:
                // Image shares use WebShareContent so that a url can travel with the image.
                content = new WebShareContent(shareType);
                //构造分享图片内容
                ImageShareContent imageShareContent = buildImageShare(shareParams);
                ((WebShareContent) content).setImageContent(imageShareContent);
                ((WebShareContent) content).setUrl(shareParams.getUrl());
                break;

            case Platform.SHARE_WEBPAGE:
                content = new WebShareContent(shareType);
                boolean  havevideo = hasVideo(shareParams);
                boolean  haveimage = hasImage(shareParams);
                // If a video path is present, it wins over any image; checkShareParams has already
                // rejected params that have both.
                if(havevideo){
                    VideoShareContent videoShareContent = buildVideoShare(shareParams);
                    ((WebShareContent) content).setVideoContent(videoShareContent);
                }else if(haveimage){
                    ImageShareContent imageShare = buildImageShare(shareParams);
                    ((WebShareContent) content).setImageContent(imageShare);
                }
                ((WebShareContent) content).setUrl(shareParams.getUrl());
                break;
            case Platform.SHARE_VIDEO:
                content = new WebShareContent(shareType);
                VideoShareContent videoShareContent = buildVideoShare(shareParams);
                ((WebShareContent) content).setVideoContent(videoShareContent);
                ((WebShareContent) content).setUrl(shareParams.getUrl());
                break;


        }
        if(content != null){
            // The text is attached to every share type, including plain-text shares where it is
            // the whole content.
            content.setText(text);
        }

        return content;

    }

    /**
     * userName is not used, and each call builds and shows a new login activity.
     */
    protected void authInternal(final String userName) {
        TwitterAuthActivity twitterAuthActivity = new TwitterAuthActivity(
                getAuthConfig(),this);
        twitterAuthActivity.show(platform.getContext(), null);
    }

    protected void getUserInfoInternal() {
        // Like sharing, a missing or invalid token triggers login first, and handleAuthResult
        // resumes the lookup afterwards.
        if (platform.isAuthValid()) {
            Logger.dd(TAG, "getUserInfo...");
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String userId = getPlatform().getDb().getUserId();
                    UserInfoApi.getUserInfo(token, getAuthConfig(), userId,new ResultCallback<String>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                            Logger.dd(TAG, "userInfo fail:" + throwable);
                            handleAuthError(throwable);
                        }

                        @Override
                        public void onSuccess(String response) {
                            Logger.dd(TAG, "userInfo:" + response);
                            // An empty body is reported as GET_USRINFO_FAIL rather than parsed.
                            if (TextUtils.isEmpty(response)) {
                                handleAuthError(new TwitterException(ErrorCodeEnum.GET_USRINFO_FAIL.getCode(), "get userInfo fail, userinfo content is empty."));
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only id_str is checked. A missing name or
                                    // profile_image_url_https makes getString throw JSONException,
                                    // which lands in the catch below.
                                    if (jsonObject.has("id_str")) {
                                        UserInfo userInfo = new UserInfo(response);
                                        userInfo.setOpenid(jsonObject.getString("id_str"));
                                        userInfo.setName(jsonObject.getString("name"));
                                        userInfo.setImageUrl(jsonObject.getString("profile_image_url_https"));
                                        platform.notifyComplete(action, userInfo);
                                    } else {
                                        Logger.ee(TAG, "parse user info fail");
                                        handleAuthError(new TwitterException(ErrorCodeEnum.GET_USRINFO_FAIL.getCode(), response));
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, "parse user info fail:" + e);
                                    // A plain Throwable carries no code, so handleAuthError picks
                                    // one by action, which is GET_USRINFO_FAIL during
                                    // ACTION_USER_INFOR.
                                    handleAuthError(new Throwable("get userInfo fail, parse userinfo fail."));
                                }
                            }

                        }
                    });
                }

            });
        } else {
            Logger.dd(TAG, "token is invalid, will get acctoken first.");
            authInternal(null);
        }

    }


    private boolean hasVideo(ShareParams shareParams) {

        // A video counts only when its path is non-empty.
        return !TextUtils.isEmpty(shareParams.getVideoPath());
    }

    private boolean hasImage(ShareParams shareParams) {
        String[] imageArray = shareParams.getImageArray();
        String localImage = shareParams.getImagePath();
        Bitmap imageData = shareParams.getImageData();
        // Any one image source is enough, but a recycled bitmap does not count. For example, an
        // empty array with a non-empty path returns true.
        return  (imageArray != null && imageArray.length > 0) ||
        !TextUtils.isEmpty(localImage) ||
         (imageData != null && !imageData.isRecycled());
    }

    /**
     * Expects authConfig to be bound already. The checks run in this order: key, secret, null
     * params, share type, then the image/video combination. Each failure is reported under
     * ACTION_SHARE and returns false.
     */
    protected boolean checkShareParams(ShareParams shareParams) {
        if (TextUtils.isEmpty(authConfig.getConsumerKey())) {
            Logger.ee(TAG, "missing consumerKey, please check JGShareSDK.xml and try again.");
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPID);
            return false;
        }
        if (TextUtils.isEmpty(authConfig.getConsumerSecret())) {
            Logger.ee(TAG, "missing ConsumerSecret, please check JGShareSDK.xml and try again.");
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPSECRET);
            return false;
        }

        if (shareParams == null) {
            Logger.ee(TAG, "shareparams is null");
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
            return false;
        }
        int shareType = shareParams.getShareType();
        if(shareType != Platform.SHARE_TEXT && shareType != Platform.SHARE_IMAGE && shareType != Platform.SHARE_VIDEO &&shareType != Platform.SHARE_WEBPAGE ){
            Logger.ee(TAG, platform.getName() + " not support share this type:" + shareParams.getShareType());
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_MEDIATYPE);
            return false;
        }
        boolean havevideo = hasVideo(shareParams);
        boolean haveimage = hasImage(shareParams);
        // For example, a video path together with a local image path is rejected with
        // IMAGE_VIDEO_TOGETTHER.
        if(havevideo && haveimage){
            Logger.ee(TAG, "can't share image and video together");
            platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.IMAGE_VIDEO_TOGETTHER);
            return false;
        }
        return true;
    }
}
