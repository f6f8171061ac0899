package com.belvivan.activation;

import com.belvivan.activation.model.ApiError;

/**
 * Callback interface for handling backend activation API results.
 * All callbacks are automatically marshaled to the Android main/UI thread
 * for safe interaction with UI components.
 */
public interface ActivationCallback<T> {
    /**
     * Invoked when the backend API successfully returns data.
     */
    void onSuccess(T data);

    /**
     * Invoked when the backend API returns an error or the response cannot be used.
     */
    void onError(ApiError error);

    /**
     * Invoked when a network failure, such as a socket timeout, occurs.
     */
    void onFailure(Throwable throwable);
}
