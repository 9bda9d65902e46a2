/*
 * Shows a payment QR code in a full-screen dialog and can have a separate device app print it
 * through a two-step broadcast exchange. The caller should set the QR (setMpmQr or
 * setMpmQrForUTF8) and the approval data (setPrintData) before the user taps print, because
 * buildQrRequest reads qrData, tranId and simplePayInfo at that moment. A print tap disables the
 * button, checks the printer type and asks for printer info. The reply's receiver picks the first
 * printer and sends the print request, and the second reply's receiver shows the outcome. Each
 * receiver unregisters itself on its first reply, and dismiss unregisters both.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR (MPM) display dialog that can also ask the "com.zallezo.appdevice" app over broadcasts to print
 * the shown QR.
 */
public class MpmDialog extends Dialog {

    private final ImageView qrImageView;

    private final TextView msgTextView;

    private final Button cancelButton;

    private final ImageView titleImageView;

    private final Button printQrButton;

    /**
     * Stored by either QR setter and sent as byFIXQrData. It stays null until one of the setters
     * runs.
     */
    private String qrData;
    private String tranId;
    /**
     * Characters 31 to 68 of the approval data (38 characters), which buildQrRequest splits into
     * rate, date, amount and point fields.
     */
    private String simplePayInfo;
    /**
     * Fixed at construction from orderType and sent as byFIXQrType.
     */
    private final String qrType;
    private final Context mContext;

    /**
     * Kept in fields so dismiss can unregister a receiver that is still waiting for a reply.
     */
    private BroadcastReceiver printInfoReceiver;
    private BroadcastReceiver qrPrintReceiver;

