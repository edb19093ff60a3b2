/*
 * Checks the shared API client after its static state is cleared. First, the earliest header map
 * carries the API key from the app's string resources. Second, a fetch with a null path goes to
 * the server root with the given query. freshClient nulls three static fields by reflection so
 * each half starts with no built client. The server is started before the first reset, and the
 * fetch result arrives through the callback while waitFor turns the main looper.
 */
package com.pelnenia.pelnenia;

import com.google.gson.JsonElement;
import com.pelnenia.pelnenia.api.ApiClient;
import com.pelnenia.raptorsrapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import okhttp3.ResponseBody;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /** Forgets the built client, as in a process that has made no request yet. */
    private static void freshClient() throws Exception {
        // field.set(null, null) only works because instance, baseUrl and apiKey are static; on an
        // instance field the null target would throw.
        for (String name : new String[] {"instance", "baseUrl", "apiKey"}) {
            Field field = ApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void firstUseGivesTheKeyHeaderAndANullUrlFetchesTheRoot() throws Exception {
        AppRunner.server();
        freshClient();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_key),
                ApiClient.defaultHeaders().get("x-api-key"));

        freshClient();
        // A one-element array lets the anonymous callback store the parsed body, since a captured
        // local must be effectively final.
        JsonElement[] body = { null };
        ApiClient.fetch(null, Collections.singletonMap("post_tags", "trades"), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JsonElement json) {
                body[0] = json;
            }

            @Override
            public void onError(ResponseBody errorBody, int status) {
                fail("status " + status);
            }
        });
        // waitFor runs the main looper in 20 ms steps until onSuccess has stored a body, failing
        // after ten seconds.
        AppRunner.waitFor(() -> body[0] != null, 10000);
        assertTrue(body[0].getAsJsonArray().size() > 0);
        // The server's request log holds path and query, so this entry shows the null path became
        // the root with post_tags as its only parameter.
        assertTrue(AppRunner.server().requests().contains("/?post_tags=trades"));
    }
}
