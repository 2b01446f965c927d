/*
 * Unit tests of PriceCalculator that price a synthetic 15 km trip against the TestSupport price
 * list or a list built inline. Each test selects a routine with ChangePriceCalcType, changes
 * parameters or TransportInfo fields, and checks parts of the PriceBreakdown. massTrip builds the
 * base trip, and price() calls getPrice with distance pricing and both flags false.
 */
package fi.dallatra.ape.pricecalc;

import static org.junit.Assert.*;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriceCalculatorTest {

	private PriceCalculator pc;

	@Before
	public void setUp() throws Exception {
		pc = new PriceCalculator(0);
		pc.loadPrices(TestSupport.priceList());
	}

	/**
	 * A trip of kg front cargo over 15 km in 1800 s, half an hour, in sector KY, with TravelType
	 * 1.
	 */
	public static TransportInfo massTrip(int kg) {
		TransportInfo info = new TransportInfo();
		info.TravelType = 1;
		info.CargoLeftFront = kg;
		info.Distance = 15;
		info.te.totalKilometers = 15;
		info.TripTimeM = 1800;
		info.Sector = "KY";
		return info;
	}

	PriceBreakdown price(TransportInfo info) throws Exception {
		return pc.getPrice(info, PriceCalculator.PricingMethod.Distance, false, false);
	}

	@Test
	public void everyRoutinePricesAMassTripFromTheKmTable() throws Exception {
		// 15 km lies in the 10 km band: 2.00 €/t, 20 t.
		for (int code = 0; code <= 15; code++) {
			pc.ChangePriceCalcType(code);
			// The mass part is 40 for every routine from 0 to 15; routine 6 totals 75, which is 40
			// plus half an hour at 70 €/h.
			PriceBreakdown pb = price(massTrip(20000));
			assertEquals("routine " + code, 40.0f, pb.MassPart(), 0.001);
			// Kuopio also charges the half-hour drive at its urakka hour rate (70 €/h).
			assertEquals("routine " + code, code == 6 ? 75.0f : 40.0f, pb.TotalPrice(), 0.001);
		}
		// Code 16 is past the routines, so the price is zero and the breakdown empty.
		pc.ChangePriceCalcType(16);
		PriceBreakdown none = price(massTrip(20000));
		assertEquals(0f, none.TotalPrice(), 0);
		assertEquals("", none.FullBreakdown);
	}

	@Test
	public void guaranteeParametersDiscountAndNamedPrice() throws Exception {
		// A 10 t load is charged at the 18 t guarantee: 18 × 2.00 = 36.
		assertEquals(36.0f, price(massTrip(10000)).TotalPrice(), 0.001);        // 18 t guarantee
		// The first parameter raises the guarantee to 25 t: 25 × 2.00 = 50 for the same 10 t load.
		pc.SetParameters(25000, 3, 40000, 20000, 44000);
		assertEquals(50.0f, price(massTrip(10000)).TotalPrice(), 0.001);        // 25 t guarantee

		TransportInfo murske = massTrip(20000);
		// Flag 32 added to type 1 applies the discount set next: the 20 t load is raised to 25 t,
		// and 0.5 × 2.00 × 25 = 25.
		murske.TravelType = 1 | 32;
		pc.SetMurskeAlennus(0.5f);
		assertEquals(25.0f, price(murske).TotalPrice(), 0.001);                 // half the km rate, 25 t

		TransportInfo fixed = massTrip(30000);
		// Type 64 prices by the selected named price; an unknown name throws
		// PresetNotFoundException.
		fixed.TravelType = 64;
		fixed.SelectedNamedPrice = "Massa_TT";
		assertEquals(165.0f, price(fixed).MassPart(), 0.001);                   // 5.50 €/t × 30 t
		fixed.SelectedNamedPrice = "Puuttuu";
		try {
			price(fixed);
			fail("missing named price");
		} catch (PresetNotFoundException expected) {
		}
	}

	@Test
	public void hourWorkAddsTheDriveToWorkHoursOnce() throws Exception {
		TransportInfo hours = massTrip(0);
		// Type 128 is hour work, and one hour of trip time becomes 3600 s of work hours.
		hours.TravelType = 128;
		hours.TripTimeM = 3600;
		PriceBreakdown pb = price(hours);
		assertEquals(3600f, hours.WorkHours.TotalSeconds(), 0);
		assertEquals(72.0f, pb.HourworkPrice(), 0.001);                         // WorkTime0.3, one hour
		// Pricing again with the time method and the last flag true must not add the drive a
		// second time, so work hours stay at 3600 s.
		pc.getPrice(hours, PriceCalculator.PricingMethod.Time, false, true);
		assertEquals(3600f, hours.WorkHours.TotalSeconds(), 0);
	}

	@Test
	public void subcontractedTransfersKeepTheirLoadingTimeAndCombinedKmRate() throws Exception {
		// A list with only named prices in group KY, the trip's sector.
		String prices = "<pricelist desc=\"Siirrot\"><travelPrices/><namedPrices><priceGroup id=\"KY\">";
		for (String named : new String[]{"SiirtoajoKpl0:40", "SiirtoajoKm:2", "YhdKm:1", "YhdHour:60", "KS>20Yhd1:100", "KS>20Yhd2:50", "KS>20NuppiKm:3", "KS>20YhdKm:4", "WorkTime.2:0", "WaitTime.2:0"}) {
			String[] nv = named.split(":");
			// The > in the ids is written as &gt; in the attribute text, and the parser reads it
			// back as >.
			prices += "<price id=\"" + nv[0].replace(">", "&gt;") + "\" unit=\"€\" desc=\"\">" + nv[1] + "</price>";
		}
		PriceList pl = new PriceList();
		pl.Load(javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream((prices + "</priceGroup></namedPrices></pricelist>").getBytes("UTF-8"))));
		pc.loadPrices(pl);
		TransportInfo transfer = massTrip(0);
		transfer.TravelType = 2;
		// Four km driven with the machines on and one hour of secondary waiting.
		transfer.te.tripKmKoneetOn = 4;
		transfer.WaitHours_secondary = TimeSpan.FromSeconds(3600);
		pc.ChangePriceCalcType(6);
		assertEquals(100f, pc.getPrice(transfer, PriceCalculator.PricingMethod.Distance, true, true).CarryPart(), 0.001);  // 40 + 1 h × 60

		// Type 3 with one machine drop under routine 13 adds the distance at the 4 €/km of
		// KS>20YhdKm.
		transfer.TravelType = 3;
		transfer.te.totalKonePudotukset = 1;
		pc.ChangePriceCalcType(13);
		assertEquals(116f, pc.getPrice(transfer, PriceCalculator.PricingMethod.Distance, true, false).CarryPart(), 0.001);  // 100 + 4 km × 4
	}

	@Test
	public void poriMeterToggleIsChargedByTimeBelow15KmElseByKm() throws Exception {
		// Routine 0 adds no meter toggle extra.
		assertNull(pc.handleMeterToggleExtra());
		pc.ChangePriceCalcType(15);
		// Below 15 km the toggle is charged by time: 959 / 60 = 15.98, counted as 15.
		AppGlobals.appPrefs.edit().putFloat("meterToggleKm", 4.5f).putFloat("meterToggleTime", 959f).commit();
		PriceList.ExtraPriceEntry e = pc.handleMeterToggleExtra();
		assertEquals("MeterToggleTime", e.ExtraField);
		assertEquals(15, e.AddedCount);
		// At 23.8 km it is charged by kilometres with the fraction dropped, giving 23.
		AppGlobals.appPrefs.edit().putFloat("meterToggleKm", 23.8f).commit();
		e = pc.handleMeterToggleExtra();
		assertEquals("MeterToggleKm", e.ExtraField);
		assertEquals(23, e.AddedCount);
	}
}
