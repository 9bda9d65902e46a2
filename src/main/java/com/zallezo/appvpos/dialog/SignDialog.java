/*
 * Collects a signature either from an external reader pad (signType "reader") or from an on-screen
 * SignView, and reports it through SignEventListener.OnResult(saved, data, length). In both modes
 * the signature view is captured as a bitmap, reduced to a 128x64 one-bit image, compressed with
 * kovan_comp into signData/signDataLength, and written as a BMP file at Constants.SignImagePath.
 * saveBitmapFile must run before OnResult, because the listener receives those two fields.
 * signType decides which branch each button takes, and it can change to "" at runtime when the
 * reader cannot be used. A 20-second deadline (signExpireAtMillis) and a countdown timer run
 * alongside; when the countdown ends it clicks the close button, which cancels and reports
 * failure.
 */
package com.zallezo.appvpos.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.LogcatManager;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;
import com.zallezo.appvpos.listener.SignEventListener;
import com.zallezo.bmpComp.kovan_comp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class SignDialog extends Dialog implements DialogInterface.OnKeyListener {

    /**
     * Receives exactly one OnResult per finished dialog path: close, on-screen complete, reader
     * complete or timeout.
     */
    private SignEventListener signEventListener = null;
    Context mContext;

    private String signType = "";
    private boolean signTestYn = false;
    private String signAmount = "";

    /**
     * Filled only by saveBitmapFile; stays null with length 0 until a signature has been
     * compressed.
     */
    private byte[] signData = null;
    private int signDataLength = 0;

    private ReaderSignView readerSignView = null;
    private SignView signView = null;

    private DeviceManager deviceManager = null;
    /**
     * Guards OnReceiveSignComplete against handling the same reader completion twice; reset and
     * close set it back to false.
     */
    private boolean signCompleteYn  = false;
    private RelativeLayout signLayout = null;
    public TextView tvGuideLinearLy;
    private CountDownTimer guideBlinkTimer;
    private static final long SIGN_TIMEOUT_MS = 20_000L;
    /**
     * Absolute wall-clock deadline, set at the end of the constructor to now + SIGN_TIMEOUT_MS and
     * read by isSignExpiredNow.
     */
    private long signExpireAtMillis = 0;

    public SignDialog(Context context, String type, boolean signTestYn, String signAmount, SignEventListener listener) {
        super(context, R.style.transparentView);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_dialog);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        Window window = getWindow();

        // Clearing the translucent status flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // the full-screen window paint its own status bar background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        signLayout = findViewById(R.id.signLayout);
        tvGuideLinearLy = findViewById(R.id.tvGuideSubMessage);

        //닫기 버튼 클릭 이벤트
        findViewById(R.id.closeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(mContext, context.getClass().getSimpleName(), "닫기 버튼 클릭");
                // In reader mode, clears the pad drawing and the completion guard and cancels the
                // pending pad request; on-screen mode just dismisses. The result is always a
                // failure with null data and length 0.
                if(signType.equals("reader") && deviceManager != null){
                    readerSignView.Reset();
                    signCompleteYn = false;
                    deviceManager.SignPadRequestCancel(false);
                }

                dismiss();
                if (null != signEventListener) {
                    signEventListener.OnResult(false, null, 0);
                }
            }
        });

        //재서명버튼 / 확인버튼 연결
        findViewById(R.id.resetButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogManager.LogWrite(mContext, context.getClass().getSimpleName(), "재서명 버튼 클릭");
                if(signType.equals("reader") && deviceManager != null){
                    readerSignView.Reset();
                    signCompleteYn = false;
                    // Reset passes true to SignPadRequestCancel, while the close handler passes
                    // false.
                    deviceManager.SignPadRequestCancel(true);
                }else if (signView != null){
                    // Stops the old view's idle check before the view is discarded, then puts a
                    // fresh SignView in its place so the previous strokes are gone.
                    signView.cancelIdleCheck();
                    signLayout.removeAllViews();
                    signView = null;
                    signView = createSignView();
                    signLayout.addView(signView);
                }
            }
        });

        findViewById(R.id.completeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(signType.equals("reader")){
                    // Only asks the pad to finish; the capture, save, dismiss and result for
                    // reader mode happen in OnReceiveSignComplete.
                    if(readerSignView.GetIsDraw()){
                        //끝점 전송
                        deviceManager.SignPadRequestComplete();
                    }else{
                        CommonDialog cm = new CommonDialog(getContext(), "서명이 완료되지 않았습니다.\n화면에 서명해주세요.", "error", "확인", null);
                        cm.show();
                    }
                }else {
                    // An empty point list means nothing was drawn, so an error dialog is shown and
                    // the dialog stays open.
                    ArrayList tmpDrawPathList = signView.GetSignPointList();
                    if(tmpDrawPathList.size() == 0){
                        CommonDialog cm = new CommonDialog(getContext(), "화면에 서명이 완료되지 않았습니다.\n화면에 서명해주세요.", "error", "확인", null);
                        cm.show();
                    } else {
                        // 서명 만료 여부 확인
                        if (isSignExpiredNow()) {
                            Log.d("SignDialog", "[SignPActivity] ComplateBtn blocked: sign timeout");
                            if (null != signEventListener) {
                                signEventListener.OnResult(false, signData, signDataLength);
                            }
                        } else {
                            // Stops the countdown so its onFinish cannot click close while
                            // completion is in progress.
                            if (guideBlinkTimer != null) { guideBlinkTimer.cancel(); guideBlinkTimer = null; }

                            // The drawing cache provides the view's current pixels as the bitmap
                            // passed to saveBitmapFile.
                            signView.setDrawingCacheEnabled(true);
                            Bitmap tmpCapturedSign = signView.getDrawingCache();

                            signView.cancelIdleCheck();
                            // saved turns false only if saveBitmapFile throws; file write errors
                            // are logged inside it and do not reach here.
                            boolean saved = true;
                            try {
                                saveBitmapFile(tmpCapturedSign);
                            } catch (Exception e) {
                                saved = false;
                                AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                                LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                            }

                            dismiss();
                            if (null != signEventListener) {
                                signEventListener.OnResult(saved, signData, signDataLength);
                            }
                        }
                    }
                }
            }
        });

        // These fields are set after the click listeners are registered, but the listeners read
        // them only when clicked, so they see the values assigned here.
        signType = type;
        this.signTestYn = signTestYn;
        this.signAmount = signAmount;
        signEventListener = listener;

        if(signType.equals("reader")){
            readerSignView = new ReaderSignView(getContext());
            signLayout.addView(readerSignView);

            // Must run before the delayed request, because requestReaderSignPad decides between
            // the reader and the on-screen fallback by whether deviceManager is null.
            initReaderDevice();

            // The Handler is bound to the constructing thread's looper, so requestReaderSignPad
            // runs on that thread about one second later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    (SignDialog.this).requestReaderSignPad();
                }
            }, 1000);


        }else {
            signView = createSignView();
            signLayout.addView(signView);

            //싸인 레이아웃 깜빡임 구현
            valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), R.drawable.bg_sign_off, R.drawable.bg_sign_on);
            valueAnimator.setDuration(500);
            valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    signLayout.setBackgroundResource((Integer)animator.getAnimatedValue());
                }
            });
            valueAnimator.start();
        }

        // The hardware type comes from preferences and defaults to "normal"; for any other type
        // the navigation bar is hidden in sticky immersive mode.
        Constants.HardwareType hardwareType = Constants.HardwareType.getByCode(SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "hard_ware_type", "normal"));

        if(!hardwareType.equals(Constants.HardwareType.NOMAL)) {
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // 서명 만료 타이머 시작
        signExpireAtMillis = System.currentTimeMillis() + SIGN_TIMEOUT_MS;
        // The deadline is set just before this, so the countdown and isSignExpiredNow both measure
        // the same 20 seconds from the end of construction.
        startGuideBlinkTimer();
    }

    /**
     * Chooses a reader manager from the stored reader type and detail type. KOVAN gets a manager
     * only with MULTI_PAD, and PAX always gets one. C1IT, TELRENO, PAX_BLE and any other type
     * leave deviceManager null, which requestReaderSignPad treats as a connection failure.
     */
    private void initReaderDevice(){
        String T_ReaderType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_type", "");
        String T_ReaderDetailType = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_detail_type", "");

        Constants.ReaderType readerType = Constants.ReaderType.getByCode(T_ReaderType);
        Constants.ReaderDetailType readerDetailType = Constants.ReaderDetailType.getByCode(T_ReaderDetailType);
        deviceManager = null;
        // 리더기 타입별 매니저 생성
        if (readerType.equals(Constants.ReaderType.KOVAN)) {
            if (readerDetailType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(getContext());
            }
        } else if (readerType.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(getContext());
        } else if (readerType.equals(Constants.ReaderType.C1IT)) {
            //생성할 매니저 없음
        } else if (readerType.equals(Constants.ReaderType.TELRENO)) {
            //생성할 매니저 없음
        } else if (readerType.equals(Constants.ReaderType.PAX_BLE)) {
            //생성할 매니저 없음
        }

        // Of the listener's callbacks, only sign completion and realtime sign points do anything
        // here; the others are left empty.
        if(deviceManager != null){
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnReceiveSignComplete() {
                    // The first completion captures, saves, dismisses and reports; repeats are
                    // ignored until reset or close clears the flag.
                    if(signCompleteYn == false) {
                        signCompleteYn = true;
                        readerSignView.setDrawingCacheEnabled(true);
                        Bitmap tmpCapturedSign = readerSignView.getDrawingCache();

                        boolean saved = true;
                        try {
                            saveBitmapFile(tmpCapturedSign);
                        } catch (Exception e) {
                            saved = false;
                            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                            LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] onClick saveBitmapFile Exception" + e.getMessage());
                        }

                        dismiss();
                        if (null != signEventListener) {
                            signEventListener.OnResult(saved, signData, signDataLength);
                        }
                    }
                }

                @Override
                public void OnReceiveSignRealtimeData(int x, int y) {
                    Log.e("","OnReceiveSignRealtimeData");
                    // The pair (-99, -99) clears the drawn signature instead of being plotted;
                    // every other pair adds a point to the reader view.
                    if (x == -99 && y == -99) {
                        readerSignView.Reset();
                    } else {
                        readerSignView.SetSignPoint(x, y);
                    }
                }

                @Override
                public void OnMpmResult(JSONObject jsonObject, ApprovalResult approvalResult) {

                }

                @Override
                public void OnApprovalResult(JSONObject jsonObject, ApprovalResult approvalResult) {

                }

                @Override
                public void OnApprovalSearchResult(String s) {

                }

                @Override
                public void onReceiveSelectAppeal(String s, String s1) {

                }

                @Override
                public void onReceiveNeedPinBlock(String s) {

                }

                @Override
                public void OnReceivePinComplete(String s) {

                }

                @Override
                public void OnReceivePinLive(String s) {

                }

                @Override
                public void OnReadData(byte[] bytes) {

                }

                @Override
                public void OnStatusCheck(boolean b, String s) {

                }

                @Override
                public void OnError(String s, String s1) {

                }

                @Override
                public void OnIntegrityResult(boolean isRootChecked) {
                }

                @Override
                public void OnStoreInfoDownloadResult(boolean isSuccess, String message) {
                }

                @Override
                public void OnKeyDownloadResult(boolean isSuccess, String message) {
                }

            });
        }
    }

    /**
     * Connects using the stored reader serial name and number, then asks the pad for a signature
     * with the amount. If there is no manager or the connection fails, test mode only shows an
     * error. Otherwise the error dialog's button switches the dialog to on-screen signing.
     */
    private void requestReaderSignPad() {
        if (deviceManager == null) {
            if (signTestYn) {
                new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.", "error", "확인", null).show();
                return;
            }
            new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.\n화면에 서명을 해주세요.", "error", "확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signLayout.removeAllViews();
                    // Setting signType to "" makes the reset and complete buttons take their
                    // on-screen branches from now on.
                    signType = "";
                    signView = createSignView();

                    signLayout.addView(signView);
                    //싸인 레이아웃 깜빡임 구현
                    valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), R.drawable.bg_sign_off, R.drawable.bg_sign_on);
                    valueAnimator.setDuration(500);
                    valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            signLayout.setBackgroundResource((Integer)animator.getAnimatedValue());
                        }
                    });
                    valueAnimator.start();
                }
            }).show();

            return;
        }

        //리더기 정보 얻기
        String T_ReaderSerialName = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_name", "");
        String T_ReaderSerialNumber = SharedPrefManager.getInstance(getContext()).GetString("ConfigInfo", "reader_serial_number", "");

        if (deviceManager.ConnectDevice(T_ReaderSerialName, T_ReaderSerialNumber)) {
            deviceManager.SignPadRequest(signAmount, "sign");
        } else {
            if (signTestYn) {
                new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.", "error", "확인", null).show();
                return;
            }
            // Same fallback as the no-manager case: after the error is confirmed, signing switches
            // to an on-screen SignView with the blinking background.
            new CommonDialog(getContext(), "리더기 연결에 실패하였습니다.\n화면에 서명을 해주세요.", "error", "확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signLayout.removeAllViews();
                    signType = "";
                    signView = createSignView();

                    signLayout.addView(signView);
                    //싸인 레이아웃 깜빡임 구현
                    valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), R.drawable.bg_sign_off, R.drawable.bg_sign_on);
                    valueAnimator.setDuration(500);
                    valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            signLayout.setBackgroundResource((Integer)animator.getAnimatedValue());
                        }
                    });
                    valueAnimator.start();
                }
            }).show();
        }
    }

    // 사인영역의 Bitmap을 128x64 1비트 BMP로 변환하여 압축 및 저장함
    private void saveBitmapFile(Bitmap src_bmp)
    {
        // Scaling with filtering to 128x64 and copying to a mutable ARGB_8888 bitmap gives 8192
        // pixel ints in idata, one per pixel, row by row from the top.
        Bitmap mb = Bitmap.createScaledBitmap(src_bmp, 128, 64, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] idata = new int[mb.getHeight() * mb.getWidth()];
        mb.getPixels(idata, 0, mb.getWidth(), 0, 0, mb.getWidth(), mb.getHeight());
        // The 62-byte header is written as-is ahead of the 1024 pixel bytes, giving a 1086-byte
        // file.
        byte [] bmpHeader = {
            0x42, 0x4D,  (byte)0x3E, 0x04, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x3E, 0x00, 0x00, 0x00, 0x28,
            0x00, 0x00, 0x00, (byte)0x80, 0x00, 0x00, 0x00, 0x40,
            0x00, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00 , 0x04, 0x00, 0x00, (byte)0xC4,
            (byte)0x0E, 0x00, 0x00, (byte)0xC4, (byte)0x0E, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, 0x00};

        // 픽셀 값의 하위 바이트가 0이면 0, 아니면 1로 치환하여 8픽셀을 1바이트로 묶음
        // 왼쪽 픽셀이 상위 비트, BMP는 아래 줄부터 저장되므로 행 순서를 뒤집음
        byte [] bdata = new byte[64*16];
        // Runs 1024 times, once for each output byte, with 16 bytes per 128-pixel row.
        for(int cnt = 0; cnt < (128*64)/8; cnt++) {
            // Example: cnt 0 (top row, first byte) goes to index 0 + 63*16 = 1008, and cnt 17 (row
            // 1, byte 1) goes to 1 + 62*16 = 993.
            int rd = (cnt % 16) + ((63 - (cnt / 16)) * 16);
            int dr = cnt * 8;
            int temp = 0;
            for (int bit = 0; bit < 8; bit++) {
                // Only the blue byte of each ARGB pixel is tested: opaque black 0xFF000000 gives 0
                // and white 0xFFFFFFFF gives 1. Bit 0 comes from idata[dr + 7], so pixel dr ends
                // up in bit 7.
                if ((idata[dr + 7 - bit] & 0x000000FF) != 0) {
                    temp |= (1 << bit);
                }
            }
            bdata[rd] = (byte)temp;
        }
        //압축함.
        kovan_comp signComp = null;

        signComp = new kovan_comp();
        // The returned length and the compressed bytes become the signDataLength and signData
        // later passed to OnResult.
        signDataLength = signComp.kovan_compress(bdata);
        signData = signComp.rtn_SignByte();

        String sign_base64 = signComp.rtn_hString();

        AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[SignDialog] Sign data len HEXString = " + sign_base64.length());
        LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] Sign data len HEXString = " + sign_base64.length());
        LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] Sign data HEXString = " + sign_base64);

        //이전에 서명이미지가 있으면 삭제.
        try
        {
            // Any failure while deleting the previous file is ignored, and writing goes ahead
            // regardless.
            File file = new File(Constants.SignImagePath);
            if(file.exists()){
                file.delete();
            }
        }
        catch (Exception e)
        {}

        // 싸인 이미지 Bitmap 데이터로 생성
        // 결과 이미지가 .bmp 파일로 생성됨
        try
        {
            String path = Constants.SignImagePath;
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), path);
            LogcatManager.ShowLogcat(Log.DEBUG, path);

            // File errors are caught below and only logged, so the method returns normally and the
            // caller still reports saved as true.
            FileOutputStream out = new FileOutputStream(path);

            BufferedOutputStream bos = new BufferedOutputStream(out);
            bos.write(bmpHeader,0, 62);
            bos.write(bdata,0, 64*16);
            bos.close();
        }
        catch (FileNotFoundException e)
        {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[SignDialog] SignImage save FileNotFoundException [" + e.getMessage() + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] SignImage save FileNotFoundException [" + e.getMessage() + "]");
            e.printStackTrace();
        }
        catch(IOException e)
        {
            AppLogManager.LogWrite(mContext, getClass().getSimpleName(), "[SignDialog] SignImage save IOException [" + e.getMessage() + "]");
            LogcatManager.ShowLogcat(Log.DEBUG, "[SignDialog] SignImage save IOException [" + e.getMessage() + "]");
            e.printStackTrace();
        }


    }// end of saveBitmapFile(Bitmap src_bmp)

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        return false;
    }

    /**
     * Holds the blinking animator from the constructor or the fallback path, so dismiss can cancel
     * it.
     */
    ValueAnimator valueAnimator;

    @Override
    public void dismiss() {
        if(deviceManager != null){
            deviceManager.release();
            deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }
        if (valueAnimator != null) {
            valueAnimator.cancel();
            valueAnimator.removeAllUpdateListeners();
            valueAnimator.removeAllListeners();
            valueAnimator = null;
        }
        if (signView != null) {
            signView.cancelIdleCheck();
        }

        if (guideBlinkTimer != null) { guideBlinkTimer.cancel(); }

        super.dismiss();
    }

    private boolean isSignExpiredNow() {
        // Returns true from the exact millisecond the deadline is reached. The complete button and
        // each SignView's idle listener both consult it.
        return System.currentTimeMillis() >= signExpireAtMillis;
    }

    /**
     * Cancels any running countdown first so two timers never run at once, then ticks every second
     * over the 20-second limit.
     */
    private void startGuideBlinkTimer() {
        if (guideBlinkTimer != null) { guideBlinkTimer.cancel(); }
        guideBlinkTimer = new CountDownTimer(SIGN_TIMEOUT_MS, 1000) {
            @Override public void onTick(long millisUntilFinished) {
                // Rounds the remaining time up to whole seconds: 19,001 ms shows 20 and 18,999 ms
                // shows 19, so the display reads 0 only in onFinish.
                int sec = (int)((millisUntilFinished + 999) / 1000);
                if (tvGuideLinearLy != null) tvGuideLinearLy.setText(String.format(Locale.getDefault(), "%d", sec));
            }
            @Override public void onFinish() {
                if (tvGuideLinearLy != null) tvGuideLinearLy.setText("0");
                Log.d("SignDialog", "[SignPActivity] GuideBlinkTimer finished: sign timeout reached");
                tvGuideLinearLy.setTextColor(Color.parseColor("#000000"));
                // Clicking close runs its full handler: it cancels the reader request in reader
                // mode, dismisses, and reports failure with null data.
                findViewById(R.id.closeLayout).performClick();
            }
        }.start();
    }

    // SignView 생성
    private SignView createSignView() {
        // Each SignView is wired back to this dialog: it asks isSignExpiredNow for the deadline,
        // and its idle completion clicks the complete button, which runs the same empty-check,
        // expiry and save steps as a manual tap.
        return new SignView(getContext(), new SignView.IdleCheckListener() {
            @Override public boolean isSignExpired() { return isSignExpiredNow(); }
            @Override public void onIdleComplete() {
                View completeBtn = findViewById(R.id.completeButton);
                if (completeBtn != null) completeBtn.performClick();
            }
        });
    }
}
