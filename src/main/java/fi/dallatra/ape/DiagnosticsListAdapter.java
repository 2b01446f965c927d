/*
 * Runs a fixed set of checks on the app's global configuration, price list, server link, printer
 * and GPS, and collects one localized line per failed check. The adapter's rows are replaced by
 * the same lines that checkErrors returns, so a list bound to the adapter and the caller see the
 * same result.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.ArrayAdapter;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems that the app can see in its own setup, one line each, as a list.
 */
public class DiagnosticsListAdapter extends ArrayAdapter<String> {

	private final Activity activity;

	public DiagnosticsListAdapter(Activity activity) {
		super(activity, android.R.layout.simple_list_item_1);
		this.activity = activity;
	}

	/** Checks again and gives the lines (also the adapter's rows). */
	public String[] checkErrors() {
		List<String> errors = new ArrayList<String>();
		// A missing configuration counts the same as a car that is not registered.
		if (AppGlobals.Conf == null || !AppGlobals.Conf.optBoolean("carReady")) {
			errors.add(activity.getString(R.string.diag_car_not_registered));
		}
		// A price calculator that throws while the price list is fetched is reported like one that
		// has no price list.
		try {
			if (PriceCalculator.getInstance().PriceList() == null) errors.add(activity.getString(R.string.diag_no_pricelist));
		} catch (Exception e) {
			errors.add(activity.getString(R.string.diag_no_pricelist));
		}
		if (AppGlobals.Comm == null || !AppGlobals.Comm.isConnected()) {
			errors.add(activity.getString(R.string.diag_no_connection));
		}
		// The printer is only checked when the configured printer address is longer than one
		// character, so "" or a single character skips the check.
		if (AppGlobals.Conf != null && AppGlobals.Conf.optString("BT.Printer").length() > 1
				&& (AppGlobals.Printer == null || !AppGlobals.Printer.isEndPointConnected())) {
			errors.add(activity.getString(R.string.diag_printer_not_connected));
		}
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// A device without a LocationManager is reported as having GPS off.
		if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			errors.add(activity.getString(R.string.diag_gps_off));
		}
		// clear and addAll replace the rows and notify the list, so repeated checks never pile up
		// old lines.
		clear();
		addAll(errors);
		return errors.toArray(new String[errors.size()]);
	}
}
