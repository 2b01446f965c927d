/*
 * Robolectric tests around DriveMeter, which splits trip distance and time in a TransportInfo by
 * travel type and by whether machines are aboard. The file also tests CargoBook XML escaping, the
 * dropping and acknowledging of emptied mass cargobooks, and the extras dialog. Distance comes
 * from the static ApeLocationService.totalDistance and time from the shadow system clock. A meter
 * receives updates only while registered with addListener, so the test removes it in finally.
 * AppGlobals is reset after every test because the server test logs in through it.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.TransportInfo;
import fi.dallatra.ape.stubs.OfficeServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DriveMeterTest {

	@After
	public void tearDown() {
		AppGlobals.deinitialize();
	}

	/**
	 * Builds a cargobook with production period "2024" and the given net weight, which
	 * subtractMass later draws down.
	 */
	static CargoBook book(String id, int front) {
		CargoBook cb = new CargoBook(false, false);
		cb.id = id;
		cb.tuotantokausi = "2024";
		cb.nettopainon = front;
		return cb;
	}

	@Test
	public void cargobookXmlEscapesItsTexts() {
		CargoBook cb = book("V1", 12000);
		cb.massanimi = "Sora & <hiekka>";
		// Both the getXml form and the toString form must escape the ampersand and the angle
		// brackets.
		assertTrue(cb.getXml().contains("<vaakakirjat_massanimi>Sora &amp; &lt;hiekka&gt;</vaakakirjat_massanimi>"));
		assertTrue(cb.toString().contains("<MASSANIMI>Sora &amp; &lt;hiekka&gt;</MASSANIMI>"));
	}

	@Test
	public void meterCountsKmAndTimeByTravelTypeAndUnitsOnBoard() throws Exception {
		ApeLocationService.totalDistance = 10f;
		DriveMeter meter = new DriveMeter(new CargoBook(true, true));
		TransportInfo ti = new TransportInfo();
		ti.TravelType = 4;
		meter.setTransportInfo(ti);
		meter.addKone(new Kone("K1", "Kaivinkone"));
		meter.addAggregateCargobook(book("V1", 12000));
		// After a machine and a cargobook are added, travel type 4 reads 5.
		assertEquals(5, ti.TravelType);
		ApeLocationService.addListener(meter);
		try {
			// The first update sets the starting point. The second comes 60 simulated seconds
			// later with 12.5 minus 10 = 2.5 km, which is added to Distance, DistanceS and the
			// with-machines counter; 60 is added to TripTimeM.
			meter.update();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
			ApeLocationService.totalDistance = 12.5f;
			meter.update();
			assertEquals(2.5f, ti.Distance, 0.001);
			assertEquals(2.5f, ti.DistanceS, 0.001);
			assertEquals(2.5f, ti.te.tripKmKoneetOn, 0.001);
			assertEquals(60f, ti.TripTimeM, 0.01);

			// removeKone returns how many matching units it took off, first 1 and then 0, so an
			// equal new Kone matches.
			assertEquals(1, meter.removeKone(new Kone("K1", "Kaivinkone")));
			assertEquals(0, meter.removeKone(new Kone("K1", "Kaivinkone")));
			ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
			ApeLocationService.totalDistance = 13.5f;
			// With no machine aboard, the next 13.5 minus 12.5 = 1 km goes to tripKmKoneetOff.
			meter.update();
			assertEquals(1f, ti.te.tripKmKoneetOff, 0.001);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
			// updateNoFix adds time without distance, so TripTimeS reaches 60 + 30 + 10 = 100
			// while Distance stays at 3.5.
			meter.updateNoFix();
			assertEquals(100f, ti.TripTimeS, 0.01);
			assertEquals(3.5f, ti.Distance, 0.001);
			// Adding one machine through addKoneRange returns 1 and counts one loading.
			assertEquals(1, meter.addKoneRange(new Kone[]{new Kone("K2", "Jyrä")}));
			assertEquals(1, ti.te.totalKoneLastaukset);
		} finally {
			ApeLocationService.removeListener(meter);
		}

		// CounterDebug reads the meter handed over statically before it is built. Idling the main
		// looper lets it fill in its text.
		CounterDebug.setCounterToInspect(meter);
		CounterDebug screen = Robolectric.buildActivity(CounterDebug.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String text = ((TextView) screen.findViewById(R.id.counterDebug)).getText().toString();
		assertTrue(text, text.contains("K2 Jyrä"));
		assertTrue(text, text.contains("CB[0] false V1"));
	}

	@Test
	public void emptyMassCargobooksAreDroppedAndAcked() throws Exception {
		OfficeServer server = TestSupport.startAndLogin();
		try {
			DriveMeter meter = new DriveMeter(book("V1", 10000));
			meter.setTransportInfo(new TransportInfo());
			meter.addAggregateCargobook(book("V2", 8000));
			// Taking the whole 10000 from V1 empties it, so V1 is dropped and V2 remains. A
			// CARGOBOOKACK with V1's id and period reaches the server asynchronously, hence the
			// wait.
			meter.subtractMass(10000, 0, "V1");
			CargoBook[] left = meter.getMassCargoBooks();
			assertEquals(1, left.length);
			assertEquals("V2", left[0].id);
			TestSupport.waitFor("ack", () -> server.received("CARGOBOOKACK").size() == 1);
			assertArrayEquals(new String[]{"CARGOBOOKACK", "V1", "2024", "2", "0"}, server.received("CARGOBOOKACK").get(0));
		} finally {
			TestSupport.stop(server);
		}
	}

	@Test
	public void extrasDialogHandsOnKmMinutesAndOneExtra() throws Exception {
		// The dialog builds its choices from the prices loaded here.
		new PriceCalculator(0).loadPrices(TestSupport.priceList());
		AskExtrasDialog dialog = new AskExtrasDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		// The listener fills this array, so null in slot 0 means nothing was handed on.
		final Object[] got = new Object[3];
		dialog.setListener(new AskExtrasDialog.IOnSetExtrasListener() {
			public void handleSetExtras(int km, int min, PriceList.ExtraPriceEntry extra) {
				got[0] = km;
				got[1] = min;
				got[2] = extra;
			}
		});
		dialog.show();
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner types = (Spinner) d.findViewById(R.id.dlg_extras_other_type_sp);
		assertEquals(1, types.getAdapter().getCount());   // the meter-toggle extras stay out
		((EditText) d.findViewById(R.id.dlg_extras_km)).setText("12");
		((EditText) d.findViewById(R.id.dlg_extras_other)).setText("601");
		d.findViewById(R.id.dlg_extras_btn_ok).performClick();
		assertNull(got[0]);                                // over the extra's maximum
		((EditText) d.findViewById(R.id.dlg_extras_other)).setText("30");
		// After the refusal the dialog is still open, so a second OK with 30 reaches the listener.
		// It passes km 12, minutes 0 because that field was never filled, and extra LT with a
		// count of 30. Only then does the dialog close.
		d.findViewById(R.id.dlg_extras_btn_ok).performClick();
		assertEquals(12, got[0]);
		assertEquals(0, got[1]);
		assertEquals("LT", ((PriceList.ExtraPriceEntry) got[2]).Id);
		assertEquals(30, ((PriceList.ExtraPriceEntry) got[2]).AddedCount);
		assertFalse(d.isShowing());
	}
}
