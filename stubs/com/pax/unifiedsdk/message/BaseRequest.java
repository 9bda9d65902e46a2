// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.message;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A payment request; category and package name travel as intent categories, the rest as extras.
 */
public abstract class BaseRequest {
    private String category;
    private String packageName;
    private Bundle extraBundle;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setExtraBundle(Bundle extraBundle) {
        this.extraBundle = extraBundle;
    }

    public boolean checkArgs() {
        return !TextUtils.isEmpty(category);
    }

    public Bundle toBundle(Bundle bundle) {
        if (extraBundle != null) {
            bundle.putBundle("extraBundle", extraBundle);
        }
        return bundle;
    }
}
