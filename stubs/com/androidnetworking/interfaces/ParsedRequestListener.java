/*
 * Stand-in for the Fast Android Networking library's listener (com.androidnetworking), which no
 * registry serves.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T> {
    void onResponse(T response);

    void onError(ANError anError);
}
