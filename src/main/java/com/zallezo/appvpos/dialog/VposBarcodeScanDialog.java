/*
 * Dialog that obtains a QR or barcode number in one of three WorkModes: camera scanning, manual
 * entry, or a request sent to a configured card reader. The constructor wires the buttons and
 * builds a DeviceManager from stored reader settings via initReaderDevice. It then lays out the
 * chosen mode, and this order matters because READER_SCAN immediately calls requestBarcodeReader,
 * which needs the manager. Scan, entry and reader paths end in listener.onResult followed by
 * dismiss, while the merchant-QR and back buttons report through onRequestMPM and
 * onClickBackButton. dismiss pauses the camera and disconnects the reader; onStop also cancels a
 * pending reader request, releases the manager and clears the field.
 */
package com.zallezo.appvpos.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.AppLogManager;
import com.zallezo.appvpos.common.ApprovalResult;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.device.paxreader.PaxReaderManager;
import com.zallezo.appvpos.device.usbreader.MultiPadReaderManager;
import com.zallezo.appvpos.device.usbreader.NormalReaderManager;
import com.zallezo.appvpos.listener.ReaderRequestEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class VposBarcodeScanDialog extends Dialog {

    public VposBarcodeScanDialog(Context context, WorkMode mode, String transCode, long totalAmount, BarcodeScanListener listener) {
        super(context, R.style.transparentView);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vpos_barcode_scan_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        mContext = context;
        this.mode = mode;
        this.transCode = transCode;
        this.totalAmount = totalAmount;
        this.listener = listener;

        scannerLayout = findViewById(R.id.scannerContainer);
        inputLayout = findViewById(R.id.inputLayout);
        barcodeScannerView = findViewById(R.id.barcodeScannerView);
        barcodeEditText = findViewById(R.id.barcodeEditText);

        Button mpmButton = findViewById(R.id.mpmButton);
        mpmButton.setOnClickListener(v -> {
            AppLogManager.LogWrite(context, "VposBarcodeScanDialog", "가맹점 QR/바코드 생성 클릭");
            // The scanner type is read from stored config on each click, and the reader's pending
            // request is cancelled only for INNER_READER.
            Constants.ScannerType type = Constants.ScannerType.getByCode(SharedPrefManager.getInstance(context).GetString("ConfigInfo", "barcode_type", ""));
            if (type.equals(Constants.ScannerType.INNER_READER) && deviceManager != null) {
                // deviceManager is null when no supported reader is configured, and then there is
                // nothing to cancel.
                deviceManager.RequestCancel();
            }
            // onRequestMPM runs before dismiss, so the listener is called while the dialog is
            // still showing.
            listener.onRequestMPM();
            dismiss();
        });

        changeButton = findViewById(R.id.changeButton);
        changeButton.setOnClickListener(v -> {
            // Toggles only between camera and manual entry. Entering INPUT pauses the camera, and
            // returning to SCAN goes through initScanner to resume it and register the decoder
            // again.
            if (this.mode == WorkMode.SCAN) {
                this.mode = WorkMode.INPUT;
                inputLayout.setVisibility(View.VISIBLE);
                scannerLayout.setVisibility(View.GONE);
                changeButton.setText("QR/바코드 스캔");
                barcodeScannerView.pause();
            } else if (this.mode == WorkMode.INPUT) {
                this.mode = WorkMode.SCAN;
                inputLayout.setVisibility(View.GONE);
                scannerLayout.setVisibility(View.VISIBLE);
                changeButton.setText("QR/바코드 입력");
                initScanner();
            }
        });

        findViewById(R.id.backLayout).setOnClickListener(v -> {
            AppLogManager.LogWrite(context, "VposBarcodeScanDialog", "뒤로가기 버튼 클릭");
            listener.onClickBackButton();
            dismiss();
        });

        findViewById(R.id.paymentButton).setOnClickListener(v -> {
			// An empty entry is accepted only when the stored barcode_zero_pay_cancel_yn flag is
			// "Y"; onResult then receives an empty string.
			boolean isCancelYn = SharedPrefManager.getInstance(context).GetString("LastAuthInfo", "barcode_zero_pay_cancel_yn", "N").equals("Y");
			if (!isCancelYn && barcodeEditText.getText().toString().isEmpty()) {
                new CommonDialog(context, "바코드 번호를 입력해주세요.", "error", "확인", null).show();
                return;
            }

            listener.onResult(barcodeEditText.getText().toString());
            dismiss();
        });

        // Must run before the mode layout below, because READER_SCAN sends its request at once
        // using the manager built here.
        initReaderDevice();

		// 리더기 스캔 모드 처리
		View readerScanTextView = findViewById(R.id.readerScanTextView);
        if (this.mode == WorkMode.READER_SCAN) {
            readerScanTextView.setVisibility(View.VISIBLE);

            inputLayout.setVisibility(View.VISIBLE);
            scannerLayout.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);

            requestBarcodeReader();
        } else if (this.mode == WorkMode.SCAN) { // 스캐너 스캔 모드 처리
            readerScanTextView.setVisibility(View.GONE);

            scannerLayout.setVisibility(View.VISIBLE);
            inputLayout.setVisibility(View.GONE);

            initScanner();
        } else { // 입력 모드 처리
            readerScanTextView.setVisibility(View.GONE);

            inputLayout.setVisibility(View.VISIBLE);
            scannerLayout.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
        }
    }

    private void initScanner() {
        barcodeScannerView.resume();
        // The first decoded result pauses the camera, so scanning stops before the text is
        // reported and the dialog closes.
        barcodeScannerView.decodeContinuous(result -> {
            barcodeScannerView.pause();
            listener.onResult(result.getText());
            dismiss();
        });
    }

    private void initReaderDevice() {
        String readerType = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_type", "");
        String readerDetailType = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_detail_type", "");
        Constants.ReaderType type = Constants.ReaderType.getByCode(readerType);
        Constants.ReaderDetailType detailType = Constants.ReaderDetailType.getByCode(readerDetailType);

        // Reset first, so any reader type and detail combination not matched below leaves the
        // manager null. requestBarcodeReader then shows the unsupported-reader error, and the MPM
        // button skips its cancel.
        deviceManager = null;

        // KOVAN selects by detail type, NOMAL_READER or MULTI_PAD, and any other KOVAN detail type
        // gives null. PAX ignores the detail type.
        if (type.equals(Constants.ReaderType.KOVAN)) {
            if (detailType.equals(Constants.ReaderDetailType.NOMAL_READER)) {
                deviceManager = new NormalReaderManager(mContext);
            } else if (detailType.equals(Constants.ReaderDetailType.MULTI_PAD)) {
                deviceManager = new MultiPadReaderManager(mContext);
            }
        } else if (type.equals(Constants.ReaderType.PAX)) {
            deviceManager = new PaxReaderManager(mContext);
        }

        if (deviceManager != null) {
            deviceManager.SetReaderRequestEventListener(new ReaderRequestEventListener() {
                @Override
                public void OnError(String code, String message) {
                    // Every error cancels the request. A device_timeout is silent, while any other
                    // code shows its message and leaves the dialog open.
                    deviceManager.RequestCancel();

                    if (!code.equals("device_timeout"))
                        new CommonDialog(mContext, message, "error", "확인", null).show();
                }

                @Override
                public void OnReadData(byte[] data) {
                    // The reader is disconnected before reporting. The bytes become text through
                    // new String, which uses the platform default charset.
                    deviceManager.DisconnectDevice();
                    listener.onResult(new String(data));
                    dismiss();
                }

                // The dialog only asks the reader for a barcode, so the approval, PIN, sign,
                // download and status callbacks are left empty.
                @Override
                public void OnApprovalResult(JSONObject requestJObj, ApprovalResult result) {
                }

                @Override
                public void OnMpmResult(JSONObject requestJObj, ApprovalResult result) {
                }

                @Override
                public void OnReceivePinComplete(String result) {
                }

                @Override
                public void OnReceivePinLive(String result) {
                }

                @Override
                public void onReceiveNeedPinBlock(String masterKey) {
                }

				@Override
                public void OnReceiveSignRealtimeData(int yaxis, int xaxis) {
				}

				@Override
                public void OnReceiveSignComplete() {
				}

				@Override
                public void onReceiveSelectAppeal(String result, String customerIdentifyResult) {
				}

				@Override
				public void OnKeyDownloadResult(boolean result, String message) {

				}

				@Override
				public void OnApprovalSearchResult(String amount) {

				}

				@Override
				public void OnStoreInfoDownloadResult(boolean result, String message) {

				}

				@Override
                public void OnStatusCheck(boolean isNetwork, String message) {
                }

				@Override
				public void OnIntegrityResult(boolean isOK) {

				}
            });
        }
    }

    private void requestBarcodeReader() {
        if (deviceManager == null) {
            new CommonDialog(mContext, "미구현 리더기입니다.\n환경설정 > 장치설정 메뉴에서 리더기를 변경해주세요.", "error", "확인", null).show();
            return;
        }

        String serialName = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_serial_name", "");
        String serialNumber = SharedPrefManager.getInstance(mContext).GetString("ConfigInfo", "reader_serial_number", "");
        // The connection uses the stored serial name and number. If it fails, an error is shown,
        // no request is sent and the dialog stays open.
        boolean connectResult = deviceManager.ConnectDevice(serialName, serialNumber);

        if (connectResult) {
            JSONObject requestData = new JSONObject();
            try {
                // The request carries the transaction code, the amount and the current local time
                // as a 14-digit yyyyMMddHHmmss string.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = Calendar.getInstance().getTime();

                requestData.put("transCode", transCode);
                requestData.put("totalAmount", totalAmount);
                requestData.put("requestDateTime", format.format(date));
            } catch (Exception e) { }

            deviceManager.BarcodeRequest(requestData);
        } else {
            new CommonDialog(mContext, "리더기 연결에 실패하였습니다.\n리더기 연결을 확인해주세요.", "error", "확인", null).show();
        }
    }

    @Override
    public void onStop() {
        barcodeScannerView.pause();

        // Only READER_SCAN sends a barcode request from this dialog, so only that mode needs it
        // cancelled here.
        if (mode == WorkMode.READER_SCAN && deviceManager != null) {
            deviceManager.RequestCancel();
        }

        if (deviceManager != null) {
            deviceManager.release();
			// The listener is detached and the field cleared after release, so a later dismiss or
			// onStop skips the reader.
			deviceManager.SetReaderRequestEventListener(null);
            deviceManager = null;
        }

        super.onStop();
    }

    @Override
    public void dismiss() {
        if (barcodeScannerView != null)
            barcodeScannerView.pause();

        // Disconnect runs before super.dismiss, so the reader is already disconnected when the
        // stop logic in onStop later releases the manager.
        if (deviceManager != null)
            deviceManager.DisconnectDevice();
        super.dismiss();
    }

    // 바코드, QR 화면 모드 구분을 위한
    public enum WorkMode {
        SCAN(1), INPUT(2), READER_SCAN(3);

        private final int value;
        WorkMode(int value) { this.value = value; }
        public int getValue() {
            return value;
        }
    };

    /**
     * Not final: changeButton switches it between SCAN and INPUT, and onStop reads it to decide
     * whether to cancel a reader request.
     */
    private WorkMode mode;
    private final Context mContext;
    private final String transCode;
    private final long totalAmount;
    private final View scannerLayout;
    private final View inputLayout;
    private final EditText barcodeEditText;
    private final DecoratedBarcodeView barcodeScannerView;
    private final BarcodeScanListener listener;
    private final Button changeButton;
    /**
     * Null when no supported reader is configured and after onStop; every use checks for null
     * first.
     */
    private DeviceManager deviceManager = null;

    public interface BarcodeScanListener {
        void onResult(String qrBarcodeNo);
        void onRequestMPM();
        void onClickBackButton();
    }

    /**
     * The hardware back key is swallowed; a back action is reported only through the on-screen
     * back layout and onClickBackButton.
     */
    @Override public void onBackPressed() { ; }
}
