package fi.dallatra.ape;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.dallatra.ape.pricecalc.PriceList;

import java.io.File;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Helpers shared by the tests: waiting for work on other threads, the seed price list.
 */
public class TestSupport {

	/** Runs the main looper until the check holds (ten seconds at most). */
	public static void waitFor(String what, Callable<Boolean> check) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call()) return;
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public static PriceList priceList() throws Exception {
		PriceList pl = new PriceList();
		pl.Load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/data/pricelist.xml")));
		return pl;
	}
}
