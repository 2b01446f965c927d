/*
 * Robolectric tests of the driver's report views over one finished cargobook. Before each test,
 * setUp logs in to an office stub server, accepts the seed order, drives its cargobook with two
 * loads and ends it, then waits until the server holds both travels and the end message. The
 * account viewer dialog is then used for four things: the day and shift reports, the closed
 * cargobook list, that cargobook's screen with receipt printing, and e-mailing cargobooks with
 * their date and address checks. AppGlobals.Printer is global, so each test that sets it puts it
 * back to null.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AccountViewerDialogKPN;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.stubs.OfficeServer;
import fi.dallatra.ape.util.ApeFormat;

import java.io.InputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private OfficeServer server;
	private String cargobookId;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		int row = TestSupport.acceptSeedOrder();
		// The cargobook id is read back from the database so the closed-cargobook screen's intent
		// extras can be compared with it.
		cargobookId = TestSupport.one("SELECT cargobook_id FROM kpn_saved_cargobooks");
		// One cargobook driven with two loads and ended, as the cargobook screen does it.
		KPNCargobooksActivity2 cb = Robolectric.buildActivity(KPNCargobooksActivity2.class, new Intent().putExtra("id", row)).setup().get();
		// The two loads of 18.5 and 20 give the 38.50 totals checked later, and the other values,
		// 12.5 and 10, add up to the 22.5 total distance on the closed screen.
		CargobookScreensTest.driveOneLoad(cb, "18.5", 12.5f);
		CargobookScreensTest.driveOneLoad(cb, "20", 10f);
		AppGlobals.Comm.sendCargobookFinishedToServer(cargobookId, "");
		// The sends are asynchronous, so the tests wait until the stub holds two TRAVEL messages
		// and one CARGOBOOKEND before reading any report.
		TestSupport.waitFor("travels held", () -> server.received("TRAVEL").size() == 2 && server.received("CARGOBOOKEND").size() == 1);
	}

	@After
	public void tearDown() {
		TestSupport.stop(server);
	}

	/**
	 * Message of the newest AlertDialog, for code under test that reports by dialog rather than by
	 * toast.
	 */
	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void driverReportShiftSummaryAndPrint() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		// A started shift is needed for the shift report asserted at the end of this test.
		ShiftStatisticsKPN.getInstance(main).startShift();
		new AccountViewerDialogKPN(main).show();
		Dialog d = ShadowDialog.getLatestDialog();
		TextView out = (TextView) d.findViewById(R.id.accountviewer_tv_output);
		d.findViewById(R.id.accountviewer_getdayreport).performClick();
		// The first report click is made with no PIN typed, so the user_pin toast is expected.
		assertEquals(main.getString(R.string.user_pin), ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.accountviewer_userpin)).setText("4321");
		d.findViewById(R.id.accountviewer_getdayreport).performClick();
		// The report arrives asynchronously, and its text begins with "Ajot " once it is loaded.
		TestSupport.waitFor("report", () -> out.getText().toString().startsWith("Ajot "));
		assertTrue(out.getText().toString(), out.getText().toString().contains("Kuormia"));
		// 38.50 is the sum of the two loads from setUp, 18.5 + 20, with any whitespace before the
		// amount; (?s) lets .* cross line breaks.
		assertTrue(out.getText().toString(), out.getText().toString().matches("(?s).*Murske 0-16\\s+38\\.50.*"));

		AppGlobals.Printer = new BluetoothService("Printer");                // chosen but not reached
		d.findViewById(R.id.accountviewer_printbtn).performClick();
		assertEquals(main.getString(R.string.printer_not_attached), ShadowToast.getTextOfLatestToast());
		// Reset, since AppGlobals.Printer is static and would otherwise carry into later tests.
		AppGlobals.Printer = null;

		d.findViewById(R.id.accountviewer_shiftreport).performClick();
		assertTrue(out.getText().toString().startsWith("Työvuoro\nAlkoi: "));
		// A shift with no pauses and no waiting ends with both times at 00:00.
		assertTrue(out.getText().toString().endsWith("Tauot: 00:00\nOdotus: 00:00"));
	}

	@Test
	public void closedCargobooksOpenWithTheirTravelsAndPrint() throws Exception {
		// BLUETOOTH_CONNECT is granted first, then the printer is started with a device address so
		// a shadowed socket exists to print into.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		AppGlobals.Printer = new BluetoothService("Printer");
		AppGlobals.Printer.start("00:11:22:33:44:55");
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		new AccountViewerDialogKPN(main).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.accountviewer_closed_cargobooks).performClick();
		TestSupport.waitFor("list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.closed_orders_listview) != null);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.closed_orders_listview);
		// Exactly one closed cargobook exists: the one ended in setUp.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Clicking the row starts an activity, and the closed screen is then built from that
		// intent with its cargobook id and customer name.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(cargobookId, open.getStringExtra("cargobookId"));
		assertEquals("Rakennus Oy", open.getStringExtra("customerName"));

		KPNClosedCargobookActivity closed = Robolectric.buildActivity(KPNClosedCargobookActivity.class, open).setup().get();
		TableLayout travels = (TableLayout) closed.findViewById(R.id.kpn_cargobooks_travels_table);
		// The travels table fills asynchronously, with one row for each of the two loads.
		TestSupport.waitFor("travels", () -> travels.getChildCount() == 2);
		// 22.5 = 12.5 + 10 from the two driven loads.
		assertEquals("22.5", ((TextView) closed.findViewById(R.id.kpn_cargobooks_total_distance)).getText().toString());
		assertEquals("Murske 0-16   38.50tn", ((TextView) closed.findViewById(R.id.kpn_cargobooks_total_amounts)).getText().toString());

		// The print click is made only after the connection is up, so the receipt bytes land in
		// the socket's output sink.
		TestSupport.waitFor("printer", () -> AppGlobals.Printer.isEndPointConnected());
		closed.findViewById(R.id.kpn_cargobooks_print_button).performClick();
		InputStream sink = shadowOf(fi.dallatra.ape.bt.BluetoothSocketAccess.socket(AppGlobals.Printer)).getOutputStreamSink();
		StringBuilder receipt = new StringBuilder();
		while (sink.available() > 0) receipt.append((char) sink.read());
		assertTrue(receipt.toString(), receipt.toString().matches("(?s).*Kuormia\\s+2\\b.*"));
		AppGlobals.Printer.close();
		AppGlobals.Printer = null;
		// With the printer closed and cleared, this screen reports by AlertDialog, unlike the
		// toast in the account viewer.
		closed.findViewById(R.id.kpn_cargobooks_print_button).performClick();
		assertEquals(closed.getString(R.string.printer_not_attached), dialogText());
	}

	@Test
	public void cargobooksAreEmailedForAtMost30Days() throws Exception {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		new AccountViewerDialogKPN(main).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.accountviewer_cargobooks_email).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The start and end date fields are TextViews; clicking one opens a DatePickerDialog.
		TextView start = (TextView) d.findViewById(R.id.textView3), end = (TextView) d.findViewById(R.id.textView6);
		end.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so 0 is January and the field shows 01.01.2020.
		picker.updateDate(2020, 0, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the posted date-set callback before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("01.01.2020", end.getText().toString());
		d.findViewById(R.id.button2).performClick();
		// The send is refused with start_date_greater_than_end because the start field's initial
		// date is later than 01.01.2020.
		assertEquals(main.getString(R.string.start_date_greater_than_end), dialogText());

		start.setText("01.01.2019");
		d.findViewById(R.id.button2).performClick();
		// 01.01.2019 to 01.01.2020 is 365 days, past the 30-day limit.
		assertEquals(main.getString(R.string.max_interval_30_days), dialogText());

		String today = ApeFormat.dateFormat().format(new Date());
		start.setText(today);
		end.setText(today);
		d.findViewById(R.id.button2).performClick();
		// With a valid one-day range the e-mail field is still empty, so set_email is shown.
		assertEquals(main.getString(R.string.set_email), dialogText());
		((EditText) d.findViewById(R.id.editText)).setText("toimisto@kuljetus.fi");
		d.findViewById(R.id.button2).performClick();
		TestSupport.waitFor("sent", () -> main.getString(R.string.cargobooks_sent).equals(dialogText()));
		// A successful send stores the address in the preferences under "email".
		assertEquals("toimisto@kuljetus.fi", AppGlobals.appPrefs.getString("email", ""));
	}
}
