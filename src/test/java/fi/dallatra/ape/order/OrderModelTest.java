/*
 * Tests of the order model without screens. They cover parsing an order push from XML into
 * OrderRow objects and storing it with its products and cargobook, which is also sent to the
 * office stub. They also cover applying a changed push and telling the driver, adding only new
 * product rows, and the XML and JSON builders of orders, products and trips. setUp logs in to the
 * stub, imports master data from a CSV and installs a fresh Mailbox on a bare activity, and read()
 * joins the XML reader and OrderManager so every test parses orders the same way.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.Mailbox;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderModelTest {

	private OfficeServer server;
	private Activity activity;
	private OrderManager manager;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		AppGlobals.Database.importCSV(new java.io.FileReader("stubs/data/masterdata.csv"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppGlobals.Mailbox = new Mailbox(activity);
		// Auto-showing is off, so new messages are checked through the Mailbox's groups and
		// children.
		AppGlobals.Mailbox.setAutoShowNewMessage(false);
		manager = new OrderManager(activity);
	}

	@After
	public void tearDown() {
		// Mailbox is global, so it is cleared before the next test builds its own.
		AppGlobals.Mailbox = null;
		TestSupport.stop(server);
	}

	/**
	 * Parses the XML string into a document and turns it into OrderRow objects; one push may hold
	 * several orders.
	 */
	OrderRow[] read(String xml) throws Exception {
		return manager.createFromXML(AppGlobals.AFS.readXmlDocument(xml));
	}

	@Test
	public void anOrderPushIsStoredWithItsProductsAndCargobook() throws Exception {
		OrderRow[] orders = read(TestSupport.seedOrders());
		assertEquals(1, orders.length);
		assertEquals(2, orders[0].getRowProducts().size());
		assertTrue(manager.saveOrderToDB(orders[0]));
		// The products are read back for order 7001, and the first carries a price of 12.5.
		assertEquals(12.5, OrderProduct.loadFromDB("7001", true).get(0).getOrderPrice(), 0.001);
		assertEquals("Kerrostalo Keskusta", orders[0].getRowworksitename());

		assertEquals("2", TestSupport.one("SELECT COUNT(*) FROM orderProducts WHERE orderId=?", "7001"));
		// A stored order gets a cargobook row in state 2 carrying the customer's name.
		assertEquals("2", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE order_id=?", "7001"));
		assertEquals("Rakennus Oy", TestSupport.one("SELECT customer_name FROM kpn_saved_cargobooks WHERE order_id=?", "7001"));
		// The cargobook is sent to the stub asynchronously, and its XML holds the order number
		// 7001.
		TestSupport.waitFor("cargobook sent", () -> server.received("CARGOBOOK").size() == 1);
		assertTrue(server.received("CARGOBOOK").get(0)[1].contains("<vaakakirjat_vaakatilausnumero>7001<"));

		// The same push again changes nothing and says nothing.
		manager.saveOrderToDB(read(TestSupport.seedOrders())[0]);
		// Saving an identical push leaves the mailbox empty and opens no dialog.
		assertEquals(0, AppGlobals.Mailbox.getGroupCount());
		assertNull(ShadowDialog.getLatestDialog());

		// A copy renumbered to 7002 with no products is still accepted and gets its own cargobook
		// in state 2.
		OrderRow bare = read(TestSupport.seedOrders())[0];
		bare.setRoworderid(7002);
		bare.getRowProducts().clear();
		assertTrue(manager.saveOrderToDB(bare));
		assertEquals("2", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE order_id=?", "7002"));
	}

	@Test
	public void aChangedOrderUpdatesItsOwnRowsAndTellsTheDriver() throws Exception {
		manager.saveOrderToDB(read(TestSupport.seedOrders())[0]);
		// The push differs only in the second delivery address line and in one product's amount,
		// 60.0 to 75.0.
		String changed = TestSupport.seedOrders().replace("<rowDeliveryAddress2>00100 Helsinki<", "<rowDeliveryAddress2>00180 Helsinki<")
				.replace("<orderAmount>60.0<", "<orderAmount>75.0<");
		manager.saveOrderToDB(read(changed)[0]);
		// The change message is posted asynchronously, and exactly one group appears.
		TestSupport.waitFor("message", () -> AppGlobals.Mailbox.getGroupCount() == 1);

		// printf formats the stored amount to one decimal so a floating value compares as text;
		// only row 1 changes, and row 2 keeps 2.0.
		assertEquals("75.0", TestSupport.one("SELECT printf('%.1f', orderAmount) FROM orderProducts WHERE orderId=? AND orderRowId=1", "7001"));
		assertEquals("2.0", TestSupport.one("SELECT printf('%.1f', orderAmount) FROM orderProducts WHERE orderId=? AND orderRowId=2", "7001"));
		assertEquals("00180 Helsinki", TestSupport.one("SELECT rowDeliveryAddress2 FROM orderRow WHERE rowOrderId=?", "7001"));
		String text = (String) AppGlobals.Mailbox.getChild(0, 0);
		// The message text begins with order_changed filled with W-7001.
		assertTrue(text, text.startsWith(activity.getString(R.string.order_changed, "W-7001")));

		Dialog d = ShadowDialog.getLatestDialog();
		// The changes dialog shows only changed fields: the address2 row is visible with its new
		// value, and the unchanged address row is gone.
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_changes_delivery_address2_row).getVisibility());
		assertEquals("00180 Helsinki", ((TextView) d.findViewById(R.id.order_changes_delivery_address2_new)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.order_changes_delivery_address_row).getVisibility());
	}

	@Test
	public void productInsertStoresOnlyNewRowsAndTheBuildersGiveTheirXml() throws Exception {
		manager.saveOrderToDB(read(TestSupport.seedOrders())[0]);
		ProductInsert insert = new ProductInsert(activity);
		// Renaming row 2 to 3 gives a push with rows 1 and 3; row 1 already exists, so only row 3
		// is new.
		String xml = TestSupport.seedOrders().replace("<OrderRowID>2<", "<OrderRowID>3<");
		ArrayList<OrderProduct> added = insert.saveProductsToDB(insert.createFromXML(AppGlobals.AFS.readXmlDocument(xml)));
		assertEquals(1, added.size());
		assertEquals(3, added.get(0).getOrder_row_id());
		// Two stored rows plus the added one give 3.
		assertEquals("3", TestSupport.one("SELECT COUNT(*) FROM orderProducts WHERE orderId=?", "7001"));

		OrderRow order = read(TestSupport.seedOrders())[0];
		String orderXml = order.toXML();
		assertTrue(orderXml.contains("<serialno>V117</serialno>"));
		// Order XML puts a newline between the name and value elements.
		assertTrue(orderXml.contains("<name>TilausNro</name>\n<value>7001</value>"));
		assertTrue(order.getRowProducts().get(0).toXML().contains("<type>270</type>"));
		String productXml = order.getRowProducts().get(0).toXML();
		assertTrue(productXml, productXml.contains("<name>aHinta</name>\n<value>12.5</value>"));

		ApeTripData trip = new ApeTripData("M1", null, new Date(), 10f, 17, 1001, 1234567, 1);
		trip.tripEndTime = new Date();
		trip.orderId = "7001";
		trip.cargomassType = "tn";
		trip.materiaaliId = "16";
		trip.monttuId = "102";
		trip.massAmountFront = 18.5;
		trip.subKilometers = 2.5f;
		trip.carType = fi.dallatra.ape.kpn.CarType.NUPPI4;
		// subKilometers 2.5 is written as 2500, the value times 1000.
		assertTrue(trip.toXml().contains("<travels_extra_distance>2500</travels_extra_distance>"));
		ApeTripData restored = new ApeTripData("M2", null, new Date(), 0f, 0, 0, 0, 0);
		// A JSON round trip into a second trip keeps the pile id.
		restored.fromJSONObject(trip.toJSONObject());
		assertEquals("102", restored.monttuId);
		String kt = new Kuljetustapahtuma().makeXML(trip);
		assertTrue(kt, kt.contains("<serialno>V117</serialno>"));
		// Unlike OrderRow.toXML, this builder writes name and value with no newline between them.
		assertTrue(kt, kt.contains("<name>TilausNro</name><value>7001</value>"));
	}
}
