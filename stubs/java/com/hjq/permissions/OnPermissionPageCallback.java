package com.hjq.permissions;

/**
 * Stand-in for XXPermissions' settings page callback (com.hjq.permissions), which no reachable
 * registry serves: told on return from the page whether the permission is granted now.
 */
public interface OnPermissionPageCallback {

    void onGranted();

    default void onDenied() {
    }
}
