/*
 * Helpers the tests share. They wait on the main looper until a condition holds, bring up a
 * logged-in app against OfficeServer and tear it down, and read one value from the app database.
 * They also pick a row from a pick-list dialog and load the seed price list, orders and master
 * data from stubs/data. startAndLogin and stop bracket a test, and one, pick and acceptSeedOrder
 * rely on the AppGlobals that startAndLogin set up.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers shared by the tests: waiting for work on other threads, the seed price list.
 */
public class TestSupport {

	/** Runs the main looper, its clock going on with the wall clock, until the check holds (ten seconds at most). */
	public static void waitFor(String what, Callable<Boolean> check) throws Exception {
		// Deadline 10 000 ms from now.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Moves the looper's clock on by 20 ms and runs whatever fell due, so results posted
			// back to the main thread are in place before the check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The check runs at least once, even when the deadline has already passed.
			if (check.call()) return;
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			// Gives other threads real time to work between rounds.
			Thread.sleep(20);
		}
	}

	public static PriceList priceList() throws Exception {
		PriceList pl = new PriceList();
		// The path is relative to the working directory the tests run in.
		pl.Load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/pricelist.xml")));
		return pl;
	}

	/** Starts the office stand-in, sets up the app with car ABC-123 registered and logs driver 1001 in. */
	public static OfficeServer startAndLogin() throws Exception {
		OfficeServer server = new OfficeServer();
		server.start();
		AppGlobals.initialize(RuntimeEnvironment.getApplication());
		// Marks car 17 ready, with the same registration and PIN that the login below sends.
		AppGlobals.Conf.put("carReady", true).put("carReg", "ABC-123").put("carPIN", "1234").put("carId", 17);
		AppGlobals.Comm.start("1001", "ABC-123", "1234", 0, "4321", "");
		// Returns only once the session is up; otherwise it fails after ten seconds.
		waitFor("login", () -> AppGlobals.Comm.isConnected());
		return server;
	}

	public static void stop(OfficeServer server) {
		// The connection stops before its server, and the globals are cleared last.
		if (AppGlobals.Comm != null) AppGlobals.Comm.stop(0);
		server.stop();
		AppGlobals.deinitialize();
	}

	/** The first column of the first row that the query gives, as text. */
	public static String one(String sql, String... args) {
		android.database.Cursor c = AppGlobals.Database.getDatabase().rawQuery(sql, args);
		// Expects at least one row; with none, the cursor stays before the first row and reading
		// column 0 fails.
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** Taps a pick-list field and picks the row whose text is given; gives how many rows the list had. */
	public static int pick(android.widget.TextView field, String text) {
		// The click opens the list as a dialog, which is then taken as the newest dialog shown.
		field.performClick();
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		android.widget.ListView list = (android.widget.ListView) d.findViewById(R.id.eli_listview);
		fi.dallatra.ape.db.SQLiteSelectBaseActivity.ExListAdapter rows = (fi.dallatra.ape.db.SQLiteSelectBaseActivity.ExListAdapter) list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (text.equals(rows.getSelectItemText(i))) {
				// Selects by position; the row's own view is not needed, so null is passed for it.
				list.performItemClick(null, i, i);
				return rows.getCount();
			}
		}
		// A text that is not in the list fails the test and names how many rows there were.
		throw new AssertionError(text + " not in the list of " + rows.getCount());
	}

	/** The order push of the seed (stubs/data/orders.xml): order 7001 with two products. */
	public static String seedOrders() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File("stubs/data/orders.xml").toPath()), "UTF-8");
	}

	/** Imports the master data and stores the seed order as the driver accepts it; gives its cargobook's row id. */
	public static int acceptSeedOrder() throws Exception {
		// Master data goes in first, so the order's customers and worksites exist in the database.
		AppGlobals.Database.importCSV(new java.io.FileReader("stubs/data/masterdata.csv"));
		// A bare, fully started activity serves as OrderManager's context.
		android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		fi.dallatra.ape.order.OrderManager om = new fi.dallatra.ape.order.OrderManager(a);
		// Only the first order parsed from the seed is saved.
		om.saveOrderToDB(om.createFromXML(AppGlobals.AFS.readXmlDocument(seedOrders()))[0]);
		return Integer.parseInt(one("SELECT id FROM kpn_saved_cargobooks WHERE order_id=7001"));
	}
}
