/*
 * Stand-in for the Fast Android Networking library's request (com.androidnetworking), which no
 * registry serves: form-encoded body parameters, query parameters, answers parsed with Gson or
 * org.json, listeners called on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final OkHttpClient client;
    private final Request request;

    private ANRequest(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public static class Builder {
        private final String method;
        private final HttpUrl.Builder url;
        private final OkHttpClient client;
        private final FormBody.Builder body = new FormBody.Builder();

        public Builder(String method, String url, OkHttpClient client) {
            this.method = method;
            this.url = HttpUrl.get(url).newBuilder();
            this.client = client;
        }

        public Builder addBodyParameter(Map<String, String> params) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                body.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            url.addQueryParameter(key, value);
            return this;
        }

        public ANRequest build() {
            Request.Builder request = new Request.Builder().url(url.build());
            // Only POST gets a body here; any other method string goes out as a GET and its body
            // parameters are dropped, whereas the library has its own builders for PUT, DELETE,
            // PATCH and other methods.
            if (method.equals("POST")) request.post(body.build());
            return new ANRequest(client, request.build());
        }
    }

    private interface Parser<T> {
        T parse(String body) throws Exception;
    }

    /**
     * Runs the call on OkHttp's threads; a non-2xx answer or an unreadable body becomes an
     * ANError. Either outcome is handed to the listener on the main thread.
     */
    private <T> void enqueue(Parser<T> parser, ParsedRequestListener<T> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(0, null, e)));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String body = r.body().string();
                    if (!r.isSuccessful()) {
                        main.post(() -> listener.onError(new ANError(r.code(), body, null)));
                        return;
                    }
                    T parsed = parser.parse(body);
                    main.post(() -> listener.onResponse(parsed));
                } catch (Exception e) {
                    main.post(() -> listener.onError(new ANError(response.code(), null, e)));
                }
            }
        });
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        enqueue(body -> new Gson().fromJson(body, type), listener);
    }

    public <T> void getAsObjectList(Class<T> type, ParsedRequestListener<List<T>> listener) {
        enqueue(body -> new Gson().<List<T>>fromJson(body, TypeToken.getParameterized(List.class, type).getType()), listener);
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(JSONObject::new, new ParsedRequestListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void onError(ANError error) {
                listener.onError(error);
            }
        });
    }
}
