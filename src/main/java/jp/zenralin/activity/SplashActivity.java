/*
 * Shows the splash layout for one second, then opens WebViewActivity and finishes itself. On
 * creation it stores any launching push extras in the application, sets the session cookie, and
 * asks Firebase Messaging for the device token, which it wraps in JSON for
 * WebViewActivity.UploadPushToken. The first window focus records the layout size and sets the
 * app-wide scale factors, once per process.
 */
package jp.zenralin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Timer;
import java.util.TimerTask;

import jp.zenralin.R;
import jp.zenralin.model.User;

import org.json.JSONObject;

/**
 * スプラッシュ画面SplashActivityクラス
 * ①ロゴを表示する
 * ②１秒後メイン画面へ移動
 *
 */
public class SplashActivity extends BaseActivity {
    private static final int SPLASH_SHOW_TIME = 1000;
    private static final int WAITING_TIME = 500;
    private Handler mHandler = new Handler();
    private User mUser;
    private Timer mSplashTimer = null;
    private Handler handle = new Handler();
    private boolean mSplashTimeEnd = false;
    private boolean mApiFinished = false;

    /**
     * Activity生成.
     * スプラッシュ画面・オブジェクトの生成.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, because it sets mMj2App, which setPushData below uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // ユーザーコンフィグ情報取得用に作成
        mUser = new User(this);

        // A tap on a notification that the system tray showed starts this activity with the
        // message's data as extras.
        if (getIntent().getExtras() != null) {
            mMj2App.setPushData(getIntent().getExtras());
        }

        // アプリ解析タグ設定
        setGoogleAnalytics();

        //スプラッシュタイマースタート
        mSplashTimer = new Timer();
        // The timer fires on its own thread; SplashTimer posts back to the main thread before
        // starting the next activity.
        mSplashTimer.schedule(new SplashTimer(), SPLASH_SHOW_TIME);

        setCookie();

        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String s) {
                        Log.d("SplashActivity", "=======> token received");
                        try {
                            // Sent as, for example, {"platform":"google","pushToken":"<token>"};
                            // any exception while building or uploading it is only logged.
                            JSONObject o = new JSONObject();
                            o.put("platform", "google");
                            o.put("pushToken", s);
                            WebViewActivity.UploadPushToken(o.toString());
                        } catch (Exception e) {
                            Log.d("SplashActivity", e.getMessage());
                        }
                    }
                });
    }

    /**
     * ウィンドウオブジェクトフォーカス.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        FrameLayout layout = findViewById(R.id.FrameLayout1);
        // The stored size is updated on every focus change, while the scales are set only while
        // mIsInit is still true.
        mMj2App.mViewWidth = layout.getWidth();
        mMj2App.mViewHeight = layout.getHeight();

        if (mMj2App.mIsInit) {
            mMj2App.scaleSetting(layout.getWidth(), layout.getHeight());
            mMj2App.mIsInit = false;
        }
    }

    /**
     * アクティビティ開始.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * 戻るなどで閉じられた場合、タイマーからメイン画面を開かない
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops a task that has not fired yet, and clearing the handler drops
        // one that has already been posted; both are needed.
        mSplashTimer.cancel();
        handle.removeCallbacksAndMessages(null);
    }

    private void goMainPage() {
        // mSplashTimeEnd is set only by SplashTimer, just before it calls this method.
        if (mSplashTimeEnd) {
            Intent objIntent = new Intent(this, WebViewActivity.class);
            // 既に最前面にある場合は新たに起動しない
            objIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(objIntent);
            // Finishing removes the splash from the back stack, so pressing Back on the main
            // screen does not return here.
            finish();
        }
    }


    /**
     * アプリ解析タグ設定（現在は処理なし）
     */
    private void setGoogleAnalytics() {
    }

    class SplashTimer extends TimerTask {
        @Override
        public void run() {
            handle.post(new Runnable() {
                @Override
                public void run() {
                    mSplashTimeEnd = true;
                    goMainPage();
                }
            });
        }
    }
}
