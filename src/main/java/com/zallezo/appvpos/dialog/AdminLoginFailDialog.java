/*
 * Full-screen, title-less alert shown when an administrator login fails; back presses are
 * swallowed, so the confirm button is the only way out. The constructor works in a fixed order:
 * window feature, content view, window size and flags, the button handler, then immersive mode
 * chosen from the stored hardware type.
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

import androidx.annotation.NonNull;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

/**
 * 관리자 로그인 실패 다이얼로그
 */
public class AdminLoginFailDialog extends Dialog implements DialogInterface.OnKeyListener {

    public AdminLoginFailDialog(@NonNull Context context) {
        super(context, R.style.transparentView);
        // The no-title feature must be requested before setContentView, or the window throws an
        // AndroidRuntimeException.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.admin_login_fail_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing is all the button does; no result or callback goes back to the
                // caller.
                dismiss();
            }
        });

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        // Reads hard_ware_type from the ConfigInfo preferences and falls back to "normal" when it
        // is unset.
        String strHardType = pref.GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardType = Constants.HardwareType.getByCode(strHardType);
        if(!hardType.equals(Constants.HardwareType.NOMAL)){ //일반 POS 가 아닌경우 Immersive 모드 설정
            // The flags are OR'd into the decor view's current visibility so existing bits are
            // kept. Sticky immersive lets a swipe show the navigation bar only for a moment.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * BackPress Event를 막는다.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Returning false leaves any key event unconsumed, so default handling continues.
        return false;
    }
}
