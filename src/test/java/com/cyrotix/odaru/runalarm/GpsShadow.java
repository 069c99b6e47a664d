package com.cyrotix.odaru.runalarm;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a device that lets this app's target use the GpsStatus API, which Robolectric's
 * shadow refuses at sdk 35: listeners register, and get the satellites that a test sets.
 */
@Implements(LocationManager.class)
public class GpsShadow extends ShadowLocationManager {

    final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus status = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (!gpsListeners.contains(listener)) gpsListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus ignored) {
        return GpsStatus.create(status, 0);
    }

    /** Puts inView satellites in the sky, inUse of them used in the fix, and tells the listeners. */
    void setSatellites(int inView, int inUse) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= inView; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, i <= inUse, false, 0, false, 0);
        }
        status = builder.build();
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners)) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
