/*
 * Receives either the parsed result or the Volley error of one request.
 */
package jp.zenralin.api;

import com.android.volley.VolleyError;

/**
 * APIの応答を受け取るリスナー
 */
public interface ApiResponseListener<T> {
    void onResponse(T response);

    void onError(VolleyError error);
}
