/*
 * Maps app settings rows (navigation entries, keys, URLs) between JSON, the database table and
 * typed fields. getColumnNames tells the base DatabaseModel which JSON or database columns feed
 * each field, and buildLookupClause uses the same mapping to find an existing row by name and
 * group. The static and instance finders build SQL selections on the stored field names, with
 * quoteSafe protecting the quoted values. buildAppUrl adds app and device parameters to support
 * URLs.
 */
package com.pelnenia.pelnenia.database.modelobjects;

import android.os.Build;
import android.text.Html;

import com.quavonix.database.modelobjects.DatabaseModel;
import com.quavonix.database.modelobjects.QueryParam;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.api.ApiClient;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.raptorsrapture.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Settings extends DatabaseModel {

    public String settingsGroup = null;
    public String logo = null;
    public String name = null;
    public String type = null;
    public int sortOrder = 0;
    public String url = null;

    @Override
    public DatabaseModel createModel() {

        return newInstance();
    }

    public Settings newInstance() {
        return new Settings();
    }

    /**
     * The base class's names for the field are kept, and the alternative column names are added to
     * that list.
     */
    @Override
    public List<String> getColumnNames(String key) {

        // Get the list of database column names that exist in this object for the given class variable name.
        List<String> dbColumnNames = super.getColumnNames(key);

        if (key.equals("settingsGroup")) {
            dbColumnNames.add("setting_group");
        }
        else if (key.equals("logo")) {
            dbColumnNames.add("setting_icon");
        }
        else if (key.equals("name")) {
            dbColumnNames.add("setting_name");
        }
        else if (key.equals("type")) {
            dbColumnNames.add("setting_type");
        }
        else if (key.equals("url")) {
            dbColumnNames.add("setting_value");
        }
        else if (key.equals("sortOrder")) {
            // Both spellings of the sort key column are accepted
            dbColumnNames.add("sortKey");
            dbColumnNames.add("sort_key");
        }

        return dbColumnNames;
    }

    @Override
    public String buildLookupClause(JsonObject jsonObject, String databaseTableName, List databaseColumnNameExclusions) {

        String settingName = null;
        List<String> dbColumnNames = getColumnNames("name");
        Iterator<String> it = dbColumnNames.iterator();
        // If several accepted keys are present, the last one in the list wins. The value is
        // HTML-decoded before it is quoted.
        while (it.hasNext()) {
            String param = it.next();
            if (jsonObject.has(param)) {
                JsonElement val = jsonObject.get(param);
                if (!val.isJsonNull() && val.getAsString() != null) {
                    settingName = Html.fromHtml(val.getAsString()).toString();
                }
            }
        }

        String settingGroup = null;
        dbColumnNames = getColumnNames("settingsGroup");
        it = dbColumnNames.iterator();
        while (it.hasNext()) {
            String param = it.next();
            if (jsonObject.has(param)) {
                JsonElement val = jsonObject.get(param);
                if (!val.isJsonNull() && val.getAsString() != null) {
                    settingGroup = Html.fromHtml(val.getAsString()).toString();
                }
            }
        }

        if (settingName != null && settingGroup != null) {
            return "name = \"" + quoteSafe(settingName) + "\" AND settingsGroup = \"" + quoteSafe(settingGroup) + "\"";
        }
        return null;
    }

    // Doubles quotes so a value cannot end the quoted SQL string
    private static String quoteSafe(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    public boolean isDefaultUrl() {
        // A row counts as the default when its url is exactly "1", compared case-insensitively.
        return (url != null && url.equalsIgnoreCase(getDefaultUrlValue()));
    }

    public boolean isVideoType() {
        return (type != null && type.equalsIgnoreCase(getVideoTypeValue()));
    }

    public static String getDefaultUrlValue() {
        return "1";
    }

    public static String getVideoTypeValue() {
        return "video";
    }

    public static Settings findMainNavByType(String type) {
        // type must not be null, because isEmpty is called on it directly. An empty type returns
        // null without running a query.
        if (!type.isEmpty()) {
            List<QueryParam> sortParams = Arrays.asList(new QueryParam("sortOrder", true));
            // Only "mainnav" rows are searched, and the first row by sortOrder is returned.
            String selection = "lower(settingsGroup) == \"mainnav\" AND type == \"" + quoteSafe(type) + "\"";

            Settings settings = (Settings) new Settings().findFirst(sortParams, selection);
            return settings;
        }
        return null;
    }

    public Settings findSecondaryNav() {
        // name must not be null. For example, the name "Top News" selects the group
        // "secondarynav_topnews", matched against the lowercased stored group.
        String name = this.name.replace(" ", "").toLowerCase();
        String url = this.url;

        List<QueryParam> sortParams = Arrays.asList(new QueryParam("sortOrder", true));
        String selection = "lower(settingsGroup) == \"secondarynav_" + quoteSafe(name) + "\" AND url == \"" + quoteSafe(url) + "\"";

        Settings settings = (Settings) new Settings().findFirst(sortParams, selection);
        return settings;
    }

    public static String findUrlByKey(String keyName) {
        String url = null;
        List<QueryParam> sortParams = Arrays.asList(new QueryParam("sortOrder", true));
        // Returns null when no "keys" row has that exact name.
        String selection = "lower(settingsGroup) == \"keys\" AND name == \"" + quoteSafe(keyName) + "\"";

        Settings settings = (Settings) new Settings().findFirst(sortParams, selection);
        if (settings != null) {
            url = settings.url;
        }
        return url;
    }

    public String buildAppUrl() {
        String appUrl = this.url;

        // Only URLs whose text contains "app-support", in any letter case, are rewritten. All
        // other URLs are returned unchanged.
        if (appUrl != null && appUrl.toLowerCase().contains("app-support")) {

            final String DEFAULT_PLATFORM = "Android";

            String baseUrl = ApiClient.stripQuery(appUrl);

            // If stripQuery returns null, the original URL is returned as it is.
            if (baseUrl != null) {
                Map<String, String> baseQuery = ApiClient.parseQuery(appUrl);
                Map<String, String> params = (baseQuery != null) ? baseQuery : new HashMap<>();
                // These puts overwrite any query parameters of the same name that were already in
                // the URL.
                params.put("app_name", AppDelegate.getAppContext().getString(R.string.app_name));
                params.put("app_platform", DEFAULT_PLATFORM);
                params.put("app_platform_version", "" + Build.VERSION.SDK_INT);
                params.put("app_version", "5.2.4 (1229)");

                String playerId = PushManager.getPlayerId();
                if (playerId != null) {
                    params.put("push_player_id", playerId);
                }

                Map<String, String> encodedParams = new HashMap<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    try {
                        // UTF-8 is a charset that every Java platform must support, so this
                        // exception is not thrown in practice. Only the values are encoded, not
                        // the keys.
                        encodedParams.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8"));
                    } catch (UnsupportedEncodingException cantHappen) {
                    }
                }

                appUrl = ApiClient.appendQuery(baseUrl, encodedParams);
            }
        }
        return appUrl;
    }
}
