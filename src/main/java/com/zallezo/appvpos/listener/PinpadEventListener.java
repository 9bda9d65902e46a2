/*
 * Callbacks through which the PIN pad and list dialogs report success, cancel, errors and live PIN
 * input.
 */
package com.zallezo.appvpos.listener;

/**
 * Results of PinpadDialog and SelectListDialog.
 */
public interface PinpadEventListener {
    void OnResultComplate(boolean isSuccess, String result, int resultLength);

    void OnResultCancle();

    void OnError(String errorCode, String errorMsg);

    void OnResultPinLive(String value);
}
