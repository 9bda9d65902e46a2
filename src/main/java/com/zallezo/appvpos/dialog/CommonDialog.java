package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

/**
 * 공통 Dialog Class
 * Single Button 과 Dual Button을 모두 사용하는 다이얼로그로 구성되어 있다.
 */
public class CommonDialog extends Dialog implements DialogInterface.OnKeyListener  {

    /**
     * Single Button Constructor 생성자
     * @param context 현재 Activity
     * @param message 표시할 메세지
     * @param buttonType 버튼 타입 (error인 경우 빨간색, 빨간색 이외에는 파란색)
     * @param buttonText 버튼에 표시할 텍스트
     * @param onConfirmClickListener 확인 버튼의 Event
     */
    public CommonDialog(@NonNull Context context, String message, String buttonType, String buttonText, View.OnClickListener onConfirmClickListener) {
        // Single-button form: okCancelLayout is hidden and only confirmButton is shown.
        super(context, R.style.transparentView);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.common_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        // 표시 메세지 설정
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        // SingleButton 설정
        Button confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setVisibility(View.VISIBLE);
        findViewById(R.id.okCancelLayout).setVisibility(View.GONE);
        // 버튼 타입에 따른 버튼 색상 배경 설정
        if(buttonType.equals("error")){
            confirmButton.setBackgroundResource(R.drawable.btn_color_d36f5c);
        }
        else{
            confirmButton.setBackgroundResource(R.drawable.btn_color_00549c);
        }
        // 버튼의 텍스트 설정
        confirmButton.setText(buttonText);
        // 버튼 클릭 설정
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs, so the listener can open a new
                // dialog without this one on top of it.
                dismiss();
                // A null listener is allowed; the button then only closes the dialog.
                if(onConfirmClickListener != null) {
                    onConfirmClickListener.onClick(view);
                }
            }
        });

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        String strHardType = pref.GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardType = Constants.HardwareType.getByCode(strHardType);
        if(!hardType.equals(Constants.HardwareType.NOMAL)){ //일반 POS 가 아닌경우 Immersive 모드 설정
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Dual Button Constructor 생성자
     * @param context 현재 Activity
     * @param message 표시할 메세지
     * @param okMessage OK 버튼에 표시할 메세지
     * @param onOkClickListener OK 버튼에 Event 설정
     * @param cancelMessage Cancel 버튼에 표시할 메세지
     * @param onCancelClickListener Cancel 버튼에 Event 설정
    */
    public CommonDialog(@NonNull Context context, String message, String okMessage, View.OnClickListener onOkClickListener, String cancelMessage, View.OnClickListener onCancelClickListener) {
        // Dual-button form: confirmButton is hidden and the OK/Cancel pair is shown, sharing the
        // same common_dialog layout.
        super(context, R.style.transparentView);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.common_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 표시 메세지 설정
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        messageTextView.setText(message);

        // OKButton 설정
        findViewById(R.id.confirmButton).setVisibility(View.GONE);
        findViewById(R.id.okCancelLayout).setVisibility(View.VISIBLE);
        Button okButton = (Button) findViewById(R.id.okButton);
        okButton.setText(okMessage);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss runs first so the callback sees the dialog already closed, the same
                // order as the single-button path.
                dismiss();
                if(onOkClickListener != null) {
                    onOkClickListener.onClick(view);
                }
            }
        });

        // CancelButton 설정
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setText(cancelMessage);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel follows the same dismiss-then-callback order; a null listener only closes
                // the dialog.
                dismiss();
                if(onCancelClickListener != null) {
                    onCancelClickListener.onClick(view);
                }
            }
        });

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        // With no stored hardware type, "normal" is read and the system bars stay visible.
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
     * The key listener is never attached, so returning false has no effect here; Back is blocked
     * by onBackPressed.
     */
    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
