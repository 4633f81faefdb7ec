/*
 * Stand-in for the Fast Android Networking library's error (com.androidnetworking), which no
 * registry serves: the HTTP code (0 when no answer came) and the answer's body.
 */
package com.androidnetworking.error;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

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

    /**
     * The body parsed as this type; null when there is none or it is not that JSON.
     */
    public <T> T getErrorAsObject(Class<T> type) {
        try {
            return new Gson().fromJson(errorBody, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
