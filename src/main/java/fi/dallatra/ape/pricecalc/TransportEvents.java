/*
 * A serializable set of public counters for one transport. It keeps running totals beside a
 * snapshot taken at the last stop, so the difference gives the figures since that stop. Stop()
 * refreshes the snapshot.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

/**
 * The counters of one transport: odometer, stops, machines loaded and dropped, and the siirto
 * kilometres and seconds with and without machines on board.
 */
public class TransportEvents implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Running totals; the lastStop fields hold copies of some of them, taken at the last Stop.
	 */
	public float totalKilometers = 0;
	public float lastStopKilometers = 0;
	/**
	 * Set at construction, so before the first Stop it holds the time the object was made.
	 */
	public Date lastStopTime = new Date();
	public int totalKonePudotukset = 0;
	public int lastStopKonePudotukset = 0;
	public int totalKoneLastaukset = 0;
	public int totalPysahdykset = 0;
	public int lastStopPysahdykset = 0;
	public int totalPurut = 0;
	public float tripKmKoneetOn = 0;
	public float tripKmKoneetOff = 0;
	public float tripTimeKoneetOn = 0;
	public float tripTimeKoneetOff = 0;
	public boolean setIsErikoisAjo = false;
	public boolean setIsHinaus = false;
	/** 1 nuppi, 2 vaunu, 3 yhdistelmä. */
	public int setSiirtoSubType = 1;
	public float euroTonDiscount = 0;

	/** Marks the current point as the last stop; the trip split by machines stays. */
	public void Stop() {
		// Example: at 120.5 km, with the last stop at 80 km, the leg just ended is 40.5 km; after
		// Stop both fields read 120.5.
		lastStopKilometers = totalKilometers;
		lastStopTime = new Date();
		lastStopKonePudotukset = totalKonePudotukset;
		lastStopPysahdykset = totalPysahdykset;
	}

	@Override
	public String toString() {
		// Text for display or logs; lastStopTime, the set flags and the discount are left out.
		return "km " + totalKilometers + " (stop " + lastStopKilometers + ")"
				+ "\nstops " + totalPysahdykset + ", loads " + totalKoneLastaukset + ", drops " + totalKonePudotukset
				+ ", unloads " + totalPurut
				+ "\nkm on/off " + tripKmKoneetOn + "/" + tripKmKoneetOff
				+ "\ns on/off " + tripTimeKoneetOn + "/" + tripTimeKoneetOff;
	}
}
