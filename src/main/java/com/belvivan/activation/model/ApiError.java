package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "error" object of an activation API envelope, also built by ActivationClient for transport
 * and parse failures (code such as "HTTP_404" or "PARSE_ERROR").
 */
public class ApiError {

    @SerializedName("code")
    private final String code;

    @SerializedName("message")
    private final String message;

    public ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
