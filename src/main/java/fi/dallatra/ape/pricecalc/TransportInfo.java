/*
 * A serializable holder of one trip's pricing input, built from public fields that default to
 * zero, empty text or the current time. It owns a TransportEvents, whose counters it prints after
 * its own fields.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

/**
 * The input and state of one priced trip. TravelType bits: 1 mass, 2 siirto with own vehicle,
 * 4 lavetti, 8 return load, 32 murske, 64 fixed named price, 128 hour work, 256 km work,
 * 512 earth moving. VehicleType: 0 nuppi, 1 rekka, 2 kasetti. Cargo is in kilograms.
 */
public class TransportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A bit set read through PriceHelper; several bits may be set at once, e.g. 3 for mass with
	 * siirto by own vehicle.
	 */
	public int TravelType = 0;
	public int VehicleType = 0;
	public int CargoLeftFront = 0;
	public int CargoLeftRear = 0;
	public float Distance = 0;
	public float DistanceS = 0;
	public float TripTimeM = 0;
	public float TripTimeS = 0;
	/**
	 * Each field starts with its own zero TimeSpan; TimeSpan is mutable, so assigning one instance
	 * to two fields would tie them together.
	 */
	public TimeSpan WaitHours = new TimeSpan();
	public TimeSpan WorkHours = new TimeSpan();
	public TimeSpan WaitHours_secondary = new TimeSpan();
	public TimeSpan WorkHours_secondary = new TimeSpan();
	public boolean HourworkOnly = false;
	public boolean ChargedKSContract = false;
	public boolean CarryTripIsTimeBased = false;
	public String Sector = "";
	public String SelectedNamedPrice = "";
	public Date EndTime = new Date();
	/**
	 * Both dates default to the moment of construction.
	 */
	public Date DepartTime = new Date();
	public int ExtraKilometers = 0;
	public int ExtraHourworkMinutes = 0;
	/**
	 * Each new TransportInfo starts with fresh counters.
	 */
	public TransportEvents te = new TransportEvents();

	@Override
	public String toString() {
		// The TimeSpans print as HH:MM through their toString.
		return "TravelType " + TravelType + ", VehicleType " + VehicleType
				+ "\ncargo F/R " + CargoLeftFront + "/" + CargoLeftRear + " kg"
				+ "\nkm M/S " + Distance + "/" + DistanceS + ", s M/S " + TripTimeM + "/" + TripTimeS
				+ "\nwait " + WaitHours + " (" + WaitHours_secondary + "), work " + WorkHours + " (" + WorkHours_secondary + ")"
				+ "\n" + te;
	}
}
