package com.ixdalio.radiocent;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow adds each tab indicator to the TabHost itself (a FrameLayout), so
 * the indicators lie on top of each other and tapping one does nothing. These shadows implement no
 * method, so TabHost runs the framework's code, as on a device: the indicators go into the TabWidget.
 * Registered for every test in robolectric.properties.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {

    /** Its tab specs likewise keep their indicator and content as the framework does. */
    @Implements(TabHost.TabSpec.class)
    public static class DeviceTabSpec {
    }
}
