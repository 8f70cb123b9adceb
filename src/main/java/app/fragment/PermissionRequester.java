package app.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

/**
 * Each check runs its probe on an AsyncTask background thread. The callback is invoked on the main
 * thread in onPostExecute.
 */
public class PermissionRequester {
    public PermissionRequester() {
    }

    @SuppressLint("StaticFieldLeak")
    public static void checkAllPermissions(final PermissionResultCallback callback) {
        (new AsyncTask<Void, Void, Boolean>() {
            // The 500 ms pause gives the location start a head start before the other probes run.
            // Grant states are read afterwards, in onPostExecute.
            protected Boolean doInBackground(Void... voids) {
                LocationReporter.getInstance().start();

                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                OperationPermissionChecker.triggerCallLogRead();
                return OperationPermissionChecker.verifyStorageWritable();
            }

            protected void onPostExecute(Boolean aBoolean) {
                // The storage result comes from the write probe. Location and call-log come from
                // the grant state at callback time.
                PermissionResult result = new PermissionResult(aBoolean, PermissionHelper.isLocationGranted(), PermissionHelper.isCallLogGranted());
                callback.requestResult(result);

            }
        }).execute(new Void[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public static void checkLocationPermission(final BooleanResultCallback callback) {
        (new AsyncTask<Void, Void, Boolean>() {
            // Starting location reporting is what exercises the permission. The returned true is
            // ignored, and the callback reports the actual grant.
            protected Boolean doInBackground(Void... voids) {
                LocationReporter.getInstance().start();
                return true;
            }

            protected void onPostExecute(Boolean aBoolean) {
                boolean locationGranted = PermissionHelper.isLocationGranted();
                callback.requestResult(locationGranted);

            }
        }).execute(new Void[0]);
    }

    @SuppressLint("StaticFieldLeak")
    public static void checkCallLogPermission(final BooleanResultCallback callback) {
        (new AsyncTask<Void, Void, Boolean>() {
            protected Boolean doInBackground(Void... voids) {
                OperationPermissionChecker.triggerCallLogRead();
                return true;
            }

            protected void onPostExecute(Boolean aBoolean) {
                boolean callLogGranted = PermissionHelper.isCallLogGranted();
                callback.requestResult(callLogGranted);

            }
        }).execute(new Void[0]);
    }

    public interface BooleanResultCallback {
        void requestResult(boolean granted);
    }

    public interface PermissionResultCallback {
        void requestResult(PermissionResult result);
    }
}
