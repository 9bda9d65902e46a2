/*
 * Shows the screen for choosing which kind of payment to cancel, and sends each choice to
 * PaymentActivity with tranType "2". The hardware type is read once in onCreate into two fields,
 * which checkDeviceSetting and the overseas simple-pay handler both use. Every button first runs
 * checkDeviceSetting, so nothing opens until the configured terminal or reader and the store ID
 * are present. The last-transaction button does more than the others: it copies the stored
 * "LastAuthInfo" preference values into the intent as the original approval to cancel. The other
 * buttons send only a payment type and tranType.
 */
package com.zallezo.appvpos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zallezo.appvpos.BaseActivity;
import com.zallezo.appvpos.R;
import com.zallezo.appvpos.common.Constants;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.dialog.CommonDialog;
import com.zallezo.appvpos.dialog.SelectSimplePayDialog;
import com.zallezo.appvpos.view.payment.PaymentActivity;

public class TranCancelSelectActivity extends BaseActivity{
    /**
     * Raw hardware code from "ConfigInfo", defaulting to "normal" when nothing has been saved.
     */
    private String hardwareType;
    /**
     * Enum form of hardwareType; it picks the branch in checkDeviceSetting and blocks overseas
     * simple pay on the CAT type.
     */
    private Constants.HardwareType hardwareTypeEnum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tran_cancel_select_activity);

        hardwareType = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "hard_ware_type", "normal");//하드웨어 타입
        hardwareTypeEnum = Constants.HardwareType.getByCode(hardwareType);

        findViewById(R.id.backLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Passing 0, 0 removes the exit animation, to match the no-animation flag used
                // when PaymentActivity is opened.
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.lastTranLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops here and leaves the device-setting dialog on screen when the configuration
                // is incomplete.
                if(!checkDeviceSetting()){
                    return;
                }

                String lastTranType = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_tran_type", "");
                // An empty value means no approval has been stored. A stored type of "2" is the
                // same code this screen sends for a cancellation, so the last saved transaction is
                // already a cancel and there is nothing left to reverse.
                if(lastTranType.length() == 0 || lastTranType.equals("2")){
                    new CommonDialog(TranCancelSelectActivity.this, "직전 승인거래가 존재하지 않습니다.", "", "확인", null).show();
                    return;
                }

                // Each value falls back to an empty string when missing and is passed on as
                // stored, without parsing, so PaymentActivity gets the same text that was saved
                // for the last approval.
                String orgApprovalNo = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_approval_no", "");
                String paymentType = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_payment_type", "");
                String orgTranDate = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_tran_date", "");
                String amount = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_amount", "");
                String installPeriod = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_install_period", "");
                String taxFreeAmount = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_tax_free_amount", "");
                String serviceAmount = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_service_amount", "");
                String vatAmount = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_vat_amount", "");
                String totalAmount = SharedPrefManager.getInstance(TranCancelSelectActivity.this).GetString("LastAuthInfo", "last_auth_info_total_amount", "");
                // Same cancel code that every other button on this screen sends.
                String tranType = "2";

                Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Only this path sets modifyYn to "N", together with the original date and
                // approval number that identify the earlier approval.
                intent.putExtra("modifyYn", "N");
                intent.putExtra("paymentType", paymentType);
                intent.putExtra("tranType", tranType);
                intent.putExtra("amount", amount);
                intent.putExtra("installPeroid", installPeriod);
                intent.putExtra("taxFreeAmount", taxFreeAmount);
                intent.putExtra("serviceAmount", serviceAmount);
                intent.putExtra("vatAmount", vatAmount);
                intent.putExtra("totalAmount", totalAmount);
                intent.putExtra("orgTranDate", orgTranDate);
                intent.putExtra("orgApprovalNo", orgApprovalNo);
                startActivity(intent);
            }
        });

        // Opens PaymentActivity with no original approval data, so the details of the transaction
        // to cancel must be entered on the next screen.
        findViewById(R.id.creditCardLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkDeviceSetting()){
                    return;
                }

                Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "creditCard");
                intent.putExtra("tranType", "2");
                startActivity(intent);
            }
        });

        findViewById(R.id.cashSaveLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkDeviceSetting()){
                    return;
                }

                Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "cashSave");
                intent.putExtra("tranType", "2");
                startActivity(intent);
            }
        });

        findViewById(R.id.simplePayLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkDeviceSetting()){
                    return;
                }

                // The dialog takes two listeners: the first launches domestic simple pay, the
                // second overseas simple pay.
                SelectSimplePayDialog selectSimplePayDialog = new SelectSimplePayDialog(TranCancelSelectActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//간편결제
                        Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "simplePay");
                        intent.putExtra("tranType", "2");
                        startActivity(intent);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {//해외 간편결제
                        // With the CAT hardware type, overseas simple pay shows an
                        // unsupported-payment error and launches nothing, even though the device
                        // check above passed.
                        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
                            new CommonDialog(TranCancelSelectActivity.this, "단말기 연동으로 지원하지 않는 결제입니다.", "error", "확인", null).show();
                            return;
                        }

                        Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("paymentType", "overseasSimplePay");
                        intent.putExtra("tranType", "2");
                        startActivity(intent);
                    }
                });
                selectSimplePayDialog.show();
            }
        });

        findViewById(R.id.zeroPayLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkDeviceSetting()){
                    return;
                }

                Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "zeroPay");
                intent.putExtra("tranType", "2");
                startActivity(intent);
            }
        });

        //카카오페이
        findViewById(R.id.kakaoPayLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkDeviceSetting()){
                    return;
                }

                Intent intent = new Intent(TranCancelSelectActivity.this, PaymentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("paymentType", "kakaoPay");
                intent.putExtra("tranType", "2");
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true only when every required setting is present, and otherwise shows a dialog
     * naming the first missing one. With the CAT type it needs cat_ip, cat_port and store_tid;
     * with any other type it needs reader_serial_number and store_tid. For example, a CAT setup
     * with an IP but an empty port fails at the first check, and the store ID is never read.
     */
    private boolean checkDeviceSetting(){
        if(hardwareTypeEnum.equals(Constants.HardwareType.CAT)){
            String catIp = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_ip", "");
            String catPort = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "cat_port", "");
            // Either value being empty counts as not configured; the values are not validated
            // beyond their length.
            if(catIp.length() == 0 || catPort.length() == 0){
                CommonDialog commonDialog = new CommonDialog(this, "환경설정 > 장치설정 메뉴에서 단말기를 설정해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }

            String storeTid = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
            if(storeTid.length() == 0){
                CommonDialog commonDialog = new CommonDialog(this, "환경설정 > 단말기 정보 메뉴에서 가맹점 다운로드를 해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        } else{
            String readerSerialNumber = SharedPrefManager.getInstance(this).GetString("ConfigInfo", "reader_serial_number", "");
            if(readerSerialNumber.length() == 0){
                CommonDialog commonDialog = new CommonDialog(this, "환경설정 > 장치설정 메뉴에서 리더기를 설정해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }

            String storeTid = SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_tid", "");
            if(storeTid.length() == 0){
                CommonDialog commonDialog = new CommonDialog(this, "환경설정 > 단말기 정보 메뉴에서 가맹점 다운로드를 해주세요.", "error", "확인", null);
                commonDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Behaves like the back layout: it finishes with no transition animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }
}
