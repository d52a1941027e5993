/*
 * Reports whether the Play Store app is installed: a NameNotFoundException from the package
 * manager means it is not.
 */
package com.quameto.android.solitaires;

import android.content.pm.PackageManager;

/**
 * Facts about the device the app runs on.
 */
public enum DeviceEnvironment {
    deviceEnvironment;

    public boolean isGooglePlayStoreAvailable() {
        try {
            CardGameApplication.getAppContext().getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
