package com.pelnenia.pelnenia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SettingsSyncTest {

    @Test
    public void secondLoadUpdatesRowsInPlaceAndRemovesStaleOnes() throws Exception {
        AppRunner.launch(AppRunner.launcherIntent());
        String base = AppRunner.server().baseUrl();

        // Every column is read under the name the server sends.
        Settings topNews = find("mainnav", "Top News");
        assertEquals(base + "feed/news", topNews.url);
        assertEquals("feed", topNews.type);
        assertEquals(1, topNews.sortOrder);
        assertEquals(base + "img/ce1141.png?w=64&h=64", topNews.logo);
        assertNotNull(find("secondarynav_topnews", "Opinion"));
        int rowCount = all().size();

        File file = new File(AppRunner.dataDir, "settings.json");
        String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            JsonArray tree = JsonParser.parseString(original).getAsJsonArray();
            JsonObject navigation = tree.get(0).getAsJsonObject().getAsJsonObject("navigation");
            navigation.getAsJsonObject("mainnav").getAsJsonObject("top_news")
                    .addProperty("setting_value", "{base}feed/opinion");
            navigation.getAsJsonObject("secondarynav_topnews").remove("opinion");
            Files.write(file.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));

            reloadSettings();

            Settings updated = find("mainnav", "Top News");
            assertEquals(topNews.id, updated.id);
            assertEquals(base + "feed/opinion", updated.url);
            assertNull(find("secondarynav_topnews", "Opinion"));
            assertEquals(rowCount - 1, all().size());
        } finally {
            Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reloadSettings() {
        final boolean[] loaded = { false };
        WebServiceHelper.getInstance().loadSettings(new WebServiceHelper.SettingsCallback() {
            @Override
            public void onSettingsLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onFailure(boolean timeout) {
                fail("settings load failed");
            }
        });
        AppRunner.waitFor(() -> loaded[0], 20000);
    }

    private static List<Settings> all() {
        return new Settings().query(null, null);
    }

    private static Settings find(String group, String name) {
        for (Settings setting : all()) {
            if (group.equals(setting.settingsGroup) && name.equals(setting.name)) {
                return setting;
            }
        }
        return null;
    }
}
