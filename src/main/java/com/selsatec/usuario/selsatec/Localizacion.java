/*
 * Reads a position only once, in the constructor; the getters return the stored values and never
 * refresh them. canGetLocation becomes true as soon as any provider is enabled, even when that
 * provider has no last fix, in which case latitude and longitude stay at 0.0.
 */
package com.selsatec.usuario.selsatec;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

// The user's position when it is built: the last fix that GPS, or else the network, knows.
public class Localizacion {

    private final Context mContext;
    private boolean canGetLocation;
    private double latitude;
    private double longitude;

    public Localizacion(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first, and the loop returns on the first fix it finds. The network is
        // consulted only when GPS is off or has no last fix.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void showSettingsAlert() {
        // The cast requires the context given to the constructor to be an Activity, because the
        // dialog needs one.
        ComunesTracking.activarGpsComun((Activity) mContext, mContext);
    }
}
