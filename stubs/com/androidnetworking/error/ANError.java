/*
 * Stand-in for the Fast Android Networking library's error (com.androidnetworking), which no
 * registry serves: the HTTP code (0 when no answer came) and the answer's body.
 */
package com.androidnetworking.error;

import com.google.gson.Gson;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody, Throwable cause) {
        super(errorBody, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public <T> T getErrorAsObject(Class<T> type) {
        return new Gson().fromJson(errorBody, type);
    }
}
