package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

/**
 * 카드 읽기 / 단말기 입력 대기 중 표시되는 결제 진행 다이얼로그.
 * 안내 메세지, 결제 금액, 안내 그림과 취소 버튼으로 구성된다.
 * 취소 버튼은 전달받은 Listener만 호출하며, 다이얼로그는 호출한 화면이 결과 수신 후 닫는다.
 */
public class PaymentProcessDialog extends Dialog {

    private TextView messageTextView;
    private ImageView guideImageView;

    public PaymentProcessDialog(Context context, String message, String amountText, View.OnClickListener cancelListener) {
        // Transparent style, laid out full screen over the calling screen.
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_process_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Window window = getWindow();
        // Clearing translucent status and drawing system bar backgrounds lets the window paint the
        // status bar area itself.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        messageTextView = findViewById(R.id.messageTextView);
        messageTextView.setText(message);
        ((TextView) findViewById(R.id.paymentAmountTextView)).setText(amountText);
        // 기본 안내 그림 : IC카드 리더기에 카드 삽입
        guideImageView = findViewById(R.id.guideImageView);
        guideImageView.setImageResource(R.drawable.img_card_insert);

        // The listener alone runs on cancel. It must close the dialog itself, since neither this
        // button nor back closes it.
        findViewById(R.id.cancelButton).setOnClickListener(cancelListener);

        String hardWareType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "hard_ware_type", "normal");
        // Only non-normal hardware hides the navigation bar. Immersive sticky lets a swipe show it
        // briefly.
        if (!Constants.HardwareType.getByCode(hardWareType).equals(Constants.HardwareType.NOMAL)) { //일반 POS 가 아닌경우 Immersive 모드 설정
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public void setMessage(String message) {
        messageTextView.setText(message);
    }

    // IC 읽기 실패 : 카드를 빼고 MSR 로 긁는 안내
    public void setFallback() {
        guideImageView.setImageResource(R.drawable.img_card_swipe);
    }

    // 리더기 현금영수증
    public void setCash() {
        guideImageView.setImageResource(R.drawable.img_cash);
    }

    // CAT 단말기 카드 삽입
    public void setCatCard() {
        guideImageView.setImageResource(R.drawable.img_cat_card);
    }

    // CAT 단말기 현금영수증
    public void setCatCash() {
        guideImageView.setImageResource(R.drawable.img_cat_cash);
    }

    // CAT 단말기 번호 입력
    public void setCatInput() {
        guideImageView.setImageResource(R.drawable.img_cat_input);
    }

    // CAT 단말기 서명 (50,000원 초과)
    public void setCatSign() {
        guideImageView.setImageResource(R.drawable.img_cat_sign);
    }

    /**
     * BackPress Event를 막는다.
     */
    @Override
    public void onBackPressed() {

    }
}
