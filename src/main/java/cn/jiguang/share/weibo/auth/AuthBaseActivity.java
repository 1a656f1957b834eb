/*
 * Builds a white, 45dp title bar used by the Weibo authorization and share screens, with a
 * clickable cancel label on the left and a single-line title in the centre. Callers set the title
 * and the AuthorizeHelper before the bar is built, because createView reads title only once and
 * the cancel listener is handed this activity. A back press is passed on to the helper as an
 * authorization cancel, unless the cancelled flag is set or no helper was supplied. Colours and
 * label text come from a static string table that is filled when the class loads.
 */
package cn.jiguang.share.weibo.auth;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.share.android.auth.AuthorizeHelper;
import cn.jiguang.share.android.ui.PluginActivity;
import cn.jiguang.share.android.utils.AndroidUtils;

public class AuthBaseActivity extends PluginActivity {

    /**
     * Read only in createView, so changing it after the bar is built does not update titleView.
     */
    protected String title;
    protected TextView titleView;
    protected TextView cancelView;
    /**
     * May be null; notifyAuthCancel checks it before calling, but subclasses may use it directly.
     */
    protected AuthorizeHelper authorizeHelper;
    /**
     * When true, notifyAuthCancel skips the helper callback.
     */
    private boolean cancelled;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthorizeHelper(AuthorizeHelper authorizeHelper) {
        this.authorizeHelper = authorizeHelper;
    }

    /**
     * The root gets explicit full-width, 45dp-high params so that whichever parent adds it keeps
     * that height.
     */
    protected View createView() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AndroidUtils.dp2px(getContext(), 45)));
        relativeLayout.setBackgroundColor(Color.WHITE);
        cancelView = new TextView(getContext());
        cancelView.setClickable(true);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Color.parseColor throws IllegalArgumentException for a table entry that is not a colour
        // string, which would abort building the bar.
        cancelView.setTextColor(AndroidUtils.createColorStateList(
                Color.parseColor(strings[1]),
                Color.parseColor(strings[0])));
        cancelView.setText(strings[2]);
        // The cancel label is centred vertically, with 10dp margins on both sides.
        RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT);
        cancelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        cancelLayoutParams.leftMargin = AndroidUtils.dp2px(getContext(), 10);
        cancelLayoutParams.rightMargin = AndroidUtils.dp2px(getContext(), 10);
        cancelView.setLayoutParams(cancelLayoutParams);
        relativeLayout.addView(cancelView);

        titleView = new TextView(getContext());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.parseColor(strings[3]));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER);
        // The 160dp cap, single line and end ellipsis cut a long title short instead of letting it
        // run into the cancel label.
        titleView.setMaxWidth(AndroidUtils.dp2px(getContext(), 160));
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleView.setLayoutParams(titleLayoutParams);
        relativeLayout.addView(titleView);
        titleView.setText(title);
        // The listener is attached only after both views exist, and it receives this activity.
        cancelView.setOnClickListener(new CancelClickListener(this));
        return relativeLayout;
    }

    @Override
    public void onBackPress() {
        super.onBackPress();
        notifyAuthCancel();
    }

    private void notifyAuthCancel() {
        if (!cancelled && authorizeHelper != null) {
            authorizeHelper.onAuthCancle();
        }
    }

    /**
     * createView uses entries 0 and 1 for the cancel label's two colours, entry 2 for its text and
     * entry 3 for the title colour.
     */
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded and decoded once when the class loads.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its index modulo 5, so the key pattern
        // repeats every five characters; running the routine twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning lets equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
