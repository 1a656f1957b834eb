/*
 * Holds the values for one share request as entries of a single HashMap, keyed by the KEY_*
 * constants. Each setter stores its argument under one key and each getter reads it back through
 * get, which casts to the asked type and, when nothing is stored, returns zero or false for number
 * and boolean types and null otherwise. So unset int, float and boolean getters never fail on
 * unboxing, and callers can't tell an unset value from a stored zero. toMap hands out the backing
 * map itself.
 */
package cn.jiguang.share.android.api;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Class for share page params.
 */
public class ShareParams {
    /**
     * These keys are computed by decode when the class is initialized, in declaration order,
     * before any instance exists.
     */
    protected static final String KEY_TEXT = decode("");
    protected static final String KEY_IMAGE_PATH = decode("");
    protected static final String KEY_FILE_PATH = decode("");
    protected static final String KEY_TITLE = decode("");
    protected static final String KEY_NOTEBOOK = decode("");
    protected static final String KEY_STACK = decode("");
    protected static final String KEY_TAGS = decode("");
    protected static final String KEY_IS_PUBLIC = decode("");
    protected static final String KEY_IS_FRIEND = decode("");
    protected static final String KEY_IS_FAMILY = decode("");
    protected static final String KEY_SAFETY_LEVEL = decode("");
    protected static final String KEY_CONTENT_TYPE = decode("");
    protected static final String KEY_HIDDEN = decode("");
    protected static final String KEY_VENUE_NAME = decode("");
    protected static final String KEY_VENUE_DESCRIPTION = decode("");
    protected static final String KEY_LATITUDE = decode("");
    protected static final String KEY_LONGITUDE = decode("");
    protected static final String KEY_IMAGE_URL = decode("");
    protected static final String KEY_COMMENT = decode("");
    protected static final String KEY_URL = decode("");
    protected static final String KEY_ADDRESS = decode("");
    protected static final String KEY_SITE = decode("");
    protected static final String KEY_SITE_URL = decode("");
    protected static final String KEY_GROPU_ID = decode("");
    protected static final String KEY_EXT_INFO = decode("");
    protected static final String KEY_SHARE_TYPE = decode("");
    protected static final String KEY_MUSIC_URL = decode("");
    protected static final String KEY_IMAGE_DATA = decode("");
    protected static final String KEY_AUTHOR = decode("");
    protected static final String KEY_SCENCE = decode("");
    protected static final String KEY_CUSTOM_FLAG = decode("");
    protected static final String KEY_EXECUTE_URL = decode("");
    protected static final String KEY_INSTALL_URL = decode("");
    protected static final String KEY_IS_SHARE_TENCENT_WEIBO = decode("");
    protected static final String KEY_IMAGE_ARRAY = decode("");
    protected static final String KEY_MEIDA_DURCTION = decode("");
    protected static final String KEY_MEIDA_DEFAULT_TEXT = decode("");
    protected static final String KEY_VIDEO_PATH = decode("");
    /**
     * The mini program keys are plain literals and do not go through decode.
     */
    protected static final String KEY_MINI_PROGRAM_IMAGE_PATH = "miniProgramImagePath";
    protected static final String KEY_MINI_PROGRAM_IMAGE_DATA = "miniProgramImageData";
    protected static final String KEY_MINI_PROGRAM_PATH = "miniProgramPath";
    protected static final String KEY_MINI_PROGRAM_USER_NAME = "miniProgramUserName";
    protected static final String KEY_MINI_PROGRAM_TYPE = "miniProgramType";
    protected static final String KEY_MINI_PROGRAM_WITH_SHARE_TICKET = "miniProgramWithShareTicket";
    /**
     * The only state: every setter writes here and toMap returns this same object, so edits to the
     * returned map change these params.
     */
    private HashMap<String, Object> params = new HashMap<String, Object>();

    // XORs each character with a repeating five-value key and interns the result
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks picked by its index modulo 5, so the same
        // input always gives the same result; intern makes equal results share one String
        // instance.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 78;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Starts with an empty map, so every key reads as unset.
     */
    public ShareParams() {
    }

    /**
     * putAll copies the entries, so adding or removing keys later in the given map leaves these
     * params as they are, though the value objects themselves are shared; a null map gives empty
     * params.
     */
    public ShareParams(HashMap<String, Object> map) {
        this();
        if (map != null) {
            params.putAll(map);
        }
    }

