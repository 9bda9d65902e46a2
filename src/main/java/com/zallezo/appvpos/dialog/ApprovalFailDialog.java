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
 * 결제 결과가 실패한 경우 해당정보를 보여주는 다이얼로그 화면이다.
 */
public class ApprovalFailDialog extends Dialog implements DialogInterface.OnKeyListener {

    /**
     * 생성자
     * @param context 현재 Activity
     * @param approvalType 결제 유형(1.승인, 그 외 취소)
     * @param cardCode 실패 사유 코드
     * @param msg 실패 사유
     */
    public ApprovalFailDialog(@NonNull Context context, String approvalType, String cardCode, String msg) {
        // approvalType "1" means approval; any other value is treated as a cancel, and a null
        // value throws in equals below.
        super(context, R.style.transparentView);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.approval_fail_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        // 결과 문구 (Approval Result Message)
        TextView message1 = (TextView) findViewById(R.id.message1TextView);
        TextView message2 = (TextView) findViewById(R.id.message2TextView);
        TextView reasonTextView = (TextView) findViewById(R.id.reasonTextView);
        // 결제유형이 승인인 경우
        if(approvalType.equals("1")){
            message1.setText("결제가 실패 되었습니다.");
            message2.setText("확인 후 다시 결제 해 주세요.");
        }
        else{
            message1.setText("거래취소가 실패 되었습니다.");
            message2.setText("확인 후 다시 시도해 주세요.");
        }
        // 실패 사유
        reasonTextView.setText("실패 사유 : " + cardCode + "(" + msg + ")");

        // Both the close area and the confirm button only dismiss; the caller gets no callback
        // from either.
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        // An unset "hard_ware_type" reads as "normal", which keeps the navigation bar on ordinary
        // POS devices.
        String strHardType = pref.GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardType = Constants.HardwareType.getByCode(strHardType);
        if(!hardType.equals(Constants.HardwareType.NOMAL)){ //일반 POS 가 아닌경우 Immersive 모드 설정
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * BackPress Event를 막는다.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Returning false does not consume keys; Back is blocked only by the empty onBackPressed.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
