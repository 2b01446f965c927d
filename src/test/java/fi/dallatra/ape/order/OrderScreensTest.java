/*
 * Robolectric tests of the order screens. The open orders list is tested with its begin-drive,
 * close-order, add-product and delete-old-orders actions. Other tests cover the closed orders list
 * fetched from the office stub and copied into a new order, and the new-order form with its
 * checks, storage and send. Every test starts after setUp has logged in to the stub and accepted
 * the seed order 7001, so the open list holds one customer group. Screens are driven by clicking
 * their views, and results are read back from the database through TestSupport.one and from the
 * messages the stub has received.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.stubs.OfficeServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

	private OfficeServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		TestSupport.acceptSeedOrder();
	}

	@After
	public void tearDown() {
		TestSupport.stop(server);
	}

	/**
	 * Builds a child view for group 0, child 0 from the current adapter; it is a new view on each
	 * call, so tests call it again after the adapter changes.
	 */
	static View child(ExpandableListView list) {
		return list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
	}

	/**
	 * Confirms the latest AlertDialog and idles the main looper so work posted by the click has
	 * run before the next assertion.
	 */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void openOrdersListBeginCloseAndRemap() throws Exception {
		NapapiiriOrdersActivity screen = Robolectric.buildActivity(NapapiiriOrdersActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.orderlist_listview);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
		assertEquals("Rakennus Oy", ((TextView) group.findViewById(R.id.orderlist_group_info)).getText().toString().trim());
		View child = child(list);
		// Two rows in the products table, one for each of the seed order's two products.
		assertEquals(2, ((TableLayout) child.findViewById(R.id.orderchild_products_table)).getChildCount());

		child.findViewById(R.id.orderchild_begindrive_button).performClick();
		// Begin drive starts the cargobook screen with the cargobook row's id as the "id" extra
		// and finishes the list.
		Intent drive = shadowOf(screen).getNextStartedActivity();
		assertEquals(KPNCargobooksActivity2.class.getName(), drive.getComponent().getClassName());
		assertEquals(TestSupport.one("SELECT id FROM kpn_saved_cargobooks WHERE order_id=7001"), String.valueOf(drive.getIntExtra("id", 0)));
		assertTrue(screen.isFinishing());

		// A new list screen is built because the first one finished.
		screen = Robolectric.buildActivity(NapapiiriOrdersActivity.class).setup().get();
		list = (ExpandableListView) screen.findViewById(R.id.orderlist_listview);
		// With every cargobook in state 0, closing the order is refused with
		// open_cargobook_exist_message.
		AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=0");
		child(list).findViewById(R.id.orderchild_closeorder_button).performClick();
		assertEquals(screen.getString(R.string.open_cargobook_exist_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// State 1 lets the close go ahead, and the driver comment set here is what ORDERSTATUS
		// carries as its fourth field.
		AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=1, comment_driver='Portti kiinni'");

		Object before = list.getExpandableListAdapter();
		// The remap push makes the screen reload; the wait ends when the list holds a different
		// adapter object.
		server.pushOrderIdRemap("ABC-123", "7001", "7001");
		// A copy of screen for the lambda, since screen was reassigned above and so is not
		// effectively final.
		NapapiiriOrdersActivity s = screen;
		TestSupport.waitFor("reloaded list", () -> ((ExpandableListView) s.findViewById(R.id.orderlist_listview)).getExpandableListAdapter() != before);

		child(list).findViewById(R.id.orderchild_closeorder_button).performClick();
		// Confirming the close sends ORDERSTATUS with order 7001, status E and the driver comment,
		// and empties the list.
		yes();
		TestSupport.waitFor("closed", () -> server.received("ORDERSTATUS").size() == 1);
		assertArrayEquals(new String[]{"ORDERSTATUS", "7001", "E", "Portti kiinni"}, server.received("ORDERSTATUS").get(0));
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		// The local order row is marked with orderClosed 1.
		assertEquals("1", TestSupport.one("SELECT orderClosed FROM orderRow WHERE rowOrderId=7001"));
	}

	@Test
	public void addAProductToAnOpenOrder() throws Exception {
		AppGlobals.Database.getDatabase().execSQL("DELETE FROM kpn_saved_cargobooks");
		NapapiiriOrdersActivity screen = Robolectric.buildActivity(NapapiiriOrdersActivity.class).setup().get();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.orderlist_listview);
		View child = child(list);
		child.findViewById(R.id.orderchild_add_product_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TextView pile = (TextView) d.findViewById(R.id.dialog_new_order_product_monttu);
		TextView product = (TextView) d.findViewById(R.id.dialog_new_order_product_product);
		((EditText) d.findViewById(R.id.dialog_new_order_product_amount)).setText("12.5");
		assertEquals(3, TestSupport.pick(product, "Murske 0-16"));
		d.findViewById(R.id.dialog_new_order_product_ok).performClick();
		assertEquals("Aseta tarvittavat tiedot!", ShadowToast.getTextOfLatestToast());  // a pile is needed

		assertEquals(1, TestSupport.pick(pile, "Kalliolouhos"));                      // piles of the product
		assertEquals("tn", ((TextView) d.findViewById(R.id.dialog_new_order_product_laatu_unit)).getText().toString());
		d.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// The new product becomes row 3 after the seed's two rows, stored with pile id 102.
		assertEquals("3", TestSupport.one("SELECT COUNT(*) FROM orderProducts WHERE orderId=7001"));
		assertEquals("102", TestSupport.one("SELECT orderPileId FROM orderProducts WHERE orderId=7001 AND orderRowId=3"));
		// The new product is also sent, and its XML names row number 3.
		TestSupport.waitFor("sent", () -> server.received("NEWPRODUCT").size() == 1);
		assertTrue(server.received("NEWPRODUCT").get(0)[1].contains("<name>RiviNro</name>\n<value>3</value>"));
		// The child view built earlier now shows a third row.
		assertEquals(3, ((TableLayout) child.findViewById(R.id.orderchild_products_table)).getChildCount());
	}

	@Test
	public void oldLocalOrdersAreDeletedAfterAsking() throws Exception {
		NapapiiriOrdersActivity screen = Robolectric.buildActivity(NapapiiriOrdersActivity.class).setup().get();
		// The seed order does not count as old and undelivered, so the first request finds none.
		shadowOf(screen).clickMenuItem(R.id.action_deleteorders);
		assertEquals(screen.getString(R.string.undelivered_orders_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Moving the order to id 10007001 with a delivery time in 2000 and status N makes it
		// match; its products are moved to the same id.
		AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowOrderId=10007001, rowDeliveryTime='2000-01-01 00:00:00', rowStatus='N'");
		AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderId=10007001");
		shadowOf(screen).clickMenuItem(R.id.action_deleteorders);
		// found_undelivered_orders is filled with the count, 1.
		assertEquals(screen.getString(R.string.found_undelivered_orders, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		// After confirming, both tables are empty, products included.
		assertEquals("0", TestSupport.one("SELECT COUNT(*) FROM orderRow"));
		assertEquals("0", TestSupport.one("SELECT COUNT(*) FROM orderProducts"));
	}

	@Test
	public void closedOrdersComeFromTheServerAndCopyIntoANewOrder() throws Exception {
		// The order is pushed again and closed on the stub with status E, so the closed orders
		// screen has one order to fetch.
		server.pushOrders("ABC-123", TestSupport.seedOrders());
		AppGlobals.Comm.updateOrderStatus("7001", "E", "");
		TestSupport.waitFor("closed on the server", () -> server.received("ORDERSTATUS").size() == 1);

		NapapiiriOrdersActivity orders = Robolectric.buildActivity(NapapiiriOrdersActivity.class).setup().get();
		orders.findViewById(R.id.orderlist_closed_orders_button).performClick();
		// The intent the orders screen started is used to build the closed orders screen, and its
		// result is handed back below.
		Intent ask = shadowOf(orders).getNextStartedActivity();
		NapapiiriClosedOrdersActivity closed = Robolectric.buildActivity(NapapiiriClosedOrdersActivity.class, ask).setup().get();
		ExpandableListView list = (ExpandableListView) closed.findViewById(R.id.orderlist_listview);
		// The closed list loads from the server asynchronously.
		TestSupport.waitFor("closed orders", () -> list.getExpandableListAdapter().getGroupCount() == 1);
		View child = child(list);
		assertEquals(2, ((TableLayout) child.findViewById(R.id.orderchild_products_table)).getChildCount());
		// The closed order's child hides the billing address row.
		assertEquals(View.GONE, child.findViewById(R.id.orderchild_billing_address_row).getVisibility());
		child.findViewById(R.id.orderchild_copy_order_button).performClick();
		// Copy sets RESULT_OK; passing its result intent back makes the orders screen start
		// NewOrderActivity.
		assertEquals(Activity.RESULT_OK, shadowOf(closed).getResultCode());

		shadowOf(orders).receiveResult(ask, Activity.RESULT_OK, shadowOf(closed).getResultIntent());
		Intent copy = shadowOf(orders).getNextStartedActivity();
		assertEquals(NewOrderActivity.class.getName(), copy.getComponent().getClassName());
		NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class, copy).setup().get();
		assertEquals("Rakennus Oy", ((TextView) form.findViewById(R.id.new_order_customer)).getText().toString());
		// The copied two products give a child count of 3; the form with one product shows 2
		// further down.
		assertEquals(3, ((TableLayout) form.findViewById(R.id.new_order_products_table)).getChildCount());

		// A row in western_orders shows what the delete menu item does here: it empties that table
		// and finishes the screen.
		AppGlobals.Database.getDatabase().execSQL("INSERT INTO western_orders (order_id) VALUES (1)");
		NapapiiriClosedOrdersActivity again = Robolectric.buildActivity(NapapiiriClosedOrdersActivity.class).setup().get();
		shadowOf(again).clickMenuItem(R.id.action_deleteorders);
		assertEquals("0", TestSupport.one("SELECT COUNT(*) FROM western_orders"));
		assertTrue(again.isFinishing());
	}

	@Test
	public void aNewOrderIsCheckedStoredAndSent() throws Exception {
		NewOrderActivity form = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
		form.findViewById(R.id.new_order_save).performClick();
		// An empty form is refused with fill_all_info_needed.
		assertEquals(form.getString(R.string.fill_all_info_needed), ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.new_order_customer).performClick();
		Dialog customers = ShadowDialog.getLatestDialog();
		((EditText) customers.findViewById(R.id.eli_searchtext)).setText("kuljetus");
		// Idling runs the customer filtering: "kuljetus" matches no customer, and "oy" matches
		// one.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, ((android.widget.ListView) customers.findViewById(R.id.eli_listview)).getAdapter().getCount());
		((EditText) customers.findViewById(R.id.eli_searchtext)).setText("oy");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, ((android.widget.ListView) customers.findViewById(R.id.eli_listview)).getAdapter().getCount());
		customers.dismiss();
		// The search dialog is dismissed and Käteisasiakas is picked, which shows the manual
		// customer row.
		TestSupport.pick((TextView) form.findViewById(R.id.new_order_customer), "Käteisasiakas");
		assertEquals(View.VISIBLE, form.findViewById(R.id.new_order_manual_customer_row).getVisibility());
		form.findViewById(R.id.new_order_products_table).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TestSupport.pick((TextView) d.findViewById(R.id.dialog_new_order_product_product), "Hiekka 0-8");
		TestSupport.pick((TextView) d.findViewById(R.id.dialog_new_order_product_monttu), "Hiekkakuoppa");
		((EditText) d.findViewById(R.id.dialog_new_order_product_amount)).setText(".");
		// An amount of "." is rejected, while "20,5" with a decimal comma is accepted below.
		d.findViewById(R.id.dialog_new_order_product_ok).performClick();
		assertEquals("Aseta tarvittavat tiedot!", ShadowToast.getTextOfLatestToast());
		((EditText) d.findViewById(R.id.dialog_new_order_product_amount)).setText("20,5");
		d.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// With one product added, the table's child count is 2.
		assertEquals(2, ((TableLayout) form.findViewById(R.id.new_order_products_table)).getChildCount());

		form.findViewById(R.id.new_order_save).performClick();
		// The checks come in order: billing address first, then the manual customer's name.
		assertEquals(form.getString(R.string.input_billing_address), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.new_order_billing_address)).setText("Kuja 3");
		((EditText) form.findViewById(R.id.new_order_billing_address_2)).setText("00100 Helsinki");
		form.findViewById(R.id.new_order_save).performClick();
		assertEquals(form.getString(R.string.input_customer_name), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.new_order_manual_customer_name_edit)).setText("Matti Mökkiläinen");
		((EditText) form.findViewById(R.id.new_order_reference)).setText("MM-1");
		form.findViewById(R.id.new_order_save).performClick();
		assertTrue(form.isFinishing());

		assertEquals("Matti Mökkiläinen", TestSupport.one("SELECT rowCustomerName FROM orderRow WHERE rowReferenceNumber='MM-1'"));
		// NEWORDER reaches the stub along with a second CARGOBOOK.
		TestSupport.waitFor("sent", () -> server.received("NEWORDER").size() == 1 && server.received("CARGOBOOK").size() == 2);
		String xml = server.received("NEWORDER").get(0)[1];
		// The new order's product is sent as row 0, along with the reference MM-1.
		assertTrue(xml.contains("<name>RiviNro</name>\n<value>0</value>"));
		assertTrue(xml.contains("<name>Viite</name>\n<value>MM-1</value>"));
		// The stored order id becomes 500000 once the office's id arrives, and the product and
		// cargobook rows follow it.
		TestSupport.waitFor("office's id", () -> "500000".equals(TestSupport.one("SELECT rowOrderId FROM orderRow WHERE rowReferenceNumber='MM-1'")));
		assertEquals("0", TestSupport.one("SELECT orderRowId FROM orderProducts WHERE orderId=500000"));
		assertEquals("2", TestSupport.one("SELECT state FROM kpn_saved_cargobooks WHERE order_id=500000"));

		NewOrderActivity cancelled = Robolectric.buildActivity(NewOrderActivity.class).setup().get();
		cancelled.findViewById(R.id.new_order_cancel).performClick();
		// Cancelling finishes without storing, so there is still one MM-1 order.
		assertTrue(cancelled.isFinishing());
		assertEquals("1", TestSupport.one("SELECT COUNT(*) FROM orderRow WHERE rowReferenceNumber='MM-1'"));
	}
}
