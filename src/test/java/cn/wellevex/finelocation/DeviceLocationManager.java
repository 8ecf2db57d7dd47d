package cn.wellevex.finelocation;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Robolectric refuses GpsStatus listeners on SDK 31+ for any app; a device refuses them only above
 * targetSdk 30 (the app's is 28). Registered for every test in robolectric.properties.
 */
@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= 30 || super.addGpsStatusListener(listener);
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            super.removeGpsStatusListener(listener);
        }
    }
}
