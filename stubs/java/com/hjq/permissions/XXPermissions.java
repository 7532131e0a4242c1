package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for XXPermissions (com.hjq.permissions), which no reachable registry serves: the
 * members the app calls, over the platform's checks and requests. Runtime permissions go through
 * the system dialog. MANAGE_EXTERNAL_STORAGE is granted on its own settings page from Android 11
 * on, and means the read and write storage permissions before that. Answers come back through
 * {@link PermissionFragment}.
 */
public final class XXPermissions {

    private final FragmentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(FragmentActivity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        Collections.addAll(permissions, names);
        return this;
    }

    /** Answers at once when all are granted already; otherwise asks, then answers. */
    public void request(OnPermissionCallback callback) {
        if (denied(activity, permissions).isEmpty()) {
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        PermissionFragment.start(activity, new ArrayList<>(permissions), callback, null);
    }

    public static boolean isGranted(Context context, String permission) {
        if (isSpecial(permission)) {
            // All files access is an app op that its settings page switches; the default mode
            // defers to the permission. Environment.isExternalStorageManager() asks the same.
            AppOpsManager ops = context.getSystemService(AppOpsManager.class);
            int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    Process.myUid(), context.getPackageName());
            if (mode != AppOpsManager.MODE_DEFAULT) {
                return mode == AppOpsManager.MODE_ALLOWED;
            }
        }
        for (String name : systemNames(permission)) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Opens the settings page where the permission is granted by hand. */
    public static void startPermissionActivity(Activity activity, String permission) {
        activity.startActivity(settingsIntent(activity, permission));
    }

    /** Opens the settings page and tells the callback on return whether the permission is granted. */
    public static void startPermissionActivity(FragmentActivity activity, String permission,
                                               OnPermissionPageCallback callback) {
        PermissionFragment.start(activity, Collections.singletonList(permission), null, callback);
    }

    static List<String> denied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** A permission that only its settings page grants. */
    static boolean isSpecial(String permission) {
        return Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /** The system permissions behind a name: before Android 11 storage is read plus write. */
    static String[] systemNames(String permission) {
        if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission) && !isSpecial(permission)) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[]{permission};
    }

    static Intent settingsIntent(Context context, String permission) {
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        return new Intent(isSpecial(permission) ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                : Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
    }
}