    public MpmDialog(Context context, String orderType, View.OnClickListener cancelBarcode) {
        super(context, R.style.transparentView);
        mContext = context;


        // Immersive flags are applied here whatever the stored hardware type is.
        getWindow().getDecorView()
                .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.mpm_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        qrImageView = findViewById(R.id.qrImageView);
        msgTextView = findViewById(R.id.msgTextView);
        cancelButton = findViewById(R.id.cancelButton);
        titleImageView = findViewById(R.id.ci_promptpay);
        printQrButton = findViewById(R.id.printQrButton);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelBarcode != null) {
                    // The caller's listener receives a null view, and the dialog does not dismiss
                    // itself, so closing is up to that listener.
                    cancelBarcode.onClick(null);
                }
            }
        });

        printQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled first so repeat taps are blocked while a print is
                // running. showToast re-enables it whenever it shows a message.
                setPrintQrButton(false);
                SharedPrefManager pref = SharedPrefManager.getInstance(MpmDialog.this.getContext());
                Constants.PrinterType printerType = Constants.PrinterType.getByCode(pref.GetString("ConfigInfo", "printer_type", ""));

                boolean isThemalPrinter = printerType.equals(Constants.PrinterType.THERMAL_PRINTER);
                // Only a thermal printer is accepted. Any other type ends here with a message, and
                // that message also re-enables the button.
                if(!isThemalPrinter){
                    showToast("QR 출력을 지원하지 않는 프린터입니다.");
                    return;
                }
                // DeviceApp 프린터 정보 요청
                requestPrintInfo();
            }
        });

        // A null orderType or any value other than "T" selects MaxPoint and hides the title image.
        if (orderType != null && orderType.equals("T")) {
            titleImageView.setVisibility(View.VISIBLE);
            qrType = "PromptPay";
        } else {
            titleImageView.setVisibility(View.GONE);
            qrType = "MaxPoint";
        }
    }

    /**
     * 화면을 표시하기 위한 메세지 설정
     * @param msg 메세지
     */
    public void setMessage(String msg) {
        msgTextView.setText(msg);
    }

    /**
     * 취소 버튼과 QR 출력 버튼을 Visible
     */
    public void setVisibleCancelButton() {
        cancelButton.setVisibility(View.VISIBLE);
        printQrButton.setVisibility(View.VISIBLE);
    }

    /**
     * BarcodeEncoder를 이용해서 Qr코드 생성
     * @param qrData qr코드
     */
    public void setMpmQr(String qrData) {
        // qrData is stored before encoding. If encoding fails it is still sent to the printer,
        // while the image keeps its previous content.
        this.qrData = qrData;

        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            // Before layout the view reports a width or height of 0, so a 295 by 295 bitmap is
            // drawn instead.
            int w = qrImageView.getWidth() > 0 ? qrImageView.getWidth() : 295;
            int h = qrImageView.getHeight() > 0 ? qrImageView.getHeight() : 295;

            // No character-set hint is passed here, so ZXing's default encoding applies.
            BitMatrix bitMatrix = barcodeEncoder.encode(qrData, BarcodeFormat.QR_CODE, w, h);
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * BarcodeEncoder를 이용해서 Qr코드를 생성.<br>
     * Encoding은 UTF-8로 수행
     * @param qrData qr코드
     */
    public void setMpmQrForUTF8(String qrData) {
        this.qrData = qrData;

        try {
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

            int w = qrImageView.getWidth() > 0 ? qrImageView.getWidth() : 295;
            int h = qrImageView.getHeight() > 0 ? qrImageView.getHeight() : 295;

            HashMap<EncodeHintType, Object> encodeHints = new HashMap<>();
            encodeHints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // MultiFormatWriter is called directly because the UTF-8 hint has to reach encode.
            // BarcodeEncoder is used only to turn the matrix into a bitmap.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(qrData, BarcodeFormat.QR_CODE, w, h, encodeHints);
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    public void setPrintData(String approvalData){
        // approvalData must be at least 69 characters long, or substring throws
        // StringIndexOutOfBoundsException. With 69 characters, simplePayInfo gets indexes 31 to 68
        // (38 characters) and tranId gets 11 to 30 (20 characters).
        simplePayInfo = approvalData.substring(31, 69);
        tranId = approvalData.substring(11, 31);
    }

    private void requestPrintInfo() {
        // The request stops with a message when the device app package is not installed.
        if (!isAppInstalled(mContext, "com.zallezo.appdevice")) {
            showToast("DeviceApp이 설치되어 있지 않습니다.");
            return;
        }

        printInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery makes this receiver one-shot. A later
                // dismiss then meets the IllegalArgumentException that the unregister helper
                // ignores.
                unregisterReceiverSafe(this);

                String result = intent.getStringExtra("result");
                if (!"0000".equals(result)) return;

                String response = intent.getStringExtra("rtn_Response");
                try {
                    JSONObject root = new JSONObject(response);
                    int count = root.optInt("rtn_PrintDeviceCount", 0);
                    // A count of zero, or no count at all (read as 0), ends the exchange with a
                    // message.
                    if (count <= 0) {
                        showToast("프린터가 없습니다.");
                        return;
                    }
                    JSONArray list = root.optJSONArray("rtn_PrintDeviceList");
                    if (list == null || list.length() == 0) {
                        showToast("프린터 정보가 없습니다.");
                        return;
                    }
                    // Only the first listed printer is used, and its rtn_PrintDeviceIndex goes
                    // into the print request.
                    JSONObject obj = list.getJSONObject(0);
                    String deviceIndex = obj.optString("rtn_PrintDeviceIndex");
                    requestPrintQRCode(deviceIndex);

                } catch (Exception e) {
                    Log.e("VPOS", "PrintInfo parse error", e);
                }
            }
        };

        // The receiver is registered before the broadcast is sent so that a quick reply is not
        // missed.
        registerReceiverSafe(printInfoReceiver, new IntentFilter("com.zallezo.appvpos.PRINT_INFO_RESPONSE"));

        Intent intent = new Intent("com.zallezo.appdevice.GET_PRINT_INFO");
        intent.setPackage("com.zallezo.appdevice");
        intent.putExtra("byActive", "OutSideSerchPrinter");
        intent.putExtra("byRequest", "OutSideSerchPrinter");
        // Only receivers holding "com.zallezo.PERMISSION_PRINT" get this broadcast.
        mContext.sendBroadcast(intent, "com.zallezo.PERMISSION_PRINT");
    }

    private void requestPrintQRCode(String deviceIndex) {
        qrPrintReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterReceiverSafe(this);
                try {
                    JSONObject json = new JSONObject(intent.getStringExtra("rtn_Response"));
                    String LEDCode = json.optString("rtn_LEDCode");

                    // Only "0000" counts as printed. Any other code, including a missing one that
                    // optString reads as an empty string, shows rtn_ServerMsg1 in the failure
                    // message.
                    if ("0000".equals(LEDCode)) {
                        showToast("프린터 출력 완료.");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        String serverMsg1 = json.optString("rtn_ServerMsg1");
                        sb.append("프린터 출력 실패 : ").append(serverMsg1);
                        showToast(sb.toString());
                    }

                } catch (Exception e) {
                    Log.e("VPOS", "QR print parse error", e);
                }
            }
        };

        registerReceiverSafe(qrPrintReceiver, new IntentFilter("com.zallezo.appvpos.QR_PRINT_RESPONSE"));

        JSONObject request = buildQrRequest(deviceIndex);

        Intent intent = new Intent("com.zallezo.appdevice.PRINT_QR_CODE");
        intent.setPackage("com.zallezo.appdevice");
        intent.putExtra("byActive", "OutSideFIXQRPrinter");
        // The print request JSON travels as a string in byRequest. Only receivers holding the
        // print permission get this broadcast.
        intent.putExtra("byRequest", request.toString());
        mContext.sendBroadcast(intent, "com.zallezo.PERMISSION_PRINT");
    }

    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // On API 33 and above the PackageInfoFlags overload is used, and older versions use the
        // int-flag overload. In both cases NameNotFoundException means the package is not
        // installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    public void dismiss() {
        // Either receiver may already have unregistered itself in onReceive. The helper ignores
        // the resulting IllegalArgumentException.
        unregisterReceiverSafe(printInfoReceiver);
        unregisterReceiverSafe(qrPrintReceiver);
        super.dismiss();
    }

    private JSONObject buildQrRequest(@NonNull String deviceIndex) {
        JSONObject base = new JSONObject();
        try {
            base.put("byDeviceIndex", deviceIndex);
            base.put("byFIXQrData", qrData);
            base.put("byFIXQrType", qrType);
            // tranId is sent under byFIXCardBinNum. If setPrintData never ran it is null, and
            // Android's JSONObject.put then removes the key instead of storing a value.
            base.put("byFIXCardBinNum", tranId);
            // The four extra fields are added only when simplePayInfo has all 38 characters: rate
            // info from 0 to 10, date from 10 to 18, foreign amount from 18 to 28 and subtract
            // point from 28 to 38.
            if (simplePayInfo != null && simplePayInfo.length() >= 38) {
                base.put("byFIXExchangeRateInfo", simplePayInfo.substring(0, 10).trim());
                base.put("byFIXExchangeRateDate", simplePayInfo.substring(10, 18));
                String foreignAmount = simplePayInfo.substring(18, 28).trim();
                // A blank foreign amount is sent as "0", but a blank subtract point is left out
                // entirely.
                base.put("byFIXForeignAmount", foreignAmount.isEmpty() ? "0" : foreignAmount);
                String subtractPoint = simplePayInfo.substring(28, 38).trim();
                if (!subtractPoint.isEmpty()) {
                    base.put("byFIXSubtractPoint", subtractPoint);
                }
            }
        } catch (JSONException e) {}
        // JSONException is ignored, so the returned object holds whatever was put before the
        // failure.
        return base;
    }

    private void showToast(String message) {
        // Posting to the main looper lets this run from any thread. The same post re-enables the
        // print button, so each message ends the printing state.
        new Handler(Looper.getMainLooper()).post(() -> {
            setPrintQrButton(true);
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        });
    }

    private void registerReceiverSafe(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 34) {
            // From API 34 the ContextCompat form is used. RECEIVER_EXPORTED lets the other app's
            // replies arrive, and the print permission limits delivery to senders that hold it.
            ContextCompat.registerReceiver(mContext, receiver, filter, "com.zallezo.PERMISSION_PRINT", null, ContextCompat.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter, "com.zallezo.PERMISSION_PRINT", null, Context.RECEIVER_EXPORTED);
        }
    }

    private void unregisterReceiverSafe(BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Ignoring it lets both onReceive and dismiss call this for the same
            // receiver.
            mContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {}
    }

    private void setPrintQrButton(boolean isEnabled) {
        // false shows the in-progress label, disables the button and switches its background. true
        // restores the "QR 출력" label, re-enables the button and restores the normal background.
        if(!isEnabled){
            printQrButton.setText("출력중...");
            printQrButton.setEnabled(false);
            printQrButton.setBackgroundResource(R.drawable.btn_color_cacdd2);
        }
        else{
            printQrButton.setText("QR 출력");
            printQrButton.setEnabled(true);
            printQrButton.setBackgroundResource(R.drawable.btn_color_00549c);
        }
    }
}
