/*
 * Pairs each outcome the SDK reports with a numeric code and a short text, which reach
 * PlatActionListener.onError as errorCode and as the Throwable's message. OK carries 0 and the
 * failure codes run from 40001 to 40024 in declaration order with no gaps, so each code maps back
 * to one constant. For example, PlatformHelper.share with null params reports MISS_SHARE_PARAMS as
 * 40006 with its text as the message.
 */
package cn.jiguang.share.android.api;

/** The error codes and texts that the SDK hands to PlatActionListener.onError. */
public enum ErrorCodeEnum {
    OK(0, "ok"),
    UNFINISHED_INIT(40001, "JShareInterface.init has not been called"),
    MISS_PLATFORM(40002, "no platform name given"),
    INVALID_PLATFORM(40003, "no such platform"),
    DISABLED_PLATFORM(40004, "the platform is not configured"),
    NOT_INSTALL_APP(40005, "the platform's app is not installed"),
    MISS_SHARE_PARAMS(40006, "no share params given"),
    INVALID_MEDIATYPE(40007, "the share type is not supported"),
    MISS_APPID(40008, "missing appId"),
    MISS_APPKEY(40009, "missing appKey"),
    MISS_APPSECRET(40010, "missing appSecret"),
    URL_EMPTY(40011, "url is empty"),
    ILLEGAL_URL(40012, "url is not valid"),
    TITLE_EMPTY(40013, "title is empty"),
    TITLE_SIZE_OUT_LIMIT(40014, "title is too long"),
    TEXT_SIZE_OUT_LIMIT(40015, "text is too long"),
    IMAGE_PARA_EMPTY(40016, "no image given"),
    IMAGE_VIDEO_TOGETTHER(40017, "an image and a video cannot be shared together"),
    FILE_NOT_EXIST(40018, "file does not exist"),
    FILE_SIZE_OUT_LIMIT(40019, "file is too large"),
    PIC_SIZE_OUT_LIMIT(40020, "image is too large"),
    AUTH_FAIL(40021, "authorization failed"),
    GET_USRINFO_FAIL(40022, "getting the user's info failed"),
    SHARE_FAIL(40023, "share failed"),
    COMMON_ERROR(40024, "error");

    /**
     * Codes are unique across constants; keep them so when adding one, since listeners receive
     * only the int.
     */
    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
