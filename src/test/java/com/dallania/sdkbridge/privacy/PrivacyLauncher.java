package com.dallania.sdkbridge.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.dallania.sdkbridge.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in Robolectric, its host here, as Android starts a launcher, and prints what the
 * user sees. Left out of the test run; start it with
 * mvn -q test -Dtest=PrivacyLauncher -DprivacyUrl=http://127.0.0.1:8000/SDKProtocolGroup/config.json
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyLauncher {

    @Test
    public void start() {
        BasePrivacyActivity activity = launch(System.getProperty("privacyUrl", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        } else if (dialog != null) {
            for (int id : new int[]{R.id.tv_note, R.id.tv_privacy_tips, R.id.btn_exit, R.id.btn_enter}) {
                System.out.println(((TextView) dialog.findViewById(id)).getText());
            }
        }
    }

    /**
     * Puts privacyUrl into the application meta-data, where it is not empty, starts
     * BasePrivacyActivity and runs the main looper until a dialog shows or an activity is started.
     */
    static BasePrivacyActivity launch(String privacyUrl) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        if (!privacyUrl.isEmpty()) info.metaData.putString("privacyUrl", privacyUrl);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BasePrivacyActivity.class);
        BasePrivacyActivity activity = Robolectric.buildActivity(BasePrivacyActivity.class, intent).setup().get();
        idleUntil(() -> (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
                || shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
