// Stand-in for the PAX unified payment SDK (vendor library, not available): only the members the ECR adapter calls.
package com.pax.unifiedsdk.factory;

import android.content.Intent;

import com.pax.unifiedsdk.message.BaseResponse;

public interface ITransAPI {
    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
