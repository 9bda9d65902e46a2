/*
 * Custom keypad view that builds a PIN of at most six characters from its digit buttons. It shows
 * the PIN masked except for the last character. When Done is pressed with at least one character
 * entered, it hands the full string to a PinCompleteListener. Delete removes the last character,
 * and getPin and clearPin read and reset the same buffer.
 */
package com.zallezo.appvpos.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.listener.PinCompleteListener;

public class PinView extends RelativeLayout {
    private TextView pinTextView;
    /**
     * Sole store of the entered PIN; the display is always rebuilt from it.
     */
    private StringBuilder input = new StringBuilder();
    private final int maxPinLength = 6;
    private PinCompleteListener onPinCompleteListener;

    public PinView(Context context) {
        super(context);
        init(context);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_pin_input, this, true);

        pinTextView = findViewById(R.id.pinTextView);

        int[] ids = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (int id : ids) {
            // A key missing from the inflated layout is skipped instead of failing, so a layout
            // may leave keys out.
            Button btn = findViewById(id);
            if (btn != null) {
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (input.length() < maxPinLength) {
                            // The button's label is appended, so the digit comes from the layout
                            // text, not from the id.
                            input.append(btn.getText());
                            updatePinDisplay();
                        }
                    }
                });
            }
        }

        Button btnDelete = findViewById(R.id.btn_delete);
        if (btnDelete != null) {
            btnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (input.length() > 0) {
                        input.deleteCharAt(input.length() - 1);
                        updatePinDisplay();
                    }
                }
            });
        }

        Button btnDone = findViewById(R.id.btn_done);
        if (btnDone != null) {
            btnDone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The buffer is not cleared after reporting; a caller that reuses the view
                    // must call clearPin.
                    if (input.length() > 0 && onPinCompleteListener != null)
                        onPinCompleteListener.onComplete(input.toString());
                }
            });
        }

        // Runs once so the text view starts empty, replacing any text set in the layout.
        updatePinDisplay();
    }

    /**
     * Masks every character but the last: input 1234 shows ***4, a single 7 shows 7, and empty
     * input shows an empty string.
     */
    private void updatePinDisplay() {
        StringBuilder displayText = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            if (i == input.length() - 1) {
                displayText.append(input.charAt(i));
            } else {
                displayText.append('*');
            }
        }
        pinTextView.setText(displayText.toString());
    }

    public String getPin() {
        return input.toString();
    }

    public void clearPin() {
        input.setLength(0);
        updatePinDisplay();
    }

    public void setOnPinCompleteListener(PinCompleteListener pinCompleteListener) {
        this.onPinCompleteListener = pinCompleteListener;
    }
}
