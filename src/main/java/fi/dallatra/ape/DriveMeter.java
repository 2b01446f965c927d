/*
 * Accumulates driving distance and time for one transport into a TransportInfo, and tracks the
 * mass cargobooks and the cargo units on board. ApeLocationService calls update() when it has a
 * fix and updateNoFix() when it has none. Each call measures the real time since the previous
 * call, and update() also measures the change in the service's static totalDistance.
 * addKilometersDelta and addTimeDelta then split these deltas between mass and carry counters
 * using the TravelType bits. setTransportInfo must be called before any method that reads ti,
 * because ti starts as null.
 */
package fi.dallatra.ape;

import android.os.SystemClock;
import android.util.Log;

import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DriveMeter implements Serializable, ApeLocationService.Listener {
	/**
	 * PLEASE NOTE: If the class variables of this class are being changed, bump
	 * up the serialVersionUID
	 */
	static final long serialVersionUID = 1L;
	public static final String EXTRA_NAME = "fi.dallatra.ape.DriveMeter";
	public static final String METER_TOGGLE_EXTRA = "meterToggle";

	/**
	 * Holds the cargobook that was passed in when isSiirtoajo() is true; any other cargobook goes
	 * into the cargobooks list instead.
	 */
	private CargoBook cargobookSiirto = null;
	
	private TransportInfo ti = null;
	private boolean isPaused = false;
	private Date bailStartTime = null;
	private Date waitStartTime = null;
	private Date workStartTime = null;
	/**
	 * Real time in milliseconds at the previous update. A value of 0 means no baseline yet, so the
	 * next update counts zero seconds.
	 */
	private transient long lastEventTime = 0; // used with elapsedRealtime
	/**
	 * Total distance at the previous update. A value of 0 is treated as unset, so the baseline is
	 * read again from the service.
	 */
	private transient float distLatest = 0; // used with ApeLocationService.totalDistance
	
	/**
	 * These two flags decide whether elapsed time goes into the wait-hour counters. They are
	 * transient, so after deserialization they come back as false.
	 */
	private transient boolean waiting_WaitHours_secondary = false;
	private transient boolean waiting_WaitHours = false;

	// Logging facility
	private transient Logger log = LogManager.getLogger("DriveMeter");

	// Charged mass cargobooks
	private ArrayList<CargoBook> cargobooks = new ArrayList<CargoBook>();

	// Cargo units (kone) currently on board.
	private ArrayList<Kone> cargoUnits = new ArrayList<Kone>();

	/**
	 * Calls isSiirtoajo() on the argument, so the argument must not be null.
	 */
	public DriveMeter(CargoBook cargobookSiirto) {
		if (cargobookSiirto.isSiirtoajo())
			this.cargobookSiirto = cargobookSiirto;
		else
			cargobooks.add(cargobookSiirto);
	}
	public void setCarryCargobook(CargoBook cb) {
		cargobookSiirto = cb;
	}
	public void setTransportInfo(TransportInfo ti) {
		this.ti = ti;
	}
	public TransportInfo getTransportInfo() { return ti; }
	/**
	 * totalKilometers grows on every unpaused call. For example, TravelType 5 with one unit on
	 * board and a delta of 0.3 adds 0.3 to totalKilometers, Distance, DistanceS and
	 * tripKmKoneetOn.
	 */
	public void addKilometersDelta(float delta) {
		if (!isPaused) {
			ti.te.totalKilometers += delta;
			if (isMassa())
				ti.Distance += delta;
			if (isSiirto()) {
				ti.DistanceS += delta;
				if (cargoUnits.size() > 0)
					ti.te.tripKmKoneetOn += delta;
				else
					ti.te.tripKmKoneetOff += delta;
			}
		}
	}
	/**
	 * Trip times stop while paused, but the wait-hour counters keep running if their flags are
	 * set.
	 */
	public void addTimeDelta(float dsec) {
		// Trip time, only when not paused
		if (!isPaused) {
			if (isMassa())
				ti.TripTimeM += dsec;
			if (isSiirto()) {
				ti.TripTimeS += dsec;
				if (cargoUnits.size() > 0)
					ti.te.tripTimeKoneetOn += dsec;
				else
					ti.te.tripTimeKoneetOff += dsec;
			}
		}
		// Secondary wait time
		if (waiting_WaitHours_secondary)
			ti.WaitHours_secondary.addSeconds(dsec);
		// Full wait time
		if (waiting_WaitHours)
			ti.WaitHours.addSeconds(dsec);
	}

	@Override
	public void update() {
		long eventTime = SystemClock.elapsedRealtime();
		// On the first call, or after deserialization, the baselines are set to the current
		// values, so that call adds 0 seconds and 0 kilometres.
		if (lastEventTime == 0) {
			Log.d("DriveMeter", "FIRST update()");
			lastEventTime = eventTime;
		}
		if (distLatest == 0) {
			Log.d("DriveMeter", "FIRST update()");
			distLatest = ApeLocationService.totalDistance;
		}
		
		// Converts milliseconds to seconds. For example, a previous time of 10000 and a current
		// time of 12500 gives 2.5 seconds.
		float dsec = 0.001f * (eventTime - lastEventTime);
		lastEventTime = eventTime;

		float kmDelta = ApeLocationService.totalDistance
			- distLatest;
		distLatest = ApeLocationService.totalDistance;
		
		addKilometersDelta(kmDelta);
		addTimeDelta(dsec);
	}
	// Update times only, do NOT update kilometers.
	@Override
	public void updateNoFix() {
		long eventTime = SystemClock.elapsedRealtime();
		if (lastEventTime == 0)
			lastEventTime = eventTime;
		float dsec = 0.001f * (eventTime - lastEventTime);
		lastEventTime = eventTime;
		addTimeDelta(dsec);
	}

	/**
	 * True if bit 2 or bit 4 is set.
	 */
	public boolean isSiirto() {
		return ((ti.TravelType & 4) != 0) ||
			((ti.TravelType & 2) != 0);
	}
	public boolean isMassa() {
		return ((ti.TravelType & 1) != 0);
	}
	public boolean isMurske() {
		return ((ti.TravelType & 0x20) != 0);
	}
	
 	public boolean isTuntityo() {
		return ((ti.TravelType & 0x80) != 0);
	}
	/**
	 * Only the exact values 1 and 33 (bit 1 plus 0x20) count as true. Any other bit being set
	 * makes this false.
	 */
	public boolean isUrakkaOnly() {
		if (ti.TravelType == 1)
			return true;
		if (ti.TravelType == 33)
			return true;
		return false;
	}
	/**
	 * True only when TravelType is exactly 2 or exactly 4.
	 */
	public boolean isSiirtoOnly() {
		return ((ti.TravelType == 2) ||
				(ti.TravelType == 4));
	}

	/**
	 * Empty means both remaining mass amounts are below 1 and there are no cargo units on board.
	 */
	public boolean isEmpty() {
		return (ti.CargoLeftFront < 1 && ti.CargoLeftRear < 1 &&
				cargoUnits.size() == 0);
	}

	/**
	 * Builds a multi-line debug dump of the carry cargobook, the mass cargobooks, ti, ti.te and
	 * every cargo unit.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (cargobookSiirto != null)
			sb.append(String.format("CB[S] %b %s %s f=%d r=%d\n",
							cargobookSiirto.isManual, cargobookSiirto.id,
							cargobookSiirto.tuotantokausi,
							cargobookSiirto.nettopainon, cargobookSiirto.nettopainop));

		for (int i = 0; i < cargobooks.size(); i++) {
			CargoBook cb = cargobooks.get(i);
			sb.append(String.format("CB[%d] %b %s %s f=%d r=%d\n", i,
							cb.isManual, cb.id, cb.tuotantokausi,
							cb.nettopainon, cb.nettopainop));
		}

		sb.append("TI:" + ti + "\nTE:" + ti.te);

		sb.append("\nKONEKUORMA (");
		sb.append(cargoUnits.size());
		sb.append(")\n");
		for (int i = 0; i < cargoUnits.size(); i++) {
			sb.append(cargoUnits.get(i).toString());
			sb.append("\n");
		}
		
		return sb.toString();
	}

	// This is for debugging - print the hashCode() of this instance..
	public String toStringRef() {
		return super.toString();
	}

	// Reinitialize transient fields after deserialization.
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Transient fields come back with default values, because field initializers do not run on
		// deserialization. That is why the logger is created again and the baselines are cleared.
		in.defaultReadObject();
		log = LogManager.getLogger("DriveMeter");
		lastEventTime = 0;
		distLatest = 0;
	}

	public void setPaused(boolean paused) {
		isPaused = paused;
	}

	/**
	 * Returns the larger of the mass distance and the carry distance.
	 */
	public float getTripDrivingDistance() {
		return Math.max(ti.Distance, ti.DistanceS); 
	}
	public float getTripDrivingTime() {
		return Math.max(ti.TripTimeM, ti.TripTimeS); 
	}
	
	
	// Cargo unit tracking
	
	public class IllegalDriveMeterStateException extends Exception {
		public IllegalDriveMeterStateException(String mess) {
			super(mess);
		}
	}

	/**
	 * Adds the unit without checking for duplicates and without touching the trip counters. It
	 * always returns 1.
	 */
	public int addKone(Kone kone) {
		cargoUnits.add(kone);
		Log.d("DriveMeter", "kone " + kone.ID + " added");
		return 1;
	}

	/**
	 * Replaces the whole list with the given units and counts only the increase. For example, with
	 * 2 on board and 5 given, delta is 3, totalKoneLastaukset grows by 3 and totalPysahdykset by
	 * 1. A shorter array throws before anything changes.
	 */
	public int addKoneRange(Kone[] kones) throws IllegalDriveMeterStateException {
		int delta = kones.length - cargoUnits.size();
		if (delta < 0)
			throw new IllegalDriveMeterStateException("addKoneRange < 0");
		ti.te.totalKoneLastaukset += delta;
		cargoUnits.clear();
		for (int i = 0; i < kones.length; i++) {
			kones[i].AddedAlready = true;
			cargoUnits.add(kones[i]);
		}
		if (delta > 0)
			ti.te.totalPysahdykset++;
		return delta;
	}

	/**
	 * Removes the first equal unit and returns 1, or returns 0 if none matches.
	 */
	public int removeKone(Kone kone) {
		for (int i = 0; i < cargoUnits.size(); i++)
			if (cargoUnits.get(i).equals(kone)) {
				cargoUnits.remove(i);
				Log.d("DriveMeter", "kone " + kone.ID + " removed.");
				return 1;
			}
		return 0;
	}
	public Kone[] getKoneArray() {
		Kone[] konearray = new Kone[cargoUnits.size()];
		return cargoUnits.toArray(konearray);
	}
	
	
	
	public void setBailStartTime(Date dt) {
		bailStartTime = dt;
	}
	public void setWaitStartTime(Date dt) {
		waitStartTime = dt;
	}
	public void setWorkStartTime(Date dt) {
		workStartTime = dt;
	}
	// If there is no time set for this, set it to current time.
	public void startBailing() {
		if (bailStartTime == null) {
			bailStartTime = new Date();
			log.debug("Bail started");
		}
	}
	public void startWaiting() {
		if (waitStartTime == null) {
			waitStartTime = new Date();
			log.debug("Wait started");
		}			
	}
	public void startWorking() {
		if (workStartTime == null) {
			workStartTime = new Date();
			log.debug("Work started");
		}
	}
	public Date getBailStartTime() {
		return bailStartTime;
	}
	public Date getWaitStartTime() {
		return waitStartTime;
	}
	public Date getWorkStartTime() {
		return workStartTime;
	}
	
	// This class holds pairs of information for where the front and rear
	// cargos are coming from.
	public class FrontAndRearBreakdown {
		public String TunnusFront;
		public String NimiFront;
		public String TunnusRear;
		public String NimiRear;
		@Override
		public String toString() {
			return String.format("/ %s %s | %s %s |",
									TunnusFront, NimiFront,
									TunnusRear, NimiRear);
		}
	}
	
	
	/**
	 * Later cargobooks with front or rear mass override earlier ones. If no cargobook has front
	 * mass, the front values are copied from the rear values.
	 */
	public FrontAndRearBreakdown GetFrontAndRearBreakdown() {
		FrontAndRearBreakdown frb = new FrontAndRearBreakdown();
		frb.NimiFront = "";
		frb.NimiRear = "";
		frb.TunnusFront = "";
		frb.TunnusRear = "";
		for (int i = 0; i < cargobooks.size(); i++) {
			CargoBook b = cargobooks.get(i);
			log.debug("GetFrontAndRearBreakdown: " + b.id + " " +
					b.nettopainon + " " + b.nettopainop);
			if (b.nettopainon > 0) {
				frb.TunnusFront = b.massatunnus;
				frb.NimiFront = b.massanimi;
			}
			if (b.nettopainop > 0) {
				frb.TunnusRear = b.massatunnus;
				frb.NimiRear = b.massanimi;
			}
		}
		if (frb.TunnusFront == "") {
			frb.TunnusFront = frb.TunnusRear;
			frb.NimiFront = frb.NimiRear;
		}
		log.debug(frb);
		return frb;
	}

	/**
	 * Drops cargobooks whose front and rear mass add up to zero or less, reporting each one
	 * through AckCargobook before removing it. The size check inside the loop always keeps one;
	 * for example, of three empty cargobooks the last is kept.
	 */
	public CargoBook[] getMassCargoBooks() {
		// Drop empty cargobooks, but always keep at least one.
		if (cargobooks.size() > 1) {
			Iterator<CargoBook> it = cargobooks.iterator();
			while(it.hasNext()) {
				if (cargobooks.size() <= 1)
					break;
				CargoBook cb = it.next();
				if (cb.nettopainon + cb.nettopainop <= 0) {
					AppGlobals.Comm.AckCargobook(cb.id, cb.tuotantokausi, 2, false);
					it.remove();
					log.debug("Removed 0-size cargobook " + cb.id);
				}
			}
		}
		
		CargoBook[] cbs = new CargoBook[cargobooks.size()];
		return cargobooks.toArray(cbs);
	}
	public CargoBook getCarryCargoBook() {
		return cargobookSiirto;
	}

	/**
	 * Subtracts from the totals in ti and from every cargobook whose id equals the given value,
	 * clamping each result at 0. For example, 8 minus 10 gives 0.
	 */
	public void subtractMass(int front, int rear, String massatunnus) {
		ti.CargoLeftFront -= front;
		ti.CargoLeftRear -= rear;
		if (ti.CargoLeftFront < 0)
			ti.CargoLeftFront = 0;
		if (ti.CargoLeftRear < 0)
			ti.CargoLeftRear = 0;
		for (int i = 0; i < cargobooks.size(); i++)
			if (cargobooks.get(i).id.equals(massatunnus)) {
				CargoBook cb = cargobooks.get(i);
				cb.nettopainon -= front;
				cb.nettopainop -= rear;
				if (cb.nettopainon < 0)
					cb.nettopainon = 0;
				if (cb.nettopainop < 0)
					cb.nettopainop = 0;
				log.debug("CB " + massatunnus + " mass left : f=" +
						cb.nettopainon + " r=" + cb.nettopainop);
			}
		log.debug("Total mass left     : f=" + ti.CargoLeftFront +
				" r=" + ti.CargoLeftRear);
	}

	/**
	 * Resets all mass and carry trip counters and timers, but not the units-on and units-off split
	 * counters. ti.te.Stop() runs last.
	 */
	public void restartTransport() {
		ti.DepartTime = new Date();
		ti.WaitHours.setTotalSeconds(0);
		ti.WorkHours.setTotalSeconds(0);
		ti.WorkHours_secondary.setTotalSeconds(0);
		ti.WaitHours_secondary.setTotalSeconds(0);
		ti.Distance = 0;
		ti.TripTimeM = 0;
		ti.DistanceS = 0;
		ti.TripTimeS = 0;
		log.debug("*** RestartTransport ***");
		ti.te.Stop();
	}
	/**
	 * Like restartTransport, but leaves Distance and also clears the units-on and units-off split
	 * counters.
	 */
	public void restartTransportSiirto() {
		ti.DepartTime = new Date();
		ti.WaitHours.setTotalSeconds(0);
		ti.WorkHours.setTotalSeconds(0);
		ti.WorkHours_secondary.setTotalSeconds(0);
		ti.WaitHours_secondary.setTotalSeconds(0);
		ti.TripTimeM = 0;
		ti.DistanceS = 0;
		ti.TripTimeS = 0;
		ti.te.tripTimeKoneetOff = 0;
		ti.te.tripTimeKoneetOn = 0;
		ti.te.tripKmKoneetOff = 0;
		ti.te.tripKmKoneetOn = 0;
		log.debug("*** RestartTransportSiirto ***");
		ti.te.Stop();
	}
	/**
	 * Resets only the mass trip values and the primary wait and work hours.
	 */
	public void restartTransportMassaOnly() {
		ti.DepartTime = new Date();
		ti.WaitHours.setTotalSeconds(0);
		ti.WorkHours.setTotalSeconds(0);
		ti.Distance = 0;
		ti.TripTimeM = 0;
		ti.te.Stop();
	}
	/**
	 * Resets only the carry trip values, the secondary hours and the units-on and units-off split
	 * counters.
	 */
	public void restartTransportSiirtoOnly() {
		ti.DepartTime = new Date();
		ti.WorkHours_secondary.setTotalSeconds(0);
		ti.WaitHours_secondary.setTotalSeconds(0);
		ti.DistanceS = 0;
		ti.TripTimeS = 0;
		ti.te.tripTimeKoneetOff = 0;
		ti.te.tripTimeKoneetOn = 0;
		ti.te.tripKmKoneetOff = 0;
		ti.te.tripKmKoneetOn = 0;
		ti.te.Stop();
	}

	/**
	 * The value is stored in ti.HourworkOnly.
	 */
	public void setChargedMassContract(boolean isChargedMassContract) {
		ti.HourworkOnly = isChargedMassContract;
	}
	public void setChargedCarryContract(boolean isChargedCarryContract) {
		ti.ChargedKSContract = isChargedCarryContract;
	}


	// ADD MASS
	public void addAggregateCargobook(CargoBook cb) {
		try {
			CargoBook first_cb = cargobooks.get(0);
			if (first_cb.isManual) {
				log.debug("-- Override tonnes of previous manual mass cargobook. Number of mass cargobooks active: " + cargobooks.size() + " --");
				ti.CargoLeftFront = 0;
				ti.CargoLeftRear = 0;
				AppGlobals.Comm.AckCargobook(first_cb.id, first_cb.tuotantokausi, 2, true);
				cargobooks.remove(first_cb);
			}
		} catch (IndexOutOfBoundsException ex) {
			log.error("No existing mass cargobooks: " + ex.getMessage());
		}
		log.debug("AggCB Cargobook current: " + ti.CargoLeftFront + " " + ti.CargoLeftRear);
		cargobooks.add(cb);
		log.debug("AggCB add: +" + cb.nettopainon + " " + cb.nettopainop);
		ti.CargoLeftFront += cb.nettopainon;
		ti.CargoLeftRear += cb.nettopainop;
		log.debug("AggCB TOTAL : " + ti.CargoLeftFront + " " + ti.CargoLeftRear);
		// Sets the mass bit. VehicleType becomes 2 when both front and rear mass remain, 1 when
		// only rear remains, and 0 otherwise. For example, front 0 and rear 12 gives 1.
		ti.TravelType |= 1;
		if (ti.CargoLeftFront > 0 && ti.CargoLeftRear > 0)
			ti.VehicleType = 2;
		else if (ti.CargoLeftRear > 0)
			ti.VehicleType = 1;
		else
			ti.VehicleType = 0;


		// For a new cargobook with kuormasuunta 0, zero the mass kilometers
		// if the regional setting asks for it.
		if (cb.kuormasuunta == 0) {
			// If the regional lookup or the JSON read throws, the distance and HourworkOnly keep
			// their values.
			try {
				if (RegionalManager.getInstance().getSubRegionJSON().optBoolean("M.zeroDistanceOnNewCargobook")) {
					ti.HourworkOnly = false;
					ti.Distance = 0;
					log.info("Mass kilometers zeroed.");
				} else
					log.debug("Mass kilometers left untouched (" + ti.Distance + ")");
			} catch (Exception ignored) {
				// exceptions ignored, kilometers are left as they are.
			}
		} else if (cb.kuormasuunta == 1)
			log.debug("kuormasuunta == 1, so kms not reset.");
	}

	
	// Clear the given bits from the travel type.
	public void unsetTravelType(int travelTypeBitMask) {
		ti.TravelType &= ~travelTypeBitMask;
	}

	public int numCargounitsOnBoard() {
		return cargoUnits.size();
	}
	public void setWaiting_WaitHours_secondary(boolean o) {
		waiting_WaitHours_secondary = o;
	}
	public boolean isWaiting_WaitHours_secondary() {
		return waiting_WaitHours_secondary;
	}
	public void setWaiting_WaitHours(boolean o) {
		waiting_WaitHours = o;
	}
	public boolean isWaiting_WaitHours() {
		return waiting_WaitHours;
	}

}
