/*
 * Publishes a tweet in blocking calls. share uploads any images and video of a WebShareContent
 * through the media upload endpoint and collects the returned ids in upload order, then posts the
 * status with them. Every request goes through one OAuthHelper signed with the given token and
 * config, and the outcome reaches the callback once, on the calling thread.
 */
package cn.jiguang.share.twitter.api;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.jiguang.share.android.utils.BitmapUtil;
import cn.jiguang.share.android.utils.JsonUtil;
import cn.jiguang.share.twitter.ResultCallback;
import cn.jiguang.share.twitter.TwitterAuthConfig;
import cn.jiguang.share.twitter.core.OAuthHelper;
import cn.jiguang.share.twitter.data.ImageShareContent;
import cn.jiguang.share.twitter.data.ShareContent;
import cn.jiguang.share.twitter.data.TwitterAuthToken;
import cn.jiguang.share.twitter.data.WebShareContent;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/** Posts a tweet: its media are uploaded first, then the status is sent with their ids. */
public class ShareApi {
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes is the largest piece sent per APPEND; a 12,000,000-byte
     * video read in full chunks goes up as segments 0, 1 and 2 of 5,242,880, 5,242,880 and
     * 1,514,240 bytes.
     */
    private static final int SEGMENT_SIZE = 5 * 1024 * 1024;

    public static void share(TwitterAuthToken token, TwitterAuthConfig config, ShareContent content,
                             ResultCallback<HashMap> callback) {
        HashMap<String, Object> result;
        try {
            OAuthHelper oAuthHelper = new OAuthHelper();
            ArrayList<String> mediaIds = new ArrayList<String>();
            // Only web content carries media; any other ShareContent posts its status text alone.
            // Uploads run in this order: file paths, then the in-memory bitmap, then the video,
            // which is also the order of ids in media_ids.
            if (content instanceof WebShareContent) {
                ImageShareContent image = ((WebShareContent) content).getImageContent();
                if (image != null) {
                    for (String path : image.getImagePaths()) {
                        mediaIds.add(upload(oAuthHelper, token, config, new HashMap<String, String>(), BitmapUtil.fileToByte(path)));
                    }
                    Bitmap bitmap = image.getImageData();
                    if (bitmap != null) {
                        mediaIds.add(upload(oAuthHelper, token, config, new HashMap<String, String>(), BitmapUtil.bitmapToByte(bitmap)));
                    }
                }
                if (((WebShareContent) content).getVideoContent() != null) {
                    mediaIds.add(uploadVideo(oAuthHelper, token, config, ((WebShareContent) content).getVideoContent().getVideoPath()));
                }
            }
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("status", content.getStatus());
            if (!mediaIds.isEmpty()) {
                // The ids are comma-joined, so ids 111 and 222 become "111,222".
                params.put("media_ids", TextUtils.join(",", mediaIds));
            }
            result = new JsonUtil().fromJson(oAuthHelper.post(OAuthHelper.apiBase + "/1.1/statuses/update.json",
                    token, config, params, null));
        } catch (Throwable t) {
            callback.onFailure(t);
            return;
        }
        // This call sits outside the try, so an exception thrown by onSuccess propagates to the
        // caller instead of also triggering onFailure.
        callback.onSuccess(result);
    }

    /** A video goes up in segments: INIT with its size, an APPEND per segment, then FINALIZE. */
    private static String uploadVideo(OAuthHelper oAuthHelper, TwitterAuthToken token, TwitterAuthConfig config,
                                      String path) throws Exception {
        File file = new File(path);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("command", "INIT");
        params.put("media_type", "video/mp4");
        params.put("total_bytes", String.valueOf(file.length()));
        String mediaId = upload(oAuthHelper, token, config, params, null);
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[SEGMENT_SIZE];
            int count;
            int index = 0;
            // Each read becomes one APPEND, so a short read gives a smaller segment. copyOf trims
            // the buffer to count bytes, so leftover bytes from an earlier read are not sent.
            while ((count = in.read(buffer)) > 0) {
                params = new HashMap<String, String>();
                params.put("command", "APPEND");
                params.put("media_id", mediaId);
                params.put("segment_index", String.valueOf(index++));
                oAuthHelper.post(OAuthHelper.uploadBase + "/1.1/media/upload.json", token, config, params,
                        Arrays.copyOf(buffer, count));
            }
        } finally {
            in.close();
        }
        params = new HashMap<String, String>();
        params.put("command", "FINALIZE");
        params.put("media_id", mediaId);
        // FINALIZE goes through upload, so its response must also carry media_id_string or the
        // share fails; the id it returns is ignored.
        upload(oAuthHelper, token, config, params, null);
        return mediaId;
    }

    /** Posts to the upload endpoint and answers the media id it gives. */
    private static String upload(OAuthHelper oAuthHelper, TwitterAuthToken token, TwitterAuthConfig config,
                                 HashMap<String, String> params, byte[] media) throws Exception {
        String response = oAuthHelper.post(OAuthHelper.uploadBase + "/1.1/media/upload.json", token, config,
                params, media);
        return new JSONObject(response).getString("media_id_string");
    }
}
