/*
 * Checks how entries in settings.json become Settings rows. One test edits the JSON tree and
 * reloads, expecting the edited row to keep its id and the deleted entry's row to go. Another
 * feeds a file whose save throws and expects the table unchanged and the load reported as failed,
 * then passes saveArray a mixed array. Boxed checks the primary value, toString and column
 * defaults that boxed and Date fields give. reloadSettings turns the asynchronous load into a
 * boolean, and all and find query the whole table.
 */
package com.pelnenia.pelnenia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.quavonix.database.modelobjects.DatabaseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;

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
        // The row count is kept so the reload can be shown to remove exactly one row.
        int rowCount = all().size();

        File file = new File(AppRunner.dataDir, "settings.json");
        String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            JsonArray tree = JsonParser.parseString(original).getAsJsonArray();
            JsonObject navigation = tree.get(0).getAsJsonObject().getAsJsonObject("navigation");
            navigation.getAsJsonObject("mainnav").getAsJsonObject("top_news")
                    .addProperty("setting_value", "{base}feed/opinion");
            // The Opinion entry is deleted from the file, so its row must be gone after the
            // reload.
            navigation.getAsJsonObject("secondarynav_topnews").remove("opinion");
            Files.write(file.toPath(), tree.toString().getBytes(StandardCharsets.UTF_8));

            assertTrue(reloadSettings());

            Settings updated = find("mainnav", "Top News");
            // An unchanged id shows the row was updated in place rather than deleted and inserted
            // again.
            assertEquals(topNews.id, updated.id);
            assertEquals(base + "feed/opinion", updated.url);
            assertNull(find("secondarynav_topnews", "Opinion"));
            assertEquals(rowCount - 1, all().size());
        } finally {
            Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aSaveThatThrowsIsRolledBackAndReportedAndMixedArraysStillSave() throws Exception {
        AppRunner.launch(AppRunner.launcherIntent());
        int rowCount = all().size();
        File file = new File(AppRunner.dataDir, "settings.json");
        String original = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            // The first replace adds a sortKey whose value is a string next to sort_key 2. The
            // second changes Top News's URL. The save must fail as a whole, so even the URL change
            // is not kept.
            String broken = original.replace("\"sort_key\": 2", "\"sortKey\": \"second\", \"sort_key\": 2")
                    .replace("{base}feed/news\"", "{base}feed/opinion\"");
            Files.write(file.toPath(), broken.getBytes(StandardCharsets.UTF_8));
            assertFalse(reloadSettings());
            assertEquals(rowCount, all().size());
            assertEquals(AppRunner.server().baseUrl() + "feed/news", find("mainnav", "Top News").url);
        } finally {
            Files.write(file.toPath(), original.getBytes(StandardCharsets.UTF_8));
        }
        // Reloading with the restored file must succeed, so the saveArray step starts from the
        // full saved table.
        assertTrue(reloadSettings());

        List<?>[] saved = { null };
        // Only the object in the array is saved. The callback receives the ids of saved rows, here
        // the existing Opinion row's id, and the unchanged count shows it matched that row instead
        // of adding one.
        new Settings().saveArray(JsonParser.parseString("[\"x\", {\"setting_group\": \"secondarynav_topnews\","
                + " \"setting_name\": \"Opinion\"}]").getAsJsonArray(), null, ids -> saved[0] = ids);
        AppRunner.waitFor(() -> saved[0] != null, 5000);
        assertEquals(Arrays.asList(find("secondarynav_topnews", "Opinion").id), saved[0]);
        assertEquals(rowCount, all().size());
    }

    /** A model whose column values are boxed or dates; each is its column's default. */
    public static class Boxed extends DatabaseModel {
        public Integer boxedId = 7;
        public Integer number = 3;
        public Boolean flag = true;
        public Long big = 4L;
        public Double ratio = 0.5;
        public Float part = 0.25f;
        public Date stamp = new Date(1000);

        @Override
        public DatabaseModel createModel() {
            return new Boxed();
        }
    }

    @Test
    public void boxedAndDateFieldsGiveTheirValuesAndColumnDefaults() {
        Boxed model = new Boxed();
        assertEquals(7, model.getPrimaryValue());
        assertTrue(model.toString(), model.toString().contains("\nflag = true\nnumber = 3\npart = 0.25"));
        try (SQLiteDatabase database = SQLiteDatabase.create(null)) {
            model.createTable(database);
            // boxedId reads back 1 rather than 7, as the first row's key. flag true is stored as
            // 1, and the Date as its millis, 1000.
            database.execSQL("INSERT INTO Boxed DEFAULT VALUES");
            Cursor row = database.rawQuery("SELECT boxedId, number, flag, big, ratio, part, stamp FROM Boxed", null);
            assertTrue(row.moveToFirst());
            assertEquals(Arrays.asList(1L, 3L, 1L, 4.0, 0.5, 0.25, 1000.0), Arrays.asList(row.getLong(0), row.getLong(1),
                    row.getLong(2), row.getDouble(3), row.getDouble(4), row.getDouble(5), row.getDouble(6)));
            row.close();
        }
    }

    /** Loads the settings again; true once they are saved, false when the load fails. */
    private static boolean reloadSettings() {
        // The one-element array lets the callbacks set the result; it stays null until one of them
        // runs.
        final Boolean[] loaded = { null };
        WebServiceHelper.getInstance().loadSettings(new WebServiceHelper.SettingsCallback() {
            @Override
            public void onSettingsLoaded() {
                loaded[0] = true;
            }

            @Override
            public void onFailure(boolean timeout) {
                loaded[0] = false;
            }
        });
        AppRunner.waitFor(() -> loaded[0] != null, 20000);
        return loaded[0];
    }

    private static List<Settings> all() {
        return new Settings().query(null, null);
    }

    /**
     * Scans every row and returns the first one with both group and name equal, or null when none
     * matches.
     */
    private static Settings find(String group, String name) {
        for (Settings setting : all()) {
            if (group.equals(setting.settingsGroup) && name.equals(setting.name)) {
                return setting;
            }
        }
        return null;
    }
}
