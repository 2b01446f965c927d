package fi.dallatra.ape.volley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.stubs.OfficeServer;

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
		AppGlobals.Conf = new JSONObject().put("httpApiUrl", "http://localhost:8088/api/").put("carReg", "ABC-123");
		server = new OfficeServer();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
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

		VolleyRequests.getClosedCargobooks(callback, app);
		assertEquals(0, ((JSONArray) await()).length());

		VolleyRequests.sendCargobooksEmail(callback, app, "a@b.fi", "2024-01-01", "2024-01-31");
		assertEquals(0, ((JSONArray) await()).getJSONObject(0).getInt("count"));

		VolleyRequests.getClosedOrders(callback, app);
		assertEquals(0, ((JSONArray) await()).length());

		server.stop();
		VolleyRequests.getClosedCargobookTravels(callback, app, "M1");
		assertTrue(await() instanceof VolleyError);
	}
}
