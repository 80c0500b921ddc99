/*
 * Robolectric tests of push handling. Messages go straight into the messaging service, and posted
 * notifications are read from the shadow NotificationManager. Taps are replayed by launching from
 * the launcher intent with the push data as extras, as a tray tap delivers them. A local HTTP
 * server on port 18081 serves an image for the large-icon case. The API server from AppStart is
 * started where a finished page reaches it.
 */
package jp.zenralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jp.zenralin.activity.WebViewActivity;
import jp.zenralin.service.MyFirebaseMessagingService;

/** A push message, and the app opened from a push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a RemoteMessage from alternating keys and values, so ("url", "x") puts x under url.
     * An odd count throws on the missing last value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> posted() {
        // Reads what the app posted, through the shadow of the system NotificationManager.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static WebView web(WebViewActivity a) {
        return a.findViewById(R.id.main_webview);
    }

    /**
     * Extras come in key and value pairs like message's. launch goes through the splash, so the
     * returned activity is the main screen the splash started.
     */
    private WebViewActivity openFromTray(String... extras) throws Exception {
        Intent tap = AppStart.launcherIntent();
        for (int i = 0; i < extras.length; i += 2) {
            tap.putExtra(extras[i], extras[i + 1]);
        }
        return (WebViewActivity) AppStart.launch(tap, new StringBuilder());
    }

    @Test
    public void messagePostsANotificationWhoseTapOpensThatMessagesUrl() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // This first message uses the gcm.n keys of a notification payload; the second uses plain
        // title and body keys. Both forms must end up as the notification's title and text.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Sale", "gcm.n.body", "Today only", "url", "https://example.com/1"));
        Notification first = posted().get(0);
        assertEquals(app.getString(R.string.notification_channel_name), first.getChannelId());
        assertEquals("Sale", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Today only", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onMessageReceived(message("title", "News", "body", "Read it", "url", "https://example.com/2"));
        Notification second = posted().get(0);
        assertEquals("News", second.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the PendingIntent only records the started activity on the application shadow,
        // so the test builds the activity from that intent itself.
        second.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        assertEquals("https://example.com/2", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void imageUrlBecomesTheLargeIcon() throws Exception {
        // The icon is read by a path relative to the module, so the test must run with the module
        // directory as its working directory.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/drawable/mj_app_icon.png"));
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 18081), 0);
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            // Picasso takes its context from this provider, so the provider is created by hand
            // before the service uses Picasso.
            Robolectric.setupContentProvider(PicassoProvider.class);
            Robolectric.setupService(MyFirebaseMessagingService.class)
                    .onMessageReceived(message("body", "With image", "image-url", "http://localhost:18081/a.png"));
            // A zero-length wait still runs the work already queued on the main looper, so the
            // image request can begin.
            AppStart.idleUntil(() -> false, 0);
            System.gc();
            // The notification appears only once the image has been fetched, so the test polls for
            // up to 10 seconds.
            assertTrue(AppStart.idleUntil(() -> !posted().isEmpty(), 10000));
            assertNotNull(posted().get(0).getLargeIcon());
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void newTokenReachesThePage() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // A new token is pushed into the open page as a call to window.callbackNativeApp with the
        // platform and the token, so an activity must exist first.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals("window.callbackNativeApp('firebaseDeviceInfo', {\"platform\":\"google\",\"pushToken\":\"token-1\"});",
                shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void pushWithTheConfirmFlagAsksFirstAndOkLoadsItsUrl() throws Exception {
        // The relative url news/1 is appended to the site url from the resources, and is_confirm 1
        // makes the app ask first using the push's title and body.
        WebViewActivity a = openFromTray("url", "news/1", "title", "News", "body", "Read it", "is_confirm", "1", "notification_id", "n1");
        AppStart.idleUntil(() -> false, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("Read it", shadowOf(dialog).getMessage().toString());
        // The push's url is loaded only after OK is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> false, 0);
        assertEquals(a.getString(R.string.url) + "news/1", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void pushWithoutTheConfirmFlagLoadsItsUrlAtOnceAndLogsTheDisplay() throws Exception {
        // The API server is started because a finished page sends requests to it.
        HttpServer api = AppStart.startApi("2.1.0");
        try {
            WebViewActivity a = openFromTray("url", "https://example.com/news/2", "notification_id", "n2");
            assertEquals("https://example.com/news/2", shadowOf(web(a)).getLastLoadedUrl());
            // loadPage replays the page start and finish. The display event, logged as
            // logEvent:push_display_success under the Firebase tag, must follow.
            AppStart.loadPage(web(a));
            assertTrue(ShadowLog.getLogsForTag("Firebase").stream().anyMatch(log -> log.msg.equals("logEvent:push_display_success")));
        } finally {
            api.stop(0);
        }
    }
}
