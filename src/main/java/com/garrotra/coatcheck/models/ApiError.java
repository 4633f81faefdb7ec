package com.garrotra.coatcheck.models;

import com.androidnetworking.error.ANError;

/**
 * The body of the server's HTTP 400 answers.
 */
public class ApiError {
    private String message;

    public String getMessage() {
        return message;
    }

    /**
     * The server's message for a 400 that carries one; "Unknown Error" for anything else.
     */
    public static String messageOf(ANError error) {
        ApiError apiError = error.getErrorCode() == 400 ? error.getErrorAsObject(ApiError.class) : null;
        return apiError != null ? apiError.getMessage() : "Unknown Error";
    }
}
