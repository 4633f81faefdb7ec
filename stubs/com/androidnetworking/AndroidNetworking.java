/*
 * Stand-in for the Fast Android Networking library (com.androidnetworking), which no registry
 * serves: a small replacement doing real HTTP on OkHttp and Gson, with only the members this app
 * calls.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    static OkHttpClient client;

    public static void initialize(Context context) {
        client = new OkHttpClient();
    }

    public static ANRequest.Builder get(String url) {
        return new ANRequest.Builder("GET", url, client);
    }

    public static ANRequest.Builder post(String url) {
        return new ANRequest.Builder("POST", url, client);
    }
}
