package fi.dallatra.ape.tds;

import android.content.Context;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The dispatch areas (alueet): circles that the server sends while the EMOD_TDS module is on,
 * the area that the car is in, and whether the driver takes orders.
 */
public class TDS {

	static class Area {
		final String name;
		final double lat, lon, radiusKm;

		Area(String name, double lat, double lon, double radiusKm) {
			this.name = name;
			this.lat = lat;
			this.lon = lon;
			this.radiusKm = radiusKm;
		}
	}

	private final ApeComm comm;
	private volatile List<Area> areas = null;
	private volatile String version = "0";
	private volatile boolean acceptingOrders = false;

	public TDS(Context context, ApeComm comm) {
		this.comm = comm;
	}

	/** Asks the server for the areas; the request waits for the session. */
	public void start() {
		if (!AppGlobals.EMOD_TDS || comm == null) return;
		comm.getTdsAreas(new IApeCommHandler() {
			@Override
			public void handleTdsAreas(String areasVersion, String text) {
				setAreas(areasVersion, text);
			}
		});
	}

	public void stop() {
		acceptingOrders = false;
	}

	/** One area a line: name;latitude;longitude;radius in km. */
	void setAreas(String areasVersion, String text) {
		List<Area> list = new ArrayList<Area>();
		for (String line : text.split("\n")) {
			String[] f = line.split(";");
			if (f.length == 4) {
				list.add(new Area(f[0], Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])));
			}
		}
		version = areasVersion;
		areas = list;
	}

	public boolean isLocationsReady() {
		return areas != null;
	}

	public String getLocationsVersion() {
		return version;
	}

	/** The nearest area whose circle holds the car's position, or "-". */
	public String getCurrentLocationName() {
		List<Area> list = areas;
		if (list == null) return "-";
		String best = "-";
		double bestKm = Double.MAX_VALUE;
		for (Area a : list) {
			double km = distanceKm(ApeLocationService.latitude, ApeLocationService.longitude, a.lat, a.lon);
			if (km <= a.radiusKm && km < bestKm) {
				best = a.name;
				bestKm = km;
			}
		}
		return best;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public void setAcceptingOrders(boolean accepting) {
		acceptingOrders = accepting;
	}

	public boolean isAcceptingOrders() {
		return acceptingOrders;
	}
}
