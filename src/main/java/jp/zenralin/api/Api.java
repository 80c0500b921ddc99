/*
 * Keeps one Volley request queue for the whole process and sends JSON GET requests through it. The
 * queue is created on the first getInstance call, from the application context. The user agent and
 * cookie set through setUa and setCookie are shared by every later request, because getHeaders
 * reads the fields when Volley asks for headers, not when get is called.
 */
package jp.zenralin.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Volleyのリクエストキューをアプリ全体で1つだけ保持し、UserAgentとCookieを付けてAPIを呼ぶ
 */
public class Api {
    private static Api sInstance;
    private final RequestQueue mRequestQueue;
    private String mUa;
    private String mCookie;

    private Api(Context context) {
        // The application context is used so that the queue, which lives as long as the singleton,
        // does not keep the calling activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized Api getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Api(context);
        }
        return sInstance;
    }

    public void setUa(String ua) {
        mUa = ua;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * GETリクエスト。JSONの応答はonResponseへ、失敗はonErrorへ渡す
     */
    public void get(String url, final ApiResponseListener<JSONObject> listener) {
        // With a null body, JsonObjectRequest issues a GET. The listener's two methods become
        // Volley's success and error callbacks.
        mRequestQueue.add(new JsonObjectRequest(url, null, listener::onResponse, listener::onError) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // A header is left out while its field is still null, so a request sent before
                // setUa or setCookie carries neither value.
                if (mUa != null) {
                    headers.put("User-Agent", mUa);
                }
                if (mCookie != null) {
                    headers.put("Cookie", mCookie);
                }
                return headers;
            }
        });
    }
}
