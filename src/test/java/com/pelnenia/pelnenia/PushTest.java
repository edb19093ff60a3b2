/*
 * Checks the push path under Robolectric: OneSignal preferences saved on an earlier install are
 * read on start, an opened notification opens its article in the pager, and received pushes either
 * post a notification or arm the rate-app prompt. receive is static because RatePromptTest uses it
 * too. Steps run in one test because later checks rely on the started activity and on the
 * notification count built up earlier.
 */
package com.pelnenia.pelnenia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OneSignal;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.article.ArticlePagerFragment;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.pelnenia.push.PushManager;
import com.pelnenia.pelnenia.push.PushNotificationExtender;
import com.pelnenia.raptorsrapture.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Hands a push to the app's extender service the way the OneSignal stand-in receives one. */
    static void receive(String additionalData) {
        // The given JSON goes under custom.a; title and alert become the posted notification's
        // title and text.
        Intent push = new Intent().putExtra(NotificationExtenderService.EXTRA_JSON_PAYLOAD,
                "{\"title\":\"Breaking\",\"alert\":\"Trade done\",\"custom\":{\"a\":" + additionalData + "}}");
        // Creates the extender service with the push intent and runs one start command with flags
        // 0 and start id 1.
        Robolectric.buildService(PushNotificationExtender.class, push).create().startCommand(0, 1);
    }

    @Test
    public void startLoadsTagsOpenedPushOpensArticleAndReceivedPushIsPosted() throws Exception {
        // An install that registered before and subscribed to the notifications channel.
        RuntimeEnvironment.getApplication().getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit()
                .putString("player_id", "player-1").putString("tags.player-1", "{\"news_alerts\":\"1\"}").commit();
        ActivityController<LeftMenuActivity> controller = AppRunner.launch(AppRunner.launcherIntent());
        LeftMenuActivity activity = controller.get();
        assertEquals("player-1", PushManager.getPlayerId());
        ListView settings = SettingsScreenTest.openSettings(activity);
        // The first settings row's switch follows the saved news_alerts tag.
        assertTrue(((Switch) settings.getChildAt(0).findViewById(R.id.cell_notification_switch)).isChecked());

        JSONObject data = new JSONObject("{\"blog_id\":\"417\",\"post_id\":\"1003\",\"post_key\":\"rr1003\","
                + "\"permalink\":\"https://example.com/p\",\"alert\":\"Rookie news\",\"title\":\"Other\"}");
        assertTrue(OneSignal.handleNotificationOpened(data));
        // Opening the notification starts LeftMenuActivity with the whole payload in the
        // "com.push.Data" extra.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LeftMenuActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(data.toString(), opened.getStringExtra("com.push.Data"));
        // Delivering the intent to the running activity puts an article pager on top.
        controller.newIntent(opened);
        AppRunner.idle(500);
        ArticlePagerFragment pager = (ArticlePagerFragment) SettingsScreenTest.top(activity);
        Post article = pager.articles.get(0);
        assertEquals(417, article.blogId);
        assertEquals(1003, article.postId);
        assertEquals("https://example.com/p", article.permalink);
        // The article's title is taken from "alert", not from "title".
        assertEquals("Rookie news", article.postTitle);
        WebView web = pager.getView().findViewById(R.id.article_web);
        // The web view loads the post page built from post_key under the server's base URL.
        assertEquals(AppRunner.server().baseUrl() + "post/rr1003/", shadowOf(web).getLastLoadedUrl());

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        receive("{\"post_key\":\"rr1003\"}");
        assertEquals(1, notifications.size());
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("Breaking", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Trade done", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the low 24 bits are compared, so the colour's alpha is ignored.
        assertEquals(0xCE1141, posted.color & 0xFFFFFF);

        assertFalse(AppSettings.isShowRateAppScreen());
        // A rate push, here with "TRUE" in capitals, posts no notification, so the count stays at
        // 1, and arms the rate-app prompt.
        receive("{\"rate\":\"TRUE\"}");
        assertEquals(1, notifications.size());
        assertTrue(AppSettings.isShowRateAppScreen());
    }
}
