/*
 * Stand-in for AppsFlyer's optional licence-verification add-on, which no registry serves. The
 * AppsFlyer SDK links against it; on the JVM under Robolectric its absence throws
 * NoClassDefFoundError. Like a licence server that can't be reached, it always refuses.
 */
package com.appsflyer.lvl;

import android.content.Context;

public class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String signedData, String signature);

        void onLvlFailure(Exception e);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("licence verification is not available"));
    }
}
