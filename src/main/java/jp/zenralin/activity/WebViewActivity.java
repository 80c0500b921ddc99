/*
 * Shows the app's web content in one WebView and links it with native features. onCreate
 * configures the WebView, and each onStart loads a URL taken from the intent or from the saved
 * start URL. The WebViewClient keeps http(s) navigation in the app, hands other schemes to
 * external apps, and reacts to sign-in and sign-out URLs. After a sign-in, finished pages copy the
 * session cookie into the API client and fetch user data. Flags shared between lifecycle and page
 * callbacks decide when to skip reloads, refresh user data and dismiss the single network-error
 * dialog.
 */
package jp.zenralin.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import jp.zenralin.R;
import jp.zenralin.api.ApiResponseListener;
import jp.zenralin.fragment.ForceUpdateDialogFragment;
import jp.zenralin.fragment.HttpAuthenticationFragment;
import jp.zenralin.fragment.NetworkErrorFragment;
import jp.zenralin.fragment.PushUrlDialogFragment;
import jp.zenralin.model.User;
import jp.zenralin.utils.Firebase;
import jp.zenralin.utils.LogUtil;
import jp.zenralin.utils.NetworkCheck;
import jp.zenralin.utils.Utils;

import org.json.JSONObject;

/**
 * Receives button callbacks from the push-URL dialog (onPositiveButton) and from the network-error
 * dialog (onReAccessButtonClick).
 */
