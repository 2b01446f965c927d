/*
 * Hands out sequential travel and payment ids for one car, continuing from the last numbers given
 * to the constructor. Each counter is independent, and all methods synchronize on the manager, so
 * concurrent callers never receive the same number.
 */
package fi.dallatra.ape;

import android.content.Context;

/**
 * Numbers the car's travels and payments. An id is the YID, the car id and a running number;
 * the running numbers go on from the last ids that the caller gives.
 */
public class TravelPaymentManager {

	public static class Id {
		public final String FullId;

		Id(String yid, int carId, int number) {
			// With yid "123", car 7 and number 42, the id is "123-7-42".
			FullId = yid + "-" + carId + "-" + number;
		}

		@Override
		public String toString() {
			return FullId;
		}
	}

	private final int carId;
	private final String yid;
	private int lastTravelId;
	private int lastPaymentId;

	public TravelPaymentManager(Context context, int carId, int lastTravelId, int lastPaymentId, String yid) {
		this.carId = carId;
		this.yid = yid;
		this.lastTravelId = lastTravelId;
		this.lastPaymentId = lastPaymentId;
	}

	public synchronized Id nextTravelId() {
		// The counter is raised before the id is built, so after a last id of 41 the next is 42.
		lastTravelId++;
		return new Id(yid, carId, lastTravelId);
	}

	public synchronized Id nextPaymentId() {
		lastPaymentId++;
		return new Id(yid, carId, lastPaymentId);
	}

	/**
	 * The peek methods build the coming id without advancing the counter; a following next call
	 * returns the same number.
	 */
	public synchronized Id peekNextTravelId() {
		return new Id(yid, carId, lastTravelId + 1);
	}

	public synchronized Id peekNextPaymentId() {
		return new Id(yid, carId, lastPaymentId + 1);
	}
}
