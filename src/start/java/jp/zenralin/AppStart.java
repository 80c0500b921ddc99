package jp.zenralin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import apistub.ApiStub;

/**
 * Starts the app as Android does, in Robolectric (its host here), beside the API stand-in:
 * Mj2Application, then the launcher activity, then the activity it starts after its timer. Prints
 * what a user would see. Run: mvn -q test -Dtest=AppStart [-DminVersion=2.2.0]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Port 18080: WebViewActivityTest binds its own server to this same port, so only one of them
     * can run at a time.
     */
    public static HttpServer startApi(String minVersion) throws Exception {
        return ApiStub.start(18080, minVersion, Path.of("stubs/apistub/users.properties"));
    }

    /** Runs the main looper, its clock going with real time, until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // millis is wall time. Each round advances the looper clock by 20 ms and sleeps 20 ms, so
        // the clock never runs ahead of real time. With millis 0 there is exactly one 20 ms round.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is checked once more, so a success in the last round still returns
                // true.
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    /** The launcher's intent, as the home screen sends it. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the manifest declares no launcher activity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the launcher activity; returns the activity shown once its timer has started the next one. */
    public static Activity launch(Intent intent, StringBuilder log) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = start(intent, log);
        // The splash timer has 3 s to start the next activity. If it starts none, the next line
        // fails on a null intent.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
        Activity next = start(shadowOf(app).getNextStartedActivity(), log);
        // Read after the next screen is up, to show whether the splash finished itself.
        log.append("splash finished: ").append(splash.isFinishing()).append('\n');
        return next;
    }

    public static Activity start(Intent intent, StringBuilder log) throws Exception {
        // The intent must name its component explicitly, because the activity class is loaded by
        // that name.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Also delivers window focus, as a visible activity on a device receives it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        log.append("screen: ").append(type.getSimpleName()).append('\n');
        return activity;
    }

    /** What the host's WebView does for the page it was asked to load: the page starts and finishes. */
    public static void loadPage(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** The dialogs and the toast on screen. */
    public static String shown() {
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also keeps dismissed dialogs, so only those still showing are
            // listed.
            if (dialog.isShowing()) {
                out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
            }
        }
        // Only the latest toast, even after it would have left the screen.
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /**
     * Depth first. Each non-empty TextView gives "[text] ", and buttons are TextViews, so their
     * labels appear too.
     */
    private static String texts(android.view.View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void run() throws Exception {
        // 2.1.0 matches the app's own version, so no update is forced. 2.2.0 brings the
        // force-update dialog.
        HttpServer api = startApi(System.getProperty("minVersion", "2.1.0"));
        try {
            StringBuilder log = new StringBuilder("application: " + RuntimeEnvironment.getApplication().getClass().getName() + "\n");
            Intent intent = launcherIntent();
            // -Dextra.url=... and the like: the data of a notification tapped in the system tray.
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("extra.")) {
                    // "extra." is 6 characters, so "extra.url" becomes the extra "url".
                    intent.putExtra(key.substring(6), System.getProperty(key));
                }
            }
            Activity activity = launch(intent, log);
            WebView webView = activity.findViewById(R.id.main_webview);
            log.append("loads: ").append(shadowOf(webView).getLastLoadedUrl()).append('\n')
                    .append("headers: ").append(shadowOf(webView).getLastAdditionalHttpHeaders()).append('\n')
                    .append("user agent: ").append(webView.getSettings().getUserAgentString()).append('\n');
            loadPage(webView);
            // Lets API replies and delayed main-thread work land for 1.5 s before the screen is
            // read.
            idleUntil(() -> false, 1500);
            log.append(shown());
            System.out.println(log);
        } finally {
            // stop(0) frees the port at once for the next run.
            api.stop(0);
        }
    }
}
