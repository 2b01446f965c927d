/*
 * Loads the price list through TestSupport and checks its description, default sector, named and
 * per-axle rates, extras, presets and kilometre-rate bands, including the exception for an unknown
 * vehicle type.
 */
package fi.dallatra.ape.pricecalc;

import static org.junit.Assert.*;

import fi.dallatra.ape.TestSupport;

import org.junit.Test;

public class PriceListTest {

	@Test
	public void loadGivesRatesExtrasPresetsAndDescription() throws Exception {
		PriceList pl = TestSupport.priceList();
		assertEquals("Testihinnasto 2024 KY", pl.DescriptionField());
		assertEquals("KY", pl.DefaultSector());
		assertEquals(60.0f, pl.GetRate("WaitTime0", "KY"), 0.001);
		assertEquals(72.0f, pl.GetRateByAxle("WorkTime0", "KY", 3), 0.001);
		assertEquals(3, pl.GetExtras().size());
		assertEquals("M016", pl.GetPresetByName("P1;3").MateriaaliTunnus);
		// The name has a rate under KY, yet it is reported as missing when the sector given is
		// null.
		assertFalse(pl.NamedPriceExists("WaitTime0", null));
	}

	@Test
	public void kilometerRateIsTheBandThatTheTripFallsIn() throws Exception {
		PriceList pl = TestSupport.priceList();
		assertEquals(1.50f, pl.GetKmRate(0, 0, "KY"), 0.001);
		// 19 km and 20 km fall in different bands, so the lower bound of a band is inclusive. A
		// null sector still yields a rate here.
		assertEquals(2.00f, pl.GetKmRate(19, 0, null), 0.001);
		assertEquals(2.60f, pl.GetKmRate(20, 0, "KY"), 0.001);
		assertEquals(4.10f, pl.GetKmRate(500, 0, "KY"), 0.001);
		assertEquals(1.90f, pl.GetKmRate(25, 2, "MU"), 0.001);
		try {
			pl.GetKmRate(5, 7, "KY");
			fail("unknown vehicle type");
		} catch (Exception expected) {
		}
	}
}
