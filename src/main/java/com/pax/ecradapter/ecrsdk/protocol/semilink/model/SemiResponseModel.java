/*
 * Response body for semi-link mode; when Gson serialises it, its one field becomes the data key.
 */
package com.pax.ecradapter.ecrsdk.protocol.semilink.model;

/**
 * Semi-link 响应：只带数据部分
 */
public class SemiResponseModel<T> {

    private T data;

    public SemiResponseModel() {
    }

    public void setData(T data) {
        this.data = data;
    }
}
