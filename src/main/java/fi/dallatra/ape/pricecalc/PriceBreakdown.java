/*
 * Holds the raw float parts and text copies of the rates for display, and rounds each part to
 * cents only when it is read through its accessor.
 */
package fi.dallatra.ape.pricecalc;

import org.json.JSONObject;

/**
 * The parts and rates of one priced trip. CarryHour2Price is already counted in the parts by
 * the routines (and holds a rate in some), so the total leaves it out.
 */
public class PriceBreakdown {

	/**
	 * Raw, unrounded values; the methods of the same name return them rounded to two decimals.
	 */
	public float MassPart = 0;
	public float CarryPart = 0;
	public float WaitingPrice = 0;
	public float HourworkPrice = 0;
	public float CarryHour2Price = 0;
	public float TransitExtra = 0;

	/**
	 * Display texts only; none of them feeds TotalPrice.
	 */
	public String RateUnit = "";
	public String RateValue = "";
	public String TonnRate = "";
	public String CarryHourPrice = "";
	public String CarryKmPrice = "";
	public String WaitHourPrice = "";
	public String WorkHourPrice = "";
	public String FullBreakdown = "";
	public JSONObject Json = new JSONObject();

	public float MassPart() {
		return ApeMath.round2dec(MassPart);
	}

	public float CarryPart() {
		return ApeMath.round2dec(CarryPart);
	}

	public float WaitingPrice() {
		return ApeMath.round2dec(WaitingPrice);
	}

	public float HourworkPrice() {
		return ApeMath.round2dec(HourworkPrice);
	}

	public float TotalPrice() {
		// Each part is rounded before summing and the sum is rounded again: 1.004 + 1.004 gives
		// 1.00 + 1.00 = 2.00, not the 2.01 that rounding the raw 2.008 would give.
		return ApeMath.round2dec(MassPart() + CarryPart() + WaitingPrice() + HourworkPrice() + ApeMath.round2dec(TransitExtra));
	}
}
