/*
 * Robolectric tests of the main screen. Each builds WebViewActivity directly with setup and drives
 * its WebViewClient and WebChromeClient by hand, because the shadow WebView loads nothing. They
 * check cookies, stored user data, dialogs, toasts, started intents and the JavaScript bridge.
 * Dialog fragments are looked up in the support fragment manager, except the force-update one,
 * which sits in the platform manager. Port 18080 is served either by AppStart's API server or by a
 * one-off server that answers 500, and stopApi stops whichever one is still running after each
 * test.
 */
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
import android.os.Handler;
import android.os.Looper;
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
    /**
     * Set by the tests that need an HTTP server, and cleared when a test stops its server early,
     * so stopApi does not stop it twice.
     */
    private HttpServer api;

    @After
    public void stopApi() {
        if (api != null) {
            api.stop(0);
        }
    }

    /**
     * setup runs the activity through create, start and resume, as Android does when it is shown.
     */
    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.main_webview);
    }

    private static WebViewClient client(Activity a) {
        return shadowOf(web(a)).getWebViewClient();
    }

    /**
     * Returns the first fragment of the given type in the support manager, or null, which the
     * tests read as that dialog being gone.
     */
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
        // The text is the code followed by a space and the message, so code 4 with message -2 ends
        // in "4 -2".
        return f == null ? null : ((TextView) f.requireView().findViewById(R.id.accessCode)).getText().toString();
    }

    private static void idle(long millis) throws InterruptedException {
        // With a condition that never holds, idleUntil runs the main looper for the whole time
        // given; with 0 it runs at least one 20 ms step.
        AppStart.idleUntil(() -> false, millis);
    }

    private static void finish(Activity a, String url) {
        // Replays one page load as the WebView would report it: a start, then a finish, for the
        // same url.
        client(a).onPageStarted(web(a), url, null);
        client(a).onPageFinished(web(a), url);
    }

    private static Object js(Activity a, String method, Object... args) throws Exception {
        // The bridge is the object registered as "Android". Its methods are found by name and made
        // accessible, so non-public ones can be called too, and the first match wins if a name
        // repeats.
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
        // A minimum of 2.1.0 equals the app's own version, so the version check passes and no
        // update dialog appears.
        api = AppStart.startApi("2.1.0");
        WebViewActivity a = open(new Intent());
        String site = a.getString(R.string.url);
        // The fetch after a finished page goes out with this session cookie, and the stored cookie
        // string must contain it afterwards.
        CookieManager.getInstance().setCookie(site, "_mj_session=demo-session-1");
        User user = new User(a);
        finish(a, site + "mypage");
        // The user data arrives through a background request, so the test polls the stored
        // nickname for up to 5 seconds.
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));
        assertEquals("1990-06-15", user.getString("born"));
        assertEquals(site + "mypage", user.getStartUrl());
        assertTrue(user.getCookieData().contains("_mj_session=demo-session-1"));

        // The cleared nickname shows whether a later page fetches again. Finishing an ordinary
        // page does not refetch, but a start at the accounts callback path followed by a finish
        // does.
        user.set("nickname", "");
        finish(a, site + "other");
        idle(500);
        assertEquals("", user.getString("nickname"));
        client(a).onPageStarted(web(a), site + "accounts/callback", null);
        client(a).onPageFinished(web(a), site + "top");
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));

        user.set("nickname", "");
        // The page can also ask for the data again through the bridge's reloadUserData.
        js(a, "reloadUserData");
        assertTrue(AppStart.idleUntil(() -> "Taro".equals(user.getString("nickname")), 5000));

        CookieManager.getInstance().setCookie(site, "other=1");
        // Starting the sign-out page must drop the site's cookies at once, with no finish needed.
        client(a).onPageStarted(web(a), site + "accounts/sign_out", null);
        assertFalse(CookieManager.getInstance().getCookie(site).contains("other=1"));
    }

    @Test
    public void versionBelowMinimumShowsForceUpdateWhoseButtonOpensTheStore() throws Exception {
        // A minimum of 2.2.0 is above the app's 2.1.0, so the first finished page leads to the
        // force-update dialog.
        api = AppStart.startApi("2.2.0");
        WebViewActivity a = open(new Intent());
        finish(a, a.getString(R.string.url));
        // The dialog is a platform DialogFragment, so it is found by its tag in getFragmentManager
        // rather than in the support manager.
        assertTrue(AppStart.idleUntil(() -> a.getFragmentManager().findFragmentByTag("showForceUpdate") != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The store url from the resources is the intent data of the started activity.
        assertEquals(a.getString(R.string.store_url), shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedVersionCheckOpensNetworkErrorWithStatusOrMinus998WithoutResponse() throws Exception {
        // A one-off server on the API's port answers every request with status 500 and a two-byte
        // JSON body, so the version check fails with a response.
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
        // When a response arrives, the message is its HTTP status, here 500, after access code 6.
        assertTrue(accessCode(a), accessCode(a).endsWith("6 500"));

        // With the server stopped, no response arrives and the message becomes -998. Clearing the
        // field keeps stopApi from stopping the server again.
        api.stop(0);
        api = null;
        finish(a, site);
        assertTrue(AppStart.idleUntil(() -> accessCode(a) != null && accessCode(a).endsWith("6 -998"), 5000));
    }

    @Test
    public void networkErrorsShowTheirAccessCodeAndReAccessReloadsUntilAPageFinishes() throws Exception {
        api = AppStart.startApi("2.1.0");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Removing the active network makes the start-up check fail, so the error dialog shows
        // access code 1 with an empty message.
        shadowOf(cm).setActiveNetworkInfo(null);
        WebViewActivity a = open(new Intent());
        idle(0);
        assertTrue(accessCode(a), accessCode(a).endsWith("1 "));
        // A page start while offline also shows the network_error_meg2 toast.
        client(a).onPageStarted(web(a), a.getString(R.string.url), null);
        assertEquals(a.getString(R.string.network_error_meg2), ShadowToast.getTextOfLatestToast());

        // Re-access opens the loading dialog and reloads once. Both dialogs close only after a
        // page finishes with the network back.
        dialog(a, NetworkErrorFragment.class).requireView().findViewById(R.id.buttonReAccess).performClick();
        idle(0);
        assertNotNull(dialog(a, jp.zenralin.fragment.LoadingProgressDialogFragment.class));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        shadowOf(cm).setActiveNetworkInfo(network);
        finish(a, a.getString(R.string.url));
        idle(0);
        assertNull(accessCode(a));
        assertNull(dialog(a, jp.zenralin.fragment.LoadingProgressDialogFragment.class));

        a.loadUrl("https://example.com/");
        // Error -10, the unsupported-scheme code, opens no dialog. Error -2, the host-lookup code,
        // shows access code 4 with the error code as the message.
        client(a).onReceivedError(web(a), -10, "unsupported scheme", "https://example.com/");
        idle(0);
        assertNull(accessCode(a));
        client(a).onReceivedError(web(a), -2, "host lookup", "https://example.com/");
        idle(0);
        assertTrue(accessCode(a), accessCode(a).endsWith("4 -2"));
    }

    @Test
    public void loadingDialogOneAtATimeNotFromAPushAndFinishDialogEndsTheApp() throws Exception {
        WebViewActivity a = open(new Intent());
        // A second open call, made while the first dialog is pending or shown, must not add a
        // second loading dialog.
        a.openLoadingProgressDialog();
        a.openLoadingProgressDialog();
        idle(0);
        assertEquals(1, a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof jp.zenralin.fragment.LoadingProgressDialogFragment).count());
        a.dismissLoadingDialog();
        // While the app is marked as opened from a push, opening the loading dialog does nothing.
        a.mMj2App.setIsPush(true);
        a.openLoadingProgressDialog();
        idle(0);
        assertNull(dialog(a, jp.zenralin.fragment.LoadingProgressDialogFragment.class));

        // The finish dialog's OK must end the activity.
        a.showFinishDialog();
        idle(0);
        AlertDialog finish = (AlertDialog) dialog(a, jp.zenralin.fragment.FinishApplicationDialogFragment.class).getDialog();
        assertEquals(a.getString(R.string.app_finish_dialog_message), shadowOf(finish).getMessage());
        finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(a.isFinishing());
        // showErrorMessage shows its text as a toast.
        a.showErrorMessage("message");
        assertEquals("message", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingDialogClosesItselfAfter10sButADismissedOnesTimerLeavesANewerOneOpen() throws Exception {
        WebViewActivity a = open(new Intent());
        // The first dialog is opened and dismissed at once, so its 10-second timer is still
        // pending when a second dialog opens 3 seconds later. That old timer must leave the second
        // dialog open through 7.5 seconds of idling. The second dialog's own timer must then close
        // it within a further 4 seconds.
        a.openLoadingProgressDialog();
        a.dismissLoadingDialog();
        Thread.sleep(3000);
        a.openLoadingProgressDialog();
        idle(7500);
        assertNotNull(dialog(a, jp.zenralin.fragment.LoadingProgressDialogFragment.class));
        assertTrue(AppStart.idleUntil(() -> dialog(a, jp.zenralin.fragment.LoadingProgressDialogFragment.class) == null, 4000));
    }

    @Test
    public void httpAuthProceedsWithSavedCredentialsElseAsks() throws Exception {
        WebViewActivity a = open(new Intent());
        StringBuilder answers = new StringBuilder();
        // The handler records each answer in order, so the string shows both the sequence of
        // requests and how each was answered.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return true;
            }

            @Override
            public void proceed(String username, String password) {
                answers.append(username).append(':').append(password).append(';');
            }

            @Override
            public void cancel() {
                answers.append("cancel;");
            }
        };
        // Saved credentials exist only for the realm "saved"; any other realm yields null, which
        // makes the activity ask.
        WebView saved = new WebView(a) {
            @Override
            public String[] getHttpAuthUsernamePassword(String host, String realm) {
                return "saved".equals(realm) ? new String[]{"saveduser", "savedpass"} : null;
            }
        };
        client(a).onReceivedHttpAuthRequest(saved, handler, "example.com", "saved");
        assertEquals("saveduser:savedpass;", answers.toString());

        // A realm without saved credentials opens the login dialog, and the typed values go to
        // proceed when the login button is pressed.
        client(a).onReceivedHttpAuthRequest(saved, handler, "example.com", "realm");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ask.findViewById(R.id.basic_auth_username)).setText("user");
        ((TextView) ask.findViewById(R.id.basic_auth_password)).setText("pass");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("saveduser:savedpass;user:pass;", answers.toString());
        // Pressing cancel in the dialog answers the handler with cancel.
        client(a).onReceivedHttpAuthRequest(saved, handler, "example.com", "other");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("saveduser:savedpass;user:pass;cancel;", answers.toString());
    }

    @Test
    public void fileInputAsksForAnImageAndTheChoiceGoesBackWithoutReloadOnReturn() throws Exception {
        org.robolectric.android.controller.ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class).setup();
        WebViewActivity a = controller.get();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        // The chooser asks for images with ACTION_GET_CONTENT and keeps the callback until the
        // result comes back.
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), callback, null);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        a.loadUrl("https://example.com/form");
        // Android restarts the activity before it hands over the result.
        controller.pause().stop().restart();
        // The result arrives after the restart. The chosen uri must reach the callback, and the
        // page loaded before the chooser must not be replaced by a reload on return.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        controller.resume();
        assertEquals(Uri.parse("content://images/1"), chosen[0][0]);
        assertEquals("https://example.com/form", shadowOf(web(a)).getLastLoadedUrl());
        // A later restart with no chooser pending does reload the start url, so only the restart
        // for the chooser's result skips the reload.
        controller.pause().stop().restart();
        assertEquals(a.getString(R.string.url), shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void javascriptBridgeTogglesThePushFlagAndOpensTheReview() throws Exception {
        WebViewActivity a = open(new Intent());
        // The push flag starts off, togglePushNotification returns the new state, and
        // permitPushNotification reads that state back.
        assertEquals(false, js(a, "permitPushNotification"));
        assertEquals(true, js(a, "togglePushNotification"));
        assertEquals(true, js(a, "permitPushNotification"));
        assertEquals(false, js(a, "togglePushNotification"));
        // callReview opens this app's store page through an intent whose data uses the market
        // scheme.
        js(a, "callReview");
        assertEquals("market://details?id=jp.zenralin", shadowOf(a).getNextStartedActivity().getDataString());
        // callAppsflyerEvent is only called here; the test asserts nothing beyond its not
        // throwing.
        js(a, "callAppsflyerEvent", "af_test");
    }

    @Test
    public void linksRouteByScheme() {
        WebViewActivity a = open(new Intent());
        WebViewClient client = client(a);
        // Web links return false, so the WebView loads them itself. Each other scheme below is
        // handled by starting an activity and returns true.
        assertFalse(client.shouldOverrideUrlLoading(web(a), "https://example.com/page"));
        // mailto links open with ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(web(a), "mailto:info@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        // A link built on the dynamic-link prefix from the resources is passed on unchanged as the
        // intent data.
        String dynamicLink = a.getString(R.string.cl_firebase_dynamic_link) + "abc";
        assertTrue(client.shouldOverrideUrlLoading(web(a), dynamicLink));
        assertEquals(dynamicLink, shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web(a), "intent://msg/text/hello"));
        assertEquals("http://line.naver.jp/R/msg/text/hello", shadowOf(a).getNextStartedActivity().getDataString());
        // tel links open with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web(a), "tel:0312345678"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // No app handles the link, or the page opens a window with no link in focus: nothing opens.
        shadowOf(a).clearNextStartedActivities();
        // checkActivities makes startActivity fail for intents no activity can handle, so the
        // unknown scheme still returns true but starts nothing.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web(a), "unknown-app:open"));
        // getHandler returns a main-looper handler so the window request can be processed, yet
        // onCreateWindow must still return false.
        WebView attached = new WebView(a) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }
        };
        assertFalse(shadowOf(web(a)).getWebChromeClient().onCreateWindow(attached, false, false, null));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backGoesBackInTheWebViewWhileItCanElseLeaves() {
        WebViewActivity a = open(new Intent());
        shadowOf(web(a)).setCanGoBack(true);
        // While the WebView can go back, the back key goes back in it and is consumed.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        // With no history left, a full down and up press leaves the activity, and goBack is not
        // called a second time.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test
    public void dynamicLinkFailureIsLogged() throws Exception {
        // Opening the activity asks Firebase for a dynamic link. The lookup fails here, and that
        // failure must be logged under the Firebase tag within 5 seconds.
        open(new Intent());
        assertTrue(AppStart.idleUntil(() -> ShadowLog.getLogsForTag("Firebase").stream()
                .anyMatch(log -> log.msg.equals("getDynamicLink:onFailure")), 5000));
    }
}
