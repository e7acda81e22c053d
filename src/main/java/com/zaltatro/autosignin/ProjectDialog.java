/*
 * Builds a dark, rounded-card dialog entirely in code: a vertical LinearLayout inside a
 * height-capped ScrollView holding the title, the last result, a policy note, three buttons and a
 * notice. The owner passes the initial result text and installs the sign and project-page actions
 * through setters. The buttons only forward clicks to whichever Runnable is set at click time.
 * setResult replaces the result text and switches the sign button between busy and ready, and show
 * fixes the window width once shown. Every size passes through dp so layouts scale with screen
 * density.
 */
package com.zaltatro.autosignin;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ProjectDialog extends Dialog {

    private static final int BACKGROUND = Color.rgb(30, 31, 38);
    private static final int CARD = Color.rgb(43, 45, 55);
    private static final int PRIMARY = Color.rgb(160, 204, 255);
    private static final int TEXT = Color.rgb(243, 245, 249);
    private static final int MUTED = Color.rgb(189, 197, 209);

    private final Activity activity;
    private final TextView result;
    private final Button sign;
    private Runnable githubAction;
    private Runnable signAction;

    ProjectDialog(Activity owner, String currentResult) {
        super(owner, android.R.style.Theme_Material_Dialog_NoActionBar);
        activity = owner;
        // Window features must be requested before content is set, so this precedes setContentView
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(owner);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(20));
        root.setBackground(shape(BACKGROUND, 24));

        root.addView(text("KugouAutoSignin", 22, TEXT, true));
        add(root, text("每日签到 · 自动领取", 14, MUTED, false), 5);

        add(root, text("最近一次尝试", 14, MUTED, true), 24);
        result = text(currentResult, 15, TEXT, false);
        result.setLineSpacing(dp(5), 1);
        result.setPadding(dp(16), dp(14), dp(16), dp(14));
        result.setBackground(shape(CARD, 14));
        // A polite live region makes accessibility services announce the text each time setResult
        // changes it.
        result.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, result, 10);

        TextView policy = text("每天首次打开酷狗概念版时自动尝试签到和领取 VIP。手动补签将重新尝试当天的两个接口。", 14, MUTED, false);
        policy.setLineSpacing(dp(3), 1);
        add(root, policy, 18);

        sign = button("手动补签", PRIMARY, Color.rgb(17, 35, 53));
        add(root, sign, 22);
        Button github = button("打开 GitHub 项目", CARD, TEXT);
        add(root, github, 10);
        Button close = button("关闭", BACKGROUND, MUTED);
        add(root, close, 6);
        // The actions are read when clicked, so setters may run after construction; an unset
        // action makes the click do nothing.
        close.setOnClickListener(view -> dismiss());
        github.setOnClickListener(view -> {
            if (githubAction != null) githubAction.run();
        });
        sign.setOnClickListener(view -> {
            if (signAction != null) signAction.run();
        });

        TextView notice = text("仅供学习交流，请遵守酷狗服务条款。领取结果和权益以平台实际返回为准，使用风险由使用者承担。", 12, MUTED, false);
        notice.setLineSpacing(dp(2), 1);
        add(root, notice, 18);

        // Caps the dialog height at 82% of the screen so long results scroll.
        ScrollView scroll = new ScrollView(owner) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // For example, a 2000px tall screen gives a cap of 1640px; an unspecified parent
                // uses the cap, otherwise the smaller of cap and offered size, and AT_MOST lets
                // shorter content wrap.
                int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.82f);
                int height = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                        ? maxHeight : Math.min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        // Clipping to the rounded background's outline keeps scrolled children from drawing past
        // the corners.
        scroll.setClipToOutline(true);
        scroll.setBackground(shape(BACKGROUND, 24));
        scroll.addView(root);
        setContentView(scroll);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded scroll background visible,
            // with an explicit dim behind the dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.65f);
        }
    }

    void setGithubAction(Runnable action) {
        githubAction = action;
    }

    void setSignAction(Runnable action) {
        signAction = action;
    }

    /**
     * Busy disables and fades the sign button and swaps its label; passing false restores it.
     */
    void setResult(String value, boolean busy) {
        result.setText(value);
        sign.setEnabled(!busy);
        sign.setAlpha(busy ? 0.6f : 1f);
        sign.setText(busy ? "正在补签…" : "手动补签");
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window != null) {
            // For example at density 2.75 on a 1080px wide screen, dp(32) is 88 and dp(440) is
            // 1210, so the width is min(992, 1210) = 992px.
            int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(440));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private TextView text(String value, int sp, int textColor, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(textColor);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private Button button(String value, int fill, int textColor) {
        Button view = new Button(activity);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(textColor);
        view.setAllCaps(false);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), dp(8), dp(12), dp(8));
        // Removing the theme's tint keeps the custom fill colour from being recoloured.
        view.setBackgroundTintList(null);
        view.setBackground(shape(fill, 12));
        return view;
    }

    private GradientDrawable shape(int fill, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Adds the child at full width with its top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 5dp at density 2.75 is 13.75, plus 0.5 gives 14.25,
        // truncated to 14.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
