package com.zallezo.appvpos.apptoapp;

import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.zallezo.appvpos.common.SharedPrefManager;
import com.zallezo.appvpos.common.UtilManager;
import com.zallezo.appvpos.device.DeviceManager;
import com.zallezo.appvpos.dialog.PaymentProcessDialog;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONObject;

public class VposAuthActivity extends AppCompatActivity {

    private String tranType = "1";
    private String installPeriod = "00";
    private String transCode = "";
    private String totalAmountString = "";

    private PaymentProcessDialog paymentProcessDialog;
    private String byTID = "";
    private String byBUSI = "";

    private DeviceManager deviceManager = null;

    private void paymentHarexPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "BC";
        } else {
            transCode = "11";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();
        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "harexPay");
            reqObject.put("tranType", tranType);
            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);

            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    private void paymentAppCardProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "10";
        } else {
            transCode = "11";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "simplePay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            String respcode = "";

            // an all-digit code is sent as card data with a separator after 16 digits,
            // anything else as a barcode transaction
            int i = 0;
            int i_len = 0;
            i_len = paymentType.length();
            for (i = 0; i<21; i++){
                if(i >= i_len) {
                    break;
                }
                if(!Character.isDigit(paymentType.charAt(i))){
                    break;
                }
            }
            if(i == i_len){
                respcode = paymentType.substring(0, 16) + "=8911           " + paymentType.substring(16);
            }else{
                if(tranType.equals("1")) {
                    transCode = "B0";
                    reqObject.put("transCode", transCode);
                }else{
                    transCode = "B1";
                    reqObject.put("transCode", transCode);
                }
                respcode = paymentType.substring(0, paymentType.length());
            }

            reqObject.put("inputData", respcode);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    private void paymentEmvQrProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "S0";
        } else {
            transCode = "S1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "simplePay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    private void paymentZeroPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "Z0";
        } else {
            transCode = "Z1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "zeroPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    private void paymentKakaoPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "B0";
        } else {
            transCode = "B1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "kakaoPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }

    private void paymentTossPayProcess(String paymentType){

        long tot_amt =0;
        long free_amt = 0;
        try{
            free_amt = Long.parseLong(getIntent().getStringExtra("byFreeAmt"));
        }catch (Exception e){
            free_amt = 0;
        }
        long sf_amt = 0;
        try{
            sf_amt = Long.parseLong(getIntent().getStringExtra("bySfeeAmt"));
        }catch (Exception e){
            sf_amt = 0;
        }
        long vat_amt = 0;
        try{
            vat_amt = Long.parseLong(getIntent().getStringExtra("byTaxAmt"));
        }catch (Exception e){
            vat_amt = 0;
        }
        long pay_amt = 0;
        try{
            pay_amt = Long.parseLong(getIntent().getStringExtra("byAmt"));
            tot_amt = pay_amt + vat_amt + sf_amt;
        }catch (Exception e){
            tot_amt = 0;
        }

        long req_amt = tot_amt - sf_amt - free_amt;

        if (tranType.equals("1")) {
            transCode = "B0";
        } else {
            transCode = "B1";
        }

        installPeriod = getIntent().getStringExtra("byInstall");

        totalAmountString = UtilManager.ConvertCurrencyFormat(String.valueOf(tot_amt));

        JSONObject reqObject = new JSONObject();

        try{
            Date date = null;
            date = Calendar.getInstance().getTime();

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            reqObject.put("outSideApprYn", "Y");
            reqObject.put("paymentType", "tossPay");
            reqObject.put("tranType", tranType);

            reqObject.put("tid", byTID);
            reqObject.put("businessNumber", byBUSI);
            reqObject.put("transCode", transCode);

            reqObject.put("amount", req_amt);
            reqObject.put("orgAmount", tot_amt - vat_amt - sf_amt);
            reqObject.put("vatAmount", vat_amt);
            reqObject.put("serviceAmount", sf_amt);
            reqObject.put("taxFreeAmount", String.format("%08d",free_amt));
            reqObject.put("totalAmount", tot_amt);
            reqObject.put("orgApprovalNo", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgAuth"));
            reqObject.put("orgTranDate", tranType.equals("1") ? "" : getIntent().getStringExtra("byOrgDate"));
            reqObject.put("installPeriod", installPeriod);
            //VAN_SERIAL
            reqObject.put("tranSerial", getIntent().getStringExtra("byTranSerial"));
            //세움상품구분값
            reqObject.put("seumGbun", getIntent().getStringExtra("bySeumGbun"));
            reqObject.put("multiUse", SharedPrefManager.getInstance(this).GetString("StoreInfo", "store_multi_use", ""));

            reqObject.put("requestDateTime", simpleDateFormat.format(date));

            reqObject.put("inputData", paymentType);
            reqObject.put("offPgToggle", getIntent().getStringExtra("byOffPgToggle"));
        }catch (Exception e){
        }

        if(paymentProcessDialog != null){
            if(paymentProcessDialog.isShowing()){
                paymentProcessDialog.dismiss();
            }
            paymentProcessDialog = null;
        }

        paymentProcessDialog = new PaymentProcessDialog(this, "\uac70\ub798 \uc900\ube44\uc911\uc785\ub2c8\ub2e4.", totalAmountString + "\uc6d0", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceManager.RequestCancel();
                returnFailResult("8001", "\uac70\ub798\uc911 \uc0ac\uc6a9\uc790 \uc911\ub2e8 \uc694\uccad");
            }
        });
        paymentProcessDialog.show();

        deviceManager.SendTransaction(reqObject);

    }
}
