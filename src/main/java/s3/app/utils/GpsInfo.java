/*
 * Reads the location once, at construction, from an enabled provider: GPS first, then network,
 * keeping the first non-null last known fix. canGetLocation records that some provider was enabled
 * even when no fix came back. False therefore means location services are off, the case
 * showSettingsAlert handles, while true with coordinates 0 means no fix was available.
 */
package s3.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

// The device's location from the GPS or network provider's last known fix.
public class GpsInfo {
    private final Context mContext;
    /**
     * Becomes true as soon as any provider is enabled, whether or not that provider has a fix.
     */
    private boolean canGetLocation = false;
    private Location location = null;

    public GpsInfo(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!locationManager.isProviderEnabled(provider))
                continue;
            canGetLocation = true;
            // Without location permission this throws SecurityException; location stays null and
            // the loop goes on to the next provider.
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
            }
            // A GPS fix wins; the network provider is asked only when GPS is disabled or gave no
            // fix.
            if (location != null)
                break;
        }
    }

    public boolean isGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 when there is no fix, which reads the same as a real 0 coordinate.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    // Asks to open the location settings; the bridge calls it off the main thread, so the dialog is posted there.
    public void showSettingsAlert() {
        // Posting to the main looper lets any thread call this; mContext must be able to host a
        // dialog, such as an Activity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle("위치 서비스 사용")
                        .setMessage("위치 서비스가 꺼져 있습니다. 설정 화면으로 이동하시겠습니까?")
                        .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The positive button opens the system location settings; the
                                // negative button only closes the dialog.
                                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        })
                        .setNegativeButton("취소", null)
                        .show();
            }
        });
    }
}
