package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	private OfficeServer server;
	private BaseActivity screen;
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		screen = Robolectric.buildActivity(BaseActivity.class).setup().get();
		AppGlobals.Mailbox = new Mailbox(screen);
		AppGlobals.Mailbox.setAutoShowNewMessage(false);
		menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
	}

	@After
	public void tearDown() {
		AppGlobals.Mailbox = null;
		TestSupport.stop(server);
	}

	int icon(int item) {
		return shadowOf(menu.findItem(item).getIcon()).getCreatedFromResId();
	}

	String lastDialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void statusIconsFollowMailConnectionGpsAndHourWork() throws Exception {
		assertEquals(R.drawable.gprs_green, icon(R.id.action_mainactivity_icon_internet));
		assertEquals(R.drawable.email_1, icon(R.id.action_imsg));
		AppGlobals.Mailbox.createMessage("Uusi tilaus", false);
		ApeLocationService.hasGPSFix = true;
		screen.getSharedPreferences("hourworkPrefs", 0).edit().putBoolean("hourworkRunning", true)
				.putLong("hourworkStartTime", System.currentTimeMillis() - 5400000L).commit();
		AppGlobals.Comm.stop(0);
		TestSupport.waitFor("icons", () -> icon(R.id.action_imsg) == R.drawable.new_email_1);
		assertEquals(R.drawable.gprs_red, icon(R.id.action_mainactivity_icon_internet));
		assertEquals(R.drawable.gps_green, icon(R.id.action_gps));
		assertEquals("Tuntityö 01:30", menu.findItem(R.id.action_hourwork).getTitle().toString());
	}

	@Test
	public void menuDialogsAndRequests() throws Exception {
		shadowOf(screen).clickMenuItem(R.id.action_mainactivity_icon_internet);
		assertEquals(screen.getString(R.string.gprs_connection_ok, "localhost:6666", 0), lastDialogText());
		TestSupport.waitFor("ping", () -> server.received("PING").size() == 1);

		shadowOf(screen).clickMenuItem(R.id.action_mailbox_newmessages);
		assertTrue(AppGlobals.Mailbox.isAutoShowNewMessage());
		assertEquals(screen.getString(R.string.action_mailbox_newmessages_on), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.action_imsg);
		assertEquals(MailboxActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		ApeLocationService.hasGPSFix = false;
		shadowOf(screen).clickMenuItem(R.id.action_gps);
		assertEquals(screen.getString(R.string.gps_not_ok), lastDialogText());
		shadowOf(screen).clickMenuItem(R.id.action_sessioninfo);
		assertEquals(screen.getString(R.string.sessioninfo_str, false, "0"), lastDialogText());
		shadowOf(screen).clickMenuItem(R.id.action_versioninfo);
		assertTrue(lastDialogText().endsWith(screen.getString(R.string.productinfo_car) + "ABC-123"));

		AppGlobals.Database.importCSV(new java.io.FileReader("stubs/data/masterdata.csv"));
		shadowOf(screen).clickMenuItem(R.id.action_manualsqliteupdate);
		assertEquals(0, DatabaseHandlerTest.count(AppGlobals.Database.getDatabase(), "customers"));
		TestSupport.waitFor("full CSV asked", () -> server.received("CSVREQ").size() == 1);
		assertEquals("2000-01-01 00:00:00", server.received("CSVREQ").get(0)[2]);

		screen.getSharedPreferences("hourworkPrefs", 0).edit().putBoolean("hourworkRunning", true)
				.putString("hourworkOrderInfo", "Tilaus 7001").putLong("hourworkStartTime", 0).commit();
		shadowOf(screen).clickMenuItem(R.id.action_hourwork);
		assertTrue(lastDialogText().startsWith("Tilaus 7001\nAloitettu "));
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void printerChoiceIsSavedStartedAndGreetedOrTurnedOff() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("MTP-40");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(printer)));

		shadowOf(screen).clickMenuItem(R.id.action_bluetooth);
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.bluetooth_device_purpose_printer), ask.getStringExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE"));
		BluetoothActivity chooser = Robolectric.buildActivity(BluetoothActivity.class, ask).setup().get();
		ListView devices = (ListView) chooser.findViewById(R.id.bluetooth_devices);
		assertEquals(2, devices.getAdapter().getCount());
		devices.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		Intent chosen = shadowOf(chooser).getResultIntent();
		assertEquals("00:11:22:33:44:55", chosen.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS"));

		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, chosen);
		assertEquals("00:11:22:33:44:55", AppGlobals.Conf.getString("BT.Printer"));
		assertTrue(new String(Files.readAllBytes(new File(screen.getFilesDir(), "client.conf").toPath()), "UTF-8").contains("00:11:22:33:44:55"));
		TestSupport.waitFor("printer", () -> AppGlobals.Printer.isEndPointConnected());
		java.io.InputStream printed = shadowOf(fi.dallatra.ape.bt.BluetoothSocketAccess.socket(AppGlobals.Printer)).getOutputStreamSink();
		byte[] greeting = new byte["TULOSTIN KYTKETTY\n".length()];
		for (int n = 0; n < greeting.length; ) n += printed.read(greeting, n, greeting.length - n);
		assertEquals("TULOSTIN KYTKETTY\n", new String(greeting, "UTF-8"));

		shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS", ""));
		assertEquals("", AppGlobals.Conf.getString("BT.Printer"));
		assertFalse(AppGlobals.Printer.isEndPointConnected());
	}

	@Test
	public void regionChangeSetsThePriceRoutine() throws Exception {
		screen.changeRegionDialog();
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner departments = (Spinner) d.findViewById(R.id.companyreg_department);
		assertEquals(16, departments.getAdapter().getCount());
		assertEquals("Uusimaa", departments.getSelectedItem());
		departments.setSelection(6);
		d.findViewById(R.id.changereg_save_button).performClick();
		assertEquals(6, AppGlobals.Conf.getInt("contractPriceCalcType"));
		assertEquals(screen.getString(R.string.regional_changed_to, "Kuopio"), lastDialogText());
		assertTrue(RegionalManager.getInstance().getSubRegionJSON().getBoolean("M.zeroDistanceOnNewCargobook"));
		PriceCalculator.getInstance().loadPrices(TestSupport.priceList());
		assertEquals(75.0f, PriceCalculator.getInstance().getPrice(fi.dallatra.ape.pricecalc.PriceCalculatorTest.massTrip(20000),
				PriceCalculator.PricingMethod.Distance, false, false).TotalPrice(), 0.001);
	}

	@Test
	public void ordersAreAcceptedDeclinedOrTakenAtOnce() throws Exception {
		String xml = TestSupport.seedOrders();
		OrderRow order = new OrderManager(screen).createFromXML(AppGlobals.AFS.readXmlDocument(xml))[0];
		screen.showOrderAccept(order, false);
		assertTrue(screen.isInAcceptProcess());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Rakennus Oy", ((TextView) d.findViewById(R.id.orderaccept_customer)).getText().toString());
		assertEquals("Keskuskatu 5\n00100 Helsinki", ((TextView) d.findViewById(R.id.orderchild_target)).getText().toString());
		assertEquals(2, ((LinearLayout) d.findViewById(R.id.Product_insert_new_order)).getChildCount());
		d.findViewById(R.id.button_accept).performClick();
		assertFalse(screen.isInAcceptProcess());
		assertEquals("1", TestSupport.one("SELECT COUNT(*) FROM orderRow WHERE rowOrderId=7001"));
		TestSupport.waitFor("statuses", () -> server.received("ORDERSTATUS").size() == 2);
		assertEquals("W", server.received("ORDERSTATUS").get(0)[2]);
		assertEquals("A", server.received("ORDERSTATUS").get(1)[2]);

		OrderRow other = new OrderManager(screen).createFromXML(AppGlobals.AFS.readXmlDocument(xml.replace("7001", "7002")))[0];
		screen.showOrderAccept(other, false);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_decline).performClick();
		TestSupport.waitFor("decline", () -> server.received("ORDERSTATUS").size() == 4);
		assertEquals("Z", server.received("ORDERSTATUS").get(3)[2]);
		assertEquals("0", TestSupport.one("SELECT COUNT(*) FROM orderRow WHERE rowOrderId=7002"));

		Dialog before = ShadowDialog.getLatestDialog();
		screen.showOrderAccept(other, true);
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals("1", TestSupport.one("SELECT COUNT(*) FROM orderRow WHERE rowOrderId=7002"));

		screen.showProductInsert(order.getRowProducts());
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.Product_insert_layout);
		assertEquals(2, rows.getChildCount());
		assertEquals("Toutenimi : Murske 0-16", ((TextView) rows.getChildAt(0).findViewById(R.id.Product_name)).getText().toString());
	}
}
