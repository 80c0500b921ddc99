/*
 * Reports whether an active network exists and is connected. getActiveNetworkInfo returns null
 * when no network is active, and that case counts as offline.
 */
package jp.zenralin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク接続の確認
 */
public final class NetworkCheck {

    /**
     * @return 接続済みのネットワークがあればtrue
     */
    public static boolean netWorkCheck(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
