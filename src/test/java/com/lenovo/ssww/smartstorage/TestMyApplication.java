package com.lenovo.ssww.smartstorage;

import android.os.Environment;
import android.os.StrictMode;

import keystore.AndroidKeyStore;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for the tests: Robolectric uses this "Test" + application class in place of
 * MyApplication; it registers the keystore stand-in before the app opens its encrypted store,
 * mounts the shared storage a phone has and, as Android 7 and later do for this app's target,
 * refuses a file:// address handed to another app.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        AndroidKeyStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        super.onCreate();
        // As on a device, the service bound in onCreate is connected before the first screen.
        ShadowLooper.idleMainLooper();
    }
}
