/*
 * Fills in the cargobook screens as a driver would. The results are checked in three places: the
 * activity's result, rows in the app database, and messages that OfficeServer received. Each test
 * starts logged in with the seed order accepted, so one cargobook row exists and one CARGOBOOK has
 * already been received. Robolectric starts no activity by itself, so a started intent is taken
 * from the shadow and built with start(). Server round trips are awaited with waitFor.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.TestSupport;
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
public class CargobookFormsTest {

	private OfficeServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startAndLogin();
		// Leaves the database with master data and one saved cargobook, for order 7001.
		TestSupport.acceptSeedOrder();
	}

	@After
	public void tearDown() {
		TestSupport.stop(server);
	}

	static <T extends Activity> T start(Class<T> screen, Intent extras) {
		// Copies the given intent's extras and points the copy at the screen in the app's package.
		Intent i = new Intent(extras).setClassName("fi.dallatra.ape", screen.getName());
		return Robolectric.buildActivity(screen, i).setup().get();
	}

	static String lastDialogText() {
		// The message of the newest alert dialog; earlier dialogs are not looked at.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void editCargobookChangesCustomerWorksiteAndComment() throws Exception {
		// Only the seed order's cargobook exists, so the query without WHERE finds it.
		KPNCargobooksActivity2 cb = Robolectric.buildActivity(KPNCargobooksActivity2.class,
				new Intent().putExtra("id", Integer.parseInt(TestSupport.one("SELECT id FROM kpn_saved_cargobooks")))).setup().get();
		cb.findViewById(R.id.kpn_cargobooks_inforow).performLongClick();
		// The long click asks for the edit screen; the intent is taken from the shadow and built
		// by hand.
		Intent edit = shadowOf(cb).getNextStartedActivity();
		KPNEditCargobookActivity form = start(KPNEditCargobookActivity.class, edit);
		assertEquals("Rakennus Oy", ((TextView) form.findViewById(R.id.kpn_cargobook_customer_value)).getText().toString());
		form.findViewById(R.id.kpn_cargobook_comment).performClick();
		// The order's comment is read-only here and a toast says so; the driver's comment is a
		// separate field.
		assertEquals(form.getString(R.string.comment_field_not_editable), ShadowToast.getTextOfLatestToast());

		TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_customer_value), "Maansiirto Virtanen");
		// Once the customer is changed, the worksite list holds just that customer's one worksite.
		assertEquals(1, TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_worksite_value), "Tieosuus 12"));
		((EditText) form.findViewById(R.id.kpn_cargobook_comment_driver)).setText("Portti 3");
		form.findViewById(R.id.kpn_cargobook_save).performClick();
		// Saving asks for confirmation, and the positive button goes ahead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The form finishes only after looper work has run, so the test waits for it.
		TestSupport.waitFor("finished", () -> form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("Maansiirto Virtanen", shadowOf(form).getResultIntent().getStringExtra("customerName"));
		// Tieosuus 12 is stored as worksite 502, and the new customer is stored as 1002 on the
		// order row.
		assertEquals("502", TestSupport.one("SELECT worksite_id FROM kpn_saved_cargobooks"));
		assertEquals("Portti 3", TestSupport.one("SELECT comment_driver FROM kpn_saved_cargobooks"));
		assertEquals("1002", TestSupport.one("SELECT rowCustomer FROM orderRow WHERE rowOrderId=7001"));
		TestSupport.waitFor("sent", () -> server.received("CARGOBOOKUPD").size() == 1 && server.received("ORDERUPDATE").size() == 1);
		// ORDERUPDATE carries the order id, customer id, worksite id and driver's comment, in that
		// order.
		assertArrayEquals(new String[]{"ORDERUPDATE", "7001", "1002", "502", "Portti 3"}, server.received("ORDERUPDATE").get(0));
	}

	@Test
	public void aNewCargobookIsSentStoredAndReturned() throws Exception {
		KPNSaveCargobookActivity form = start(KPNSaveCargobookActivity.class, new Intent());
		// Saving the empty form shows a dialog and keeps the form open.
		form.findViewById(R.id.kpn_cargobook_save).performClick();
		assertEquals(form.getString(R.string.fill_all_info_needed), lastDialogText());

		TextView unit = (TextView) form.findViewById(R.id.kpn_cargobook_laatu_unit);
		// The unit starts at tn, and each tap moves it on: tn, then kg, then m3.
		assertEquals("tn", unit.getText().toString());
		unit.performClick();
		assertEquals("kg", unit.getText().toString());
		unit.performClick();
		assertEquals("m3", unit.getText().toString());
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_company_value), "Kuljetus Oy");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_customer_value), "Rakennus Oy");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_worksite_value), "Kerrostalo Keskusta");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_monttu), "Kalliolouhos");
		// With the customer, worksite and monttu chosen, exactly one quality is left to pick.
		assertEquals(1, TestSupport.pick((TextView) form.findViewById(R.id.kpn_cargobook_laatu), "Murske 0-16"));
		((EditText) form.findViewById(R.id.kpn_cargobook_comment)).setText("Oma ajo");
		form.findViewById(R.id.kpn_cargobook_save).performClick();

		// This save finishes the form at once, with no waiting.
		assertTrue(form.isFinishing());
		int id = shadowOf(form).getResultIntent().getIntExtra("id", 0);
		assertEquals("501", TestSupport.one("SELECT worksite_id FROM kpn_saved_cargobooks WHERE id=?", String.valueOf(id)));
		assertEquals("m3", TestSupport.one("SELECT mass_unit FROM kpn_saved_cargobooks WHERE id=?", String.valueOf(id)));
		// One CARGOBOOK came from setup, so the new one is the second.
		TestSupport.waitFor("sent", () -> server.received("CARGOBOOK").size() == 2);
		String xml = server.received("CARGOBOOK").get(1)[1];
		assertTrue(xml, xml.contains("<vaakakirjat_tyonumerot_tyonumero>501<"));
		// Kalliolouhos goes out as monttu 102 and Kerrostalo Keskusta as worksite 501.
		assertTrue(xml, xml.contains("<vaakakirjat_monttu>102<"));
	}

	@Test
	public void theCargoDriveFormSendsOneOrTwoCargobooks() throws Exception {
		// Opening the form with travelType 1 sends one STATUS message.
		KPNPreFillActivity form = start(KPNPreFillActivity.class, new Intent().putExtra("travelType", 1));
		TestSupport.waitFor("status", () -> server.received("STATUS").size() == 1);
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		assertEquals(form.getString(R.string.kpn_prefill_missing_values), lastDialogText());

		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_customer_value), "Rakennus Oy");
		assertEquals(1, TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_worksite_value), "Kerrostalo Keskusta"));
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_monttu), "Hiekkakuoppa");
		assertEquals(1, TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_laatu_front), "Hiekka 0-8"));
		((EditText) form.findViewById(R.id.kpn_prefill_amount_front)).setText("0");
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		assertEquals(form.getString(R.string.kpn_prefill_amount_error), lastDialogText());
		((EditText) form.findViewById(R.id.kpn_prefill_amount_front)).setText(".");
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		assertEquals(form.getString(R.string.kpn_prefill_amount_error), lastDialogText());

		((EditText) form.findViewById(R.id.kpn_prefill_amount_front)).setText("17.5");
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		assertTrue(form.isFinishing());
		TestSupport.waitFor("sent", () -> server.received("CARGOBOOK").size() == 2);
		// The front amount goes out as the nuppi net weight.
		assertTrue(server.received("CARGOBOOK").get(1)[1].contains("<vaakakirjat_nettopaino_nuppi>17.5<"));

		// A kasetti takes a rear load too: two cargobooks with ids of their own.
		form = start(KPNPreFillActivity.class, new Intent());
		// A second form opens without extras, and the previous button refills it from the last
		// drive, customer and amount included.
		form.findViewById(R.id.kpn_prefill_previous).performClick();
		assertEquals("Rakennus Oy", ((TextView) form.findViewById(R.id.kpn_prefill_customer_value)).getText().toString());
		assertEquals("17.5", ((EditText) form.findViewById(R.id.kpn_prefill_amount_front)).getText().toString());
		form.findViewById(R.id.kpn_prefill_cartype_button).performClick();
		android.widget.TableLayout types = (android.widget.TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.kpn_cartype_dialog_table);
		// Clicks the view with id 1 in the second row of the dialog's table; the car type chosen
		// there enables the rear load.
		types.getChildAt(1).findViewById(1).performClick();
		assertTrue(form.findViewById(R.id.kpn_prefill_rear_rb).isEnabled());
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_customer_value_rear), "Maansiirto Virtanen");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_worksite_value_rear), "Tieosuus 12");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_monttu_rear), "Kalliolouhos");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_laatu_rear), "Murske 0-16");
		((EditText) form.findViewById(R.id.kpn_prefill_amount_rear)).setText("21");
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		TestSupport.waitFor("two more", () -> server.received("CARGOBOOK").size() == 4);
		// The two cargobooks of one drive get different pats ids.
		assertNotEquals(OfficeServerText.id(server.received("CARGOBOOK").get(2)[1]), OfficeServerText.id(server.received("CARGOBOOK").get(3)[1]));
	}

	@Test
	public void newCustomersAndWorksitesAreAskedFromTheServer() throws Exception {
		// Only setup is needed: building the main screen imports the start-up CSV, which is
		// acknowledged with one CSVACK.
		Robolectric.buildActivity(KPNMainActivity.class).setup();      // the main screen imports the CSVs that come
		TestSupport.waitFor("start-up csv", () -> server.received("CSVACK").size() == 1);
		KPNPreFillActivity form = start(KPNPreFillActivity.class, new Intent());
		form.findViewById(R.id.kpn_prefill_new_customer).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.kpn_new_customer_name_value)).setText("Uusi Rakentaja Oy");
		d.findViewById(R.id.kpn_new_customer_ok).performClick();
		// The answer comes back after network work, so the test waits for the success dialog.
		TestSupport.waitFor("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& form.getString(R.string.creating_new_customer_success).equals(lastDialogText()));
		// Adding the customer brings a CSV that is imported and acknowledged.
		TestSupport.waitFor("csv imported", () -> server.received("CSVACK").size() == 2);
		assertEquals("0", server.received("CSVREQ").get(1)[1]);

		form.findViewById(R.id.kpn_prefill_new_customer).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.kpn_new_customer_name_value)).setText("Uusi Rakentaja Oy");
		d.findViewById(R.id.kpn_new_customer_ok).performClick();
		// Asking for the same name a second time is refused.
		TestSupport.waitFor("refused", () -> form.getString(R.string.creating_new_customer_error).equals(lastDialogText()));

		form.findViewById(R.id.kpn_prefill_new_worksite).performClick();
		d = ShadowDialog.getLatestDialog();
		// The new customer can be picked only because its CSV was imported.
		TestSupport.pick((TextView) d.findViewById(R.id.kpn_new_worksite_customername_value), "Uusi Rakentaja Oy");
		((EditText) d.findViewById(R.id.kpn_new_worksite_name_value)).setText("Koulu");
		((EditText) d.findViewById(R.id.kpn_new_worksite_number_value)).setText("503");
		d.findViewById(R.id.kpn_new_worksite_ok).performClick();
		TestSupport.waitFor("worksite", () -> form.getString(R.string.creating_new_worksite_success).equals(lastDialogText()));
		String customerId = TestSupport.one("SELECT AsiakasNro FROM customers WHERE AsiakkaanNimi='Uusi Rakentaja Oy'");
		// NEWWORKSITE sends the name, the number, and the new customer's id as stored in the
		// database.
		assertArrayEquals(new String[]{"NEWWORKSITE", "Koulu", "503", customerId}, server.received("NEWWORKSITE").get(0));
		TestSupport.waitFor("csv imported", () -> server.received("CSVACK").size() == 3);
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_customer_value), "Uusi Rakentaja Oy");
		// After the third import, the new customer has exactly one worksite, Koulu.
		assertEquals(1, TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_worksite_value), "Koulu"));
	}

	@Test
	public void typedNamesOfTheCargoDriveFormAreKeptLocally() throws Exception {
		KPNPreFillActivity form = start(KPNPreFillActivity.class, new Intent());
		((EditText) form.findViewById(R.id.kpn_prefill_customer_manual)).setText("Mökki Oy");
		((EditText) form.findViewById(R.id.kpn_prefill_worksite_manual)).setText("Mökkitie 1");
		((EditText) form.findViewById(R.id.kpn_prefill_laatu_front_manual)).setText("Kivituhka");
		TestSupport.pick((TextView) form.findViewById(R.id.kpn_prefill_monttu), "Hiekkakuoppa");
		((EditText) form.findViewById(R.id.kpn_prefill_amount_front)).setText("9");
		form.findViewById(R.id.kpn_prefill_begin).performClick();
		assertTrue(form.isFinishing());
		// Each typed name is stored in its local table under the text id '-1'.
		assertEquals("Mökki Oy", TestSupport.one("SELECT nimi FROM kpn_omatAsiakkaat WHERE id='-1'"));
		assertEquals("Mökkitie 1", TestSupport.one("SELECT nimi FROM kpn_tyonumerot WHERE id='-1'"));
		assertEquals("Kivituhka", TestSupport.one("SELECT nimi FROM kpn_omatTuotteet WHERE id='-1'"));
		// The local product is tied to the local worksite through id -1.
		assertEquals("-1", TestSupport.one("SELECT tyonumero_id FROM kpn_product_tprice WHERE product_id='-1'"));
	}
}

/** Reads the id of a cargobook XML that the server holds. */
class OfficeServerText {
	/**
	 * Takes the text inside vaakakirjat_pats_id; when the tag is missing, the pattern does not
	 * match and the whole XML comes back.
	 */
	static String id(String xml) {
		return xml.replaceAll(".*<vaakakirjat_pats_id>([^<]*)<.*", "$1");
	}
}
