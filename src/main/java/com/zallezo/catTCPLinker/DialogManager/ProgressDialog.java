/*
 * Builds, in code, a vertical popup panel with a title row, a horizontal progress bar and a cancel
 * button, all created once in the constructor through init. The three getters hand out the live
 * views, so a holder such as ProgressDialogWrapper can change the title, advance the bar and
 * attach a click handler after construction. Margins are raw pixels, text sizes are sp and only
 * the logo is sized in dp.
 */
package com.zallezo.catTCPLinker.DialogManager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallezo.catTCPLinker.R;

public class ProgressDialog extends LinearLayout {
    /**
     * Created in init and never replaced, so callers can keep the references the getters return.
     */
    private TextView text;
    private ProgressBar progressBar;
    private Button button;

    public ProgressDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        ImageView imageView;
        LinearLayout layoutParent;
        LinearLayout layoutRight;
        LinearLayout layoutTop;
        LinearLayout.LayoutParams layoutInParent;

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.dialogbackground);

        layoutParent = new LinearLayout(context);
        layoutParent.setOrientation(LinearLayout.HORIZONTAL);
        // Empty left spacer with weight 0.5. It balances the 0.5-weight logo column on the right,
        // so the weight-1 title stays centered in the row.
        layoutInParent = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInParent.setMargins(40,10,0,0);
        layoutInParent.weight = 0.5f;
        layoutParent.setLayoutParams(layoutInParent);

        text = new TextView(context);
        text.setText("단말기 연결 중...");
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
        text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        layoutInParent = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInParent.setMargins(0,50,0,30);
        layoutInParent.weight = 1f;
        text.setLayoutParams(layoutInParent);

        imageView = new ImageView(context);
        imageView.setBackgroundResource(R.drawable.kovan_logo);
        Resources resources = getResources();
        // The logo is sized in dp. On a screen with density 2.0 it becomes 104 by 30 pixels, and
        // the int cast drops any fraction.
        float value = resources.getDisplayMetrics().density;
        int width = (int) (52 * value);
        int height = (int) (15 * value);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        layoutRight = new LinearLayout(context);
        // Pushes the logo to the top right corner of its half-weight column.
        layoutRight.setGravity(Gravity.TOP | Gravity.RIGHT);
        layoutRight.setOrientation(LinearLayout.HORIZONTAL);
        layoutRight.addView(imageView);
        layoutInParent = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutInParent.weight = 0.5f;
        layoutInParent.setMargins(0,10,40,0);
        layoutRight.setLayoutParams(layoutInParent);

        // Title row: empty left spacer, centered title, logo on the right
        layoutTop = new LinearLayout(context);
        layoutTop.setOrientation(LinearLayout.HORIZONTAL);
        layoutTop.addView(layoutParent);
        layoutTop.addView(text);
        layoutTop.addView(layoutRight);

        addView(layoutTop);

        // The horizontal style draws a determinate bar, so setProgress values are shown. The
        // default style would only spin.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbarbackground));
        // Progress runs from 0 to 60. ProgressBar clamps values outside that range, so 90 shows as
        // a full bar.
        progressBar.setMax(60);
        LayoutParams layoutParams = new LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(50,20,50,0);
        progressBar.setLayoutParams(layoutParams);

        addView(progressBar);

        button = new Button(context);
        button.setText("취소");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        button.setBackgroundResource(R.drawable.buttonbackground);
        LayoutParams layoutParamsBtn = new LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsBtn.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParamsBtn.setMargins(0,50,0,50);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParamsBtn);

        addView(button);
    }

    /**
     * The returned view is the one already added to this layout, so changing it updates the panel
     * in place.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getText() {
        return this.text;
    }


    public Button getButton() {
        return this.button;
    }
}
