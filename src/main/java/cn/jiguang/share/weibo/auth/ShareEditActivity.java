/*
 * Shows the screen for editing a Weibo post: the shared title bar, the user name, a bordered box
 * and a send button. The box holds the editable text and a counter of remaining characters, plus a
 * thumbnail with a clear badge when the share carries a readable image. setShareParams must run
 * before onCreate, because it sets hasImage, which fixes the box height and whether the thumbnail
 * is built, and because initEditText and initCountView dereference shareParams. onCreate takes the
 * platform and any cached user name from the AuthorizeHelper; when no name is cached, a Weibo
 * helper is asked for user info, and UserInfoHandler later stores the name. Clicks and text edits
 * go to listener objects that each receive this activity.
 */
package cn.jiguang.share.weibo.auth;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiguang.share.android.api.AbsPlatform;
import cn.jiguang.share.android.api.ShareParams;
import cn.jiguang.share.android.utils.AndroidUtils;
import cn.jiguang.share.android.utils.BitmapUtil;
import cn.jiguang.share.android.utils.ResourcesManager;
import cn.jiguang.share.weibo.WeiboAuthHelper;

import java.io.File;

public class ShareEditActivity extends AuthBaseActivity {
    /**
     * Several fields are package-private so that helper classes given this activity can reach
     * them; UserInfoHandler, for example, writes userName and reads platform.
     */
    EditText editText;
    private ImageView imageView;

    /**
     * True only when the image path names an existing, readable file, or when no path is set and
     * the bitmap is present and not recycled.
     */
    private boolean hasImage = false;
    TextView userNameView;
    TextView countView;
    private int padding;

    /**
     * setShareParams copies hasImage into this; if setShareParams is never called it stays true
     * while hasImage stays false.
     */
    boolean attachImage = true;
    private Button sendButton;

