/*
 * Runs as a foreground service that listens to the GPS provider, keeps a running trip distance in
 * kilometres and a current speed, and publishes them through public static fields that other code
 * reads directly. Each GPS location goes through onLocationChanged into calculate, which updates
 * the static position and totals and then calls update on every registered Listener. A one-second
 * timer calls updateNoFix on the listeners while hasGPSFix is false, and GPS status events turn
 * that flag on and off. onCreate zeroes the totals, so each service start begins a new trip.
 */
package fi.dallatra.ape;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApeLocationService extends Service
		implements LocationListener, GpsStatus.Listener {
	public static final String EXTRA_LATITUDE = "extra_latitude";
	public static final String EXTRA_LONGITUDE = "extra_longitude";
	public static final String EXTRA_SPEED = "extra_speed";
	public static final String EXTRA_DISTANCE = "extra_distance";
	/**
	 * Set in calculate from the provider's speed, converted to km/h, and forced to 0 by the timer
	 * while there is no fix.
	 */
	public static float currentSpeed;
	/**
	 * Both distance totals add up the same per-step distances from calculate, in kilometres, and
	 * are zeroed in onCreate.
	 */
	public static float totalDistance;
	public static float nonProfitDistance;
	public static float locAccuracy;
	/**
	 * Anchor for distance steps; it moves only when a step of at least 20 m is seen, so small
	 * movements pile up until they cross that threshold.
	 */
	public static Location prevLocation = null;
	static final long MIN_TIME_BETWEEN_UPDATES = 1000; // 1 second
	/**
	 * Compared in calculate against a distance in kilometres, so it is divided by 1000 there to
	 * give 0.02.
	 */
	static final float MIN_DISTANCE_BETWEEN_CALCULATIONS = 20; // 20m
	public static boolean hasGPSFix;
	/**
	 * Static, so listeners stay registered beyond any one service instance until removeListener is
	 * called.
	 */
	private static List<Listener> listeners = new ArrayList<>();
	public static final String ACTION_LOCATION_BROADCAST = ApeLocationService.class.getName() + "LocationBroadcast";
	static final String NOTIFICATION_CHANNEL_ID = "fi.dallatra.iisalmenautotilaus";
	public static volatile float latitude = 0f;
	public static volatile float longitude = 0f;
	public static volatile float bearing = 0f;

	private Logger log;
	private LocationManager locationManager;
	/**
	 * elapsedRealtime of the last processed location; used for the step speed in calculate and for
	 * fix-loss checks on satellite status events.
	 */
	private long lastLocationMillis = 0;
	private Notification notification = null;

	private Handler timerHandler = new Handler();
	/**
	 * Reschedules itself every second until onDestroy removes it; zeroing currentSpeed keeps
	 * listeners from showing a stale speed while there is no fix.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			if (listeners != null) {
				if (!hasGPSFix) {
					currentSpeed = 0;
					for (ApeLocationService.Listener l : listeners) {
						l.updateNoFix();
					}
				}
			}
			timerHandler.postDelayed(this, 1000);
		}
	};

	public ApeLocationService() {
	}

	public interface Listener {
		void update();

		void updateNoFix();
	}

	public static void addListener(Listener l) {
		listeners.add(l);
	}

	public static void removeListener(Listener l) {
		listeners.remove(l);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding. This runs truly standalone.
		return null;
	}

	@Override
	public void onCreate() {
		log = Logger.getLogger("ApeLocationService");
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.addGpsStatusListener(this);
		// A minimum distance of 0 lets every update at the one-second interval reach calculate;
		// the 20 m filtering happens in calculate instead.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				MIN_TIME_BETWEEN_UPDATES,
				0,
				this);
		// Reset before the timer starts, so its first tick finds no fix and reports updateNoFix.
		totalDistance = 0;
		nonProfitDistance = 0;
		hasGPSFix = false;
		prevLocation = null;
		timerHandler.postDelayed(timerRunnable, 0);
		// Tapping the notification opens the app's launch activity, reusing its task when one
		// exists.
		Intent resultIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		resultIntent.setPackage(null);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

		// Both branches end in startForeground with the same notification id 1337.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//only apply the foreground solution for Oreo and above
			startMyOwnForeground(contentIntent);
		} else {

			try {
				notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
						.setOngoing(true)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getString(R.string.app_name))
						.setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
						.setContentIntent(contentIntent)
						.build();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			startForeground(1337, notification);
		}
	}

	/**
	 * The channel is created before the notification is built, since on Oreo and later a
	 * notification only shows through an existing channel.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startMyOwnForeground(PendingIntent contentIntent) {
		String NOTIFICATION_CHANNEL_NAME = "Iisalmi Background Service";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
				NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		try {
			notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(getString(R.string.app_name))
					.setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
					.setContentIntent(contentIntent)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setCategory(Notification.CATEGORY_SERVICE)
					.build();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		startForeground(1337, notification);
	}

	@Override
	public void onDestroy() {
		timerHandler.removeCallbacks(timerRunnable);
		locationManager.removeUpdates(this);
		locationManager.removeGpsStatusListener(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) return;

		// A delivered location counts as a fix even before the first-fix status event arrives.
		hasGPSFix = true;
		calculate(location);
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {
		hasGPSFix = false;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				break;

			case GpsStatus.GPS_EVENT_FIRST_FIX:
				hasGPSFix = true;
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Fix is considered lost if no location arrived within the last 3 seconds
				if (prevLocation != null)
					hasGPSFix = ((SystemClock.elapsedRealtime() - lastLocationMillis) < 1000 * 3);
				break;

			case GpsStatus.GPS_EVENT_STOPPED:
				hasGPSFix = false;
				break;
		}
	}

	/**
	 * Computes the great-circle step from prevLocation to l, counts it unless it is under 20 m or
	 * implies more than 50 m/s, then refreshes speed and accuracy and notifies the listeners.
	 */
	public void calculate(Location l) {
		/* Initialize prevLocation if it is null */
		if (prevLocation == null)
			prevLocation = l;

		// On the first call prevLocation was just set to l, so the step is 0 km and nothing is
		// added.
		double latitude_1 = Math.toRadians(prevLocation.getLatitude());
		double longitude_1 = Math.toRadians(prevLocation.getLongitude());

		double latitude_2 = Math.toRadians(l.getLatitude());
		double longitude_2 = Math.toRadians(l.getLongitude());
		// Earth radius in kilometres, so the spherical law of cosines below gives distanceCalc in
		// kilometres.
		double R = 6371;

		// Harvest distance
		double distanceCalc = Math
				.acos(Math.cos(latitude_1) * Math.cos(latitude_2) * Math.cos(longitude_2 - longitude_1) + Math.sin(latitude_1) * Math.sin(latitude_2))
				* R;
		float distance = (float) distanceCalc;
		latitude = (float) l.getLatitude();
		longitude = (float) l.getLongitude();
		bearing = l.getBearing();

		// Example: a 35 m step 1 s after the previous update gives 35 m/s and is added; an 80 m
		// step in 1 s gives 80 m/s (288 km/h) and is dropped as a jump.
		if (distanceCalc >= (MIN_DISTANCE_BETWEEN_CALCULATIONS / 1000)) {
			double distanceMeters = distanceCalc * 1000;
			// The divisor is the time since the previous location update, not since prevLocation
			// was set.
			double speedTransposedToMeterSecond = distanceMeters /
					((SystemClock.elapsedRealtime() - lastLocationMillis) / 1000.0);
			if (speedTransposedToMeterSecond > 50.0) {
				log.debug("location jump, not adding distance");
				log.debug("speed if location was true: "
						+ ((distanceMeters /
						((SystemClock.elapsedRealtime() - lastLocationMillis) / 1000.0))
						* 3.6)
						+ " km/h");
			} else {
				totalDistance += distance;
				nonProfitDistance += distance;
			}

			// The anchor moves even after a jump, so the next step is measured from the jumped
			// position.
			prevLocation = l;
		}

		// getSpeed is in m/s; multiplying by 3.6 gives km/h, e.g. 10 m/s becomes 36 km/h.
		currentSpeed = l.getSpeed() * 3.6f;
		locAccuracy = l.getAccuracy();

		for (ApeLocationService.Listener lis : listeners) {
			lis.update();
		}

		// Stamped after the listeners run; the next call measures its interval and the
		// satellite-status check measures fix age from here.
		lastLocationMillis = SystemClock.elapsedRealtime();
	}

	/**
	 * Packs the current static position, speed and distance into a local broadcast under
	 * ACTION_LOCATION_BROADCAST.
	 */
	private void sendBroadcastMessage() {
		Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
		intent.putExtra(EXTRA_LATITUDE, latitude);
		intent.putExtra(EXTRA_LONGITUDE, longitude);
		intent.putExtra(EXTRA_SPEED, currentSpeed);
		intent.putExtra(EXTRA_DISTANCE, totalDistance);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
