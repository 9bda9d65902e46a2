/*
 * Turns a payment request into an implicit intent, checks that some app can handle it, and
 * launches it from the top tracked activity. The result is routed through ActivityResultHelper to
 * the caller's callback. Parsing the result is left to the ITransAPI from TransAPIFactory.
 */
package com.pax.ecradapter.opensdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.pax.unifiedsdk.factory.ITransAPI;
import com.pax.unifiedsdk.factory.TransAPIFactory;
import com.pax.unifiedsdk.message.BaseRequest;
import com.pax.unifiedsdk.message.BaseResponse;

public class TransApiProxy implements ITransAPI {

    private ITransAPI mTransApi;

    TransApiProxy() {
        mTransApi = TransAPIFactory.createTransAPI();
    }

    public boolean startTrans(BaseRequest request, ActivityResultHelper.Callback callback) {
        FragmentActivity activity = ActivityStack.top();
        if (activity == null) return false;
        boolean checkArgs = request.checkArgs();
        if (!checkArgs) {
            Log.e("Unified Open API", "checkArgs fail");
            return false;
        }

        String pkgName = request.getPackageName();
        // The request's category and, when set, its package name are both added as intent
        // categories, so only an activity declaring this action and every added category resolves.
        Intent intent = new Intent("android.pax.payment.entry");
        if (!TextUtils.isEmpty(request.getCategory()))
            intent.addCategory(request.getCategory());
        if (!TextUtils.isEmpty(pkgName))
            intent.addCategory(pkgName);

        PackageManager packageManager = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the match to activities that also declare the default
        // category, the same set an implicit startActivity can reach. A null result returns false
        // before anything is launched.
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) return false;
        Bundle internalBundle = new Bundle();
        internalBundle = request.toBundle(internalBundle);
        intent.putExtras(internalBundle);
        // Besides the request's own fields, the target app receives a fixed SDK version of 1 and
        // the caller's package name.
        intent.putExtra("sdk_version", 1);
        intent.putExtra("app_package", activity.getPackageName());
        ActivityResultHelper.init(activity).startActivityForResult(intent, callback);
        return true;
    }

    @Override
    public BaseResponse onResult(int requestCode, int resultCode, Intent data) {
        return mTransApi.onResult(100,resultCode, data);
    }

    /** @deprecated Use {@link #startTrans(BaseRequest, ActivityResultHelper.Callback)}instead.*/
    @Deprecated
    public boolean startTrans(Context mContext, BaseRequest request) {
        // Always returns false without launching anything.
        return false;
    }


}
