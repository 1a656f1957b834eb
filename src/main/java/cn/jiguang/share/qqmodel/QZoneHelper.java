/*
 * Checks share parameters, then builds a mqqapi link from them and hands it to
 * QZonePluginActivity, which opens it in QQ. checkShareParams reports the first failed check
 * through the platform. shareInternal gathers the fields and joins any image array into one value.
 * It requires an installed QQ client, then builds the link with buildShareUrl and passes it to
 * showShareDialog. For a video share with a path, a MediaPlayer first reads the duration
 * asynchronously, so the link is built and shown from the prepared callback rather than at the
 * method's end. appId is read once in the constructor and feeds the checks, the share_id parameter
 * and the reply scheme.
 */
package cn.jiguang.share.qqmodel;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.share.android.api.ErrorCodeEnum;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.utils.DeviceInfo;
import cn.jiguang.share.android.utils.FileUtils;
import cn.jiguang.share.android.utils.Logger;

import java.io.File;

public class QZoneHelper extends AuthorizeHelper {
	
	
	/**
	 * Read from the platform at construction; it stays null when the platform is null, and a null
	 * or empty value makes checkShareParams fail with MISS_APPID.
	 */
	private String appId;
	
	private static QZoneHelper instance;
	
	/**
	 * Only the first call creates the helper; later calls return it and ignore their argument, so
	 * appId stays the one read from the first QZone passed.
	 */
	public static QZoneHelper getInstance(QZone qz) {
		if(instance == null){
			synchronized(lock){
				instance = new QZoneHelper(qz);
			}
		}
		return instance;
	}
	
	public QZoneHelper(QZone platform) {
		// platform and lock are inherited from AuthorizeHelper, as neither is declared here.
		this.platform = platform;
		if(platform != null)
			appId = platform.getAppId();
	}
	
	@Override
	public String getAuthorizeUrl() {
		// Returns null, like getRedirectUri; the auth callbacks and
		// authInternal/getUserInfoInternal in this class have empty bodies.
		return null;
	}

	@Override
	public String getRedirectUri() {
		return null;
	}

	@Override
	public void onAuthSuccess(Bundle values) {

	}

	@Override
	public void onAuthError(int errorCode, Throwable tr) {

	}

	@Override
	public void onAuthCancle() {

	}

	protected void authInternal(String scheme) {

	}

	protected void getUserInfoInternal() {
		
	}

