/*
 * Base for the app's activities. onCreate builds the user agent, passes it to the Api singleton
 * and to the application, makes sure the analytics tracker exists, and builds the extra request
 * headers. Subclasses call setLayout after setting their content view to find the WebView, call
 * setCookie to copy the stored session cookie into the WebView cookie store, and pair
 * openLoadingProgressDialog with dismissLoadingDialog, which share the dialog field and its timer.
 * Pending requests tagged with this class's name are cancelled in onStop.
 */
package jp.zenralin.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.zenralin.BuildConfig;
import jp.zenralin.Mj2Application;
import jp.zenralin.R;
import jp.zenralin.api.Api;
import jp.zenralin.fragment.FinishApplicationDialogFragment;
import jp.zenralin.fragment.LoadingProgressDialogFragment;
import jp.zenralin.fragment.ProgressDialogFragment;
import jp.zenralin.model.User;
import jp.zenralin.utils.LogUtil;
import jp.zenralin.utils.Utils;

abstract public class BaseActivity extends AppCompatActivity {
    private static final int PROGRESS_DIALOG_SHOW_TIME = 10000;
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Created while the activity is constructed on the main thread, so the timer task can post the
     * dialog dismissal back to that thread.
     */
    private Handler handle = new Handler();
    private ProgressDialogFragment mLoadingDialog;
    private Timer mProgressDialogTimer = null;
    protected WebView mBaseWebview;
    protected Api mInstance;
    protected Mj2Application mMj2App;
    /**
     * Filled by createCustomHeader during onCreate; it is package-private so activities in this
     * package can send these headers with their loads.
     */
    Map<String, String> mExtraHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //シングルトンでVolleyリクエストを管理
        String ua = getUserAgentString();
        mInstance = Api.getInstance(getApplicationContext());
        mInstance.setUa(ua);

        // Obtain the shared Tracker instance.
        mMj2App = (Mj2Application) getApplication();
        // Creates the shared analytics instance that Mj2Application's tracking methods depend on.
        mMj2App.getDefaultTracker(this);
        mMj2App.setUa(ua);

        createCustomHeader();
    }

    protected void setLayout(){
        //WebViewオブジェクトの取得
        mBaseWebview = findViewById(R.id.main_webview);
    }

    @Override
    public void onStop() {
        super.onStop();
        //リクエストキューにキャンセル要求する
        if (mInstance.getRequestQueue() != null) {
            // Only requests tagged with TAG are cancelled; requests with other tags in the shared
            // queue keep running.
            mInstance.getRequestQueue().cancelAll(TAG);
        }
    }

    /**
     * Cookie情報設定処理
     *
     * */
    protected void setCookie() {

        //CookieManagerの取得
        CookieManager objCookieManager = CookieManager.getInstance();

        //アプリケーションのUserConfigからデータを取得する
        User user = new User(this);
        String cookieData = user.getCookieData();
        //Cookieのセット
        if (!cookieData.isEmpty()) {
            objCookieManager.setAcceptCookie(true);
            String[] splitData = cookieData.split(";");
            for (int i = 0; i < splitData.length; i++) {
                // The session segment is set wherever it stands, first ("_mj_session=abc") or
                // later (" _mj_session=abc").
                if (splitData[i].indexOf("_mj_session") >= 0) {
                    LogUtil.d("    _mj_session cookie set");
                    objCookieManager.setCookie(getString(R.string.url), splitData[i]);
                }
            }
            // Writes the cookies to persistent storage now, instead of waiting for the cookie
            // store to do it later.
            objCookieManager.flush();
        }

    }

    /*
        UserAgentを取得する
    */
    protected String getUserAgentString() {
        return Utils.getUserAgentString(this);
    }

    /**
     * Toastのみ表示する
     * <p>
     * Toastのみで表示するエラーメッセージに使う
     *
     *
     * @param message Toastに表示させたいメッセージ
     */
    public void showErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void createCustomHeader() {
        mExtraHeaders = new HashMap<>();

        // Sends a value such as "<app_name_en>/2.1.0", built from the app's English name and the
        // build's version name, alongside the device model and the OS version.
        mExtraHeaders.put("X-MACHICON-APP-INFO", getString(R.string.app_name_en) + "/" + BuildConfig.VERSION_NAME);
        mExtraHeaders.put("X-MACHICON-APP-USER-DEVICE", Build.MODEL);
        mExtraHeaders.put("X-MACHICON-APP-USER-OS", "Android");
        mExtraHeaders.put("X-MACHICON-APP-USER-OS-VERSION", Build.VERSION.RELEASE);
    }

    /**
     * アプリ強制終了
     *
     * */
    protected void showFinishDialog() {
        try {
            //Dialogの作成
            DialogFragment objDialogFragment = new FinishApplicationDialogFragment();
            FragmentManager objFragmentManager = getSupportFragmentManager();
            FragmentTransaction objFragmentTransaction = objFragmentManager.beginTransaction();
            // commitAllowingStateLoss lets the dialog be added even after the activity's state has
            // been saved; any failure is swallowed and the caller carries on.
            objFragmentTransaction.add(objDialogFragment, "forceClose");
            objFragmentTransaction.commitAllowingStateLoss();
        } catch (Exception ex) {
            //表示できなかった場合は何もしない
        }
    }


    /**
     * プログレスダイアログ開く
     */
    protected void openLoadingProgressDialog() {
        // A second call while a dialog is already open does nothing, and no dialog is shown while
        // the app handles a launching push.
        if (mLoadingDialog == null && !mMj2App.getIsPush()) {
            if(!isFinishing()) {
                mLoadingDialog = LoadingProgressDialogFragment.getInstance();
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(mLoadingDialog, null);
                transaction.commitAllowingStateLoss();
                mProgressDialogTimer = new Timer();
                // The dialog closes itself after 10 seconds if no one dismisses it first; a
                // dismiss cancels the timer, so it never closes a newer dialog.
                mProgressDialogTimer.schedule(new ProgressDialogTimer(), PROGRESS_DIALOG_SHOW_TIME);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending timeout so it cannot post a dismissal after the activity is gone.
        if (mProgressDialogTimer != null) {
            mProgressDialogTimer.cancel();
        }
    }

    /**
     * プログレスダイアログ閉じる
     */
    protected void dismissLoadingDialog() {
        // With no open dialog this returns without touching the timer; clearing the field lets the
        // next open call show a new dialog.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismissAllowingStateLoss();
            mLoadingDialog = null;
            mProgressDialogTimer.cancel();
        }
    }

    class ProgressDialogTimer extends TimerTask {
        @Override
        public void run() {
            // TimerTask runs on the Timer's background thread, so the dialog work is posted to the
            // main-thread handler.
            handle.post(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            });
        }
    }
}
