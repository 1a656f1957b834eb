/*
 * Runs one platform operation on its own thread: the action code chooses authorization, a
 * user-info lookup or sharing, and the untyped argument is cast to the type that operation needs.
 */
package cn.jiguang.share.android.api;

class PlatformTask extends Thread
{
    final PlatformHelper helper;
    private int action;
    private Object argument;

    public PlatformTask(PlatformHelper helper, int action, Object argument)
    {
        this.helper = helper;
        this.action = action;
        this.argument = argument;
    }

    @Override
    public void run()
    {
        // An action code matching no case does nothing, while an argument of the wrong type throws
        // ClassCastException on this thread.
        switch (action) {
            case Platform.ACTION_AUTHORIZING://授权
                String[] permissions = (String[]) argument;
                helper.platform.doAuthorize(permissions);
                break;
            case Platform.ACTION_USER_INFOR://获取用户信息
                String userId = (String) argument;
                helper.platform.userInfor(userId);
                break;
            case Platform.ACTION_SHARE://进行分享操作
                ShareParams params = (ShareParams) argument;
                if (helper.platform.checkShareParams(params)) { //首先检查分享字段是否设置符合要求
                    helper.platform.doShare(params);
                }
                break;
            default:
                break;
        }
    }

}
