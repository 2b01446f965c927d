/*
 * Static helpers that round floats half up to one or two decimals.
 */
package fi.dallatra.ape.pricecalc;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding half up, through the decimal text so that 2.675f gives 2.68.
 */
public final class ApeMath {

	private ApeMath() {
	}

	public static float round2dec(float value) {
		return round(value, 2);
	}

	public static float round1dec(float value) {
		return round(value, 1);
	}

	private static float round(float value, int decimals) {
		// NaN and infinities are returned unchanged, because BigDecimal cannot parse their text.
		if (Float.isNaN(value) || Float.isInfinite(value)) return value;
		// Float.toString gives the shortest decimal text, so rounding works on the shown digits
		// rather than on the binary value just below them.
		return new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP).floatValue();
	}
}