    ShareParams shareParams;
    AbsPlatform platform;
    String userName;
    ImageView clearImageView;
    ResultListener resultListener;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * The path takes priority: a non-empty path that cannot be read gives false even if a bitmap
     * is also set. Null params leave hasImage false.
     */
    public void setShareParams(ShareParams shareParams) {
        this.shareParams = shareParams;
        if (this.shareParams != null) {
            String filePath = this.shareParams.getImagePath();
            Bitmap bitmap = this.shareParams.getImageData();
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                hasImage = file.exists() && file.canRead();
            } else if (bitmap != null && !bitmap.isRecycled()) {
                hasImage = true;
            }
        }
        attachImage = hasImage;
    }

    @Override
    public void onCreate() {
        // padding must be computed before initView, because initEditText and initCountView use it.
        padding = AndroidUtils.dp2px(getContext(), 10);
        if (authorizeHelper != null) {
            platform = authorizeHelper.getPlatform();
        }
        // platform stays null without a helper, and userName stays null without a db.
        if (platform != null && platform.getDb() != null) {
            userName = platform.getDb().getUserName();
        }
        initView();
    }

    /**
     * The title bar sits on top, followed by the send area with 15dp top and side margins.
     */
    private void initView() {
        LinearLayout rootView = new LinearLayout(getContext());
        rootView.setBackgroundColor(Color.parseColor(strings[4]));
        rootView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(createView());
        View sendView = createSendArea();
        LinearLayout.LayoutParams layoutParams = new LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = AndroidUtils.dp2px(getContext(), 15);
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.leftMargin = margin;
        sendView.setLayoutParams(layoutParams);
        rootView.addView(sendView);
        activity.setContentView(rootView);
    }

    private View createSendArea() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        userNameView = new TextView(getContext());
        userNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        userNameView.setTextColor(Color.parseColor(strings[0]));
        userNameView.setEllipsize(TextUtils.TruncateAt.END);
        userNameView.setSingleLine(true);
        ViewGroup.LayoutParams nameLayoutParams = new ViewGroup.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        userNameView.setLayoutParams(nameLayoutParams);
        userNameView.setGravity(Gravity.RIGHT);
        // With no cached name, only a WeiboAuthHelper can fetch one; any other helper leaves the
        // label blank.
        if (!TextUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        } else {
            if (authorizeHelper instanceof WeiboAuthHelper) {
                ((WeiboAuthHelper) authorizeHelper).requestUserInfo(new UserInfoHandler(
                        this));
            }
        }
        linearLayout.addView(userNameView);
        linearLayout.addView(createImageArea());

        sendButton = new Button(getContext());
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout
                .LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AndroidUtils.dp2px(getContext(), 45));
        // View.setBackground arrived in API 16; devices at or below 16 use the deprecated
        // setBackgroundDrawable, which also works there.
        if (Build.VERSION.SDK_INT > 16) {
            sendButton.setBackground(createButtonDrawable());
        } else {
            sendButton.setBackgroundDrawable(createButtonDrawable());
        }
        // Entry 1 is the button label, and entries 2 and 3 give its pressed and normal colours
        // through createButtonDrawable.
        sendButton.setText(strings[1]);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setLayoutParams(buttonLayoutParams);
        sendButton.setOnClickListener(new SendClickListener(this));
        linearLayout.addView(sendButton);
        return linearLayout;
    }

    private View createImageArea() {
        RelativeLayout imageParent = new RelativeLayout(getContext());
        // With an image, the box is sized for a 120dp editor, a 70dp thumbnail and 5dp margins
        // above and below it: 120 + 5 + 70 + 5 = 200dp. Without an image it is 120dp.
        int areaHeight = (hasImage ? AndroidUtils.dp2px(getContext(), 200)
                : AndroidUtils.dp2px(getContext(), 120));
        LinearLayout.LayoutParams areaLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                areaHeight);
        areaLayoutParams.topMargin = areaLayoutParams.bottomMargin = AndroidUtils.dp2px(getContext(), 15);
        imageParent.setLayoutParams(areaLayoutParams);

        // A 3px border and a 10px corner radius; GradientDrawable takes pixel values, not dp.
        Drawable drawable = createRoundDrawable(3, 10, Color.parseColor(strings[5]), Color.WHITE);
        if (Build.VERSION.SDK_INT > 16) {
            imageParent.setBackground(drawable);
        } else {
            imageParent.setBackgroundDrawable(drawable);
        }
        initEditText();
        imageParent.addView(editText);

        initCountView();
        imageParent.addView(countView);

        if (hasImage) {
            imageView = new ImageView(getContext());
            // The fixed id 3 lets the clear badge and the divider line anchor themselves to the
            // thumbnail.
            imageView.setId(3);
            int margin = AndroidUtils.dp2px(getContext(), 5);
            // An 80dp cell minus 5dp margins on each side gives a 70dp square thumbnail.
            int size = AndroidUtils.dp2px(getContext(), 80) - 2 * margin;
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(size, size);
            imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            imageLayoutParams.leftMargin = margin;
            imageLayoutParams.topMargin = margin;
            imageLayoutParams.bottomMargin = margin;
            imageView.setLayoutParams(imageLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            String filePath = shareParams.getImagePath();
            Bitmap bitmap = shareParams.getImageData();
            byte[] thumbBuffer = null;
            try {
                if (!TextUtils.isEmpty(filePath)) {
                    // The thumbnail data is capped at 32 * 1024 = 32768 bytes. A failure is only
                    // printed, and the view is still added and clickable, just empty.
                    thumbBuffer = BitmapUtil.fileTothumbData(filePath, 32 * 1024);
                } else if (bitmap != null && !bitmap.isRecycled()) {
                    thumbBuffer = BitmapUtil.bitmapToByte(bitmap, 32 * 1024);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (thumbBuffer != null) {
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(thumbBuffer, 0, thumbBuffer.length));
            }
            imageView.setOnClickListener(new ImageClickListener(this));
            imageParent.addView(imageView);

            clearImageView = new ImageView(getContext());
            // Being non-clickable, the badge does not consume taps, so they reach the thumbnail
            // beneath it and its listener.
            clearImageView.setClickable(false);
            int clearSize = AndroidUtils.dp2px(getContext(), 22);
            RelativeLayout.LayoutParams clearLayoutParams = new RelativeLayout.LayoutParams(clearSize, clearSize);
            clearImageView.setLayoutParams(clearLayoutParams);
            // If the asset cannot be loaded, the badge stays empty but still takes its 22dp space.
            drawable = ResourcesManager.getDrawableFromAssest(getContext(), strings[6], false);
            if (drawable != null) {
                clearImageView.setImageDrawable(drawable);
            }
            // This local value (2dp) shadows the 10dp padding field within this block.
            int padding = AndroidUtils.dp2px(getContext(), 2);
            clearImageView.setPadding(padding, padding, padding, padding);
            clearLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 3);
            clearLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
            clearImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageParent.addView(clearImageView);

            View lineView = new View(getContext());
            lineView.setBackgroundColor(Color.parseColor(strings[5]));
            // A 3px divider in the border colour, placed directly above the thumbnail.
            RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 3);
            lineLayoutParams.addRule(RelativeLayout.ABOVE, 3);
            lineView.setLayoutParams(lineLayoutParams);
            imageParent.addView(lineView);
        }
        return imageParent;
    }

    private void initEditText() {
        editText = new EditText(getContext());
        editText.setId(1);
        ViewGroup.LayoutParams layoutParams = null;
        // With an image, the editor is limited to 120dp so the thumbnail fits below it; otherwise
        // it fills the box.
        if (hasImage) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AndroidUtils.dp2px(getContext(), 120));
        } else {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        String text = shareParams.getText();
        editText.setPadding(padding, padding, padding, padding);
        editText.setLayoutParams(layoutParams);
        // Null or empty text both give an empty editor.
        editText.setText(TextUtils.isEmpty(text) ? "" : text);
        // The 140-character limit matches the base the counter subtracts from.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        editText.setGravity(Gravity.TOP);
        // The watcher is added after setText, so filling in the initial text does not trigger it.
        editText.addTextChangedListener(new TextChangeWatcher(this));
    }

    private void initCountView() {
        String text = shareParams.getText();
        countView = new TextView(getContext());
        RelativeLayout.LayoutParams countLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        countLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        countLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        countView.setLayoutParams(countLayoutParams);

        countView.setPadding(0, 0, padding, padding);
        countView.setTextColor(Color.BLACK);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Shows the characters left, for example 140 - 20 = 120 for a 20-character text, or 140
        // when there is no text.
        countView.setText(String.valueOf(140 - (TextUtils.isEmpty(text) ? 0 : text.length())));
    }

    /**
     * The border is drawn only when strokeWidth is positive, so the button passes 0 to get none.
     */
    private Drawable createRoundDrawable(int strokeWidth, int radius, int strokeColor, int backgroundColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(backgroundColor);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * Pressed, selected and focused share the darker drawable.
     */
    private StateListDrawable createButtonDrawable() {
        Drawable defaultDrawable = createRoundDrawable(0, 3, 0, Color.parseColor(strings[3]));
        Drawable pressDrawable = createRoundDrawable(0, 3, 0, Color.parseColor(strings[2]));
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pressDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressDrawable);
        // StateListDrawable uses the first entry that matches, so the wildcard default must come
        // last or it would hide the pressed states.
        stateListDrawable.addState(StateSet.WILD_CARD, defaultDrawable);
        return stateListDrawable;
    }


    /**
     * Entry 0 colours the user name, 1 to 3 style the send button, 4 is the screen background, 5
     * colours the box border and divider, and 6 names the clear-badge asset.
     */
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Strings are stored XOR-encoded and decoded once when the class loads.
    private static String decode(String encoded) {
        // Same scheme as in AuthBaseActivity, with this class's own five-key cycle.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
