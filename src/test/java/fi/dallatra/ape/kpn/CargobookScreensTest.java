/*
 * Drives the cargobook screen, KPNCargobooksActivity2, under Robolectric against a stub office
 * server, and checks three things: the views, the local database rows and the messages the server
 * has received. Each test starts from a logged-in session with one accepted seed order, whose
 * cargobook id is kept in cargobookRow, and with a known odometer value in
 * ApeLocationService.totalDistance. Small helpers open the screen, find the trailing travel row,
 * pick list rows and confirm alert dialogs. driveOneLoad chains them into one full travel, so most
 * tests first build saved travels with it and then edit, total, print or end them.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.stubs.OfficeServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CargobookScreensTest {

	/**
	 * The stub server, started fresh in setUp. Its received(type) lists hold one String array per
	 * message, with element 0 the message type, so element 1 onward are the fields the tests
	 * compare.
	 */
	private OfficeServer server;
	/**
	 * The id returned by acceptSeedOrder. open passes it as the "id" extra, and it is the key used
	 * when querying kpn_saved_cargobooks by id.
	 */
	private int cargobookRow;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		cargobookRow = TestSupport.acceptSeedOrder();
		// A fixed baseline of 100. driveOneLoad adds km to it and then expects the travel row to
		// show only km, so the screen is expected to show growth since Begin rather than the raw
		// total: 100 becoming 112.5 must display "12.5".
		ApeLocationService.totalDistance = 100f;
	}

	@After
	public void tearDown() {
		// Stops the server after every test so the next test's received lists start empty.
		TestSupport.stop(server);
	}

	/**
	 * Builds an explicit intent for the activity class. The "id" extra is added only for a
	 * positive id, and open(0) gives the tab view that the tab tests click through. setup() runs
	 * the lifecycle up to resume, so the views exist when it returns.
	 */
	KPNCargobooksActivity2 open(int id) {
		Intent i = new Intent(Intent.ACTION_VIEW).setClassName("fi.dallatra.ape", KPNCargobooksActivity2.class.getName());
		if (id > 0) i.putExtra("id", id);
		return Robolectric.buildActivity(KPNCargobooksActivity2.class, i).setup().get();
	}

	/**
	 * Returns the last child of the travels table, which is the empty row for the next travel.
	 * Saved travels come before it, as the count of two travels plus one shows.
	 */
	static TableRow lastTravel(Activity a) {
		TableLayout t = (TableLayout) a.findViewById(R.id.kpn_cargobooks_travels_table);
		return (TableRow) t.getChildAt(t.getChildCount() - 1);
	}

	/** Clicks row i of the product list in the newest dialog. */
	static void pickRow(int i) {
		// Gets a fresh item view from the adapter (null convertView) and clicks it directly. This
		// only works because the click is handled by a listener on the item view itself; a
		// ListView item-click listener would not fire this way.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_product_travel_listview);
		list.getAdapter().getView(i, null, list).performClick();
	}

	static void yes() {
		// Idling the main looper runs work posted by the button's handler, so database rows and
		// later dialogs exist before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Begins a travel, loads amount of the order's first product, drives km and unloads it. */
	static void driveOneLoad(KPNCargobooksActivity2 cb, String amount, float km) throws Exception {
		// The same TableRow is used for the whole travel, so the distance wait below reads the
		// view that Begin started.
		TableRow row = lastTravel(cb);
		row.findViewById(R.id.kpn_new_travel_begin).performClick();
		// The product button only becomes visible after Begin, so this order of clicks is
		// required.
		row.findViewById(R.id.kpn_new_travel_product_button).performClick();
		pickRow(0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_load_product_amount_edit)).setText(amount);
		d.findViewById(R.id.dialog_load_product_amount_ok).performClick();
		// Moves the emulated clock forward 20 minutes before the distance is changed and read.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
		ApeLocationService.totalDistance += km;
		// String.format uses the default locale, so the expected text follows it. 12.5f gives
		// "12.5" in the default test locale.
		TestSupport.waitFor("meter", () -> ((TextView) row.findViewById(R.id.kpn_new_travel_distance)).getText().toString().equals(String.format("%.1f", km)));
		// Unloads the first loaded product, confirms the alert, then presses all-unloaded to close
		// the travel. The final idle lets the save and send steps that were posted run.
		row.findViewById(R.id.kpn_new_travel_product_unload_button).performClick();
		pickRow(0);
		yes();
		row.findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Drives two loads, 18.5 and 20, then reopens the screen without an id to reach the travel
	 * through its tab.
	 */
	@Test
	public void tabsReopenTheOrdersCargobookAndShowItsTravels() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		// State 0 marks an open cargobook; the end test expects 1 after it is confirmed.
		assertEquals("0", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE id=?", String.valueOf(cargobookRow)));
		assertEquals("Rakennus Oy", ((TextView) cb.findViewById(R.id.kpn_cargobooks_customer)).getText().toString());
		assertTrue(cb.findViewById(R.id.kpn_cargobooks_end_button).isEnabled());

		driveOneLoad(cb, "18.5", 12.5f);
		driveOneLoad(cb, "20", 10f);
		KPNCargobooksActivity2 again = open(0);
		TableRow tabs = (TableRow) again.findViewById(R.id.kpn_cargobooks_tabs);
		// One tab per cargobook; only the seed order's cargobook exists here.
		assertEquals(1, tabs.getChildCount());
		tabs.getChildAt(0).performClick();
		TableLayout travels = (TableLayout) again.findViewById(R.id.kpn_cargobooks_travels_table);
		// The first row holds the first saved travel, so its product table shows the 18.5 load.
		assertEquals(3, travels.getChildCount());                 // two travels and the next one
		TableLayout products = (TableLayout) travels.getChildAt(0).findViewById(R.id.kpn_new_travel_product_tv);
		assertEquals("18.5", ((TextView) products.getChildAt(0).findViewById(R.id.row_new_order_product_amount)).getText().toString());
		shadowOf(again).clickMenuItem(R.id.order_driven_amounts);
		TableLayout totals = (TableLayout) again.findViewById(R.id.kpn_cargobooks_amounts_table);
		assertEquals(View.VISIBLE, totals.getVisibility());
		// The totals add both loads, 18.5 + 20 = 38.50, shown with two decimals.
		assertEquals("38.50", ((TextView) totals.getChildAt(0).findViewById(R.id.item_amounts_table_amount)).getText().toString());

		// Closing the order directly in the database and reopening the screen should give the tab
		// the red group background, checked by the drawable resource it was created from.
		AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET orderClosed=1");
		TableRow redTabs = (TableRow) open(0).findViewById(R.id.kpn_cargobooks_tabs);
		assertEquals(R.drawable.dyn_listview_group_red, shadowOf(redTabs.getChildAt(0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aTravelIsBegunLoadedUnloadedAndSent() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		// Before Begin the load button is GONE, so a travel cannot be loaded before it is started.
		assertEquals(View.GONE, lastTravel(cb).findViewById(R.id.kpn_new_travel_product_button).getVisibility());  // loading waits for Begin
		driveOneLoad(cb, "18.5", 12.5f);
		// One finished load should produce one TRAVEL, one transport file, one ORDERAMOUNT and two
		// STATUS messages.
		TestSupport.waitFor("travel sent", () -> server.received("TRAVEL").size() == 1 && server.transportFiles.size() == 1
				&& server.received("ORDERAMOUNT").size() == 1 && server.received("STATUS").size() == 2);
		assertEquals("4", server.received("STATUS").get(0)[1]);
		assertEquals("1", server.received("STATUS").get(1)[1]);
		assertEquals("L", server.received("ORDERSTATUS").get(0)[2]);
		String travel = server.received("TRAVEL").get(0)[1];
		// The travel distance is sent in metres: 12.5 km becomes 12500.
		assertTrue(travel, travel.contains("<travels_trip_distance>12500</travels_trip_distance>"));
		assertTrue(travel, travel.contains("<travels_dropped_mass_f>18.5</travels_dropped_mass_f>"));
		String[] amount = server.received("ORDERAMOUNT").get(0);
		// ORDERAMOUNT carries the order id and the amount unloaded, and the same amount is stored
		// as orderDeliveryAmount on order row 1.
		assertEquals("7001", amount[1]);
		assertEquals("18.5", amount[2]);
		assertEquals("18.5", TestSupport.one("SELECT printf('%.1f', orderDeliveryAmount) FROM orderProducts WHERE orderId=7001 AND orderRowId=1"));
		assertEquals("1", TestSupport.one("SELECT COUNT(*) FROM kpn_saved_travels"));
		assertEquals("12.5", TestSupport.one("SELECT printf('%.1f', distance) FROM kpn_saved_travels"));

		// With a newly begun travel, closing only shows the travels_started_msg warning. The
		// activity finishes only after it is confirmed.
		lastTravel(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		cb.findViewById(R.id.kpn_cargobooks_close_button).performClick();
		assertFalse(cb.isFinishing());
		assertEquals(cb.getString(R.string.travels_started_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		assertTrue(cb.isFinishing());
	}

	/**
	 * Loads 10 without unloading and then declines the all-unloaded alert. The travel stays open,
	 * so the meter still follows the odometer: adding 5 to the baseline must show "5.0".
	 */
	@Test
	public void cancellingAllUnloadedKeepsTheMeterRunning() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		TableRow row = lastTravel(cb);
		row.findViewById(R.id.kpn_new_travel_begin).performClick();
		row.findViewById(R.id.kpn_new_travel_product_button).performClick();
		pickRow(0);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_load_product_amount_edit)).setText("10");
		d.findViewById(R.id.dialog_load_product_amount_ok).performClick();
		row.findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ApeLocationService.totalDistance += 5f;
		TestSupport.waitFor("meter", () -> ((TextView) row.findViewById(R.id.kpn_new_travel_distance)).getText().toString().equals(String.format("%.1f", 5f)));
	}

	@Test
	public void aSavedTravelIsEditedAndMovedToAnotherCargobook() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		driveOneLoad(cb, "18.5", 12.5f);
		// Adds a second open cargobook, M2, so the move dialog's book spinner has another entry at
		// index 1.
		AppGlobals.Database.getDatabase().execSQL("INSERT INTO kpn_saved_cargobooks (cargobook_id, order_id, customer_id, customer_name, worksite_id, "
				+ "worksite_name, mass_id, mass_name, mass_unit, comment, monttu_id, car_reg, comment_driver, state) "
				+ "VALUES ('M2', 0, 1002, 'Maansiirto Virtanen', 502, 'Tieosuus 12', '8', 'Hiekka 0-8', 'tn', '', '101', 'ABC-123', '', 0)");
		String rowId = TestSupport.one("SELECT row_id FROM kpn_saved_travels");
		TableLayout travels = (TableLayout) cb.findViewById(R.id.kpn_cargobooks_travels_table);
		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_distance).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.changedValue)).setText("15,5");
		d.findViewById(R.id.kpn_changevalue_ok).performClick();
		assertEquals("15.5", TestSupport.one("SELECT distance FROM kpn_saved_travels"));
		TestSupport.waitFor("sent", () -> server.received("TRAVELUPD").size() == 1);
		assertArrayEquals(new String[]{"TRAVELUPD", "distance", "15500.0", rowId}, server.received("TRAVELUPD").get(0));

		travels = (TableLayout) cb.findViewById(R.id.kpn_cargobooks_travels_table);
		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_distance).performLongClick();
		d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.changeBookSpinner)).setSelection(1);
		d.findViewById(R.id.moveBtn).performClick();
		assertEquals("M2", TestSupport.one("SELECT cargobook_id FROM kpn_saved_travels"));
	}

	@Test
	public void menusNavigateShowTheOrderAndTheTotals() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		// The navigation dialog is expected to be filled in with the order's address. OK starts an
		// ACTION_VIEW intent whose navigation URI carries that address as typed, without encoding.
		shadowOf(cb).clickMenuItem(R.id.navibutton);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Keskuskatu 5 00100 Helsinki", ((EditText) d.findViewById(R.id.dialog_navigation_address_edit)).getText().toString());
		d.findViewById(R.id.dialog_navigation_ok).performClick();
		Intent nav = shadowOf(cb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		assertEquals("google.navigation:q=Keskuskatu 5 00100 Helsinki", nav.getData().toString());

		// The order-info dialog is expected to show the seed order's fields.
		shadowOf(cb).clickMenuItem(R.id.order_info);
		d = ShadowDialog.getLatestDialog();
		assertEquals("W-7001", ((TextView) d.findViewById(R.id.textView18)).getText().toString());
		assertEquals("RK-55", ((TextView) d.findViewById(R.id.textView20)).getText().toString());
	}

	@Test
	public void theSummaryPrintsAndEndsTheCargobookAndTheOrder() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		driveOneLoad(cb, "18.5", 12.5f);
		// Hour work running for order 7001 must block ending the cargobook, with the matching
		// message.
		HourWork.hourWork(cb, true);
		cb.findViewById(R.id.kpn_cargobooks_end_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.kpn_changevalue_ok).performClick();
		assertEquals(cb.getString(R.string.cant_finish_cargobook_hourwork_running), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		HourWork.hourWork(cb, false);

		cb.findViewById(R.id.kpn_cargobooks_end_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.kpn_changevalue_ok).performClick();
		// Declining the next alert cancels the end: the state stays 0 and no CARGOBOOKEND is sent,
		// as checked near the end of the test.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE order_id=7001"));

		cb.findViewById(R.id.kpn_cargobooks_end_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The summary counts one trip and shows the kilometres with a comma decimal, unlike the
		// period in the travel row.
		assertEquals("1", ((TextView) d.findViewById(R.id.cb_summary_trips)).getText().toString());
		assertEquals("12,5 km", ((TextView) d.findViewById(R.id.cb_summary_kilometers)).getText().toString());
		// Printing with no printer set in AppGlobals.Printer gives the printer_not_attached alert.
		d.findViewById(R.id.kpn_print_summary_button).performClick();
		assertEquals(cb.getString(R.string.printer_not_attached), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Grants the Bluetooth connect permission, then creates and starts the printer service,
		// and waits for its endpoint before printing again.
		shadowOf(cb.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
		AppGlobals.Printer = new fi.dallatra.ape.bt.BluetoothService("Printer");
		AppGlobals.Printer.start("00:11:22:33:44:55");
		TestSupport.waitFor("printer", () -> AppGlobals.Printer.isEndPointConnected());
		d.findViewById(R.id.kpn_print_summary_button).performClick();
		// Reads what was written to the shadow socket's output. Each byte is cast to char, so only
		// single-byte characters come back as written.
		java.io.InputStream printed = shadowOf(fi.dallatra.ape.bt.BluetoothSocketAccess.socket(AppGlobals.Printer)).getOutputStreamSink();
		StringBuilder receipt = new StringBuilder();
		while (printed.available() > 0) receipt.append((char) printed.read());
		// (?s) lets .* cross line breaks, and \b after the count keeps "10" or larger from
		// matching one load.
		assertTrue(receipt.toString(), receipt.toString().matches("(?s).*TOSITE.*Kuormia\\s+1\\b.*12,5 km.*"));
		// Closed and cleared so that no later code sees a connected printer.
		AppGlobals.Printer.close();
		AppGlobals.Printer = null;

		((EditText) d.findViewById(R.id.comment)).setText("Kaikki ajettu");
		// OK stores the driver comment. The first confirmation sets the cargobook state to 1 and
		// the second closes the order.
		d.findViewById(R.id.kpn_changevalue_ok).performClick();
		assertEquals("Kaikki ajettu", TestSupport.one("SELECT comment_driver FROM kpn_saved_cargobooks WHERE order_id=7001"));
		yes();
		assertEquals("1", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE order_id=7001"));
		yes();
		assertEquals("1", TestSupport.one("SELECT orderClosed FROM orderRow WHERE rowOrderId=7001"));
		// Two ORDERSTATUS messages are expected: the first from loading, the second the end with
		// status E and the driver comment.
		TestSupport.waitFor("ended", () -> server.received("CARGOBOOKEND").size() == 1 && server.received("ORDERSTATUS").size() == 2);
		assertEquals("Kaikki ajettu", server.received("CARGOBOOKEND").get(0)[2]);
		assertEquals(1, server.received("CARGOBOOKEND").size());                 // not for the cancelled end
		assertArrayEquals(new String[]{"ORDERSTATUS", "7001", "E", "Kaikki ajettu"}, server.received("ORDERSTATUS").get(1));
	}

	@Test
	public void carTypeAndANewProductForTheOrder() throws Exception {
		KPNCargobooksActivity2 cb = open(cargobookRow);
		cb.findViewById(R.id.kpn_cargobooks_cartype_button).performClick();
		TableLayout types = (TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.kpn_cartype_dialog_table);
		// Two rows, because one car type in the data is hidden from the dialog.
		assertEquals(2, types.getChildCount());                    // the hidden type is left out
		// The child with view id 1 in the second row is clicked, and the test expects car type 1
		// saved as the default in KPNPrefillPrefs.
		types.getChildAt(1).findViewById(1).performClick();
		assertEquals(1, cb.getSharedPreferences("KPNPrefillPrefs", 0).getInt("defaultCarType", 0));

		cb.findViewById(R.id.kpn_cargobooks_add_product).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(2, TestSupport.pick((TextView) d.findViewById(R.id.dialog_new_order_product_monttu), "Hiekkakuoppa"));
		assertEquals(1, TestSupport.pick((TextView) d.findViewById(R.id.dialog_new_order_product_product), "Hiekka 0-8"));
		((EditText) d.findViewById(R.id.dialog_new_order_product_amount)).setText("8");
		d.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// Three products: the seed order's two plus the one added through the dialog, which is
		// also sent as NEWPRODUCT.
		assertEquals("3", TestSupport.one("SELECT COUNT(*) FROM orderProducts WHERE orderId=7001"));
		TestSupport.waitFor("sent", () -> server.received("NEWPRODUCT").size() == 1);
	}

	@Test
	public void aTabOfAnOrderWithoutProductsAndHourRowsUnderAnotherLocale() throws Exception {
		// The default locale is JVM-wide, so it is saved and restored in finally to keep it from
		// leaking into later tests.
		java.util.Locale before = java.util.Locale.getDefault();
		java.util.Locale.setDefault(new java.util.Locale("fi", "FI"));
		try {
			// Deletes every product, then saves one hour travel of 1.5 on the seed cargobook, so
			// the screen has a travel but nothing left to load.
			AppGlobals.Database.getDatabase().execSQL("DELETE FROM orderProducts");
			AppGlobals.Database.getDatabase().execSQL("INSERT INTO kpn_saved_travels (cargobook_id, start_time, end_time, duration, distance, "
					+ "amount_front, amount_rear, row_id, product_name_front, product_monttu_name, travels_mass_type) VALUES (?, '2024-05-31 08:00:00', "
					+ "'2024-05-31 09:30:00', 5400, 0, 1.5, 0, 'R1', 'Ajo tuntityönä', '', 'h')",
					new Object[]{TestSupport.one("SELECT cargobook_id FROM kpn_saved_cargobooks")});
			KPNCargobooksActivity2 cb = open(cargobookRow);
			assertTrue(cb.findViewById(R.id.kpn_cargobooks_end_button).isEnabled());
			// The saved hour travel plus the empty next-travel row.
			assertEquals(2, ((TableLayout) cb.findViewById(R.id.kpn_cargobooks_travels_table)).getChildCount());
			shadowOf(cb).clickMenuItem(R.id.order_driven_amounts);
			TableLayout totals = (TableLayout) cb.findViewById(R.id.kpn_cargobooks_amounts_table);
			// The total keeps a period, "1.50", even under the fi_FI default locale.
			assertEquals("1.50", ((TextView) totals.getChildAt(0).findViewById(R.id.item_amounts_table_amount)).getText().toString());
			lastTravel(cb).findViewById(R.id.kpn_new_travel_product_button).performClick();
			ListView loadable = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_product_travel_listview);
			// With no products the load dialog's list is empty.
			assertEquals(0, loadable.getAdapter().getCount());
		} finally {
			java.util.Locale.setDefault(before);
		}
	}

	@Test
	public void editingAnHourTravelsEndRecomputesItsHours() throws Exception {
		// A saved hour travel from 08:00 to 09:30, 5400 s or 1.5 h, with the order row 2 delivered
		// amount set to match.
		AppGlobals.Database.getDatabase().execSQL("INSERT INTO kpn_saved_travels (cargobook_id, start_time, end_time, duration, distance, "
				+ "amount_front, amount_rear, row_id, product_front, product_name_front, product_monttu_id, product_monttu_name, travels_mass_type) "
				+ "VALUES (?, '2024-05-31 08:00:00', '2024-05-31 09:30:00', 5400, 0, 1.5, 0, 'R1', '900', 'Ajo tuntityönä', '', '', 'h')",
				new Object[]{TestSupport.one("SELECT cargobook_id FROM kpn_saved_cargobooks")});
		AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderDeliveryAmount=1.5 WHERE orderRowId=2");
		KPNCargobooksActivity2 cb = open(cargobookRow);
		TableLayout travels = (TableLayout) cb.findViewById(R.id.kpn_cargobooks_travels_table);
		travels.getChildAt(0).findViewById(R.id.kpn_new_travel_end_time).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.spinnerH)).setSelection(10);
		((Spinner) d.findViewById(R.id.spinnerM)).setSelection(0);
		d.findViewById(R.id.kpn_changevalue_ok).performClick();
		assertEquals("2024-05-31 10:00:00", TestSupport.one("SELECT end_time FROM kpn_saved_travels"));
		// The new length, 2 h, replaces 1.5 in both the travel and the order row.
		assertEquals("2.0", TestSupport.one("SELECT printf('%.1f', amount_front) FROM kpn_saved_travels"));
		assertEquals("2.0", TestSupport.one("SELECT printf('%.1f', orderDeliveryAmount) FROM orderProducts WHERE orderRowId=2"));
		// Two TRAVELUPD messages are expected, the second carrying the new amount. ORDERAMOUNT
		// carries only the difference: 2.0 − 1.5 = 0.5.
		TestSupport.waitFor("sent", () -> server.received("TRAVELUPD").size() == 2 && server.received("ORDERAMOUNT").size() == 1);
		assertEquals("2.0", server.received("TRAVELUPD").get(1)[2]);
		assertEquals("0.5", server.received("ORDERAMOUNT").get(0)[2]);
	}
}

/** Marks hour work running (or not) for the seed order, as the main screen does. */
class HourWork {
	/**
	 * commit() writes synchronously, so the flag and order id are on disk before the next click
	 * reads them.
	 */
	static void hourWork(Activity a, boolean running) {
		a.getSharedPreferences("hourworkPrefs", 0).edit().putBoolean("hourworkRunning", running).putString("hourworkOrderId", "7001").commit();
	}
}
