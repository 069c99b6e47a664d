package com.cyrotix.odaru.runalarm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import static com.cyrotix.odaru.runalarm.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsShadow.class)
public class RunActivityTest {

    @Before
    public void setUp() {
        registerSounds();
    }

    private GpsShadow gps() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    @Test
    public void opensFromLauncherIntent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs("input_value").edit().putString("input_dis", "1500").commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        RunActivity activity = (RunActivity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class), launch).setup().get();

        assertEquals("00:00:", text(activity, R.id.chronometer));
        assertEquals("0", text(activity, R.id.tv_distance));
        assertEquals("0.0", text(activity, R.id.tv_avg_speed));
        assertEquals("1 500", text(activity, R.id.et_distance));
        assertEquals(1, gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, gps().gpsListeners.size());
        assertEquals(R.drawable.ic_gps_green, shadowOf(activity.btn_gps.getBackground()).getCreatedFromResId());
        assertFalse(activity.v_isPremium);
    }
}
