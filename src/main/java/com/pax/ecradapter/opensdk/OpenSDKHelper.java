/*
 * Builds payment requests (sale, void, refund, pre-auth, offline, settlement) and hands them to a
 * shared TransApiProxy, which launches the payment app from the top tracked activity. The caller's
 * callback later receives the result code and intent, and onResult turns those into a response
 * object. Each convenience method fills a request with its category, PACKAGE_NAME and the given
 * values, then calls the overload that takes a ready request. That overload sets the category
 * again and returns whether a launch was started. startTrans does the same for any request, but
 * runs on the UI thread and shows a toast on failure.
 */
package com.pax.ecradapter.opensdk;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;
import com.pax.unifiedsdk.message.OfflineMsg;
import com.pax.unifiedsdk.message.PreAuthMsg;
import com.pax.unifiedsdk.message.RefundMsg;
import com.pax.unifiedsdk.message.SaleMsg;
import com.pax.unifiedsdk.message.SettleMsg;
import com.pax.unifiedsdk.message.VoidMsg;

public class OpenSDKHelper {

    public static final String TAG = "OpenHelper";
    //target app package name, empty means use default , chose by system.
    public static final String PACKAGE_NAME = "";
    /**
     * One proxy is shared by all static methods; creating it calls TransAPIFactory.createTransAPI
     * once, when the class is first used.
     */
    static TransApiProxy mTransApiProxy = new TransApiProxy();

    /**
     * Parses the result of a transaction started through this helper.
     */
    public static BaseResponse onResult(int resultCode, Intent data) {
        // The request code is fixed at 100; the caller supplies only the result code and intent
        // that its Callback received.
        return mTransApiProxy.onResult(100, resultCode, data);
    }

    /**
     * Returns at once and launches later on the UI thread, so the caller gets no success flag.
     * With no tracked activity it returns without doing anything. Any launch failure (no activity,
     * failed checkArgs, no app resolving the intent) shows a toast instead.
     */
    public static void startTrans(final BaseRequest request, final String category, final ActivityResultHelper.Callback callback) {
        final FragmentActivity activity = ActivityStack.top();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The given category replaces whatever the request already carries, so one request
                // type can be sent under a different category here.
                request.setCategory(category);
                boolean bRet = mTransApiProxy.startTrans(request, callback);
                if (!bRet) {
                    try {
                        Toast.makeText(activity, "Please Check If App is Installed!", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    /**
     * request to  start trans (Sale etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startSale(long amount, long tipAmount, String currencyCode, ActivityResultHelper.Callback callback) {
        SaleMsg.Request request = new SaleMsg.Request();
        request.setCategory("android.pax.payment.sale");
        request.setPackageName(PACKAGE_NAME);
        request.setAmount(amount);
        // A tip of zero or less is left unset rather than sent as 0. An empty or null currency
        // code likewise leaves the request's currency field untouched.
        if (tipAmount > 0) request.setTipAmount(tipAmount);
        if (!TextUtils.isEmpty(currencyCode))
            request.setCurrencyCode(currencyCode);
        return startSale(request, callback);
    }

    /**
     * Runs on the calling thread, unlike startTrans. Returns false when no activity is tracked,
     * checkArgs fails or no app resolves the intent; in that case the callback is never
     * registered, so it never fires.
     */
    public static boolean startSale(SaleMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.sale");
        return mTransApiProxy.startTrans(request, callback);
    }

    /**
     * request to  start trans (Void etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startVoid(int voucherNo, ActivityResultHelper.Callback callback) {
        VoidMsg.Request request = new VoidMsg.Request();
        request.setCategory("android.pax.payment.void");
        request.setPackageName(PACKAGE_NAME);
        // Only the voucher number identifies the transaction to void; no amount is sent.
        request.setVoucherNo(voucherNo);
        return startVoid(request, callback);
    }

    public static boolean startVoid(VoidMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.void");
        return mTransApiProxy.startTrans(request, callback);
    }

    /**
     * request to  start trans (Refund etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startRefund(long amount, String orgRefNo, String orgDate, String currencyCode,ActivityResultHelper.Callback callback) {
        RefundMsg.Request request = new RefundMsg.Request();
        request.setCategory("android.pax.payment.refund");
        request.setPackageName(PACKAGE_NAME);
        request.setAmount(amount);
        // The original reference number and date are optional and are added only when non-empty.
        if (!TextUtils.isEmpty(orgRefNo))request.setOrgRefNo(orgRefNo);
        if (!TextUtils.isEmpty(orgDate))request.setOrgDate(orgDate);
        if (!TextUtils.isEmpty(currencyCode))
            request.setCurrencyCode(currencyCode);
        return startRefund(request, callback);
    }

    public static boolean startRefund(RefundMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.refund");
        return mTransApiProxy.startTrans(request, callback);
    }

    /**
     * request to  start trans (Pre-Auth etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startPreAuth(long amount, String currencyCode,ActivityResultHelper.Callback callback) {
        PreAuthMsg.Request request = new PreAuthMsg.Request();
        request.setCategory("android.pax.payment.preAuth");
        request.setPackageName(PACKAGE_NAME);
        request.setAmount(amount);
        if (!TextUtils.isEmpty(currencyCode))
            request.setCurrencyCode(currencyCode);
        return startPreAuth(request, callback);
    }

    public static boolean startPreAuth(PreAuthMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.preAuth");
        return mTransApiProxy.startTrans(request, callback);
    }

    /**
     * request to  start trans (Offline Sale etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startOffline(long amount, long tipAmount, String currencyCode,ActivityResultHelper.Callback callback) {
        OfflineMsg.Request request = new OfflineMsg.Request();
        request.setCategory("android.pax.payment.offline");
        request.setPackageName(PACKAGE_NAME);
        request.setAmount(amount);
        if (tipAmount > 0)request.setTipAmount(tipAmount);
        if (!TextUtils.isEmpty(currencyCode))
            request.setCurrencyCode(currencyCode);


        return startOffline(request, callback);
    }

    public static boolean startOffline(OfflineMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.offline");
        return mTransApiProxy.startTrans(request, callback);
    }

    /**
     * request to  start trans (Settlement etc.), use default pkgName 'PACKAGE_NAME'
     */
    public static boolean startSettlement(ActivityResultHelper.Callback callback) {
        // A settlement carries no amount or other fields, only its category and package name.
        SettleMsg.Request request = new SettleMsg.Request();
        request.setCategory("android.pax.payment.settle");
        request.setPackageName(PACKAGE_NAME);
        return startSettlement(request, callback);
    }

    /**
     * start Settlement trans
     *
     * @param request  Settlement request
     * @return if start app success
     */
    public static boolean startSettlement(SettleMsg.Request request, ActivityResultHelper.Callback callback) {
        request.setCategory("android.pax.payment.settle");
        return mTransApiProxy.startTrans(request, callback);
    }


}
