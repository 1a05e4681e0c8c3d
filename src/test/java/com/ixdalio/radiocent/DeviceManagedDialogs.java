package com.ixdalio.radiocent;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog calls onCreateDialog and onPrepareDialog but skips the dialog's own
 * onCreate in between, so a dialog built with setView has no views yet when onPrepareDialog looks
 * them up. This shadow lets Activity.showDialog run the framework's code, as on a device.
 */
@Implements(Activity.class)
public class DeviceManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
