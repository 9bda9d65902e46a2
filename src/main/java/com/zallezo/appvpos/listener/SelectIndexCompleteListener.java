package com.zallezo.appvpos.listener;

/**
 * Choice made in the AID list (SelectAIDView).
 */
public interface SelectIndexCompleteListener {
    /**
     * Reports both the entry and its position in the list.
     */
    void onSelected(String data, int index);

    void onCancel();

    void onError(String errorMessage);
}
