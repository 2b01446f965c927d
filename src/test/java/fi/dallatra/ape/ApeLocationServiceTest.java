package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApeLocationServiceTest {

	private int updates;

	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(10f);
		l.setAccuracy(5f);
		return l;
	}

	static void send(LocationManager lm, Location l, int secondsLater) {
		ShadowLooper.idleMainLooper(secondsLater, TimeUnit.SECONDS);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fixesAddDistanceAndReachTheListeners() {
		ServiceController<ApeLocationService> controller = Robolectric.buildService(ApeLocationService.class).create();
		ApeLocationService service = controller.get();
		ApeLocationService.Listener listener = new ApeLocationService.Listener() {
			public void update() { updates++; }
			public void updateNoFix() { }
		};
		ApeLocationService.addListener(listener);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		try {
			Notification n = shadowOf(service).getLastForegroundNotification();
			assertNotNull(n);
			assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());

			send(lm, fix(60.0, 24.0), 0);
			send(lm, fix(60.0, 24.0001), 10);  // about 5.6 m: not counted yet
			send(lm, fix(60.0, 24.001), 10);   // 55.6 m from the first fix
			assertEquals(0.0556, ApeLocationService.totalDistance, 0.002);
			assertEquals(60.0, ApeLocationService.latitude, 0.0001);
			assertEquals(36.0, ApeLocationService.currentSpeed, 0.01);

			send(lm, fix(60.0, 24.01), 1);     // 500 m in a second: a jump
			assertEquals(0.0556, ApeLocationService.totalDistance, 0.002);
			assertEquals(4, updates);
		} finally {
			ApeLocationService.removeListener(listener);
			controller.destroy();
		}
	}
}
