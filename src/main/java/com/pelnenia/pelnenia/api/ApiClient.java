/*
 * Sets up a single Retrofit/OkHttp client for the app's JSON API and wraps each call in a simpler
 * callback. The constructor reads the API key and base URL from string resources and installs an
 * interceptor that adds the key and app build headers to every request. The static helpers fetch,
 * enqueue, buildUrl and defaultHeaders all go through getService, which builds the client on first
 * use and so fills the static baseUrl and apiKey. enqueue turns Retrofit results into
 * ResponseCallback calls with status sentinels, and the query helpers split and rebuild URLs for
 * callers that pass query strings separately.
 */
package com.pelnenia.pelnenia.api;

import android.net.Uri;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.raptorsrapture.R;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public class ApiClient {
    private ApiService service;
    private static ApiClient instance;

    /**
     * Static, but only the constructor fills these, so they stay null until getService has run
     * once; every helper that reads them calls getService first.
     */
    private static String  baseUrl;
    private static String apiKey;

    private ApiClient(){
        apiKey = AppDelegate.getAppContext().getString(R.string.api_key);
        baseUrl = AppDelegate.getAppContext().getString(R.string.api_url);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Level NONE means the logging interceptor records nothing, although it stays in the
        // chain.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(interceptor);
        // Both are application interceptors and run in the order added, so the headers are
        // attached after the logging interceptor has seen the request.
        builder.interceptors().add(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                Request.Builder rb = original.newBuilder();
                rb.header("x-api-key", apiKey);
                rb.header("x-app-build-android", String.valueOf(1229));

                Request request = rb.build();
                return chain.proceed(request);
            }
        });

        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        // Retrofit rejects a base URL whose path doesn't end in "/", so the api_url resource must
        // end with one for relative endpoints such as "settings" to resolve.
        Retrofit retrofit = new Retrofit.Builder().client(builder.build())
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(ApiService.class);
    }

    /**
     * The first call builds the client; later calls reuse the same ApiService.
     */
    public static ApiService getService(){
        if(instance == null) instance = new ApiClient();
        return instance.service;
    }

    public static String buildUrl(String endPoint){
        // baseUrl and apiKey are set when the client is first built.
        getService();
        return baseUrl + endPoint;
    }

    public static Call fetch(String url, Map<String, String> params, ResponseCallback callback){
        if(url == null) url = buildUrl("");
        Call<JsonElement> call = getService().fetchJson(url, params);
        enqueue(call, callback);
        return call;
    }

    public static void enqueue(Call<JsonElement> call, ResponseCallback callback){
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if(response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    // Non-2xx replies carry the raw error body and the HTTP code, so callers can
                    // tell them apart from the 0 and -1234 sentinels used below.
                    callback.onError(response.errorBody(), response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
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
                // A cancelled call or a closed socket gets no callback at all, so the caller is
                // never told the request ended; the failure is only logged below.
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
        if(url.contains("?")) return url.substring(0, url.indexOf("?"));
        return url;
    }

    /**
     * Returns null, not an empty map, when the url has no "?", so callers must check. Values come
     * back URL-decoded from Uri, and for a repeated name only the first value is kept.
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
     * Values are appended as given, without URL-encoding, and HashMap iteration order decides the
     * parameter order. Example: "u" with {limit=10, s=a} gives "u?limit=10&s=a" or
     * "u?s=a&limit=10". A null url or null params returns url unchanged.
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

    /**
     * Returns the same two headers the interceptor adds, as a fresh map; getService runs first so
     * apiKey is set.
     */
    public static Map<String, String> defaultHeaders(){
        getService();
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", apiKey);
        headers.put("x-app-build-android", String.valueOf(1229));
        return headers;
    }

    public interface ResponseCallback {
        // only called on successful response
        void onSuccess(JsonElement jsonObject);
        // called with the error body and status code, or with null and -1234 on timeout, 0 on other failures
        void onError(ResponseBody body, int status);
    }
}
