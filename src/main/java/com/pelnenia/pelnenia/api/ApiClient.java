package com.pelnenia.pelnenia.api;

import android.net.Uri;
import android.util.Log;

import c.d;
import c.l;
import c.m;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.raptorsrapture.R;
import com.google.a.j;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.p;
import okhttp3.s;
import okhttp3.u;
import okhttp3.v;

public class ApiClient {
    private ApiService service;
    private static ApiClient instance;

    private static String  baseUrl;
    private static String apiKey;

    private ApiClient(){
        apiKey = AppDelegate.getContext().getString(R.string.api_key);
        baseUrl = AppDelegate.getContext().getString(R.string.api_url);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.a(HttpLoggingInterceptor.a_2.NONE);

        p.a_2 builder = new p.a_2()
                .a(interceptor);
        // Every request gets the key and build number as headers here, so callers never have to
        // add them; defaultHeaders repeats the same two values for requests made outside this
        // client.
        builder.a().add(new Interceptor() {
            @Override
            public u intercept(Chain chain) throws IOException {
                s original = chain.request();

                s.a_2 rb = original.e();
                rb.a("x-api-key", apiKey);
                rb.a("x-app-build-android", String.valueOf(1229));

                s request = rb.a();
                return chain.proceed(request);
            }
        });

        // Both timeouts are 30 seconds; a request that runs past them fails with
        // SocketTimeoutException, which enqueue reports as status -1234.
        builder.a(30, TimeUnit.SECONDS);
        builder.b(30, TimeUnit.SECONDS);
        m retrofit = new m.a_2().a(builder.b())
                .a(baseUrl)
                .a(c.a.a.a_2.a())
                .a();
        service = retrofit.a(ApiService.class);
    }

    public static ApiService getService(){
        // The client is built lazily on first use, with no locking, so it must first be reached
        // from a single thread.
        if(instance == null) instance = new ApiClient();
        return instance.service;
    }

    public static String buildUrl(String endPoint){
        return baseUrl + endPoint;
    }

    public static c.b_2 fetch(String url, Map<String, String> params, ResponseCallback callback){
        // A null url falls back to the base URL, so the request still goes to the API root.
        if(url == null) url = baseUrl;
        c.b_2<j> call = getService().fetchJson(url, params);
        enqueue(call, callback);
        return call;
    }

    public static void enqueue(c.b_2<j> call, ResponseCallback callback){
        call.a(new d<j>() {
            @Override
            public void a(c.b_2<j> call, l<j> response) {
                if(response.b()) {
                    callback.onSuccess(response.c());
                } else {
                    callback.onError(response.d(), response.a());
                }
            }

            // A failure whose message mentions "cancel", or both "socket" and "closed", is treated
            // as a cancelled call and never reaches the callback; the log line still reads t, so a
            // null throwable would throw here.
            @Override
            public void a(c.b_2<j> call, Throwable t) {
                // may have been cancelled
                boolean canceled =
                        t != null && t.getMessage() != null && t.getMessage()
                                .toLowerCase()
                                .contains("cancel");
                // socket closed
                boolean closed = t != null && t.getMessage() != null && t.getMessage()
                        .toLowerCase()
                        .contains("closed") && t.getMessage()
                        .toLowerCase()
                        .contains("socket");
                if(!canceled && !closed) {
                    if(t != null && t instanceof SocketTimeoutException) {
                        callback.onError(null, -1234);
                    } else {
                        callback.onError(null, 0);
                    }
                }
                Log.e("Error", "Throwable " + t.toString());
            }
        });
    }

    public static String stripQuery(String url){
        if(url == null) return null;
        // Only the text before the first "?" is kept, so "a/b?x=1" becomes "a/b".
        if(url.contains("?")) return url.substring(0, url.indexOf("?"));
        return url;
    }

    /**
     * Returns null rather than an empty map when the url has no "?", so callers must check for
     * null.
     */
    public static Map<String, String> parseQuery(String url){
        Map<String, String> params = new HashMap<>();
        if(url != null && url.contains("?")) {
            Uri uri = Uri.parse(url);
            Set<String> queryParams = uri.getQueryParameterNames();
            for(String param : queryParams) {
                params.put(param, uri.getQueryParameter(param));
            }
        } else {
            return null;
        }
        return params;
    }

    /**
     * Values are appended without encoding, and map order decides parameter order; a url with no
     * "?" gets one before the first pair only.
     */
    public static String appendQuery(String url, Map<String, String> params){
        if(url == null || params == null) return url;
        Set<String> paramKeys = params.keySet();
        for (String param : paramKeys) {
            if(!url.contains("?")) {
                url += "?" + param + "=" + params.get(param);
            } else {
                url += "&" + param + "=" + params.get(param);
            }
        }
        return url;
    }

    public static Map<String, String> defaultHeaders(){
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", apiKey);
        headers.put("x-app-build-android", String.valueOf(1229));
        return headers;
    }

    public interface ResponseCallback {
        // only called on successful response
        void onSuccess(j jsonObject);
        // called with the error body and status code, or with null and -1234 on timeout, 0 on other failures
        void onError(v body, int status);
    }
}
