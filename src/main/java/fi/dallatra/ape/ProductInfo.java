/*
 * Static helpers that read the app's version from the package manager and the device's identifiers
 * from platform services. Each call queries the platform afresh, and nothing is cached.
 */
package fi.dallatra.ape;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The app's version and the device's identity.
 */
public class ProductInfo {

	public static int getApeVersion(Context ctx) throws PackageManager.NameNotFoundException {
		// Throws when the package manager cannot find this app's own package, unlike the name
		// variant below.
		return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
	}

	public static String getApeVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// "?" stands in for the version name when the package cannot be found.
			return "?";
		}
	}

	/** The IMEI, or null where the platform does not give it (no permission, Android 10+). */
	public static String getDeviceIMEI(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service gives null, the same as a refused read.
			return tm == null ? null : tm.getDeviceId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String getUniqueDeviceId(ContentResolver resolver) {
		// The value comes from secure settings and does not need the telephony permission.
		return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
	}
}