public class WebViewActivity extends BaseActivity
        implements PushUrlDialogFragment.Listener.onClickListener,
        NetworkErrorFragment.NetworkErrorFragmentInterface.onClickListener {

    private static final String TAG = WebViewActivity.class.getSimpleName();
    /**
     * Extra holding the URL that onStart loads first; a missing value falls back to the saved
     * start URL inside loadUrl.
     */
    public static final String INTENT_EXTRA_KEY_URL = "INTENT_EXTRA_KEY_URL";
    public static final String INTENT_EXTRA_KEY_FOOTER_SELECTED = "INTENT_EXTRA_KEY_FOOTER_SELECTED";
    /**
     * Set just before a chooser is launched so the next onStart returns early and does not reload
     * the page that is waiting for the file; onStart and onActivityResult both clear it.
     */
    private boolean isAfterFileUpload = false;
    /**
     * When true at onPageFinished, the cookie is pushed to the API client and user data is
     * fetched; onStart sets it, and every finished page clears it.
     */
    private boolean isAfterSignin = false;
    /**
     * Set when a page starts and cleared by onReceivedError, so only a page that finishes without
     * an error dismisses the network-error dialog.
     */
    private boolean isWebviewLoaded = false;
    /**
     * Activity reference for use inside the anonymous clients and the JavaScript interface.
     */
    private WebViewActivity mSelf;
    private WebView mWebView; // from BaseActivity
    /**
     * When true, the next finished page clears the back history and the flag is reset.
     */
    private boolean mClearHistoryFlag;
    /**
     * Pending chooser callback; each new request answers the previous one with null before
     * replacing it.
     */
    private ValueCallback<Uri> mUploadMessage; // 5.0未満
    private ValueCallback<Uri[]> mFilePathCallback; // 5.0以上
    /**
     * Identifies the chooser result in onActivityResult.
     */
    private final int INPUT_FILE_REQUEST_CODE = 101;
    /**
     * Non-null while an error dialog is attached; openNetworkErrorFragment uses it to avoid adding
     * a second one.
     */
    private NetworkErrorFragment mNetworkErrorDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        mSelf = this;

        // The WebView must exist before checkInitNetwork or onStart can use it.
        webViewSetting();
        checkInitNetwork();
        Firebase.setDynamicLink(this);
        askNotificationPermission();
    }

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity is started; the grant result goes to sendPushNotificationPermission.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                sendPushNotificationPermission(isGranted);
            });

    /**
     * Below API 33 nothing is asked or reported; otherwise a granted permission reports true, a
     * case needing rationale reports false without asking, and any other case opens the system
     * prompt.
     */
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED) {
                // FCM SDK (and your app) can post notifications.
                sendPushNotificationPermission(true);
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                // TODO: display an educational UI explaining to the user the features that will be enabled
                //       by them granting the POST_NOTIFICATION permission. This UI should provide the user
                //       "OK" and "No thanks" buttons. If the user selects "OK," directly request the permission.
                //       If the user selects "No thanks," allow the user to continue without notifications.
                sendPushNotificationPermission(false);
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    // 通知許可の結果は現在Web側へ通知していない
    private void sendPushNotificationPermission(boolean isGranted) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Loading stops and both clients are detached before destroy so no page callback
            // reaches this finished activity.
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.setWebChromeClient(null);
            mWebView.destroy();
            mWebView = null;
            // Clearing the static copy makes TryToUpload do nothing until a later onStart
            // publishes a WebView again.
            WView = null;
        }
    }

    /**
     * Static so the static UploadPushToken can reach the WebView without an activity instance;
     * onStart assigns it and onDestroy clears it.
     */
    private static WebView WView;
    /**
     * Last push token received; an empty string means none has arrived yet.
     */
    private static String jsonToken = "";

    /**
     * Stores the token and tries at once; if no WebView is published yet, the TryToUpload call in
     * onStart delivers it later, so either order works. A later call replaces the token.
     */
    public static void UploadPushToken(String token) {
        jsonToken = token;
        TryToUpload();
    }
    /**
     * Sends only when both a token and a WebView exist. The token is not cleared afterwards, so
     * each onStart sends it again.
     */
    private static void TryToUpload() {
        if (jsonToken.isEmpty()) return;
        if (WView == null) return;
        // The token is pasted unquoted as a script argument, so it must already be a JavaScript
        // literal: a token of {"a":1} yields window.callbackNativeApp('firebaseDeviceInfo',
        // {"a":1});.
        String script = "window.callbackNativeApp('firebaseDeviceInfo', " + jsonToken + ");";
        WView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                Log.d("script result", result);
            }
        });
    }

    @Override
    protected void onStart() {
        try {
            LogUtil.d("onStart");
            super.onStart();
            // Returning from the file chooser must not reload, or the page waiting for the
            // selected file would be replaced.
            if (isAfterFileUpload) {
                isAfterFileUpload = false;
                return;
            }

            // Makes the first page finished after each start refresh cookies and user data.
            isAfterSignin = true;

            Intent intent = getIntent();
            // A null extra makes loadUrl fall back to the saved start URL.
            loadUrl(intent.getStringExtra(INTENT_EXTRA_KEY_URL));

            // When the app was opened from a push, either asks the user or loads the push URL at
            // once.
            if (mMj2App.getIsPush()) {
                showPushUrlDialog();
            }

            // A non-empty "url" extra is loaded after the earlier calls, so this navigation
            // replaces theirs.
            String url = intent.getStringExtra("url");
            if (url != null && !url.isEmpty()) {
                loadUrl(url);
            }

            // Publishes the WebView for push-token delivery, then sends any token already waiting.
            WView = mWebView;
            TryToUpload();

        } catch (Exception e) {
            // Any failure in the start sequence shows a generic message instead of ending the
            // activity.
            showErrorMessage(getString(R.string.crash_error_meg));
        }
    }

    /**
     * Opens the error dialog at creation time when the device is offline.
     */
    private void checkInitNetwork() {
        if (!NetworkCheck.netWorkCheck(this)) {
            openNetworkErrorFragment(NetworkErrorFragment.AccessCode.CheckInitNetwork);
        }
    }

    public void loadUrl(String url) {
        try {
            // Rebuilds the WebView if it is missing; if the layout still yields none, the call on
            // mWebView below throws and the catch opens the error dialog.
            if (mWebView == null) {
                webViewSetting();
            }

            // Empty input falls back to the URL saved by the last onPageFinished.
            if (Utils.isStringNull(url)) {
                url = new User(mSelf).getStartUrl();
            }

            // A value without an "http" prefix (this also covers "https") is treated as a path and
            // appended to the base URL resource, so "/mypage" becomes the base URL followed by
            // "/mypage".
            if (!url.startsWith("http")) {
                url = getString(R.string.url) + url;
            }

            LogUtil.d("loadUrl: " + url);

            // Extra headers are built once and reused for every later load.
            if (mExtraHeaders == null) {
                super.createCustomHeader();
            }

            mWebView.loadUrl(url, mExtraHeaders);
        } catch (Exception e) {
            LogUtil.e("loadError", e);
            // Logs the access code and exception text as a Firebase "NetworkError" event before
            // showing the dialog.
            String error = NetworkErrorFragment.AccessCode.LoadUrlFailure + "-" + e.getMessage();
            new Firebase(mSelf).logEvent("NetworkError", error);
            openNetworkErrorFragment(NetworkErrorFragment.AccessCode.LoadUrlFailure);
        }
    }

    private void webViewSetting() {
        // setLayout supplies mBaseWebview; without it this method returns and leaves every setting
        // below unapplied.
        super.setLayout();
        mWebView = mBaseWebview;
        if (mWebView == null) {
            return;
        }

        // ---------------
        // hardware acceleration
        setHardwareAccelerationEnabled(true);

        // ---------------
        // WebSettingsの設定
        mWebView.getSettings().setJavaScriptEnabled(true); // JaavScriptの有効化
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // デフォルトのキャッシュの利用
        mWebView.getSettings().setUseWideViewPort(true); // リソースが横幅に合わすようにする
        mWebView.getSettings().setLoadWithOverviewMode(false); // 標準ズームに合わせる
        mWebView.getSettings().setDomStorageEnabled(true); // localStorageの利用
        mWebView.getSettings().setSupportMultipleWindows(true); // マルチウィンドウを開くことを許可

        // Javascriptインタラクション
        // Android（アプリ）のWebViewから利用する際に利用するインタフェースを作成する
        mWebView.addJavascriptInterface(
                new MyJavascriptInterface(this), "Android");

        mWebView.setInitialScale(1);

        // UserAgent(端末アプリ判別用情報)を追加する
        mWebView.getSettings().setUserAgentString(super.getUserAgentString());

        // ---------------
        // WebChromeClient
        // Webページ上（HTMLやJavascript）からAndroid側へ何らかの振る舞いを
        // リクエストした時に呼び出されるイベント群を実装したクラス
        mWebView.setWebChromeClient(new WebChromeClient() {
            // These overloads carry no @Override because they are not part of the public
            // WebChromeClient API; older WebView versions call them by signature. The shorter ones
            // pass empty strings to the three-argument form.
            public void openFileChooser(ValueCallback<Uri> uploadFile) {
                openFileChooser(uploadFile, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, "");
            }

            // acceptType and capture are ignored; the picker always asks for images.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                if (mUploadMessage != null) {
                    // Answers any earlier unanswered request with null so that WebView is not left
                    // waiting.
                    mUploadMessage.onReceiveValue(null);
                }

                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // onStart on the return runs before onActivityResult, so the flag is set here
                isAfterFileUpload = true;
                startActivityForResult(i, INPUT_FILE_REQUEST_CODE);
            }

            // For Android 5.0+
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                isAfterFileUpload = true;
                startActivityForResult(i, INPUT_FILE_REQUEST_CODE);

                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // 「jsconsole: console.log()では下記のメッセージで出力される
                LogUtil.d(cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Returning true marks the message as handled, so WebView does not log it as well.
                return true;
            }

            //Url かき起こし時の処理
            @Override
            public boolean onCreateWindow(WebView wView, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                //クリックされたリンクのURLを外部アプリで開く
                Message href = wView.getHandler().obtainMessage();
                wView.requestFocusNodeHref(href);

                //Intent を作成して startActivity で起動（フォーカスされたリンクがない場合は何もしない）
                String url = href.getData().getString("url");
                if (url == null) {
                    return false;
                }
                wView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                return false;
            }

        });

        // ---------------
        // WebViewClient
        // WebViewのページ内容のイベント群を実装したクラス
        // WebView上（アプリ内）でURLを遷移できるようにするために、こちらのクライアントを与える
        // こちらを与えないと、ブラウザアプリが起動してそちらで遷移する
        mWebView.setWebViewClient(new WebViewClient() {
            // Url読み込み
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads funnel into handleUri: this one serves older API levels, the
                // WebResourceRequest one API 24 and up.
                return handleUri(view, Uri.parse(url));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(view, request.getUrl());
            }

            // Returns true when the app has handled the URL and WebView must not load it, and
            // false to let WebView load it in place.
            public boolean handleUri(WebView view, Uri uri) {
                String url = uri.toString();

                // A hit-test type at or below UNKNOWN_TYPE means no tapped element, so a
                // completion URL reached by redirect rather than by a tap marks sign-in. indexOf >
                // 0 also requires the marker not to start the string.
                if ((url.indexOf("sign_in=completion") > 0 && view.getHitTestResult().getType() <= WebView.HitTestResult.UNKNOWN_TYPE) ||
                        (url.indexOf("temporary_registration=completion") > 0 && view.getHitTestResult().getType() <= WebView.HitTestResult.UNKNOWN_TYPE)) {
                    //自動でリダイレクトされる場合＝登録完了した場合
                    isAfterSignin = true;
                }

                // mailtoコード確認
                if (url.startsWith("mailto:")) {
                    //android標準のメール送信アプリを起動
                    Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(mail);
                    } catch (ActivityNotFoundException e) {
                        // 開けるアプリがない場合は何もしない
                        LogUtil.e("mailto", e);
                    }
                    return true;
                }

                // FirebaseDynamicLinkURL確認
                String firebaseDynamicLinkURL = getString(R.string.cl_firebase_dynamic_link);
                // Dynamic-link URLs go to an external handler instead of loading in the WebView.
                if (url.startsWith(firebaseDynamicLinkURL)) {
                    //FirebaseDynamicLinkのURLに飛んでもらう
                    Intent linkUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(linkUrl);
                    return true;
                }

                // WebViewで表示させるViewを設定する
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // アプリで開く
                    return false;
                } else {
                    // 外部アプリで開く
                    view.stopLoading();
                    // An empty URL is swallowed without launching anything.
                    if ("".equals(url)) {
                        return true;
                    }
                    // LINEアプリ用に intent -> http に替えてみる
                    url = url.replaceAll("intent://", "http://line.naver.jp/R/");
                    Intent linkUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(linkUrl);
                    } catch (ActivityNotFoundException e) {
                        // 開けるアプリがない場合は何もしない
                        LogUtil.e("external link", e);
                    }
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.d("onPageStarted:" + url);
                // Reset by onReceivedError; onPageFinished dismisses the error dialog only if this
                // is still true.
                isWebviewLoaded = true;
                // Offline: shows the error and skips the cookie handling below.
                if (!NetworkCheck.netWorkCheck(mSelf)) {
                    openNetworkErrorFragment(NetworkErrorFragment.AccessCode.OnPageStarted);
                    return;
                }
                try {
                    if (url.indexOf("/accounts/callback") > 0) {
                        isAfterSignin = true;
                    }
                    // Reaching the sign-out path removes all cookies on the device side as well.
                    if (url.indexOf("/accounts/sign_out") > 0) {
                        logout();
                    }
                    setCookie();

                } catch (Exception e) {
                    //処理なし
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.d("onPageFinished:" + url);
                // Clearing at page finish, not at load time, keeps the newly loaded page as the
                // only history entry.
                if (mClearHistoryFlag) {
                    mWebView.clearHistory();
                    mClearHistoryFlag = false;
                }
                // Cookie for the base URL is saved on every finished page; after a sign-in it also
                // goes to the API client and triggers the user-data fetch.
                String cookie = CookieManager.getInstance().getCookie(getString(R.string.url));
                new User(mSelf).setCookieData(cookie);

                if (isAfterSignin) {
                    mInstance.setCookie(cookie);
                    getAppUserData(cookie);
                }

                isAfterSignin = false;

                //アップデート確認
                versionCheck();

                // スタートURL記憶
                new User(mSelf).setStartUrl(url);

                // Network Error
                if (isWebviewLoaded) {
                    // Also dismisses the loading dialog, ending a retry started from the error
                    // dialog.
                    dismissNetworkErrorDialog();
                    isWebviewLoaded = false;
                }

                // FCMでのアプリ起動時での遷移の場合
                if (mMj2App.getIsPush()) {
                    LogUtil.d("onPageFinished by push");
                        Bundle bundle = new Bundle();
                        bundle.putString("notification_id", mMj2App.getNotificationId());
                        new Firebase(mSelf).logEvent("push_display_success", bundle);
                }
                // Cleared whether or not a push was pending, so only the first page after a push
                // launch is logged.
                mMj2App.setIsPush(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtil.d("onReceivedError:" + errorCode );
                try {
                    // Unsupported-scheme errors are ignored while the current page is https; every
                    // other error code opens the dialog with the code as its message.
                    if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                        if (view.getUrl().startsWith("https")) {
                            // https の場合は -10 エラーを無視する
                        } else {
                            openNetworkErrorFragment(NetworkErrorFragment.AccessCode.OnReceivedError, Integer.toString(errorCode));
                        }
                    } else {
                        openNetworkErrorFragment(NetworkErrorFragment.AccessCode.OnReceivedError, Integer.toString(errorCode));
                    }
                } catch (Exception e) {
                    // Any exception while deciding (a null current URL, for example) opens the
                    // dialog with the OnReceivedException code instead.
                    openNetworkErrorFragment(NetworkErrorFragment.AccessCode.OnReceivedException);
                }
                // Keeps the following onPageFinished from dismissing the dialog just opened.
                isWebviewLoaded = false;

                // FCMでのアプリ起動時での遷移の場合
                if (mMj2App.getIsPush()) {
                    LogUtil.d("onReceivedError by push");
                        Bundle bundle = new Bundle();
                        bundle.putString("notification_id", mMj2App.getNotificationId());
                        bundle.putString("fail", "onReceivedError");
                        bundle.putString("description", description);
                        bundle.putInt("errorCode", errorCode);
                        new Firebase(mSelf).logEvent("push_display_fail", bundle);
                }
                mMj2App.setIsPush(false);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures reach the legacy handler, so a failed image or script
                // does not open the error dialog.
                if (request.isForMainFrame()) {
                    // メインフレームのみハンドリングする
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {

                String username = null;
                String password = null;

                // Saved credentials are used only when the handler allows it and WebView returns
                // both a user name and a password; otherwise the user is prompted.
                if (handler.useHttpAuthUsernamePassword() && view != null) {
                    String[] cred = view.getHttpAuthUsernamePassword(host, realm);
                    if (cred != null && cred.length == 2) {
                        username = cred[0];
                        password = cred[1];
                    }
                }

                if (username != null && password != null) {
                    handler.proceed(username, password);
                } else {
                    showHttpAuthentication(handler, host, realm);
                }
            }

            // Holds the open prompt; both listeners drop it once the user answers.
            private HttpAuthenticationFragment mHttpAuthenticationFragment;

            private void showHttpAuthentication(final HttpAuthHandler handler, final String host, final String realm) {

                mHttpAuthenticationFragment = new HttpAuthenticationFragment(WebViewActivity.this, host, realm);
                mHttpAuthenticationFragment.setOkListener(new HttpAuthenticationFragment.OkListener() {

                    @Override
                    public void onOk(String host, String realm, String username, String password) {

                        // Saving the credentials lets the next challenge for the same host and
                        // realm proceed without a prompt when the handler allows stored
                        // credentials.
                        setHttpAuthUsernamePassword(host, realm, username, password);
                        handler.proceed(username, password);
                        mHttpAuthenticationFragment = null;
                    }
                });
                mHttpAuthenticationFragment.setCancelListener(new HttpAuthenticationFragment.CancelListener() {

                    @Override
                    public void onCancel() {

                        handler.cancel();
                        mHttpAuthenticationFragment = null;
                    }
                });
                mHttpAuthenticationFragment.show();
            }

            private void setHttpAuthUsernamePassword(String host, String realm, String username, String password) {

                if (mSelf.mWebView != null) {
                    mSelf.mWebView.setHttpAuthUsernamePassword(host, realm, username, password);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes are left to the superclass call above.
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            onActivityResultForFileUpload(requestCode, resultCode, intent);
            // Resets the flag once the chooser result has been handled.
            isAfterFileUpload = false;
        }
    }

    private void onActivityResultForFileUpload(int requestCode, int resultCode, Intent intent) {
        // No pending callback: the result is passed to the superclass and nothing is delivered.
        if (mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        Uri[] results = null;

        // check that the response is a good one
        if (resultCode == Activity.RESULT_OK) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                results = new Uri[]{Uri.parse(dataString)};
            }
        }

        mFilePathCallback.onReceiveValue(results);
        // Cleared so the next chooser request starts without a pending callback.
        mFilePathCallback = null;
    }

    // ------------------------
    // バージョンチェック
    private void versionCheck() {
        // Request URL is the API base resource followed by the version-check endpoint.
        String url = getString(R.string.url_api) + getString(R.string.endpoint_app_version_check);
        mInstance.get(url, new ApiResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    String code = object.getString("force_update");
                    // Only the exact string "ok" in "force_update" shows the update dialog; a
                    // missing key throws and opens the error dialog with FetchVersionCheckFailure.
                    if (code.equals("ok")) {
                        showForceUpdate();
                    }
                } catch (Exception e) {
                    mSelf.openNetworkErrorFragment(NetworkErrorFragment.AccessCode.FetchVersionCheckFailure);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Request failures open the same dialog, using the HTTP status as the message when
                // one exists.
                errorMessage(error);
            }

            private void errorMessage(VolleyError error) {
                mSelf.openNetworkErrorFragment(NetworkErrorFragment.AccessCode.FetchVersionCheckFailure, error);
            }
        });
    }

    private void showForceUpdate() {
        new ForceUpdateDialogFragment().show(getFragmentManager(), "showForceUpdate");
    }

    // ------------------------
    // appユーザの情報更新
    private void getAppUserData(String cookie) {
        // The API client gets the cookie before the GET so the request carries the web session.
        mInstance.setCookie(cookie); // cookie内容をセットする

        String url = getString(R.string.url_api) + getString(R.string.endpoint_api_app_user);
        LogUtil.d("getAppUserData");
        mInstance.get(url, new ApiResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    User user = new User(mSelf);
                    // Copies every top-level key into User as a string; JSONObject.getString also
                    // turns numbers and booleans into text. A failure is only logged, "3:" for
                    // parsing and "4:" for the request.
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = object.getString(key);
                        user.set(key, value);
                    }
                } catch (Exception e) {
                    errorMessage("3:" + e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {
                errorMessage("4:" + error.getMessage());
            }

            private void errorMessage(String msg) {
                LogUtil.d("getAppUserData + " + msg);
            }
        });
    }

    // ------------------------
    // FCM Push 通知時のダイアログ関連
    private void showPushUrlDialog() {
        // When the confirm setting matches the resource value, a non-cancelable dialog asks first;
        // otherwise the push URL loads at once.
        if (getString(R.string.is_confirm_dialogbox_open_value).equals(mMj2App.getIsConfirm())) {
            PushUrlDialogFragment fragment = PushUrlDialogFragment.getInstance(mMj2App.getPushTitle(), mMj2App.getPushMessage());
            fragment.setListener(this);
            fragment.setCancelable(false);
            fragment.show(getFragmentManager(), "showPushUrlDialog");
            // Clearing the push flag here means the page loaded after confirming is not logged as
            // a push display.
            mMj2App.setIsPush(false);
        } else {
            // Without confirmation the push flag stays set, so the next finished page or error
            // logs the push result.
            onPositiveButton();
        }
    }

    @Override
    public void onPositiveButton() {
        loadUrl(mMj2App.getPushUrl());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only true is passed in this class. false applies a software layer through reflection, and a
     * missing method is silently ignored.
     */
    protected void setHardwareAccelerationEnabled(boolean enabled) {
        if (enabled) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mWebView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
        } else {
            try {
                mWebView.getClass().getMethod("setLayerType",
                        new Class[]{int.class, Paint.class}).invoke(
                        mWebView,
                        new Object[]{
                                Integer.valueOf(android.view.View.LAYER_TYPE_SOFTWARE),
                                null});
            } catch (NoSuchMethodException nsme) {
                // has no effect = don't care
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            }
        }
    }

    // ------------------------
    // NetworkErr関連
    // ------------------------
    private void openNetworkErrorFragment(NetworkErrorFragment.AccessCode code) {
        // Dialog with an empty message.
        openNetworkErrorFragment(code, "");
    }

    private void openNetworkErrorFragment(NetworkErrorFragment.AccessCode code, VolleyError error){
        // Message is the HTTP status when the error has a response, "-998" when it has none, and
        // "-999" when no error object is given.
        String pattern = "-999";
        if (error != null) {
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                pattern = Integer.toString(statusCode);
            } else {
                pattern = "-998";
            }
        }
        openNetworkErrorFragment(code, pattern);
    }

    private void openNetworkErrorFragment(NetworkErrorFragment.AccessCode code, String message) {
        // The dialog theme is applied on every call, even when only the fallback message is shown.
        setTheme(R.style.NetworkErrorDialogTheme);

        // Only one error dialog at a time; later errors while it is open show a short message
        // instead.
        if (mNetworkErrorDialogFragment == null) {
            LogUtil.d("openNetworkErrorFragment:" + code.getInt());
            LogUtil.d("openNetworkErrorFragment msg:" + message);
            mNetworkErrorDialogFragment = new NetworkErrorFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("accessCode", code.getInt());
            bundle.putString("message", message);
            mNetworkErrorDialogFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mNetworkErrorDialogFragment, null);
            // commitAllowingStateLoss lets asynchronous callbacks add the dialog after state is
            // saved, at the price that it may be lost on restore.
            transaction.commitAllowingStateLoss();
        } else {
            showErrorMessage(getString(R.string.network_error_meg2));
        }
    }

    @Override
    public void onReAccessButtonClick() {
        // Shows loading and reloads the current page; the next finished page closes both dialogs
        // through dismissNetworkErrorDialog.
        super.openLoadingProgressDialog();
        if (mWebView != null && mWebView.getUrl() != null) {
            mWebView.reload();
        }
    }

    private void dismissNetworkErrorDialog() {
        if (mNetworkErrorDialogFragment != null) {
            mNetworkErrorDialogFragment.dismissAllowingStateLoss();
            // Resetting lets the next error create a new dialog.
            mNetworkErrorDialogFragment = null;
            super.dismissLoadingDialog();
        }
    }

    // ------------------------
    // Logout
    // ------------------------
    private void logout() {
        CookieManager cm = CookieManager.getInstance();
        // A null callback means removal runs without waiting for or reporting the result.
        cm.removeAllCookies(null);
    }

    // ------------------------
    // JavaScriptから呼び出されるインタフェース
    // ------------------------
    private class MyJavascriptInterface {

        Context mContext;

        MyJavascriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void reloadUserData() {
            // Refetches user data with the current cookie for the base URL.
            mSelf.getAppUserData(CookieManager.getInstance().getCookie(getString(R.string.url)));
        }

        // userプロパティのpush情報認識
        // トグルした後に登録可否情報をJSに返す
        @JavascriptInterface
            public boolean togglePushNotification() {
                // Toggles the saved setting, then returns the resulting state from
                // permitPushNotification.
                User user = new User(mSelf);
                user.togglePushNotification();
                return permitPushNotification();
            }

        // JS側からpush通知の可否を問い合わせ依頼
        @JavascriptInterface
            public boolean permitPushNotification() {
                User user = new User(mSelf);
                return user.permitPushNotification();
            }

        @JavascriptInterface
            public void callReview() {
                mSelf.startReviewActivity();
            }

        @JavascriptInterface
        public void callAppsflyerEvent(String strEvent) {
            // Logs an AppsFlyer event named by the page, with no event values.
            AppsFlyerLib.getInstance().logEvent(getApplicationContext(), strEvent, null);
        }
    }

    private void startReviewActivity() {
        // Builds a market: URI for this app's package and opens it with a view intent.
        String url = "market://details?id=" + getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }
}
