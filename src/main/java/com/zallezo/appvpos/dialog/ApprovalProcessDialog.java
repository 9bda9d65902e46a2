package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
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
 * 결제 승인 요청 중 표시되는 다이얼로그 화면이다.
 * 결제 중에는 항목을 선택하는 이벤트를 모두 막을 수 있으며, Back Key를 Disabled 시킬수 있다.
 */
public class ApprovalProcessDialog extends Dialog implements DialogInterface.OnKeyListener  {

    /**
     * The timer is kept as a field so dismiss can cancel it and stop further ticks to a closed
     * view.
     */
    private TextView countdownTextView;
    private CountDownTimer countDownTimer;

    /**
     * message and paymentAmountText are shown unchanged, so the caller formats the amount.
     */
    public ApprovalProcessDialog(@NonNull Context context, String message, String paymentAmountText) {
        super(context, R.style.transparentView);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.approval_process_dialog); // 다이얼로그에서 사용할 레이아웃

        // Dialog 영역 설정
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 화면 모두 점유

        // StatusBar (상태바) 색상 변경
        Window w = getWindow();
        w.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        w.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        // 표시 메세지 설정
        TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
        messageTextView.setText(message);
        // 실제 결제 금액 표시
        TextView paymentAmountTextView = (TextView) findViewById(R.id.paymentAmountTextView);
        paymentAmountTextView.setText(paymentAmountText);

        // 카운트 다운 TextView 설정
        countdownTextView = findViewById(R.id.countdownTextView);
        countdownTextView.setTextColor(context.getResources().getColor(android.R.color.holo_blue_light));

        // A 30000 ms countdown in 1000 ms steps, shown as whole seconds on screen.
        startCountdown(30000);

        SharedPrefManager pref = SharedPrefManager.getInstance(getContext());
        String strHardType = pref.GetString("ConfigInfo", "hard_ware_type", "normal");
        Constants.HardwareType hardType = Constants.HardwareType.getByCode(strHardType);
        if(!hardType.equals(Constants.HardwareType.NOMAL)){ //일반 POS 가 아닌경우 Immersive 모드 설정
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 카운트 다운 시작
     */
    private void startCountdown(final int time) {
        countDownTimer = new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                // 카운트다운 업데이트
                int remainingTime = (int) (millisUntilFinished / 1000);
                countdownTextView.setText(String.valueOf(remainingTime));
            }

            public void onFinish() {
                // 카운트다운 완료 시 동작
                countdownTextView.setText("0");
                countDownTimer.cancel(); // 타이머 정지
            }
        };
        countDownTimer.start();
    }

    /**
     * The timer is cancelled before closing so onTick cannot update the view of a dismissed
     * dialog.
     */
    @Override
    public void dismiss() {
        // Guarded because the timer could be null if construction failed before startCountdown
        // ran.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.dismiss();
    }

    /**
     * BackPress Event를 막는다.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
