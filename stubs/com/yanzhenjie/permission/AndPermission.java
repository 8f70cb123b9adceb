package com.yanzhenjie.permission;

import android.support.v4.app.Fragment;

/**
 * Stand-in for the AndPermission library (not served by a reachable registry): runtime permission
 * requests over the platform's permission check and request.
 * {@code AndPermission.with(fragment).permission(...).onGranted(a).onDenied(b).start()}.
 */
public class AndPermission {

    public static PermissionRequest with(Fragment fragment) {
        return new PermissionRequest(fragment);
    }
}
