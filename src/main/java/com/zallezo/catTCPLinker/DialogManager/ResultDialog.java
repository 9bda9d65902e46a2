/*
 * Shows a message popup with large centered text set from the state string given to the
 * constructor, and a confirm button that closes it. The view tree is built once in the
 * constructor. Each resultDialog() call creates a fresh AlertDialog, moves that same layout into
 * it and shows it.
 */
package com.zallezo.catTCPLinker.DialogManager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallezo.catTCPLinker.R;

public class ResultDialog {
    private final LinearLayout layout;
    private TextView textView;
    private Button button;
    private final String mState;
    private final Context mContext;
    /**
     * Replaced on each resultDialog() call. The button's listener reads this field when clicked,
     * so it closes the most recently created dialog.
     */
    private AlertDialog dialog;

    public ResultDialog(Context context,String state) {
        mContext = context;
        mState = state;

        layout = new LinearLayout(mContext);
        layoutBuild();
    }

    private void layoutBuild() {
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundResource(R.drawable.dialogbackground);

        textView = new TextView(mContext);
        LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsText.setMargins(0,50,0,0);
        textView.setLayoutParams(layoutParamsText);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,30);
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        button = new Button(mContext);
        button.setText("확인");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        button.setBackgroundResource(R.drawable.buttonbackground);
        LinearLayout.LayoutParams layoutParamsBtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsBtn.setMargins(0,50,0,50);
        button.setGravity(Gravity.CENTER);
        button.setLayoutParams(layoutParamsBtn);
        layout.addView(button);
    }

    public void resultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        button.setOnClickListener(view -> {
            dialog.dismiss();
        });

        dialog = builder.create();
        // A view can have only one parent. If an earlier call already placed the layout in a
        // dialog, it is detached here so that adding it to the new dialog does not throw.
        if (layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        dialog.setView(layout);
        textView.setText(mState);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Requested before show(), because window features must be set before the content is
        // installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is a fixed 600 pixels, not dp, so it covers a different share of the screen on
        // each density. It is applied after show().
        params.width = 600;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
    }
}
