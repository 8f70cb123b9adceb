package com.yanzhenjie.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AndPermission library (not served by a reachable registry): checks the
 * permissions; those not held yet are asked for through a headless child fragment of the caller.
 * onGranted gets all permissions when every one is held, onDenied gets the ones refused.
 */
public class PermissionRequest {
    private static final String TAG = "AndPermissionRequest";

    private final Fragment fragment;
    private String[] permissions = new String[0];
    private Action granted;
    private Action denied;

    PermissionRequest(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionRequest permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest onGranted(Action granted) {
        this.granted = granted;
        return this;
    }

    public PermissionRequest onDenied(Action denied) {
        this.denied = denied;
        return this;
    }

    public void start() {
        if (deniedOf(permissions, null).isEmpty()) {
            deliver(new ArrayList<>());
            return;
        }
        RequestFragment request = new RequestFragment();
        request.request = this;
        fragment.getChildFragmentManager().beginTransaction().add(request, TAG).commitAllowingStateLoss();
    }

    private List<String> deniedOf(String[] names, int[] results) {
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            int result = results != null ? results[i]
                    : ContextCompat.checkSelfPermission(fragment.getContext(), names[i]);
            if (result != PackageManager.PERMISSION_GRANTED) {
                refused.add(names[i]);
            }
        }
        return refused;
    }

    private void deliver(List<String> refused) {
        if (refused.isEmpty()) {
            if (granted != null) {
                granted.onAction(Arrays.asList(permissions));
            }
        } else if (denied != null) {
            denied.onAction(refused);
        }
    }

    /**
     * Asks the platform once it is attached and hands the answer back.
     */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 1;

        private PermissionRequest request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (request == null) {
                // Recreated by the system without its request: nothing to answer.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(request.permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (request != null) {
                // An empty answer means the request was interrupted: the current state answers.
                request.deliver(request.deniedOf(permissions.length > 0 ? permissions : request.permissions,
                        grantResults.length > 0 ? grantResults : null));
            }
        }
    }
}
