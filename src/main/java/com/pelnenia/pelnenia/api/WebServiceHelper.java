/*
 * Loads app settings and article lists from the web API and hands the results to caller callbacks.
 * Settings are fetched, flattened from nested groups into one array, saved through Settings,
 * pruned of rows the server no longer returns, and then announced with a local broadcast. Article
 * lists come from two routes that each keep one in-flight call: the video route (videoCall), whose
 * URL comes from the saved settings, and the query/settings route (queryCall). When a call is
 * already running, a new load is handed to UiHandler with a cancel hook for it. Both routes parse
 * replies into date-sorted Posts, report timing to Analytics, and send failures through
 * handleError.
 */
package com.pelnenia.pelnenia.api;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quavonix.helpers.UiHandler;
import com.quavonix.database.modelobjects.ModelRepository;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class WebServiceHelper {
    private static WebServiceHelper instance;

    /**
     * Set to true only after a successful settings save, and only after the settings callback has
     * already run.
     */
    public boolean settingsLoaded;
    /**
     * Refreshed from the "mobile_byline" setting after each settings load and passed to
     * Post.parsePosts for every article list.
     */
    public String byline;

    /**
     * Each field holds the latest running call for its route and is cleared when that call reports
     * success or error.
     */
    private Call queryCall;
    private Call videoCall;

    private WebServiceHelper(){
        settingsLoaded = false;
        byline = null;
    }

    public static WebServiceHelper getInstance(){
        if(instance == null){
            instance = new WebServiceHelper();
        }
        return instance;
    }

    /// Loads Settings

    public String buildSettingsUrl(){
        // The settings path is the base URL plus "settings", so the build value normally goes on
        // as the first query parameter.
        String url = getSettingsPath();
        if(!url.contains("?")){
            url += "?app_build_android=" + String.valueOf(1229);
        } else {
            url += "&app_build_android=" + String.valueOf(1229);
        }
        return url;
    }

    private String getSettingsPath(){
        return ApiClient.buildUrl("settings");
    }

    public void loadSettings(final SettingsCallback callback){
        final Date startTime = new Date();

        Map<String, String> params = new HashMap<>();
        // The same build value buildSettingsUrl puts in the query string, sent here through the
        // QueryMap instead.
        params.put("app_build_android", String.valueOf(1229));

        ApiClient.enqueue(ApiClient.getService().fetchJson(getSettingsPath(), params), new ApiClient.ResponseCallback(){

            @Override
            public void onSuccess(JsonElement jsonObject) {
                // Taken before the database save, so logTiming counts the save under system time
                // and not API time.
                final Date finishedLoad = new Date();
                JsonArray settingsArray = new JsonArray();
                // Walks array → object → group → group → setting and keeps only setting objects at
                // the fourth level; any non-object value at any level is skipped. Example:
                // [{"a":{"nav":{"home":{"url":"x"}}}}] yields one element
                // {"url":"x","setting_group":"nav"}. A non-array reply leaves the array empty.
                if(jsonObject.isJsonArray()){
                    for(JsonElement topElement : jsonObject.getAsJsonArray()){
                        if(topElement.isJsonObject()){
                            for(Map.Entry<String, JsonElement> firstGroup : topElement.getAsJsonObject().entrySet()){
                                if(firstGroup.getValue().isJsonObject()){
                                    for(Map.Entry<String, JsonElement> secondGroup : firstGroup.getValue().getAsJsonObject().entrySet()){
                                        if(secondGroup.getValue().isJsonObject()){
                                            for(Map.Entry<String, JsonElement> setting : secondGroup.getValue().getAsJsonObject().entrySet()){
                                                if(setting.getValue().isJsonObject()){
                                                    JsonObject settingElement =
                                                            setting.getValue().getAsJsonObject();
                                                    // Adds the property to the parsed setting object
                                                    // itself, tagging it with its second-level group
                                                    // key.
                                                    settingElement.addProperty("setting_group",
                                                            secondGroup.getKey());
                                                    settingsArray.add(settingElement);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                new Settings().saveArray(settingsArray, null, new ModelRepository.Completion(){

                    @Override
                    public void onResult(List<Object> ids) {
                        // null: the save failed and was rolled back
                        if(ids == null) {
                            handleError("Load Settings", null, 0, callback);
                            return;
                        }
                        // Deletes every stored setting whose primary key isn't among the ids just
                        // saved, so the table ends up holding only what this reply contained.
                        String predicate = new Settings().getPrimaryKey() + " NOT IN (" + joinIds(ids) + ")";
                        new Settings().deleteWhere(predicate);

                        // Looked up after the save and prune, so it reads the new data.
                        byline = Settings.findUrlByKey("mobile_byline");

                        // The callback runs before settingsLoaded turns true and before the
                        // broadcast, so code inside it still sees settingsLoaded as false.
                        if(callback != null) callback.onSettingsLoaded();
                        settingsLoaded = true;
                        LocalBroadcastManager.getInstance(AppDelegate.getAppContext()).sendBroadcast(new Intent("SettingsUpdatedNotification"));

                        logTiming("Load Settings", startTime, finishedLoad);
                    }
                });
            }

            @Override
            public void onError(ResponseBody body, int status) {
                handleError("Load Settings", body, status, callback);
            }
        });
    }

    /**
     * Joins ids with commas, using each id's string form: [3, 7, 9] gives "3,7,9", and an empty
     * list gives "".
     */
    private String joinIds(List<Object> ids){
        String idsString = "";
        boolean isFirst = true;
        for(Object id : ids){
            if(!isFirst){
                idsString += ",";
            } else {
                isFirst = false;
            }
            idsString += id;
        }
        return idsString;
    }

    public String buildSearchUrl(int limit, String tags){
        // Returns null when no video URL is stored, because appendQuery passes a null url straight
        // through.
        return appendParams(searchParams(limit, tags));
    }

    public void loadSearchArticles(int limit, String tags, ApiCallback callback){
        final Date startTime = new Date();

        Map<String, Object> meta = new HashMap<>();
        meta.put("StartLoad", startTime);
        meta.put("Action", "Load Articles Query");

        fetchWithParams(searchParams(limit, tags), meta, callback);
    }

    private Map<String, String> searchParams(int limit, String tags){
        Map<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(limit));
        // tags must not be null; an empty string leaves out the "s" parameter.
        if(!tags.isEmpty()) {
            params.put("s", tags);
        }
        return params;
    }

    private String getVideoUrl(){
        // Yields null when there is no main-nav entry of the video type or its url is empty.
        Settings entry = Settings.findMainNavByType(Settings.getVideoTypeValue());
        if(entry != null && entry.url != null && !entry.url.isEmpty()){
            return entry.url;
        }
        return null;
    }

    private String appendParams(Map<String, String> params){
        return ApiClient.appendQuery(getVideoUrl(), params);
    }

    private void fetchWithParams(Map<String, String> params, Map<String, Object> meta, final ApiCallback callback){
        String url = getVideoUrl();
        // With no video URL configured, the caller gets an empty list, not a failure.
        if(url == null){
            if(callback != null) callback.onArticles(new ArrayList<Post>());
            return;
        }
        String coreUrl = ApiClient.stripQuery(url);
        if(coreUrl == null){
            if(callback != null) callback.onFailure(false);
            return;
        }
        // Parameters given by the caller override same-named ones from the stored URL. Example:
        // "v?limit=5&cat=2" with {limit=20, s=x} is sent to "v" with limit=20, cat=2, s=x.
        Map<String, String> originalParams = ApiClient.parseQuery(url);
        // a url without a query string yields no map
        if(originalParams == null) originalParams = new HashMap<>();
        originalParams.putAll(params);
        dispatchLoad(coreUrl, originalParams, meta, callback);
    }

    private void dispatchLoad(final String url, final Map<String, String> params, final Map<String, Object> meta, final ApiCallback callback){
        // While a video call is still running, the new load is handed to UiHandler as a task whose
        // cancel hook cancels that running call.
        if(videoCall != null){
            UiHandler.post(new UiHandler.UiTask() {
                @Override
                public void run() {
                    loadArticles(url, params, meta, callback);
                }

                @Override
                public void cancel() {
                    if(videoCall != null) videoCall.cancel();
                }
            });
        } else {
            loadArticles(url, params, meta, callback);
        }
    }

    private void loadArticles(String url, Map<String, String> params, final Map<String, Object> meta, final ApiCallback callback){
        // The new call replaces any earlier one in videoCall. Because ApiClient.enqueue gives no
        // callback for a cancelled or socket-closed failure, the field can keep pointing at such a
        // call.
        videoCall = ApiClient.fetch(url, params, new ApiClient.ResponseCallback(){

            @Override
            public void onSuccess(JsonElement jsonObject) {
                videoCall = null;
                Date endTime = new Date();
                List<Post> posts;
                // A null or non-array body gives an empty list, which still goes to onArticles as
                // a success.
                if(jsonObject != null && jsonObject.isJsonArray()) {
                    posts = Post.parsePosts(jsonObject.getAsJsonArray(), byline);
                    Collections.sort(posts, new Post.PostDateComparator());
                } else {
                    posts = new ArrayList<>();
                }

                Date startTime = (Date)meta.get("StartLoad");
                logTiming((String)meta.get("Action"), startTime, endTime);
                if(callback != null)
                    callback.onArticles(posts);
            }

            @Override
            public void onError(ResponseBody body, int status) {
                videoCall = null;
                handleError((String)meta.get("Action"), body, status, callback);
            }
        });
    }

    /// Load Articles

    public String buildLimitUrl(int limit, Settings menuSetting){
        // Returns null when the setting has no url; otherwise adds limit with "?" or "&",
        // depending on whether the url already has a query. Example: "feed?cat=2" with limit 10
        // gives "feed?cat=2&limit=10".
        if(menuSetting != null && menuSetting.url != null && !menuSetting.url.isEmpty()) {
            String url = menuSetting.url;
            if(!url.contains("?")) {
                url += "?limit=" + String.valueOf(limit);
            } else {
                url += "&limit=" + String.valueOf(limit);
            }
            return url;
        }
        return null;
    }

    public String buildQueryUrl(int limit, String tags){
        // Base URL with limit and post_tags appended, in HashMap order and without encoding.
        return buildArticlesUrl(queryParams(limit, tags));
    }

    public void loadArticlesBySettings(int limit, Settings settings, final ApiCallback callback){
        final Date startTime = new Date();

        Map<String, String> params = new HashMap<>();

        // settings and its url must not be null. Query parameters in the url are moved into the
        // map, so the request goes to the bare path.
        String url = settings.url;
        if(url.contains("?")){
            String coreUrl = url.substring(0, url.indexOf("?"));
            Uri uri = Uri.parse(url);
            Set<String> queryParams = uri.getQueryParameterNames();
            for(String param : queryParams){
                params.put(param, uri.getQueryParameter(param));
            }
            url = coreUrl;
        }
        // Put after the parsed parameters, so it overrides any limit already in the settings url.
        params.put("limit", String.valueOf(limit));

        final Map<String, Object> meta = new HashMap<>();
        meta.put("StartLoad", startTime);
        meta.put("Action", "Load Articles Setting");
        
        dispatchQuery(url, params, meta, callback);
    }

    public void loadArticlesByQuery(int limit, String tags, final ApiCallback callback){
        final Date startTime = new Date();

        Map<String, Object> meta = new HashMap<>();
        meta.put("StartLoad", startTime);
        meta.put("Action", "Load Articles Query");

        // Queries go to the base URL itself, with post_tags and limit as query parameters.
        dispatchQuery(ApiClient.buildUrl(""), queryParams(limit, tags), meta, callback);
    }

    private Map<String, String> queryParams(int limit, String tags){
        Map<String, String> params = new HashMap<>();
        params.put("limit", String.valueOf(limit));
        // tags is put in as given, with no empty check, unlike searchParams.
        params.put("post_tags", tags);
        return params;
    }

    private String getArticlesPath(){
        return ApiClient.buildUrl("");
    }

    private String buildArticlesUrl(Map<String, String> params){
        return ApiClient.appendQuery(getArticlesPath(), params);
    }

    private void dispatchQuery(final String url, final Map<String, String> params, final Map<String, Object> meta, final ApiCallback callback){
        // Same hand-off as dispatchLoad, but it tracks queryCall, so a query load and a video load
        // never cancel each other.
        if(queryCall != null){
            UiHandler.post(new UiHandler.UiTask() {
                @Override
                public void run() {
                    queryArticles(url, params, meta, callback);
                }

                @Override
                public void cancel() {
                    if(queryCall != null) queryCall.cancel();
                }
            });
        } else {
            queryArticles(url, params, meta, callback);
        }
    }

    private void queryArticles(String url, Map<String, String> params, final Map<String, Object> meta, final ApiCallback callback){

        // The new call replaces any earlier one in queryCall; a cancelled or socket-closed failure
        // leaves the field set, because no callback comes back.
        queryCall = ApiClient.fetch(url, params, new ApiClient.ResponseCallback(){

            @Override
            public void onSuccess(JsonElement jsonObject) {
                queryCall = null;
                Date endTime = new Date();
                List<Post> posts;
                // A null or non-array body gives an empty list, which still goes to onArticles as
                // a success.
                if(jsonObject != null && jsonObject.isJsonArray()) {
                    posts = Post.parsePosts(jsonObject.getAsJsonArray(), byline);
                    Collections.sort(posts, new Post.PostDateComparator());
                } else {
                    posts = new ArrayList<>();
                }

                Date startTime = (Date)meta.get("StartLoad");
                logTiming((String)meta.get("Action"), startTime, endTime);
                if(callback != null)
                    callback.onArticles(posts);

            }

            @Override
            public void onError(ResponseBody body, int status) {
                queryCall = null;
                handleError((String)meta.get("Action"), body, status, callback);
            }
        });
    }

    /// Analytics

    private void logTiming(String action, Date startTime, Date endTime){
        // Reports three durations. Example: start at 0 ms, reply at 400 ms and now 450 ms gives
        // API 400, system 50 and total 450; system time covers parsing or the settings save after
        // the reply.
        Analytics.trackEvent("WebService", action, "API Time Millieconds", endTime.getTime() - startTime.getTime());
        Analytics.trackEvent("WebService", action, "System Time Milliseconds", new Date().getTime() - endTime.getTime());
        Analytics.trackEvent("WebService", action, "Total Time Milliseconds", new Date().getTime() - startTime.getTime());
    }

    /// Shared Errors Handling

    private void handleError(String action, ResponseBody body, int status, ErrorCallback callback){
        // The body is only logged when present, which is the HTTP-error case; timeouts and other
        // failures arrive with a null body.
        if(body != null){
            Log.e("WebServiceHelper", action + ": " + Integer.toString(status) + " " + body);
        }
        // -1234 is the status ApiClient.enqueue sends for a socket timeout; HTTP errors and status
        // 0 both count as non-timeout failures.
        boolean timeout = status == -1234;
        if(callback != null) callback.onFailure(timeout);
    }

    public interface SettingsCallback extends ErrorCallback {
        void onSettingsLoaded();
    }

    public interface ApiCallback extends ErrorCallback {
        void onArticles(List<Post> posts);
    }

    /**
     * Shared failure hook for both settings and article callbacks, so handleError can serve either
     * kind.
     */
    public interface ErrorCallback {
        void onFailure(boolean timeout);
    }
}
