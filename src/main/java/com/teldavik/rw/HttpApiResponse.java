/*
 * Immutable result of one API call: HTTP status code (-1 when none was read), status message,
 * typed payload, and a flag telling whether a 401 invalidated the token.
 */
package com.teldavik.rw;

@SuppressWarnings("unused")
public class HttpApiResponse<T> {
    private int mResponseCode;
    private String mResponseMessage;
    private T mResponse;
    /**
     * Set by checkAuthToken only when the response code was 401.
     */
    private boolean mTokenFailure;

    public HttpApiResponse(int code, String message, T object, boolean tokenFailure) {
        mResponseCode = code;
        mResponseMessage = message;
        mResponse = object;
        mTokenFailure = tokenFailure;
    }

    public int getResponseCode() { return mResponseCode; }
    public String getResponseMessage() { return mResponseMessage; }
    public T getResponseObject() { return mResponse; }

    public boolean isTokenFailure() { return mTokenFailure; }
}
