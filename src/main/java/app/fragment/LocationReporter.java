package app.fragment;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.velnetec.platform.log.ZLog;

/**
 * Reads the device's last known location; doing so is what asks the location permission.
 */
public class LocationReporter {
    private static final String TAG = "LocationReporter";
    private static final LocationReporter INSTANCE = new LocationReporter();

    public static LocationReporter getInstance() {
        return INSTANCE;
    }

    public void start() {
        try {
            LocationManager manager = (LocationManager) DeviceInfo.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    ZLog.c(TAG, provider + " " + location.getLatitude() + "," + location.getLongitude());
                }
            }
        } catch (Throwable e) {
            ZLog.e(TAG, e.toString());
        }
    }
}
