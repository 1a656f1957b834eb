package cn.jiguang.share.android.helper;

/**
 * The platforms the SDK knows: the constant's name is the platform's getName(), the config tag is
 * the section of the SDK's config that creates it, the class has a public (Context) constructor.
 */
public enum PlatformType {
    Twitter("Twitter", "cn.jiguang.share.twitter.Twitter"),
    SinaWeibo("SinaWeibo", "cn.jiguang.share.weibo.SinaWeibo"),
    Wechat("Wechat", "cn.jiguang.share.wechat.Wechat"),
    QZone("QZone", "cn.jiguang.share.qqmodel.QZone");

    private final String configName;
    private final String className;

    PlatformType(String configName, String className) {
        this.configName = configName;
        this.className = className;
    }

    public String getConfigName() {
        return configName;
    }

    public String getClassName() {
        return className;
    }
}