    /**
     * A second set on the same key replaces the value; storing null makes get treat the key as
     * unset.
     */
    public void set(String key, Object value) {
        params.put(key, value);
    }

    /**
     * A stored value is cast to clazz, and a value of another type throws ClassCastException. With
     * no value, the numeric and boolean branches give zero or false; e.g. getSafetyLevel before
     * any setSafetyLevel finds null, matches Integer.class and returns 0.
     */
    public <T> T get(String key, Class<T> clazz) {
        Object value = params.get(key);
        if (value != null) {
            return clazz.cast(value);
        } else {
            if (Byte.class.equals(clazz) || byte.class.equals(clazz)) {
                return clazz.cast((byte) 0);
            } else if (Short.class.equals(clazz) || short.class.equals(clazz)) {
                return clazz.cast((short) 0);
            } else if (Integer.class.equals(clazz) || int.class.equals(clazz)) {
                return clazz.cast(0);
            } else if (Long.class.equals(clazz) || long.class.equals(clazz)) {
                return clazz.cast(0L);
            } else if (Float.class.equals(clazz) || float.class.equals(clazz)) {
                return clazz.cast(0f);
            } else if (Double.class.equals(clazz) || double.class.equals(clazz)) {
                return clazz.cast(0d);
            } else if (Boolean.class.equals(clazz) || boolean.class.equals(clazz)) {
                return clazz.cast(false);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the live backing map, not a copy, so later setter calls show up in it.
     */
    public HashMap<String, Object> toMap() {
        return params == null ? new HashMap<String, Object>() : params;
    }

    public void setText(String text) {
        set(KEY_TEXT, text);
    }

    /**
     * Returns null when no text was set, since String falls to the final branch of get.
     */
    public String getText() {
        return get(KEY_TEXT, String.class);
    }

    public void setImagePath(String imagePath) {
        set(KEY_IMAGE_PATH, imagePath);
    }

    public String getImagePath() {
        return get(KEY_IMAGE_PATH, String.class);
    }
    
    /**
     * Video path and image path are kept under separate keys; this class does not check whether
     * both are set.
     */
    public void setVideoPath(String videoPath){
    	set(KEY_VIDEO_PATH, videoPath);
    }
    
    public String getVideoPath(){
    	return get(KEY_VIDEO_PATH, String.class);
    }
    
    public void setImageUrl(String imageUrl) {
    	set(KEY_IMAGE_URL, imageUrl);
    }
    
    public String getImageUrl() {
    	return get(KEY_IMAGE_URL, String.class);
    }
    
    public void setFilePath(String filePath){
    	set(KEY_FILE_PATH, filePath);
    }
    
    public String getFilePath(){
    	return get(KEY_FILE_PATH, String.class);
    }
    /**
     * Title and text are separate keys, and nothing here limits their length.
     */
    public String getTitle() {
        return get(KEY_TITLE, String.class);
    }

    public void setTitle(String title) {
        set(KEY_TITLE, title);
    }

    public String getNotebook() {
        return get(KEY_NOTEBOOK, String.class);
    }

    public void setNotebook(String notebook) {
        set(KEY_NOTEBOOK, notebook);
    }

    public String getStack() {
        return get(KEY_STACK, String.class);
    }

    public void setStack(String stack) {
        set(KEY_STACK, stack);
    }

    /**
     * Returns the stored array object itself, or null when unset.
     */
    public String[] getTags() {
        return get(KEY_TAGS, String[].class);
    }

    public void setTags(String[] tags) {
        set(KEY_TAGS, tags);
    }

    /**
     * A missing flag comes back from get as false, so unboxing into boolean never meets null.
     */
    public boolean isPublic() {
        return get(KEY_IS_PUBLIC, Boolean.class);
    }

    public void setPublic(boolean isPublic) {
        set(KEY_IS_PUBLIC, isPublic);
    }

    public boolean isFriend() {
        return get(KEY_IS_FRIEND, Boolean.class);
    }

    public void setFriend(boolean isFriend) {
        set(KEY_IS_FRIEND, isFriend);
    }

    public boolean isFamily() {
        return get(KEY_IS_FAMILY, Boolean.class);
    }

    public void setFamily(boolean isFamily) {
        set(KEY_IS_FAMILY, isFamily);
    }

    /**
     * Unset gives 0, which can't be told apart from a stored level of 0.
     */
    public int getSafetyLevel() {
        return get(KEY_SAFETY_LEVEL, Integer.class);
    }

    public void setSafetyLevel(int safetyLevel) {
        set(KEY_SAFETY_LEVEL, safetyLevel);
    }

    public int getContentType() {
        return get(KEY_CONTENT_TYPE, Integer.class);
    }

    public void setContentType(int contentType) {
        set(KEY_CONTENT_TYPE, contentType);
    }

    /**
     * Stored as an int, not a boolean; unset reads as 0.
     */
    public int getHidden() {
        return get(KEY_HIDDEN, Integer.class);
    }

    public void setHidden(int hidden) {
        set(KEY_HIDDEN, hidden);
    }

    public void setVenueName(String venueName) {
        set(KEY_VENUE_NAME, venueName);
    }

    public String getVenueName() {
        return get(KEY_VENUE_NAME, String.class);
    }

    public String getVenueDescription() {
        return get(KEY_VENUE_DESCRIPTION, String.class);
    }

    public void setVenueDescription(String venueDescription) {
        set(KEY_VENUE_DESCRIPTION, venueDescription);
    }

    /**
     * set boxes the float to Float, matching the Float cast here; unset reads as 0f.
     */
    public float getLatitude() {
        return get(KEY_LATITUDE, Float.class);
    }

    public void setLatitude(float latitude) {
        set(KEY_LATITUDE, latitude);
    }

    public float getLongitude() {
        return get(KEY_LONGITUDE, Float.class);
    }

    public void setLongitude(float longitude) {
        set(KEY_LONGITUDE, longitude);
    }

    public String getComment() {
        return get(KEY_COMMENT, String.class);
    }

    public void setComment(String comment) {
        set(KEY_COMMENT, comment);
    }

    /**
     * The url is stored as given, without checks, and reads as null when unset.
     */
    public String getUrl() {
        return get(KEY_URL, String.class);
    }

    public void setUrl(String url) {
        set(KEY_URL, url);
    }

    public String getAddress() {
        return get(KEY_ADDRESS, String.class);
    }

    public void setAddress(String address) {
        set(KEY_ADDRESS, address);
    }

    /**
     * Music url has its own key apart from url, so both can be set together.
     */
    public String getMusicUrl() {
        return get(KEY_MUSIC_URL, String.class);
    }

    public void setMusicUrl(String musicUrl) {
    	set(KEY_MUSIC_URL, musicUrl);
    }

    public String getSite() {
        return get(KEY_SITE, String.class);
    }

    public void setSite(String site) {
        set(KEY_SITE, site);
    }

    public String getSiteUrl() {
        return get(KEY_SITE_URL, String.class);
    }

    public void setSiteUrl(String siteUrl) {
        set(KEY_SITE_URL, siteUrl);
    }

    public String getGroupId() {
        return get(KEY_GROPU_ID, String.class);
    }

    public void setGroupId(String groupId) {
        set(KEY_GROPU_ID, groupId);
    }

    public String getAuthor() {
        return get(KEY_AUTHOR, String.class);
    }

    public void setAuthor(String author) {
        set(KEY_AUTHOR, author);
    }

    /**
     * Bitmap has no default branch in get, so an unset image is null.
     */
    public Bitmap getImageData() {
        return get(KEY_IMAGE_DATA, Bitmap.class);
    }

    public void setImageData(Bitmap imageData) {
    	set(KEY_IMAGE_DATA, imageData);
    }

    /**
     * Unset reads as 0; the example app stores Platform.SHARE_TEXT here before sharing.
     */
    public int getShareType() {
        return get(KEY_SHARE_TYPE, Integer.class);
    }

    public void setShareType(int shareType) {
        set(KEY_SHARE_TYPE, shareType);
    }

    public int getScence() {
        return get(KEY_SCENCE, Integer.class);
    }

    public void setScence(int scence) {
        set(KEY_SCENCE, scence);
    }

    public String getExtInfo() {
        return get(KEY_EXT_INFO, String.class);
    }

    public void setExtInfo(String extInfo) {
        set(KEY_EXT_INFO, extInfo);
    }

    /**
     * Same array object in and out; null when unset.
     */
    public String[] getCustomFlag() {
        return get(KEY_CUSTOM_FLAG, String[].class);
    }

    public void setCustomFlag(String[] customFlag) {
        set(KEY_CUSTOM_FLAG, customFlag);
    }

    public String getExecuteUrl() {
        return get(KEY_EXECUTE_URL, String.class);
    }

    public void setExecuteUrl(String executeUrl) {
        set(KEY_EXECUTE_URL, executeUrl);
    }

    public String getInstallUrl() {
        return get(KEY_INSTALL_URL, String.class);
    }

    public void setInstallUrl(String installUrl) {
        set(KEY_INSTALL_URL, installUrl);
    }

    /**
     * Reads false until setShareTencentWeibo(true) is called.
     */
    public boolean isShareTencentWeibo() {
        return get(KEY_IS_SHARE_TENCENT_WEIBO, Boolean.class);
    }

    public void setShareTencentWeibo(boolean isShare){
        set(KEY_IS_SHARE_TENCENT_WEIBO,isShare);
    }

    public String[] getImageArray() {
         return get(KEY_IMAGE_ARRAY, String[].class);
    }

    public void setImageArray(String[] imageArray){
        set(KEY_IMAGE_ARRAY, imageArray);
    }

    /**
     * This getter reads KEY_MEIDA_DURCTION, the same key setMeidaDuration writes, so the two pair
     * up; unset gives 0.
     */
    public int getMediaDuration(){
        return get(KEY_MEIDA_DURCTION,Integer.class);
    }

    /**
     * Pairs with setMeidaDefaultText through KEY_MEIDA_DEFAULT_TEXT; null when unset.
     */
    public String getMediaDefaultText(){
        return get(KEY_MEIDA_DEFAULT_TEXT,String.class);
    }

    public void setMeidaDuration(int duration){
        set( KEY_MEIDA_DURCTION,duration);
    }

    public void setMeidaDefaultText(String text){
        set( KEY_MEIDA_DEFAULT_TEXT,text);
    }

    /**
     * Mini program image path and image data use keys separate from the main image path and data.
     */
    public String getMiniProgramImagePath() {
        return get(KEY_MINI_PROGRAM_IMAGE_PATH, String.class);
    }

    public void setMiniProgramImagePath(String miniProgramImagePath) {
        set(KEY_MINI_PROGRAM_IMAGE_PATH, miniProgramImagePath);
    }

    /**
     * Null when unset, like getImageData, but kept under its own key so both images can be set.
     */
    public Bitmap getMiniProgramImageData() {
        return get(KEY_MINI_PROGRAM_IMAGE_DATA, Bitmap.class);
    }

    public void setMiniProgramImageData(Bitmap miniProgramImageData) {
        set(KEY_MINI_PROGRAM_IMAGE_DATA, miniProgramImageData);
    }

    public String getMiniProgramPath() {
        return get(KEY_MINI_PROGRAM_PATH, String.class);
    }

    public void setMiniProgramPath(String miniProgramPath) {
        set(KEY_MINI_PROGRAM_PATH, miniProgramPath);
    }

    public String getMiniProgramUserName() {
        return get(KEY_MINI_PROGRAM_USER_NAME, String.class);
    }

    public void setMiniProgramUserName(String miniProgramUserName) {
        set(KEY_MINI_PROGRAM_USER_NAME, miniProgramUserName);
    }

    /** 0 release, 1 test, 2 preview. */
    public int getMiniProgramType() {
        // Unset gives 0, the same as choosing release.
        return get(KEY_MINI_PROGRAM_TYPE, Integer.class);
    }

    public void setMiniProgramType(int miniProgramType) {
        set(KEY_MINI_PROGRAM_TYPE, miniProgramType);
    }

    /**
     * Unset gives false, so without a setter call the share ticket flag is off.
     */
    public boolean getMiniProgramWithShareTicket() {
        return get(KEY_MINI_PROGRAM_WITH_SHARE_TICKET, Boolean.class);
    }

    public void setMiniProgramWithShareTicket(boolean withShareTicket) {
        set(KEY_MINI_PROGRAM_WITH_SHARE_TICKET, withShareTicket);
    }
}
