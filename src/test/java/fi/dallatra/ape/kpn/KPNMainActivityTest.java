/*
 * Drives KPNMainActivity against the stub office server: start-up requests, server pushes, the
 * break toggle, waypoints, hour work, log-out and settings. setUp logs in, sets EMOD_TDS, starts
 * TDS and clears Mailbox, so the test can show that start-up creates it. start() builds the
 * activity and blocks until the price list is loaded, one CSVACK has arrived and TDS locations are
 * ready, so every test begins after the start-up traffic. The alert helpers read and answer the
 * newest alert dialog. OfficeServerBase64 encodes and decodes the UTF-8 payloads used in FILE
 * pushes and SQLRESP replies.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.stubs.OfficeServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KPNMainActivityTest {

	private OfficeServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		AppGlobals.EMOD_TDS = true;
		AppGlobals.TDS.start();                                       // as the login screen does
		AppGlobals.Mailbox = null;
	}

	@After
	public void tearDown() {
		// Cleared again so a Mailbox created by this test does not carry into the next one.
		AppGlobals.Mailbox = null;
		TestSupport.stop(server);
	}

	static String dialogText() {
		// Throws if no alert has been shown yet, which is why the update-offer wait checks for
		// null first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idles the main looper so work posted by the button's handler runs before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	KPNMainActivity start() throws Exception {
		KPNMainActivity main = Robolectric.buildActivity(KPNMainActivity.class).setup().get();
		// All three conditions must hold together; the first test asserts on what each of them
		// loaded.
		TestSupport.waitFor("start-up data", () -> PriceCalculator.getInstance().PriceList() != null
				&& server.received("CSVACK").size() == 1 && AppGlobals.TDS.isLocationsReady());
		return main;
	}

	@Test
	public void startUpAsksForDataAndShowsTheCarsState() throws Exception {
		// With one accepted order, the orders button is expected to read "(1)".
		TestSupport.acceptSeedOrder();
		KPNMainActivity main = start();
		assertEquals(ApeLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertNotNull(AppGlobals.Mailbox);
		assertTrue(AppGlobals.TDS.isAcceptingOrders());
		assertEquals("alpha", server.received("VERSIONREQ").get(0)[2]);
		// CSVREQ field 1 is "1" for the start-up request, while the periodic request in the break
		// test sends "0". CSVACK field 2 is "1" for an imported file and "0" for a rejected one.
		assertEquals("1", server.received("CSVREQ").get(0)[1]);
		assertEquals("1", server.received("CSVACK").get(0)[2]);
		assertEquals("3", TestSupport.one("SELECT COUNT(*) FROM customers"));
		assertEquals("Testihinnasto 2024 KY", PriceCalculator.getInstance().PriceList().DescriptionField());
		// Only one file whose name starts with "pricelist" may be left in the files dir.
		assertArrayEquals(new String[]{"pricelist.xml"}, main.getFilesDir().list((dir, name) -> name.startsWith("pricelist")));
		assertTrue(fi.dallatra.ape.shift.ShiftStatisticsKPN.getInstance(main).getShiftInfo().shiftActive);

		assertEquals(main.getString(R.string.orders) + " (1)", ((Button) main.findViewById(R.id.main_orderlist)).getText().toString());
		assertEquals(main.getString(R.string.title_activity_kpn_cargobooks), ((Button) main.findViewById(R.id.main_cargobooks)).getText().toString());
		assertEquals(main.getString(R.string.title_activity_main) + " (ABC-123 Matti Meikäläinen)", main.getTitle().toString());

		// The first dialog shown at start-up is expected to contain the diag_no_pricelist notice.
		Dialog notice = ShadowDialog.getShownDialogs().get(0);
		assertTrue(shadowOf((android.app.AlertDialog) notice).getMessage().toString().contains(main.getString(R.string.diag_no_pricelist)));

		ApeLocationService.latitude = 60.17f;
		ApeLocationService.longitude = 24.94f;
		// With the coordinates set, updateNoFix is expected to fill in the place name and the
		// accepting colour.
		main.updateNoFix();
		assertEquals("Helsinki", ((TextView) main.findViewById(R.id.main_tdslocation)).getText().toString());
		assertEquals(main.getResources().getColor(R.color.apeTDSAccepting), ((TextView) main.findViewById(R.id.main_tdslocation)).getCurrentTextColor());
	}

	@Test
	public void serverPushesReachTheDriver() throws Exception {
		KPNMainActivity main = start();
		String orders = TestSupport.seedOrders();
		server.pushOrders("ABC-123", orders);
		// The first push of the order opens the accept dialog. Accepting it is expected to send
		// two ORDERSTATUS messages and post a message to Mailbox.
		TestSupport.waitFor("accept dialog", () -> main.isInAcceptProcess());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_accept).performClick();
		TestSupport.waitFor("accepted", () -> server.received("ORDERSTATUS").size() == 2);
		assertEquals("1 uusi tilaus lisätty.", AppGlobals.Mailbox.getChild(0, 0));
		// Pushing the same orders again is accepted without a dialog: two more ORDERSTATUS
		// messages arrive and no accept process stays open.
		server.pushOrders("ABC-123", orders);                          // a known order is taken at once
		TestSupport.waitFor("accepted again", () -> server.received("ORDERSTATUS").size() == 4);
		assertFalse(main.isInAcceptProcess());

		// Changing OrderRowID from 2 to 5 makes the pushed row a new product, so the count rises
		// to 3 and the product-insert dialog appears.
		server.pushProductInsert("ABC-123", orders.replace("<OrderRowID>2<", "<OrderRowID>5<"));
		TestSupport.waitFor("product stored", () -> "3".equals(TestSupport.one("SELECT COUNT(*) FROM orderProducts")));
		TestSupport.waitFor("product dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.Product_insert_layout) != null);

		// A malformed CSV is pushed as a file; it must be answered with CSVACK "0" and leave no
		// patsdata_ file behind.
		server.push("ABC-123", "FILE", "CSV", "bad.csv", OfficeServerBase64.of("@orderRow\nx\n1\n"));
		TestSupport.waitFor("bad csv acked", () -> server.received("CSVACK").size() == 2);
		assertEquals("0", server.received("CSVACK").get(1)[2]);
		String[] files = main.getFilesDir().list();
		assertFalse(java.util.Arrays.toString(files), java.util.Arrays.toString(files).contains("patsdata_"));  // imported and deleted

		// An "ls" request is answered in SQLRESP field 3 as Base64 text listing the pushed file
		// name followed by a tab. A file that does not exist gives ERROR in field 1.
		server.pushFileRequest("ABC-123", "ls");
		TestSupport.waitFor("listing", () -> server.received("SQLRESP").size() == 1);
		assertTrue(OfficeServerBase64.text(server.received("SQLRESP").get(0)[3]).contains("bad.csv\t"));
		server.pushFileRequest("ABC-123", "nothing-here.txt");
		TestSupport.waitFor("error", () -> server.received("SQLRESP").size() == 2);
		assertEquals("ERROR", server.received("SQLRESP").get(1)[1]);

		// A version-7 offer must show the update alert, and accepting it starts an activity for
		// the download URL.
		server.pushAppVersion("ABC-123", 7, "http://localhost:8088/download/ape.apk");
		TestSupport.waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.dlg_app_update_brief, 7).equals(dialogText()));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://localhost:8088/download/ape.apk", shadowOf(main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void breakToggleTimesAndWaypoints() throws Exception {
		KPNMainActivity main = start();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.main_accepttds);
		// Toggling off stops accepting orders; the latest STATUS sent must be "6".
		toggle.performClick();
		assertFalse(AppGlobals.TDS.isAcceptingOrders());
		TestSupport.waitFor("status 6", () -> server.received("STATUS").size() > 0
				&& "6".equals(server.received("STATUS").get(server.received("STATUS").size() - 1)[1]));
		main.updateNoFix();
		// Two updateNoFix calls a little over a second apart make the break at least one second.
		// The label still shows "00:00" because it is under a minute.
		Thread.sleep(1100);
		main.updateNoFix();
		float onBreak = fi.dallatra.ape.shift.ShiftStatisticsKPN.getInstance(main).getShiftInfo().totalBreakTime;
		assertTrue("break " + onBreak, onBreak >= 1.0f && onBreak < 5f);
		assertEquals("00:00", ((TextView) main.findViewById(R.id.main_pausetime)).getText().toString());
		toggle.performClick();
		assertTrue(AppGlobals.TDS.isAcceptingOrders());

		ApeLocationService.currentSpeed = 90f;
		// Two updates in a row must send one waypoint; the sleep gives a second send time to show
		// up. Field 4 carries the speed.
		main.update();                                              // first fix: sent
		main.update();                                              // at once again: not
		TestSupport.waitFor("waypoint", () -> server.received("WPT").size() == 1);
		Thread.sleep(200);
		assertEquals(1, server.received("WPT").size());
		assertEquals("90.0", server.received("WPT").get(0)[4]);

		// Counts the CSVREQ messages so far, so the 300 calls must add exactly one more, an
		// incremental request with "0".
		int asked = server.received("CSVREQ").size();
		for (int i = 0; i < 300; i++) main.updateNoFix();
		TestSupport.waitFor("incremental CSV", () -> server.received("CSVREQ").size() == asked + 1);
		assertEquals("0", server.received("CSVREQ").get(asked)[1]);
	}

	@Test
	public void hourWorkBeginsOnAnOrderAndEndsAsATravel() throws Exception {
		TestSupport.acceptSeedOrder();
		KPNMainActivity main = start();
		// The hour-work dialog lists the one accepted order. Picking it sends ORDERSTATUS L, opens
		// a cargobook in state 0, sets the running flag and records that cargobook in the
		// hour-work file.
		main.findViewById(R.id.main_begin_hourwork).performClick();
		ListView orders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_product_travel_listview);
		assertEquals(1, orders.getAdapter().getCount());
		orders.getAdapter().getView(0, null, orders).performClick();
		TestSupport.waitFor("loading", () -> server.received("ORDERSTATUS").size() == 1);
		assertEquals("L", server.received("ORDERSTATUS").get(0)[2]);
		assertEquals("0", TestSupport.one("SELECT state FROM kpn_saved_cargobooks"));
		assertTrue(main.getSharedPreferences("hourworkPrefs", 0).getBoolean("hourworkRunning", false));
		assertEquals(TestSupport.one("SELECT cargobook_id FROM kpn_saved_cargobooks"), AppGlobals.AFS.loadHourWorkFile(main).cargobookID);

		// The main screen comes back in a new process with the hour work running.
		AppGlobals.deinitialize();
		AppGlobals.AFS = null;
		KPNMainActivity restored = Robolectric.buildActivity(KPNMainActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, restored.findViewById(R.id.main_end_hourwork).getVisibility());
		// Logs in again and waits for the connection before ending, so the travel made at the end
		// can be sent.
		AppGlobals.Comm.start("1001", "ABC-123", "1234", 0, "4321", "");
		TestSupport.waitFor("login again", () -> AppGlobals.Comm.isConnected());
		main = restored;

		// A start time 5400000 ms ago is 90 minutes, which must be saved as 1.5 on the travel and
		// on the product whose unit is 'h'.
		main.getSharedPreferences("hourworkPrefs", 0).edit()                // 90 minutes of work
				.putLong("hourworkStartTime", System.currentTimeMillis() - 5400000L).commit();
		main.findViewById(R.id.main_end_hourwork).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1.5", TestSupport.one("SELECT printf('%.1f', amount_front) FROM kpn_saved_travels"));
		assertEquals("1.5", TestSupport.one("SELECT printf('%.1f', orderDeliveryAmount) FROM orderProducts WHERE orderUnit='h'"));
		TestSupport.waitFor("sent", () -> server.received("TRAVEL").size() == 1 && server.received("ORDERAMOUNT").size() == 1
				&& server.transportFiles.size() == 1);
		assertFalse(main.getSharedPreferences("hourworkPrefs", 0).getBoolean("hourworkRunning", true));
	}

	@Test
	public void logOutEndsTheShiftOrKeepsIt() throws Exception {
		KPNMainActivity main = start();
		// With hour work running, log-out first asks the hourwork_running_logout_confirmation
		// question. Accepting it stops order acceptance, and the second positive answer ends the
		// shift: it sends SHIFT and stops ApeLocationService.
		main.getSharedPreferences("hourworkPrefs", 0).edit().putBoolean("hourworkRunning", true).commit();
		main.findViewById(R.id.main_logout).performClick();
		assertEquals(main.getString(R.string.hourwork_running_logout_confirmation), dialogText());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AppGlobals.TDS.isAcceptingOrders());
		answer(DialogInterface.BUTTON_POSITIVE);                      // end the shift
		assertTrue(main.isFinishing());
		TestSupport.waitFor("shift sent", () -> server.received("SHIFT").size() == 1);
		assertEquals(ApeLocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

		// A second activity with hour work off goes straight to the shift question. Keeping the
		// shift still finishes the activity, but no second SHIFT is sent.
		main = Robolectric.buildActivity(KPNMainActivity.class).setup().get();
		main.getSharedPreferences("hourworkPrefs", 0).edit().putBoolean("hourworkRunning", false).commit();
		main.findViewById(R.id.main_logout).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);                      // keep the shift
		assertTrue(main.isFinishing());
		assertEquals(1, server.received("SHIFT").size());
	}

	@Test
	public void gpsOffPromptAndOperatorSettings() throws Exception {
		// GPS is disabled before the activity is built, so the no_gps_msg alert is among the shown
		// dialogs. Its positive button opens the location settings.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		AppGlobals.TPM = new fi.dallatra.ape.TravelPaymentManager(RuntimeEnvironment.getApplication(), 17, 41, 7, "1234567");
		KPNMainActivity main = Robolectric.buildActivity(KPNMainActivity.class).setup().get();
		android.app.AlertDialog gps = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog && main.getString(R.string.no_gps_msg).equals(shadowOf((android.app.AlertDialog) d).getMessage().toString())) gps = (android.app.AlertDialog) d;
		}
		gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

		shadowOf(main).clickMenuItem(R.id.action_chauffeursettings);
		Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.chauffeur_cname)).setText("Kuljetus Oy");
		((android.widget.EditText) d.findViewById(R.id.chauffeur_discount)).setText("10");
		// OK is expected to store the discount and company name into AppGlobals.Conf.
		d.findViewById(R.id.chauffeur_okBtn).performClick();
		assertEquals(10, AppGlobals.Conf.getInt("meterDiscount"));
		assertEquals("Kuljetus Oy", AppGlobals.Conf.getString("cCompanyName"));

		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
		// Builds the options menu into a fresh RoboMenu. The settings item must appear exactly
		// once, and the change-region item must be hidden yet still open its dialog when clicked.
		main.onCreateOptionsMenu(menu);
		int settings = 0;
		for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getItemId() == R.id.action_chauffeursettings) settings++;
		assertEquals(1, settings);                                              // once, from the base menu
		assertFalse(menu.findItem(R.id.action_change_region).isVisible());    // shown in debuggable builds
		shadowOf(main).clickMenuItem(R.id.action_change_region);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.companyreg_department));
	}
}

class OfficeServerBase64 {
	/**
	 * Base64 of the UTF-8 bytes, used as the payload of pushed files.
	 */
	static String of(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/**
	 * Reverses of(): decodes Base64 and reads the bytes as UTF-8, used for the listing text in
	 * SQLRESP.
	 */
	static String text(String b64) {
		return new String(java.util.Base64.getDecoder().decode(b64), java.nio.charset.StandardCharsets.UTF_8);
	}
}
