package fi.dallatra.ape;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Numbers the car's travels and payments. An id is the YID, the car id and a running number;
 * the running numbers go on from the server's base ids plus the files not yet sent, and from
 * the last ids taken on this device, whichever is higher.
 */
public class TravelPaymentManager {

	public static class Id {
		public final int Number;
		public final String FullId;

		Id(String yid, int carId, int number) {
			Number = number;
			FullId = yid + "-" + carId + "-" + number;
		}

		@Override
		public String toString() {
			return FullId;
		}
	}

	private final SharedPreferences prefs;
	private final int carId;
	private final String yid;
	private int lastTravelId;
	private int lastPaymentId;

	public TravelPaymentManager(Context context, int carId, int lastTravelId, int lastPaymentId, String yid) {
		this.prefs = context.getSharedPreferences("TPM", Context.MODE_PRIVATE);
		this.carId = carId;
		this.yid = yid;
		this.lastTravelId = Math.max(lastTravelId, prefs.getInt("travel." + carId, 0));
		this.lastPaymentId = Math.max(lastPaymentId, prefs.getInt("payment." + carId, 0));
	}

	public synchronized Id nextTravelId() {
		lastTravelId++;
		prefs.edit().putInt("travel." + carId, lastTravelId).commit();
		return new Id(yid, carId, lastTravelId);
	}

	public synchronized Id nextPaymentId() {
		lastPaymentId++;
		prefs.edit().putInt("payment." + carId, lastPaymentId).commit();
		return new Id(yid, carId, lastPaymentId);
	}

	public synchronized Id peekNextTravelId() {
		return new Id(yid, carId, lastTravelId + 1);
	}

	public synchronized Id peekNextPaymentId() {
		return new Id(yid, carId, lastPaymentId + 1);
	}
}
