/*
 * Full-screen dialog that tracks a batch transfer of a fixed number of items. Each setCount call
 * tallies one success or failure and rewrites the count text from the transfer_count format with
 * total, success and failure. setResult ends the progress phase: it hides the spinner, shows the
 * close button and displays a final message. The close button dismisses the dialog and then
 * forwards a click to the caller's listener, if one was given.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallezo.appvpos.R;

public class TransferProgressDialog extends Dialog {

    public TransferProgressDialog(Context context, int totalCount, View.OnClickListener listener) {
        super(context);

        this.totalCount = totalCount;
        successCount = 0;
        failedCount = 0;

        setContentView(R.layout.transfer_progress_dialog);
        // The window size is set after the content so the dialog fills the screen.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        countTextView = (TextView) findViewById(R.id.countTextView);
        statusTextView = (TextView) findViewById(R.id.statusTextView);
        closeButton = (TextView) findViewById(R.id.closeButton);
        progress = (ProgressBar) findViewById(R.id.progress);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // The listener receives null as its view, so it must not use its argument.
                if (listener != null)
                    listener.onClick(null);
            }
        });

        // Shows the starting tally, total with zero successes and zero failures, before any result
        // arrives.
        setCountTextView();
    }

    public void setCount(boolean isSuccess) {
        if (isSuccess)
            successCount += 1;
        else
            failedCount += 1;

        setCountTextView();
    }

    private void setCountTextView() {
        // Arguments go in the order total, success, failure and must match the placeholder order
        // in the transfer_count string.
        countTextView.setText(String.format(getContext().getString(R.string.transfer_count), totalCount, successCount, failedCount));
    }

    public void setResult(String message) {
        progress.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        statusTextView.setText(message);
    }

    private final ProgressBar progress;
    private final TextView countTextView;
    private final TextView statusTextView;
    private final TextView closeButton;
    private final int totalCount;
    private int successCount;
    private int failedCount;
}
