/*
 * Shows a full-screen modal with no title that displays the status message passed in by the
 * caller. The back key cannot close it, so only a call to dismiss removes it. The constructor sets
 * up the whole window at once: the layout, the full-screen size, the system bar flags, the message
 * text, and an immersive mode chosen from the stored hardware type.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

public class RequestProcessDialog extends Dialog implements DialogInterface.OnKeyListener {
    public RequestProcessDialog(Context context, String string) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_process_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        ((TextView)findViewById(R.id.messageTextView)).setText(string);


        // Reads the stored hardware type and falls back to "normal" when none is saved. Any type
        // other than NOMAL hides the navigation bar in sticky immersive mode, and OR-ing the flags
        // keeps the ones already set.
        String hardWareType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo","hard_ware_type","normal");
        if (!Constants.HardwareType.getByCode(hardWareType).equals(Constants.HardwareType.NOMAL)) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        return  false;
    }

    @Override
    public void onBackPressed(){
        // Skipping super.onBackPressed means the back key never cancels the dialog.
        return ;      // Do nothing

    }
}
