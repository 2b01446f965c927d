/*
 * Drives three pieces of app behaviour against OfficeServer. First, a shift saved on an earlier
 * day is sent and replaced, while a restart on the same day resumes the current shift. Second,
 * ApeFS stores and reloads the hour-work trip and counts outbox files. Third, TDS loads its areas
 * only after a login. The shift and area tests bring AppGlobals up and take it down in their
 * finally blocks, and tearDown deinitializes once more.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;

import android.app.Application;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.kpn.CarType;
import fi.dallatra.ape.shift.ShiftStateKPN;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.stubs.OfficeServer;
import fi.dallatra.ape.tds.TDS;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShiftFilesAreasTest {

	/**
	 * Robolectric's application, which gives every test here its files directory and context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Runs after every test, including hourWorkFileAndIdsComeBackWhole, which never calls
		// TestSupport.stop, so the globals it sets do not carry into the next test.
		AppGlobals.deinitialize();
	}

	@Test
	public void aShiftResumesTheSameDayAndIsSentOnANewDay() throws Exception {
		OfficeServer server = TestSupport.startAndLogin();
		try {

			// Builds an active shift from yesterday: its day number is one less than today's, and
			// its start lies 86400000 ms (exactly 24 hours) back.
			ShiftStateKPN yesterday = new ShiftStateKPN();
			yesterday.shiftActive = true;
			yesterday.shiftDayNumber = new GregorianCalendar().get(Calendar.DAY_OF_YEAR) - 1;
			yesterday.shiftStartTime = new Date(System.currentTimeMillis() - 86400000L);
			// This 1800 must go out as 30 in shift_break_time, so the value is divided by 60 on
			// the way (1800 / 60 = 30).
			yesterday.totalBreakTime = 1800;
			// Plain Java serialization under shift_kpn.dat in the app's files directory, where
			// startShift finds the unfinished shift.
			ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("shift_kpn.dat", 0));
			out.writeObject(yesterday);
			out.close();

			ShiftStatisticsKPN stats = ShiftStatisticsKPN.getInstance(app);
			// On finding a shift from an earlier day, startShift sends it as one SHIFT message and
			// begins a new shift with zero break time.
			stats.startShift();
			TestSupport.waitFor("old shift sent", () -> server.received("SHIFT").size() == 1);
			assertTrue(server.received("SHIFT").get(0)[1].contains("<shift_break_time>30</shift_break_time><shift_wait_time>0</shift_wait_time>"));
			Date started = stats.getShiftInfo().shiftStartTime;
			assertEquals(0f, stats.getShiftInfo().totalBreakTime, 0);

			// The wait time is set directly on the live shift info, so the resume check below has
			// a nonzero value to keep.
			stats.getShiftInfo().totalWait = 600;
			// setEndTime only records an end and leaves the shift resumable, unlike endShift
			// below.
			stats.setEndTime();
			stats.startShift();                                   // same day: resumed
			assertEquals(started, stats.getShiftInfo().shiftStartTime);
			assertEquals(600f, stats.getShiftInfo().totalWait, 0);
			// Car 17 and driver 1001 come from the configuration and the login that startAndLogin
			// set up.
			assertTrue(stats.toXML().contains("<car_id>17</car_id><driver_id>1001</driver_id>"));

			stats.endShift();
			stats.startShift();                                   // ended by hand: a new shift
			// The new shift starts no earlier than the resumed one, and its wait time is back at
			// zero.
			assertFalse(started.after(stats.getShiftInfo().shiftStartTime));
			assertEquals(0f, stats.getShiftInfo().totalWait, 0);
		} finally {
			TestSupport.stop(server);
		}
	}

	@Test
	public void hourWorkFileAndIdsComeBackWhole() throws Exception {
		// This test never calls AppGlobals.initialize, so the data root is set by hand to the
		// app's files directory.
		AppGlobals.AppDataRoot = app.getFilesDir().getPath();
		new File(app.getFilesDir(), ApeFS.OUTBOX).mkdirs();
		// An empty travel file goes into the outbox before ApeFS is built, so the travel count is
		// 1 and, with no payment file, the payment count is 0.
		new File(app.getFilesDir(), ApeFS.OUTBOX + "/kuljetustapahtuma_1.sav").createNewFile();
		ApeFS afs = new ApeFS(app, AppGlobals.AppDataRoot);
		assertEquals(1, afs.getNumOfTravelFilesAtStartup());
		assertEquals(0, afs.getNumOfPaymentFilesAtStartup());

		// Before anything is written, loading the hour-work file gives null.
		assertNull(afs.loadHourWorkFile(app));
		ApeTripData trip = new ApeTripData("M1", null, new Date(1717142400000L), 12.5f, 17, 1001, 1234567, 128);
		trip.orderId = "500001";
		trip.carType = CarType.NUPPI_KASETTI;
		trip.comment = "";
		trip.customerId = "1001";
		trip.customerIdRear = "";
		trip.materiaaliId = "AJO";
		trip.materiaaliIdVaunu = "";
		trip.monttuId = "101";
		trip.monttuIdRear = "";
		afs.writeHourWorkFile(app, trip);
		ApeTripData back = afs.loadHourWorkFile(app);
		// ApeTripData is compared through its JSON text, so every field that toJSONObject writes
		// must survive the write and the load.
		assertEquals(trip.toJSONObject().toString(), back.toJSONObject().toString());
		// listFiles gives one text in which each file name is followed by a tab.
		assertTrue(afs.listFiles().contains("hourwork.dat\t"));
		afs.deleteHourWorkFile(app);
		assertNull(afs.loadHourWorkFile(app));

		// Whitespace-only text is dropped when parsing: p keeps only its q element, so the count
		// is 1, where keeping the blank text on each side of q would give 3.
		assertEquals(1, afs.readXmlDocument("<p>\n <q> x </q>\n</p>").getDocumentElement().getChildNodes().getLength());

		// Ids are the business id, then car 17, then a sequence number: travel ids continue from
		// 41, giving 42, and payment ids continue from 7, giving 8.
		TravelPaymentManager tpm = new TravelPaymentManager(app, 17, 40 + 1, 7, "1234567-8");
		// Peeking does not use up the id, so nextTravelId still returns 42.
		assertEquals("1234567-8-17-42", tpm.peekNextTravelId().toString());
		assertEquals("1234567-8-17-42", tpm.nextTravelId().FullId);
		assertEquals("1234567-8-17-8", tpm.nextPaymentId().FullId);
	}

	@Test
	public void areasComeAfterTheLoginAndNameThePosition() throws Exception {
		OfficeServer server = new OfficeServer();
		server.start();
		try {
			AppGlobals.initialize(app);
			// The TDS feature is switched on before TDS is built.
			AppGlobals.EMOD_TDS = true;
			TDS tds = new TDS(app, AppGlobals.Comm);
			tds.start();                                          // waits for the login
			// Until areas arrive, no position can be named, and the name is a single dash.
			assertFalse(tds.isLocationsReady());
			assertEquals("-", tds.getCurrentLocationName());
			AppGlobals.Comm.start("1001", "ABC-123", "1234", 0, "4321", "");
			TestSupport.waitFor("areas", () -> tds.isLocationsReady());
			// The area set that the server sends carries version 3.
			assertEquals("3", tds.getLocationsVersion());
			// TDS reads the position from ApeLocationService's static fields, so setting them
			// moves the device: this point lies in the Tampere area, and latitude 65.0 lies in
			// none.
			ApeLocationService.latitude = 61.45f;
			ApeLocationService.longitude = 23.85f;
			assertEquals("Tampere", tds.getCurrentLocationName());
			ApeLocationService.latitude = 65.0f;
			assertEquals("-", tds.getCurrentLocationName());
		} finally {
			TestSupport.stop(server);
		}
	}
}
