package com.yanzhenjie.permission;

import java.util.List;

/**
 * Stand-in for the AndPermission library (not served by a reachable registry): the answer to a
 * permission request, with the permissions it concerns.
 */
public interface Action {
    void onAction(List<String> permissions);
}
