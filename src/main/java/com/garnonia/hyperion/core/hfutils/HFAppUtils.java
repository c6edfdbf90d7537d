/*
 * Reads the app's display label and its versionName from the package manager, using only the
 * passed Context and keeping no state.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.content.pm.PackageManager;

public class HFAppUtils {

    public static String getAppName(Context context) {
        // loadLabel gives back a CharSequence, so toString turns it into a String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A package that is found but has no versionName also gives "", so callers never get
            // null.
            return null == versionName ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
