package com.hjq.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Part of the XXPermissions stand-in (com.hjq.permissions): a headless fragment that runs one
 * request (a settings page, then the system dialog) or one settings page visit, answers its
 * callback and removes itself.
 */
public final class PermissionFragment extends Fragment {

    private final ActivityResultLauncher<String[]> dialogLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> answer());
    private final ActivityResultLauncher<Intent> pageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> onPageClosed());

    private List<String> permissions;
    private OnPermissionCallback callback;
    private OnPermissionPageCallback pageCallback;
    private boolean pageShown;

    static void start(FragmentActivity activity, List<String> permissions,
                      OnPermissionCallback callback, OnPermissionPageCallback pageCallback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        fragment.pageCallback = pageCallback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (permissions == null) {
            // Recreated by the system after the request it belonged to was lost.
            remove();
        } else if (pageCallback != null) {
            pageShown = true;
            pageLauncher.launch(XXPermissions.settingsIntent(requireContext(), permissions.get(0)));
        } else {
            next();
        }
    }

    private void next() {
        Context context = requireContext();
        List<String> denied = XXPermissions.denied(context, permissions);
        List<String> names = new ArrayList<>();
        for (String permission : denied) {
            if (!XXPermissions.isSpecial(permission)) {
                Collections.addAll(names, XXPermissions.systemNames(permission));
            } else if (!pageShown) {
                pageShown = true;
                pageLauncher.launch(XXPermissions.settingsIntent(context, permission));
                return;
            }
        }
        if (names.isEmpty()) {
            answer();
        } else {
            dialogLauncher.launch(names.toArray(new String[0]));
        }
    }

    private void onPageClosed() {
        if (pageCallback == null) {
            next();
            return;
        }
        boolean granted = XXPermissions.isGranted(requireContext(), permissions.get(0));
        remove();
        if (granted) {
            pageCallback.onGranted();
        } else {
            pageCallback.onDenied();
        }
    }

    private void answer() {
        FragmentActivity activity = requireActivity();
        List<String> denied = XXPermissions.denied(activity, permissions);
        List<String> granted = new ArrayList<>(permissions);
        granted.removeAll(denied);
        remove();
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never(activity, denied));
        }
    }

    /** A refused dialog permission with no rationale to show is one the system asks for no more. */
    private static boolean never(FragmentActivity activity, List<String> denied) {
        for (String permission : denied) {
            if (XXPermissions.isSpecial(permission)) {
                continue;
            }
            for (String name : XXPermissions.systemNames(permission)) {
                if (!XXPermissions.isGranted(activity, name)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void remove() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
