/*
 * Static bit tests on an int trip type, each masking one or more flags.
 */
package fi.dallatra.ape.pricecalc;

/**
 * Tests on the TravelType bits (see TransportInfo).
 */
public final class PriceHelper {

	private PriceHelper() {
	}

	public static boolean IsTuntityo(int travelType) {
		// True whenever bit 128 is set, whatever other bits are set.
		return (travelType & 128) != 0;
	}

	/** Siirto with own vehicle (2) or lavetti (4). */
	public static boolean HasSiirto(int travelType) {
		return (travelType & 6) != 0;
	}

	public static boolean IsSiirtoType1(int travelType) {
		return (travelType & 2) != 0;
	}

	public static boolean IsSiirtoType2(int travelType) {
		return (travelType & 4) != 0;
	}

	/** Mass and siirto in the same run. */
	public static boolean IsYhdistelma(int travelType) {
		// Example: 3 (mass 1 plus siirto 2) is yhdistelmä, while 1 alone or 2 alone is not.
		return (travelType & 1) != 0 && HasSiirto(travelType);
	}

	public static String HHMM(TimeSpan t) {
		// A null TimeSpan throws here.
		return t.toStringDisplay();
	}
}
