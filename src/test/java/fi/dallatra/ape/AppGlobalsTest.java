package fi.dallatra.ape;

import static org.junit.Assert.*;

import android.app.Application;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppGlobalsTest {

	@After
	public void tearDown() {
		AppGlobals.deinitialize();
	}

	static void writeInternal(Application app, String name, byte[] data) throws Exception {
		FileOutputStream out = app.openFileOutput(name, 0);
		out.write(data);
		out.close();
	}

	@Test
	public void freshInstallTakesTheTemplateAndASecondCallDoesNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppGlobals.initialize(app);
		assertEquals("FI", AppGlobals.Conf.getString("region"));
		assertFalse(AppGlobals.Conf.getBoolean("carReady"));
		assertFalse(new File(app.getFilesDir(), "client.conf").exists());
		assertNotNull(AppGlobals.Comm);
		assertNotNull(AppGlobals.TDS);
		assertNull(AppGlobals.Printer);
		assertNull(PriceCalculator.getInstance().PriceList());

		JSONObject conf = AppGlobals.Conf;
		AppGlobals.initialize(app);
		assertSame(conf, AppGlobals.Conf);
	}

	@Test
	public void laterStartMergesTheUpdatesAndLoadsRegionPricesAndPrinter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		JSONObject saved = new JSONObject().put("region", "FI").put("contractPriceCalcType", 6)
				.put("tmcpAddrs", "localhost").put("tmcpPort", 6666).put("BT.Printer", "00:11:22:33:44:55")
				.put("BT.Printer.Model", "oma").put("EMOD_TDS", true);
		writeInternal(app, "client.conf", saved.toString().getBytes("UTF-8"));
		writeInternal(app, "pricelist.xml", Files.readAllBytes(new File("stubs/data/pricelist.xml").toPath()));

		AppGlobals.initialize(app);
		assertEquals("http://localhost:8088/api/", AppGlobals.Conf.getString("httpApiUrl"));
		assertEquals("oma", AppGlobals.Conf.getString("BT.Printer.Model"));
		JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "client.conf").toPath()), "UTF-8"));
		assertTrue(stored.has("httpApiUrl"));
		assertTrue(AppGlobals.EMOD_TDS);
		assertEquals("Testihinnasto 2024 KY", PriceCalculator.getInstance().PriceList().DescriptionField());
		assertTrue(RegionalManager.getInstance().getSubRegionJSON().getBoolean("M.zeroDistanceOnNewCargobook"));
		assertNotNull(AppGlobals.Printer);

		AppGlobals.Conf.put("contractPriceCalcType", 3);
		AppGlobals.forceReinitialize(app);
		assertEquals(6, AppGlobals.Conf.getInt("contractPriceCalcType"));
	}

	@Test
	public void afterAReinitializeAnUncaughtExceptionReachesThePlatformHandlerOnce() {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		final int[] calls = {0};
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls[0]++);
		try {
			Application app = RuntimeEnvironment.getApplication();
			AppGlobals.initialize(app);
			AppGlobals.forceReinitialize(app);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("x"));
			assertEquals(1, calls[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
