/*
 * Wraps Firebase Analytics so every logged event carries an "os" parameter set to "android".
 * Overloads add a string or int under "value" or use a caller's Bundle, and each writes a debug
 * log line per event. setDynamicLink separately reads a Firebase Dynamic Link from the activity's
 * launch intent and has the activity load it.
 */
package jp.zenralin.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import jp.zenralin.activity.WebViewActivity;

public class Firebase {
    /**
     * Event and parameter names for callers to pass to logEvent.
     */
    public static final String PUSH_DISPLAY_SUCCESS = "push_display_success";
    public static final String PUSH_DISPLAY_FAIL = "push_display_fail";
    public static final String PUSH_OPEN = "push_open";
    public static final String PUSH_RECEIVE = "push_receive";
    public static final String NETWORK_ERROR = "NetworkError";
    public static final String NETWORK_ERROR_PARAM_ACCESSCODE = "AccessCode";
    private static final String OS = "os";
    private static final String ANDROID = "android";
    private FirebaseAnalytics mFirebaseAnalytics;

    public Firebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }


    public void logEvent(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(OS, ANDROID);
        mFirebaseAnalytics.logEvent(name, bundle);
        Log.d("Firebase", "logEvent:" + name);
    }

    public void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        bundle.putString(OS, ANDROID);
        mFirebaseAnalytics.logEvent(name, bundle);
        Log.d("Firebase", "logEvent:" + name);
    }

    public void logEvent(String name, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        bundle.putString(OS, ANDROID);
        mFirebaseAnalytics.logEvent(name, bundle);
        Log.d("Firebase", "logEvent:" + name);
    }

    /**
     * Adds the os entry to the caller's own Bundle, which keeps it afterwards; an existing "os"
     * entry there is overwritten.
     */
    public void logEvent(String name, Bundle bundle) {
        bundle.putString(OS, ANDROID);
        mFirebaseAnalytics.logEvent(name, bundle);
        Log.d("Firebase", "logEvent:" + name);
    }


    public static void setDynamicLink(final WebViewActivity activity) {


        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        LogUtil.d("onSuccess");
                        Uri deepLink = null;
                        // With no link data, deepLink stays null and its toString throws into the
                        // catch below, so nothing loads and only a warning is logged.
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        try {
                            activity.loadUrl(deepLink.toString());
                        } catch (Exception e) {
                            Log.w("Firebase", "Dynamic link Error", e);
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // A failed lookup is only logged; nothing else is done.
                        Log.w("Firebase", "getDynamicLink:onFailure", e);
                    }
                });
    }
}
