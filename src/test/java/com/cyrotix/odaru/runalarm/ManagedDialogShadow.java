package com.cyrotix.odaru.runalarm;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Managed dialogs as a device runs them: Robolectric's shadow prepares a dialog before it is
 * created and only on its first showing; the framework's own showDialog creates it first and
 * prepares it on every showing.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface ActivityDirect {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
