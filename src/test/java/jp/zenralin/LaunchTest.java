/*
 * Robolectric tests of start-up, each building activities from the launcher intent with AppStart
 * helpers. They check the splash-to-main handover and the headers and user agent given to the
 * WebView. They also check that leaving the splash early starts nothing, and that a stored session
 * cookie is put back into the cookie manager.
 */
package jp.zenralin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import jp.zenralin.activity.SplashActivity;
import jp.zenralin.activity.WebViewActivity;
import jp.zenralin.model.User;

/** Launch and the main screen, started as AppStart starts the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenMainScreenLoadingTheSiteWithAppHeaders() throws Exception {
        Mj2Application app = (Mj2Application) RuntimeEnvironment.getApplication();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        StringBuilder log = new StringBuilder();
        // launch starts the splash and waits up to 3000 ms for its timer to start the next
        // activity. It then builds that activity and logs whether the splash is finishing.
        Activity main = AppStart.launch(AppStart.launcherIntent(), log);

        assertTrue(log.toString(), log.toString().contains("screen: SplashActivity\nscreen: WebViewActivity\nsplash finished: true"));
        assertTrue(main instanceof WebViewActivity);
        // Masking with the flag checks only that SINGLE_TOP is set, whatever other flags the
        // splash adds.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getIntent().getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertFalse(app.mIsInit);
        // The scale is the view width over 1080, so a 540-pixel width gives 0.5; the tolerance
        // covers float rounding.
        assertEquals(app.mViewWidth / 1080f, app.mWidthScale, 0.0001f);

        WebView webView = main.findViewById(R.id.main_webview);
        assertEquals(main.getString(R.string.url), shadowOf(webView).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(webView).getLastAdditionalHttpHeaders();
        // The value is the app name and version joined by a slash, and the same token ends the
        // user agent checked below.
        assertEquals("zenralin/2.1.0", headers.get("X-MACHICON-APP-INFO"));
        assertEquals("Android", headers.get("X-MACHICON-APP-USER-OS"));
        assertNotNull(headers.get("X-MACHICON-APP-USER-DEVICE"));
        assertNotNull(headers.get("X-MACHICON-APP-USER-OS-VERSION"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" zenralin/2.1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
    }

    @Test
    public void splashLeftWithBackWithinItsSecondStartsNothing() throws Exception {
        // setup runs create, start and resume, so the splash's timer is already running when back
        // is pressed.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppStart.launcherIntent()).setup();
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Running the looper for 1.5 s would fire any timer the splash left behind, and none of
        // them may start an activity.
        AppStart.idleUntil(() -> false, 1500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void storedSessionCookieIsRestoredAtStartWhenItComesFirst() throws Exception {
        // The session cookie comes first in the stored string, which is the case the test name
        // covers. Starting the splash activity alone must restore it.
        new User(RuntimeEnvironment.getApplication()).setCookieData("_mj_session=abc; other=1");
        Activity splash = AppStart.start(AppStart.launcherIntent(), new StringBuilder());
        String cookies = CookieManager.getInstance().getCookie(splash.getString(R.string.url));
        assertTrue(String.valueOf(cookies), cookies != null && cookies.contains("_mj_session=abc"));
    }
}
