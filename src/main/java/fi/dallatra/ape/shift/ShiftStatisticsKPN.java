/*
 * Keeps one persisted record of the current shift, using the same resume-or-restart logic as the
 * general shift statistics but with its own type and the app-private file shift_kpn.dat.
 * startShift restores the record and resumes it only when it is active and has today's day-of-year
 * number. When the day has changed, it first sends the old shift through AppGlobals.Comm, then
 * closes it and starts a new one. setEndTime and flushShiftFile write the record, and toXML also
 * reports the wait time. currentShift stays null until startShift runs.
 */
package fi.dallatra.ape.shift;

import android.content.Context;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class ShiftStatisticsKPN {
	private static final String SHIFT_FILE = "shift_kpn.dat";
	/**
	 * Null until startShift; getShiftInfo returns this same object, and endShift, setEndTime and
	 * toXML read it directly.
	 */
	private ShiftStateKPN currentShift = null;
	private Context ctx;
	private Logger log;
	private static ShiftStatisticsKPN sInstance;
	
	private ShiftStatisticsKPN(Context a_ctx)
	{
		this.ctx = a_ctx;
		log = Logger.getLogger("Shift");
	}

	public void startShift() {
		GregorianCalendar now = new GregorianCalendar();
		// Only this day-of-year number, from 1 to 366, is compared with the stored shift.
		int currentDayOfYear = now.get(Calendar.DAY_OF_YEAR);

		ObjectInputStream fis = null;

		try {
			log.debug("Beginning shift "+currentDayOfYear+"...");
			fis = new ObjectInputStream(ctx.openFileInput(SHIFT_FILE));
			currentShift = (ShiftStateKPN) fis.readObject();
			fis.close();

			if (!currentShift.shiftActive) {
				log.debug("Previous shift was manually ended.");
				beginNewShift(now, currentDayOfYear);
			} else {
				// For example, a stored active shift for day 120 that is restored on day 121 is
				// sent, closed and replaced by a new shift for day 121.
				if (currentShift.shiftDayNumber != currentDayOfYear) {
					log.debug(String.format("Shift day change detected: day %d vs. %d. Auto-closing previous shift.",
									currentShift.shiftDayNumber,currentDayOfYear));
					// The send must come before endShift and beginNewShift, because the report has
					// to be built from the old record. getInstance returns this same object here,
					// since the only way to create it is through getInstance.
					AppGlobals.Comm.sendShiftInfoKPN(ShiftStatisticsKPN.getInstance(ctx));
					// Writes the old record as inactive before beginNewShift overwrites the same
					// file.
					endShift();
					beginNewShift(now, currentDayOfYear);
				} else {
					log.debug("Shift "+currentShift.shiftDayNumber+" resumed.");
					log.debug("Started : "+currentShift.shiftStartTime);
					log.debug("Last End: "+currentShift.shiftEndTime);
				}
			}
		} catch (Exception e) {
			// Any failure while reading, including a missing file or a record of another class,
			// starts a fresh shift.
			if (fis != null) 
				try { fis.close(); } catch (IOException ex) {}
			// deleteFile removes the file from the app's private storage, the same place
			// openFileInput reads from.
			ctx.deleteFile(SHIFT_FILE);
			log.error("Previous shiftfile not found?",e);
			beginNewShift(now, currentDayOfYear);
		}
	}

	/**
	 * The start and end times share one instant, so a new shift's duration starts at zero.
	 * Exceptions are only logged.
	 */
	private void beginNewShift(Calendar now, int currentDayOfYear) {
		try {
			currentShift = new ShiftStateKPN();
			currentShift.shiftActive = true;
			currentShift.shiftStartTime = now.getTime();
			currentShift.shiftEndTime = now.getTime();
			currentShift.shiftDayNumber = currentDayOfYear;
			currentShift.totalHourwork = 0;
			currentShift.totalKSTT = 0;
			currentShift.totalMassDropped = 0;
			currentShift.totalUrakat = 0;
			currentShift.totalUrakatKasetti = 0;
			currentShift.totalUrakatNuppi = 0;
			currentShift.totalWait = 0;
			currentShift.factoryAreaBailToMax = 0;
			currentShift.factoryAreaWait = 0;
			flushShiftFile();
			log.debug("** New shift started **");
			log.debug("StartTime: "+currentShift.shiftStartTime);
			log.debug("DayNumber: "+currentShift.shiftDayNumber);
		} catch (Exception e) {
			log.error("Starting shift", e);
		}
	}

	public void endShift() {
		log.debug("** End shift " + currentShift.shiftDayNumber + " **");
		currentShift.shiftActive = false;
		flushShiftFile();
		// The duration is the time in seconds from the start to the last recorded end time; for
		// example, 1,800,000 ms gives 1800.
		long shiftDuration = (currentShift.shiftEndTime
				.getTime() - currentShift.shiftStartTime.getTime()) / 1000;
		log.debug("Shift started  : " + currentShift.shiftStartTime);
		log.debug("Shift ended at : " + currentShift.shiftEndTime);
		log.debug("Shift duration : " + shiftDuration);
		
	}	
	
	
	/**
	 * Each call replaces the whole file; IOExceptions are logged and not thrown.
	 */
	public void flushShiftFile() {
		ObjectOutputStream fos = null;
		try {
			fos = new ObjectOutputStream(ctx.openFileOutput(
					SHIFT_FILE, Context.MODE_PRIVATE));
			fos.writeObject(currentShift);
			fos.flush();
		} catch (IOException e) {
			log.error("flushShiftFile", e);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ex) {}
		}
	}
	
	public static ShiftStatisticsKPN getInstance(Context a_ctx)
	{
		// The first Context passed in is kept, and later arguments are ignored.
		if (sInstance == null)
			sInstance = new ShiftStatisticsKPN(a_ctx);
		return sInstance;
	}

	public ShiftStateKPN getShiftInfo() {
		return currentShift;
	}

	/**
	 * Stamps the current time as the end time and saves it right away, so a restart resumes with
	 * this end time.
	 */
	public void setEndTime()
	{
		currentShift.shiftEndTime = new Date();
		flushShiftFile();
	}
	
	public String toXML() {
		String out = "<apeShift><shift_start_time>"
				+ ApeFormat.sqlDateTimeFormat().format(currentShift.shiftStartTime)
				+ "</shift_start_time><shift_end_time>" + ApeFormat.sqlDateTimeFormat().format(currentShift.shiftEndTime)
				+ "</shift_end_time><car_id>"
				+ AppGlobals.Comm.getSessionInfo().CarId
				+ "</car_id><driver_id>"
				+ AppGlobals.Comm.getSessionInfo().ShortUserId
				+ "</driver_id><shift_break_time>"
				+ (int)(currentShift.totalBreakTime/60f)
				+ "</shift_break_time><shift_wait_time>"
				+ (int)(currentShift.totalWait/60f)
				+ "</shift_wait_time></apeShift>";
		return out;
	}
}
