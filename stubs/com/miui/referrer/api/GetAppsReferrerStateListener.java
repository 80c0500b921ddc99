/*
 * Stand-in for the listener of an optional install-referrer add-on that the AppsFlyer SDK links
 * against and no registry serves; on the JVM under Robolectric its absence throws
 * NoClassDefFoundError. Without the add-on's client class the SDK never calls it.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
