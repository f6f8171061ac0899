package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the activation API: {"success":bool, "data":{...}, "error":{"code","message"}}.
 * Read through a TypeToken so Gson knows T.
 */
public class ApiResponse<T> {

    @SerializedName("success")
    private boolean success;

    @SerializedName("data")
    private T data;

    @SerializedName("error")
    private ApiError error;

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public ApiError getError() {
        return error;
    }
}
