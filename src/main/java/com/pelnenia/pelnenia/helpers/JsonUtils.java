package com.pelnenia.pelnenia.helpers;

import android.text.Html;

import com.google.gson.JsonObject;

public class JsonUtils {

    /**
     * A missing or null field or a value that throws NumberFormatException yields 0, so 0 cannot
     * be told apart from absent.
     */
    public static int getInt(JsonObject element, String name){
        if (element.has(name) && !element.get(name).isJsonNull()){
            try {
                return element.get(name).getAsInt();
            }catch (NumberFormatException e){
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns null when the field is missing or null.
     */
    public static String getString(JsonObject element, String name){
        if (element.has(name) && !element.get(name).isJsonNull()){
            return element.get(name).getAsString();
        } else {
            return null;
        }
    }

    /**
     * Html.fromHtml turns markup and entities into plain text; a missing or null field returns
     * null.
     */
    public static String getHtmlString(JsonObject element, String name){
        if (element.has(name) && !element.get(name).isJsonNull()){
            String html = element.get(name).getAsString();
            if (html != null){
                html = Html.fromHtml(html).toString();
            }
            return html;
        } else {
            return null;
        }
    }
}
