/*
 * Retrofit service with one GET whose full URL and query map are supplied per call.
 */
package com.pelnenia.pelnenia.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import com.google.gson.JsonElement;

import java.util.Map;

public interface ApiService {
    @GET
    Call<JsonElement> fetchJson(@Url String url, @QueryMap Map<String, String> queryParams);
}