	/**
	 * Checks run in a fixed order and stop at the first failure. Each failure is reported through
	 * notifyError with Platform.ACTION_SHARE, and the method returns false.
	 */
	@Override
	protected boolean checkShareParams(ShareParams shareParams) {
		if(TextUtils.isEmpty(appId)){
			Logger.ee("QZoneHelper", "missing appId, please check JGShareSDK.xml and try again.");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_APPID);
			return false;
		}
		if(shareParams==null){
			Logger.ee("QZoneHelper", "shareparams is null");
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.MISS_SHARE_PARAMS);
			return false;
		}
		int shareType = shareParams.getShareType();
		// Only share types 1 through 5 pass, so 0, negative values and 6 fail with
		// INVALID_MEDIATYPE before any field is read.
		if(!(shareType >0 && shareType <=5) ){
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.INVALID_MEDIATYPE);
			return false;
		}
		String url = shareParams.getUrl();
		String musicUrl = shareParams.getMusicUrl();
		String imageUrl = shareParams.getImageUrl();
		String title = shareParams.getTitle();
		String text = shareParams.getText();
		String imagePath = shareParams.getImagePath();
		// Only webpage and music shares require url and title; a video share only needs a given
		// file to exist, and other types have no required fields at this point.
		switch (shareParams.getShareType()) {
		case Platform.SHARE_WEBPAGE:
		case Platform.SHARE_MUSIC:
			if(TextUtils.isEmpty(url)){
				Logger.ee("QZoneHelper", "url is empty");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.URL_EMPTY);
				return false;
			}
			if(TextUtils.isEmpty(title)){
				Logger.ee("QZoneHelper", "title is empty");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.TITLE_EMPTY);
				return false;
			}
			break;
		case Platform.SHARE_VIDEO:
			String videoPath = shareParams.getVideoPath();
			// An empty video path passes, and shareInternal then skips the MediaPlayer step.
			if(!TextUtils.isEmpty(videoPath)){
				File f = new File(videoPath);
				if(!f.exists()){
					Logger.ee("QZoneHelper", f.getAbsolutePath() + "not exist.");
					platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
					return false;
				}
			} 
			break;
		default:
			break;
		}
		
		// The 200-character title limit applies to every share type, so a 201-character title
		// fails even for a video share.
		if(!TextUtils.isEmpty(title)){
			if(title.length() > 200){
				Logger.ee("QZoneHelper", "title is too long, the limit is 200");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.TITLE_SIZE_OUT_LIMIT);
				return false;
			}
		}
		
		if(!TextUtils.isEmpty(text)){
			// Text shares allow up to 10000 characters, all other types 600; a 700-character text
			// passes for SHARE_TEXT but fails for an image share.
			if(shareParams.getShareType() == Platform.SHARE_TEXT){
				if(text.length() > 10000){
					Logger.ee("QZoneHelper", "text is too long, the limit is 10000");
					platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT);
					return false;
				}
			}else {
				if(text.length() > 600){
					Logger.ee("QZoneHelper", "text is too long, the limit is 600");
					platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.TEXT_SIZE_OUT_LIMIT);
					return false;
				}
			}
		}
		
		// A local image path must exist whatever the share type, even when that type never sends
		// it.
		if(!TextUtils.isEmpty(imagePath)){
			File f = new File(imagePath);
			if(!f.exists()){
				Logger.ee("QZoneHelper", imagePath + "not exist");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.FILE_NOT_EXIST);
				return false;
			}
		}
		
		if(!TextUtils.isEmpty(imageUrl)){
			if(!imageUrl.startsWith("http") && !imageUrl.startsWith("https")){
				Logger.ee("QZoneHelper", "imageUrl is illegal, it must start with http or https");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.ILLEGAL_URL);
				return false;
			}
		}
		
		if(!TextUtils.isEmpty(url)){
			if(!url.startsWith("http") && !url.startsWith("https")){
				Logger.ee("QZoneHelper", "url is illegal, it must start with http or https");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.ILLEGAL_URL);
				return false;
			}
		}
		
		// The music URL gets the same prefix test, which also runs for share types that are not
		// music.
		if(!TextUtils.isEmpty(musicUrl)){
			if(!musicUrl.startsWith("http") && !musicUrl.startsWith("https")){
				Logger.ee("QZoneHelper", "musicUrl is illegal, it must start with http or https");
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.ILLEGAL_URL);
				return false;
			}
		}
		
		// Reaching here means every check above passed.
		return true;
	}


	/**
	 *  分享到QQ空间：视频分享先异步读取视频时长和大小，其余类型直接拼接 mqqapi 链接后交给 QQ 处理
	 */
	protected void shareInternal(ShareParams shareParams) {
		
		String title = shareParams.getTitle();
		String text = shareParams.getText();
		String imagePath = shareParams.getImagePath();
		String imageUrl = shareParams.getImageUrl();
		String audioUrl = shareParams.getMusicUrl();
		String videoPath = shareParams.getVideoPath();
		
		// With no music URL the page URL is used, so buildShareUrl adds an audioUrl parameter for
		// any share that has a url.
		if(TextUtils.isEmpty(audioUrl)){
			audioUrl = shareParams.getUrl();
		}
		
		String myUrl = shareParams.getUrl();
		
		String[] imageArray = shareParams.getImageArray();
		if(imageArray != null && imageArray.length > 0){
			String newImageUrl = "";
			for(int i=0;i<imageArray.length;i++){
				
				String imgUrl = imageArray[i];
				
				if(!TextUtils.isEmpty(imgUrl) && imgUrl.length() < 512){
					newImageUrl += imgUrl + ";";
				}else {
					Logger.ww("QZoneHelper", "the image url in array error:" + imgUrl);
				}
			}
			
			// If every entry was rejected, imageUrl keeps its single value from the parameters.
			if(!TextUtils.isEmpty(newImageUrl)){
				imageUrl = newImageUrl.substring(0, newImageUrl.length() - 1);
			}
		}
		
		String shareUrl = null;
		if(platform.isClientValid()){
			// A negative compareVersion result against "4.5.0" ends the share with SHARE_FAIL
			// before any link is built.
			if(!(QqVersionChecker.compareVersion(platform.getContext(), "4.5.0") >= 0)){
				platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, "is not support below qq4.5.0");
				return;
			}
			
			// A video share with a path returns from inside this block; the link is built later in
			// onPrepared, and no dialog is shown by this call.
			if(shareParams.getShareType() == Platform.SHARE_VIDEO && !TextUtils.isEmpty(videoPath)){
				
				MediaPlayer mp = new MediaPlayer();

				File f = new File(videoPath);
				// A video under /data is copied to the SD cache when a card is present; the path
				// is switched only if the copy exists, otherwise the original path is used.
				if(f.exists() && videoPath.startsWith("/data")){
					if(DeviceInfo.getInstance().getSdcardState()){
						File file = new File(FileUtils.getSdCachePath(), f.getName());
						FileUtils.copyFile(videoPath, FileUtils.getSdCachePath(), f.getName());
						if(file.exists()){
							videoPath = file.getAbsolutePath();
						}
					}
				}
				
				// Final copies let the listeners below use the possibly replaced path and the
				// merged image and audio values.
				final String sharedVideoPath = videoPath;
				final String image = imageUrl;
				final String audio = audioUrl;
				
				// The size is the file length in bytes and the duration comes from the prepared
				// player; the player is released before the link is built, since neither value
				// needs it afterwards.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					public void onPrepared(MediaPlayer mp) {
						long videoSize = new File(sharedVideoPath).length();
						int duration = mp.getDuration();
						mp.release();
						String url = buildShareUrl(shareParams.getShareType(), title, myUrl, text, image, audio, DeviceInfo.getInstance().getAppname(),
								appId, imagePath, sharedVideoPath, duration, videoSize);

						showShareDialog(url);
					}
				});
				
				// A playback error reports SHARE_FAIL and releases the player, so no link is built
				// for this share.
				mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                public boolean onError(MediaPlayer mp, int what, int extra) {
	                	Logger.ee("QZoneHelper","publishToQzone() exception(s) occurred when preparing mediaplayer");
						platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, "请选择有效的视频文件");
						mp.release();
	                    return false;
	                }
	            });
				
				// setDataSource throws for a path the player cannot open; the catch reports
				// SHARE_FAIL, releases the player and returns.
				try {
					mp.setDataSource(videoPath);  
					mp.prepareAsync();
				} catch (Exception e) {
					Logger.ee("QZoneHelper","publishToQzone() exception(s) occurred when preparing mediaplayer");
					platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, "请选择有效的视频文件");
					mp.release();
					return;
				}
				return;
			}
			
			// Non-video shares and video shares without a path get a null video path and zero
			// duration and size, so buildShareUrl adds no video parameters.
			shareUrl = buildShareUrl(shareParams.getShareType(), title, myUrl, text, imageUrl, audioUrl, DeviceInfo.getInstance().getAppname(), 
					appId, imagePath, null, 0, 0);
		}else {
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, "not install qq client");
			return;
		}

		// shareUrl may be null when a local image could not be read, and showShareDialog reports
		// that case.
		showShareDialog(shareUrl);
	}
	
	/**
	 * An empty or null link gives SHARE_FAIL; otherwise a new plugin activity receives appId as
	 * the scheme, the link and the platform, and is shown with the platform context.
	 */
	private void showShareDialog(String shareUrl){

		if(!TextUtils.isEmpty(shareUrl)){
			QZonePluginActivity pluginActivity = new QZonePluginActivity();
			pluginActivity.setScheme(appId);
			pluginActivity.setShareUrl(shareUrl);
			pluginActivity.setPlatform(platform);
			pluginActivity.show(platform.getContext(), null);
		}else {
			platform.notifyError(Platform.ACTION_SHARE, ErrorCodeEnum.SHARE_FAIL, "share to qqzone fail");
		}
	}
	
	/**
	 * 拼接分享到QQ空间的 mqqapi 链接，各参数值均为 base64 编码
	 * @param shareType 分享类型
	 * @param title 应用或者网页标题
	 * @param url 要分享的url内容
	 * @param desc 应用或者网页描述
	 * @param imageUrl 需要分享到qq空间的图片地址 网络地址
	 * @param audioUrl 分享音乐的地址
	 * @param appName 应用名称，超过20个字符时截取前20个字符+"..."
	 * @param appId 应用id
	 * @param localImage 需要分享到qq空间的图片地址 本地地址
	 * @return 拼接好的链接，本地图片读取失败时返回 null
	 */
	private String buildShareUrl(int shareType, String title, String url, String desc, String imageUrl,String audioUrl,
			String appName, String appId, String localImage,String videoPath,int videoDuration,long videoSize) {
		
		// This base and req_type "3" stay in place for video and any type without its own case.
		String qqUrl = "mqqapi://qzone/publish?src_type=app&version=1&file_type=news";
		String reqType = "3";
		switch(shareType){
			case Platform.SHARE_TEXT:
			case Platform.SHARE_IMAGE:
				qqUrl="mqqapi://qzone/publish?src_type=app&version=1&file_type=news";
				reqType = "3";
				// A local image takes precedence over imageUrl; when the local file is missing
				// neither is sent, as the imageUrl branch is not reached.
				if(!TextUtils.isEmpty(localImage)){
					File f = new File(localImage);
					
					if(f.exists()){
						// /data 下的文件 QQ 无法读取，先拷贝到 sd 卡缓存目录
						if(localImage.startsWith("/data")){
							if(DeviceInfo.getInstance().getSdcardState()){
								File file = new File(FileUtils.getSdCachePath(), f.getName());
								FileUtils.copyFile(localImage, FileUtils.getSdCachePath(), f.getName());
								// When the copy fails or no SD card is present, null is returned
								// and showShareDialog turns it into SHARE_FAIL.
								if(file.exists()){
									localImage = file.getAbsolutePath();
									qqUrl +="&image_url="+Base64.encodeToString(localImage.getBytes(), Base64.NO_WRAP);
								}else {
									Logger.ee("QZoneHelper", "fail read the file :" + localImage);
									return null;
								}
							}else {
								Logger.ee("QZoneHelper", "fail read the file :" + localImage);
								return null;
							}
						}else {
							qqUrl +="&image_url="+Base64.encodeToString(localImage.getBytes(), Base64.NO_WRAP);
						}
					}
				}else if(!TextUtils.isEmpty(imageUrl)){
					qqUrl +="&image_url="+Base64.encodeToString(imageUrl.getBytes(), Base64.NO_WRAP);
				}
				break;
			case Platform.SHARE_WEBPAGE:
			case Platform.SHARE_MUSIC:
				// Webpage and music shares use the to_qzone base and send a local image as
				// file_data instead of image_url, while req_type stays "3".
				qqUrl="mqqapi://share/to_qzone?src_type=app&version=1&file_type=news";
				if(!TextUtils.isEmpty(localImage)){
					File f = new File(localImage);
					
					if(f.exists()){
						if(localImage.startsWith("/data")){
							if(DeviceInfo.getInstance().getSdcardState()){
								File file = new File(FileUtils.getSdCachePath(), f.getName());
								FileUtils.copyFile(localImage, FileUtils.getSdCachePath(), f.getName());
								if(file.exists()){
									// The cached copy's path is sent here, though localImage
									// itself is not replaced in this branch.
									qqUrl +="&file_data="+Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.NO_WRAP);
								}else {
									Logger.ee("QZoneHelper", "fail read the file :" + localImage);
									return null;
								}
							}else {
								Logger.ee("QZoneHelper", "fail read the file :" + localImage);
								return null;
							}
						}else {
							qqUrl +="&file_data="+Base64.encodeToString(localImage.getBytes(), Base64.NO_WRAP);
						}
					}
				}else if(!TextUtils.isEmpty(imageUrl)){
					qqUrl +="&image_url="+Base64.encodeToString(imageUrl.getBytes(), Base64.NO_WRAP);
				}
				break;
			case Platform.SHARE_VIDEO:
				// Video is marked req_type "4" even when no video path is given.
				reqType = "4";
				break;
			default:
				break;
		}
		
		// Duration and size are sent as decimal text before encoding, so a 15000 duration becomes
		// the encoding of "15000".
		if(!TextUtils.isEmpty(videoPath)){
			qqUrl +="&videoPath="+Base64.encodeToString(videoPath.getBytes(), Base64.NO_WRAP);
			qqUrl +="&videoDuration="+Base64.encodeToString(String.valueOf(videoDuration).getBytes(), Base64.NO_WRAP);
			qqUrl +="&videoSize="+Base64.encodeToString(String.valueOf(videoSize).getBytes(), Base64.NO_WRAP);
			reqType = "4";
		}
		
		if(!TextUtils.isEmpty(audioUrl)){
			qqUrl +="&audioUrl="+Base64.encodeToString(audioUrl.getBytes(), Base64.NO_WRAP);
		}
		
        // String values are Base64 encoded with NO_WRAP so no line breaks enter the link; getBytes
        // uses the platform default charset, which is UTF-8 on Android.
        if (!TextUtils.isEmpty(title))
            qqUrl += "&title=" + Base64.encodeToString(title.getBytes(), Base64.NO_WRAP);
        if (!TextUtils.isEmpty(desc))
            qqUrl += "&description=" + Base64.encodeToString(desc.getBytes(), Base64.NO_WRAP);
        if (!TextUtils.isEmpty(appName)){
        	// A 25-character name becomes its first 20 characters plus "...", 23 in total.
        	if(appName.length() > 20){
        		appName = appName.substring(0,20) + "...";
        	}
            qqUrl += "&app_name=" + Base64.encodeToString(appName.getBytes(), Base64.NO_WRAP);
        }
        // share_id is the only value appended without Base64 encoding.
        if (!TextUtils.isEmpty(appId))
            qqUrl += "&share_id=" + appId;
        if (!TextUtils.isEmpty(url)){
            qqUrl += "&url=" + Base64.encodeToString(url.getBytes(), Base64.NO_WRAP);
        }
        // The description is sent twice, as description and as share_qq_ext_str.
        if (!TextUtils.isEmpty(desc))
            qqUrl += "&share_qq_ext_str=" + Base64.encodeToString(desc.getBytes(), Base64.NO_WRAP);

        // Called from shareInternal only after isClientValid succeeded, so cflag is normally "1";
        // on the video path it is read again when the player is prepared.
        String cflag = platform.isClientValid()?"1":"0";
        
        qqUrl += "&req_type=" + Base64.encodeToString(reqType.getBytes(), Base64.NO_WRAP);
        qqUrl += "&cflag=" + Base64.encodeToString(cflag.getBytes(), Base64.NO_WRAP);

        Logger.d("QZoneHelper", "reqType:"+reqType+",intenturl:"+qqUrl);
        
        return qqUrl;
    }

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {		
	}

	@Override
	public void checkUrl(Activity activity, String webViewUrl) {
		
	}
}
