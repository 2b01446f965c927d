package fi.dallatra.ape.shift;

import java.io.Serializable;
import java.util.Date;

/**
 * One driver's shift, kept in shift.dat between app starts. Times in seconds, masses in kg.
 */
public class ShiftState implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean shiftActive = false;
	public Date shiftStartTime = new Date();
	public Date shiftEndTime = new Date();
	/** Day of the year that the shift began on. */
	public int shiftDayNumber = 0;
	public float totalHourwork = 0;
	public float totalKSTT = 0;
	public float totalMassDropped = 0;
	public int totalUrakat = 0;
	public int totalUrakatKasetti = 0;
	public int totalUrakatNuppi = 0;
	public float totalWait = 0;
	/** Seconds spent on break (client status 6). */
	public float totalBreakTime = 0;
	public float factoryAreaBailToMax = 0;
	public float factoryAreaWait = 0;
}
