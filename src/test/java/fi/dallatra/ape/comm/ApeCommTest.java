/*
 * Exercises ApeComm against OfficeServer in three ways: a failed login, pushed or requested data
 * reaching the handler set for it, and data queued without a session going out once a session
 * exists. Each test gets a fresh server and client in setUp. Connection results arrive through the
 * connection handler into the events queue, and the other handlers feed the same queue. next()
 * drains that queue with a ten-second limit.
 */
package fi.dallatra.ape.comm;

import static org.junit.Assert.*;

import android.app.Application;

import fi.dallatra.ape.ApeCommCertificates;
import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApeCommTest {

	private OfficeServer server;
	private ApeComm comm;
	private Application app;
	/**
	 * Holds at most 20 events; add on a full queue throws.
	 */
	private final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(20);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new OfficeServer();
		server.start();
		comm = new ApeComm("localhost", OfficeServer.TMCP_PORT, new ApeCommCertificates(app), 1, app, "test");
		comm.setConnHandler(new IConnectionHandler() {
			public void connectionEvent(boolean success, String errorMsg) {
				// Success becomes "ok" and a failure becomes its error message, so the tests
				// compare strings.
				events.add(success ? "ok" : errorMsg);
			}
		});
	}

	@After
	public void tearDown() {
		comm.stop(0);
		server.stop();
	}

	Object next() throws InterruptedException {
		// Gives null after ten seconds without an event, which fails the assertion.
		Object e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	void login() throws Exception {
		comm.start("1001", "ABC-123", "1234", 0, "4321", "imei");
		assertEquals("ok", next());
	}

	@Test
	public void aLoginWithTheServerDownNamesTheSocketError() throws Exception {
		// The server is stopped before the first login, so the connection attempt itself fails.
		server.stop();
		comm.start("1001", "ABC-123", "1234", 0, "4321", "imei");
		assertEquals("apecomm_socketerr", next());
		assertFalse(comm.isConnected());
	}

	@Test
	public void pushedOrdersCsvAndPriceListReachTheirHandlers() throws Exception {
		final String orders = "<orders><orderDetails><rowOrderId>7</rowOrderId></orderDetails></orders>";
		login();
		server.push("ABC-123", "ORDERS", orders);
		// No orders handler is set yet, so the pushed order waits inside the client.
		TestSupport.waitFor("queued order", () -> comm.nextOrderIsAwaiting());
		// Setting the handler hands it the waiting order, after which nothing is left queued.
		comm.setGetWesternOrderHandler(new IApeCommHandler() {
			@Override
			public void handleGetWesternOrders(String xml) {
				events.add(xml);
			}
		});
		assertEquals(orders, next());
		assertFalse(comm.nextOrderIsAwaiting());

		comm.setSqliteUpdateCSVHandler(new IApeCommHandler() {
			@Override
			public void handleSQLiteUpdateCSV(String uid) {
				events.add(uid);
			}
		});
		comm.GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
		// The handler receives a file name in the app's files directory, and the CSV written there
		// holds more than 100 bytes.
		String csv = (String) next();
		assertTrue(new File(app.getFilesDir(), csv).length() > 100);

		comm.setPricelistUpdateHandler(new IXmlFileHandler() {
			public void handle(String uid) {
				events.add(uid);
			}
		});
		comm.GetPricelistXml("2000-01-01");
		assertTrue(new File(app.getFilesDir(), (String) next()).exists());
	}

	@Test
	public void sentDataIsHeldAndAnUnsentFileGoesAfterReconnect() throws Exception {
		try {
			// Without a session, this throws ApeCommException.
			comm.setClientStatus(2);
			fail("no session");
		} catch (ApeCommException expected) {
		}
		ApeCargobook cb = new ApeCargobook(17, "ABC-123");
		comm.KPNsendCargoBookManually(cb);   // waits for the session
		login();
		TestSupport.waitFor("cargobook", () -> server.received("CARGOBOOK").size() == 1);

		// Shortens the pause between reconnect attempts, so the reconnect after the restart fits
		// within waitFor's ten seconds.
		ApeComm.RECONNECT_DELAY_MS = 100;
		server.stop();
		TestSupport.waitFor("disconnect", () -> !comm.isConnected());
		// Sent while disconnected, the file is held back and counted as unsent.
		comm.sendTravelsToWestern("<kt>1</kt>", "kuljetustapahtuma_1.sav");
		assertEquals(1, comm.getNumberOfUnsentFiles());

		// A new server on the same port; the client reconnects by itself and sends the held file.
		server = new OfficeServer();
		server.start();
		TestSupport.waitFor("file after reconnect", () -> comm.getNumberOfUnsentFiles() == 0);
		assertEquals("<kt>1</kt>", server.transportFiles.get("kuljetustapahtuma_1.sav"));
		comm.SendPatsDataUpdateAck(new Date(), true, "ok");
		TestSupport.waitFor("ack", () -> server.received("CSVACK").size() == 1);
	}
}
