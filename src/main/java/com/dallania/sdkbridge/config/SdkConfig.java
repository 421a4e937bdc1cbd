/*
 * Lazily creates a shared instance on first request and reads string values from the application's
 * manifest meta-data.
 */
package com.dallania.sdkbridge.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class SdkConfig {
    private static SdkConfig mInstance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static SdkConfig getInstance() {
        if (null == mInstance) {
            mInstance = new SdkConfig();
        }
        return mInstance;
    }

    /**
     * Reads a string from the manifest's application meta-data, or "" when it has none of that
     * name.
     */
    public String preReadParam(String key, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(key, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package that cannot be found yields the same empty string as a missing key.
        return "";
    }
}
