package com.garrotra.coatcheck.models;

/**
 * The body of the server's HTTP 400 answers.
 */
public class ApiError {
    private String message;

    public String getMessage() {
        return message;
    }
}
