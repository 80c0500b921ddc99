/*
 * Holds app-wide state that the activities share: the user agent, the data of the push that
 * launched the app, the screen size and its scale against a 1080×1920 reference, and a
 * FirebaseAnalytics instance made on first request. onCreate sets up Firebase and AppsFlyer when
 * the process starts. getDefaultTracker must run before sendScreenTracking or logEvent, because
 * both use the analytics field that call fills, and BaseActivity.onCreate makes that call.
 */
package jp.zenralin;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * 画面サイズの比率を保持するクラス
 */
public class Mj2Application extends Application {
    /**
     * Reference size in pixels; scaleSetting divides the measured view width and height by these
     * two values.
     */
    private static final float REFERENCE_W = 1080;
    private static final float REFERENCE_H = 1920;
    public float mWidthScale;
    public float mHeightScale;
    public float mViewHeight;
    public float mViewWidth;
    /**
     * Starts true so the first focus change in SplashActivity sets the scales, and that caller
     * then clears it so later focus changes keep the first values.
     */
    public boolean mIsInit = true;
    private FirebaseAnalytics mAnalytics;
    private String mPushUrl;
    private String mUa;
    private String mNotificationId;
    private String mPushTitle;
    private String mIsConfirm;
    private String mPushMessage;
    private boolean mIsPush = false;

    public void setUa(String ua) {
        mUa = ua;
    }

    public String getUa() {
        return mUa;
    }

    public boolean getIsPush(){return mIsPush;}
    public void setIsPush(boolean IsPush){mIsPush = IsPush;}

    public String getPushUrl(){return mPushUrl;}
    public String getPushTitle(){return mPushTitle;}
    public String getPushMessage(){return mPushMessage;}
    public String getIsConfirm(){return mIsConfirm;}
    public String getNotificationId() {
        return mNotificationId;
    }
    public void setNotificationId(String Id){mNotificationId = Id;}

    /**
     * Keeps the data of the push whose tap started the app; a push with a "url" is opened.
     */
    public void setPushData(Bundle extras) {
        mPushUrl = extras.getString("url");
        mPushTitle = extras.getString("title");
        mPushMessage = extras.getString("body");
        mIsConfirm = extras.getString("is_confirm");
        mNotificationId = extras.getString("notification_id");
        // A push counts only when it carries a url; while this is true, BaseActivity does not open
        // its loading dialog.
        mIsPush = mPushUrl != null;
    }

    /**
     * Called when the application is starting, before any other application objects have been created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialised only when this process has no app yet, so it is never
        // initialised twice.
        if (FirebaseApp.getApps(this).isEmpty()) { FirebaseApp.initializeApp(this); }

        //initialize the AppsFlyer SDK
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
        //start the SDK
        AppsFlyerLib.getInstance().start(this, getString(R.string.appsflyer_dev_key), new AppsFlyerRequestListener() {

            @Override
            public void onSuccess() {
                Log.d(Mj2Application.class.getSimpleName(), "AppsFlyer::Launch sent successfully, got 200 response code from server");
            }

            @Override
            public void onError(int i, String s) {
                Log.d(Mj2Application.class.getSimpleName(), "AppsFlyer::Launch failed to be sent:\n" + "" + s);
            }

        });

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 画面のスケール設定
     *
     * @param viewWidth  画面の幅
     * @param viewHeight 画面の高さ
     */
    public void scaleSetting(float viewWidth, float viewHeight) {
        // For example, a 720×1280 view gives 720/1080 ≈ 0.667 and 1280/1920 ≈ 0.667, while a
        // 1080×2160 view gives 1.0 and 1.125.
        mWidthScale = viewWidth / REFERENCE_W;
        mHeightScale = viewHeight / REFERENCE_H;
    }

    synchronized public FirebaseAnalytics getDefaultTracker(Context context) {
        // The instance is made on the first call and reused after that; synchronized so that two
        // callers at the same time cannot each create one.
        if (mAnalytics == null) {
            mAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return mAnalytics;
    }

    /**
     * 画面ID指定
     *
     * @param ScreenName 画面名
     */
    public void sendScreenTracking(String ScreenName) {


        // An empty name logs nothing; any other name is sent as the screen_name parameter of a
        // "log_event" event.
        if (ScreenName.isEmpty()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("screen_name", ScreenName);

        mAnalytics.logEvent("log_event", params);

    }

    public void logEvent(String key,Bundle Params){
        // getDefaultTracker must have run first, or mAnalytics is still null here.
        mAnalytics.logEvent("log_event", Params);
    }
}
