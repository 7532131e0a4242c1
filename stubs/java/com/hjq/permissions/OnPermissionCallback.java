package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for XXPermissions' request callback (com.hjq.permissions), which no reachable registry
 * serves.
 */
public interface OnPermissionCallback {

    /** allGranted is false when only some of the requested permissions were granted. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** never is true when the system will not ask again, so only the settings page can grant. */
    void onDenied(List<String> permissions, boolean never);
}
