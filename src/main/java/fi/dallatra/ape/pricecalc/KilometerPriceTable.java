/*
 * Keeps kilometre points in a sorted map and finds a rate with a floor search.
 */
package fi.dallatra.ape.pricecalc;

import java.util.Map;
import java.util.TreeMap;

/**
 * A price-list table of €/t rates by trip length. A rate holds from its kilometre point up to
 * the next point; below the first point the first rate holds.
 */
public class KilometerPriceTable {

	private final TreeMap<Integer, Float> prices = new TreeMap<Integer, Float>();

	/**
	 * A second rate for the same kilometre point replaces the first.
	 */
	public void AddPrice(int kilometers, float price) {
		prices.put(kilometers, price);
	}

	public float GetPrice(int kilometers) throws Exception {
		if (prices.isEmpty()) {
			throw new Exception("Empty kilometer price table");
		}
		Map.Entry<Integer, Float> entry = prices.floorEntry(kilometers);
		// Example: with points 0→5.0 and 50→7.5, 49 km gives 5.0 and 50 km gives 7.5; the entry is
		// null only below the smallest point.
		return entry != null ? entry.getValue() : prices.firstEntry().getValue();
	}
}
