package fi.dallatra.ape.volley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyRequestsTest {

	private OfficeServer server;
	private Object answer;
	private Application app;

	final VolleyRequests.VolleyCallback callback = new VolleyRequests.VolleyCallback() {
		public void onSuccess(JSONArray result) {
			answer = result;
		}

		public void onError(VolleyError e) {
			answer = e;
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = TestSupport.startAndLogin();
		AppGlobals.Conf.put("carReg", "ABC-123");
	}

	@After
	public void tearDown() {
		TestSupport.stop(server);
	}

	Object await() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (answer == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		Object a = answer;
		answer = null;
		return a;
	}

	@Test
	public void answersComeFromWhatTheServerHolds() throws Exception {
		VolleyRequests.getVersionNumber(callback, app);
		assertEquals(1, ((JSONArray) await()).getJSONObject(0).getInt("current_version"));

		ApeCargobook cb = new ApeCargobook(17, "ABC-123");
		cb.tyonumeroId = 501;
		AppGlobals.Comm.KPNsendCargoBookManually(cb);
		ApeTripData trip = new ApeTripData(cb.cargobookId, null, new Date(), 100f, 17, 1001, 1234567, 1);
		trip.tripEndKilometers = 112.5f;
		trip.massAmountFront = 18.5;
		trip.materiaaliId = "16";
		trip.monttuId = "102";
		trip.rowId = "T1";
		AppGlobals.Comm.KPNsendTravelEvent(trip);
		AppGlobals.Comm.sendCargobookFinishedToServer(cb.cargobookId, "");
		server.pushOrders("ABC-123", TestSupport.seedOrders());
		AppGlobals.Comm.updateOrderStatus("7001", "E", "valmis");
		TestSupport.waitFor("sent", () -> server.received("ORDERSTATUS").size() == 1);

		VolleyRequests.getClosedCargobooks(callback, app);
		JSONObject closed = ((JSONArray) await()).getJSONObject(0);
		assertEquals(cb.cargobookId, closed.getString("cargobook_id"));
		assertEquals("Rakennus Oy", closed.getString("customer_name"));
		assertEquals("Kerrostalo Keskusta", closed.getString("worksite_name"));

		VolleyRequests.getClosedCargobookTravels(callback, app, cb.cargobookId);
		JSONObject travel = ((JSONArray) await()).getJSONObject(0);
		assertEquals("Murske 0-16", travel.getString("product_name"));
		assertEquals("Kalliolouhos", travel.getString("MonttuNimi"));
		assertEquals("12500", travel.getString("travels_trip_distance"));

		String today = ApeFormat.sqlDateFormat().format(new Date());
		VolleyRequests.sendCargobooksEmail(callback, app, "a@b.fi", today, today);
		assertEquals(1, ((JSONArray) await()).getJSONObject(0).getInt("count"));

		VolleyRequests.getClosedOrders(callback, app);
		JSONArray lines = (JSONArray) await();
		assertEquals(2, lines.length());
		assertEquals("valmis", lines.getJSONObject(0).getString("driver_comment"));

		server.stop();
		VolleyRequests.getClosedCargobookTravels(callback, app, "M1");
		assertTrue(await() instanceof VolleyError);
	}
}
