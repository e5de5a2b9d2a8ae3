/*
 * Checks whether a short permission name, prefixed with android.permission., is granted to this
 * app or its caller.
 */
package com.galnonor.adsclient.impl;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {

    public static boolean isPermissionEnabled(Context context, String permission) {
        String androidPermission = "android.permission." + permission;
        int res = context.checkCallingOrSelfPermission(androidPermission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }
}
