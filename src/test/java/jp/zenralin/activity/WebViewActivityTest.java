package jp.zenralin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import jp.zenralin.AppStart;
import jp.zenralin.R;
import jp.zenralin.fragment.NetworkErrorFragment;
import jp.zenralin.model.User;

/** The jobs of WebViewActivity and BaseActivity, each through the activity as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private HttpServer api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop(0);
        }
    }

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.main_webview);
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    private static <T extends Fragment> T dialog(WebViewActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static String accessCode(WebViewActivity a) {
        NetworkErrorFragment f = dialog(a, NetworkErrorFragment.class);
        return f == null ? null : ((TextView) f.requireView().findViewById(R.id.accessCode)).getText().toString();
    }

    private static void idle(long millis) throws InterruptedException {
        AppStart.idleUntil(() -> false, millis);
    }

    private static void finish(Activity a, String url) {
        client(a).onPageStarted(web(a), url, null);
        client(a).onPageFinished(web(a), url);
    }

    private static Object js(Activity a, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface("Android");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void finishedPageStoresCookieAndStartUrlAndFetchesUserDataAfterSignIn() throws Exception {
        api = AppStart.startApi("2.1.0");
        WebViewActivity a = open(new Intent());
        String site = a.getString(R.string.url);
        CookieManager.getInstance().setCookie(site, "_mj_session=demo-session-1");
        User user = new User(a);
        finish(a, site + "mypage");
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));
        assertEquals("1990-06-15", user.getString("born"));
        assertEquals(site + "mypage", user.getStartUrl());
        assertTrue(user.getCookieData().contains("_mj_session=demo-session-1"));

        user.set("nickname", "");
        finish(a, site + "other");
        idle(500);
        assertEquals("", user.getString("nickname"));
        client(a).onPageStarted(web(a), site + "accounts/callback", null);
        client(a).onPageFinished(web(a), site + "top");
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));

        user.set("nickname", "");
        js(a, "reloadUserData");
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));

        CookieManager.getInstance().setCookie(site, "other=1");
        client(a).onPageStarted(web(a), site + "accounts/sign_out", null);
        assertFalse(CookieManager.getInstance().getCookie(site).contains("other=1"));
    }

    @Test
    public void versionBelowMinimumShowsForceUpdateWhoseButtonOpensTheStore() throws Exception {
        api = AppStart.startApi("2.2.0");
        WebViewActivity a = open(new Intent());
        finish(a, a.getString(R.string.url));
        assertTrue(AppStart.idleUntil(() -> a.getFragmentManager().findFragmentByTag("showForceUpdate") != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(a.getString(R.string.store_url), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedVersionCheckOpensNetworkErrorWithStatusOrMinus998WithoutResponse() throws Exception {
        api = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        api.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        api.start();
        WebViewActivity a = open(new Intent());
        String site = a.getString(R.string.url);
        finish(a, site);
        assertTrue(AppStart.idleUntil(() -> accessCode(a) != null, 5000));
        assertTrue(accessCode(a), accessCode(a).endsWith("6 500"));

        api.stop(0);
        api = null;
        finish(a, site);
        assertTrue(AppStart.idleUntil(() -> accessCode(a) != null && accessCode(a).endsWith("6 -998"), 5000));
    }
}
