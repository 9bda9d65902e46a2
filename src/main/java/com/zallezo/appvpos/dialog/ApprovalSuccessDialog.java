/*
 * Full-screen screen confirming a finished transaction. The constructor picks the message from the
 * approval type and wires both the close area and the confirm button to dismiss. It then applies
 * immersive mode unless the stored hardware type is NOMAL. Back presses do nothing, so those two
 * views are the only way out.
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

import androidx.annotation.NonNull;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

/**
 * 결제 결과가 성공한 경우 해당 정보를 보여주는 다이얼로그 화면이다.
 */
public class ApprovalSuccessDialog extends Dialog implements DialogInterface.OnKeyListener {

    public ApprovalSuccessDialog(@NonNull Context context, String approvalType) {
        super(context, R.style.transparentView);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.approval_success_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        // 결과 문구 (Approval Result Message)
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        // 결제유형이 승인인 경우
        if(approvalType.equals("1")){
            // Reached only when approvalType is exactly "1". A null approvalType has already
            // thrown NullPointerException at the equals call.
            messageTextView.setText("거래승인이 완료 되었습니다.");
        }
        else{
            // Any other value, for example "2" or an empty string, is shown as a completed
            // cancellation.
            messageTextView.setText("거래취소가 완료 되었습니다.");
        }
        // 닫기 버튼 Event
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close and confirm behave the same way: both only dismiss, and nothing is
                // reported back to the caller.
                dismiss();
            }
        });
        // 확인 버튼 Event
        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        // The hard_ware_type key in ConfigInfo defaults to "normal" when absent, and getByCode
        // maps it to a HardwareType.
        String strHardType = pref.GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardType = Constants.HardwareType.getByCode(strHardType);
        if(!hardType.equals(Constants.HardwareType.NOMAL)){ //일반 POS 가 아닌경우 Immersive 모드 설정
            // The immersive flags are OR'd into the current visibility so earlier bits survive.
            // Sticky immersive hides the navigation bar again after a swipe reveals it.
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
        // Returning false marks key events as not handled, which leaves default processing in
        // place.
        return false;
    }
}
