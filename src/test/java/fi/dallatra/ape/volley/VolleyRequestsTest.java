/*
 * Runs VolleyRequests under Robolectric against a local office server that TestSupport starts and
 * logs into. It checks that a request sent after that server has stopped ends in the callback's
 * onError.
 */
package fi.dallatra.ape.volley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;

import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.stubs.OfficeServer;


import org.json.JSONArray;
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

	/**
	 * Both methods store their argument in answer, which await polls. A JSONArray means success
	 * and a VolleyError means failure.
	 */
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
	}

	@After
	public void tearDown() {
		TestSupport.stop(server);
	}

	/**
	 * Runs the main looper's pending tasks every 10 ms, for up to 10 s, so that Volley can deliver
	 * its result. It then returns answer and clears it, so the next wait starts empty. On timeout
	 * it returns null, which fails the instanceof check.
	 */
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
	public void aRequestToAServerThatIsDownEndsInAnError() throws Exception {
		server.stop();
		VolleyRequests.getClosedCargobookTravels(callback, app, "M1");
		assertTrue(await() instanceof VolleyError);
	}
}
