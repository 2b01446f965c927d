/*
 * Loads the region tree from a raw JSON resource into a process-wide singleton. setRegion must run
 * before the getters mean anything: it picks a region by code and a sub-region by price routine
 * code, and the getters read those two choices. The static option lists reload the resource, so
 * they work before the singleton exists.
 */
package fi.dallatra.ape;

import android.content.Context;

import fi.dallatra.ape.util.ApeUtil;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company's regions (raw resource regions: a JSON object keyed by region code) and their
 * sub-regions. A sub-region's code is the contractPriceCalcType that picks the price routine;
 * its settings hold switches such as "M.zeroDistanceOnNewCargobook".
 */
public class RegionalManager {

	/**
	 * Created by the Context overload of getInstance; the no-argument overload only returns it.
	 */
	private static RegionalManager instance;

	private final JSONObject regions;
	/**
	 * Both choices start as empty objects, so the getters return empty strings or empty settings
	 * until setRegion succeeds.
	 */
	private JSONObject region = new JSONObject();
	private JSONObject subRegion = new JSONObject();

	private RegionalManager(Context context) throws Exception {
		regions = load(context);
	}

	private static JSONObject load(Context context) throws Exception {
		InputStream in = context.getResources().openRawResource(R.raw.regions);
		try {
			return new JSONObject(ApeUtil.streamReadToEnd(in));
		} finally {
			in.close();
		}
	}

	public static synchronized RegionalManager getInstance(Context context) throws Exception {
		// The application context is kept so that the singleton does not hold on to an activity.
		if (instance == null) instance = new RegionalManager(context.getApplicationContext());
		return instance;
	}

	/** The manager that AppGlobals.initialize made; throws before that. */
	public static RegionalManager getInstance() throws Exception {
		if (instance == null) throw new Exception("RegionalManager not initialized");
		return instance;
	}

	/** Chooses the region and its sub-region by price routine code; gives the sub-region's name. */
	public String setRegion(String regionCode, int contractPriceCalcType) throws JSONException {
		// An unknown region code throws JSONException here. The region is replaced before the
		// sub-region search, so a missing sub-region leaves the new region paired with the earlier
		// sub-region.
		region = regions.getJSONObject(regionCode);
		JSONArray subs = region.getJSONArray("subRegions");
		for (int i = 0; i < subs.length(); i++) {
			// The first sub-region whose code matches wins; for code 2, the entry
			// {"code":2,"name":"B"} gives "B".
			if (subs.getJSONObject(i).getInt("code") == contractPriceCalcType) {
				subRegion = subs.getJSONObject(i);
				return subRegion.getString("name");
			}
		}
		throw new JSONException("No sub-region " + contractPriceCalcType + " in " + regionCode);
	}

	public String getMonetaryFormat() {
		// optString gives "" when the chosen region lacks the field.
		return region.optString("monetaryFormat");
	}

	public String getMonetaryUnit() {
		return region.optString("monetaryUnit");
	}

	/** The settings of the chosen sub-region. */
	public JSONObject getSubRegionJSON() {
		JSONObject settings = subRegion.optJSONObject("settings");
		// A sub-region without settings gives a fresh empty object, so callers never receive null.
		return settings != null ? settings : new JSONObject();
	}

	/** "&lt;code&gt; &lt;name&gt;" for each region. */
	public static String[] getRegionOptions(Context context) throws Exception {
		// The resource is read again instead of using the singleton, so this works before
		// initialization.
		JSONObject all = load(context);
		JSONArray codes = all.names();
		String[] options = new String[codes.length()];
		for (int i = 0; i < codes.length(); i++) {
			// For a region entry with code "A" and name "North", the option is "A North".
			options[i] = codes.getString(i) + " " + all.getJSONObject(codes.getString(i)).getString("name");
		}
		return options;
	}

	/** "&lt;code&gt; &lt;name&gt;" for each sub-region of the region; empty for an unknown region. */
	public static String[] getSubRegionOptions(Context context, String regionCode) throws Exception {
		JSONObject r = load(context).optJSONObject(regionCode);
		if (r == null) return new String[0];
		JSONArray subs = r.getJSONArray("subRegions");
		String[] options = new String[subs.length()];
		for (int i = 0; i < subs.length(); i++) {
			// The numeric code comes first, as in "2 B", matching the contractPriceCalcType that
			// setRegion expects.
			options[i] = subs.getJSONObject(i).getInt("code") + " " + subs.getJSONObject(i).getString("name");
		}
		return options;
	}
}
