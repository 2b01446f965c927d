package fi.dallatra.ape.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the phone's GPS status service. Robolectric's LocationManager refuses the old
 * GpsStatus listener on SDK 35, while a phone serves it to an app that targets SDK 28, as this
 * one does. Fixes still come from Robolectric's own shadow (simulateLocation); satellite
 * events are sent with {@link #sendGpsEvent}. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	/** Sends a GpsStatus event (GPS_EVENT_FIRST_FIX, GPS_EVENT_STOPPED, ...) to the listeners. */
	public void sendGpsEvent(int event) {
		for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(gpsStatusListeners)) {
			l.onGpsStatusChanged(event);
		}
	}
}
