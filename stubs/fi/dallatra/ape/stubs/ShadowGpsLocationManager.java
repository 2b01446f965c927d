package fi.dallatra.ape.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the phone's GPS status service. Robolectric's LocationManager refuses the old
 * GpsStatus listener on SDK 35, while a phone serves it to an app that targets SDK 28, as this
 * one does. The listener is taken and no satellite events are sent; fixes still come from
 * Robolectric's own shadow (simulateLocation). Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Always reports success but never stores the listener, unlike Android, which registers
		// it; so the empty removeGpsStatusListener has nothing to undo.
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
