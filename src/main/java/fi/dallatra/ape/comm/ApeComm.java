/*
 * Keeps a logged-in TLS session with the office server on one thread per start. sessionLoop
 * connects through the address list, logs in, flushes queued lines and the outbox, then reads and
 * dispatches lines until the link drops, and reconnects after a pause. Outgoing calls go through
 * post, which queues while there is no session, or through send, which fails at once. A generation
 * counter, raised by start, stop and a failed first login, tells an older loop to end.
 */
package fi.dallatra.ape.comm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.ApeCommCertificates;
import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Client of the office server's TMCP link.
 *
 * <h3>Wire format</h3>
 * TLS to one of the addresses in client.conf "tmcpAddrs" (separated by ',') on "tmcpPort".
 * Each message is one line of UTF-8 text ended by LF: a name and its fields, separated by TAB.
 * In a field '\' is written "\\", TAB "\t", LF "\n" and CR "\r". Files travel as a Base64 field.
 * <pre>
 * app → server
 *  LOGIN userId carReg carPin userPin imei apeVersion   → LOGINOK sessionJSON | LOGINERR reason
 *  ACAR carReg carPin imei (on a connection of its own) → ACARREP 1|0 carPin carId carReg yid
 *  LOGOUT km · PING (→ PONG) · STATUS code · WPT lat lon alt speed bearing flags
 *  PHONEBOOK (→ PHONEBOOK text) · MSGALL text · MSGTO id,id,... text
 *  CSVREQ full(1|0) since (→ FILE CSV name data) · CSVACK importTime ok(1|0) message
 *  PRICEREQ since (→ FILE PRICELIST name data) · VERSIONREQ version channel (→ APPVERSION)
 *  SQLRESP name code data · TDSREQ (→ TDSAREAS version areas)
 *  ORDERSTATUS orderId status comment · ORDERAMOUNT orderId amount rowId comment km
 *  NEWORDER xml (→ ORDERID clientId dbId) · NEWPRODUCT xml · ORDERUPDATE orderId customerId worksiteId comment
 *  CARGOBOOK xml · CARGOBOOKUPD id customerId worksiteId driverComment
 *  CARGOBOOKACK id season code flag(1|0) · CARGOBOOKEND id comment
 *  TRAVEL xml · TRAVELUPD column value rowId · TFILE name data (→ TFILEACK name)
 *  NEWCUSTOMER name (→ NEWCUSTOMERREP 1|0) · NEWWORKSITE name number customerId (→ NEWWORKSITEREP 1|0)
 *  SHIFT xml · REPORT start end carReg userPin (dates yyyy-MM-dd; → REPORT xml)
 * server → app, at any time
 *  ORDERS xml · PRODUCTINSERT xml · MSG from text · FILEGET name · APPVERSION version url · ORDERID clientId dbId
 * </pre>
 * The session JSON holds the fields of {@link SessionInfo} under their own names.
 * Messages given while there is no session wait in memory and go after the next login; a
 * transport-event file (TFILE) is also kept in the outbox folder until the server
 * acknowledges it, so it goes again after a reconnect or a restart. Handlers are called on
 * the reader thread.
 */
public class ApeComm {

	public static class SessionInfo {
		public int CarId;
		public String CarRegNumber = "";
		public int ShortUserId;
		public String UserId = "";
		public String UserFullname = "";
		public String YID = "0";
		public String PrivilegesBitField = "0";
		public int carNumber;
		public String billingId = "";
		public int TravelBaseID;
		public int ReceiptBaseID;
		public int MinimumCargoWeight;
		public int AxleCount = 3;
		public int MinimumCargoWeightKasetti;
		public int MaxFrontWeight;
		public int MaxRearWeight;
		public float MurskeAlePros;
		public float logOutKilometers;

		/**
		 * Missing fields take 0, "", or the defaults shown; logOutKilometers is not read from the
		 * JSON.
		 */
		void load(JSONObject j) {
			CarId = j.optInt("CarId");
			CarRegNumber = j.optString("CarRegNumber");
			ShortUserId = j.optInt("ShortUserId");
			UserId = j.optString("UserId");
			UserFullname = j.optString("UserFullname");
			YID = j.optString("YID", "0");
			PrivilegesBitField = j.optString("PrivilegesBitField", "0");
			carNumber = j.optInt("carNumber");
			billingId = j.optString("billingId");
			TravelBaseID = j.optInt("TravelBaseID");
			ReceiptBaseID = j.optInt("ReceiptBaseID");
			MinimumCargoWeight = j.optInt("MinimumCargoWeight");
			AxleCount = j.optInt("AxleCount", 3);
			MinimumCargoWeightKasetti = j.optInt("MinimumCargoWeightKasetti");
			MaxFrontWeight = j.optInt("MaxFrontWeight");
			MaxRearWeight = j.optInt("MaxRearWeight");
			MurskeAlePros = (float) j.optDouble("MurskeAlePros", 0);
		}
	}

	static final int CONNECT_TIMEOUT_MS = 10000;
	static final int REPLY_TIMEOUT_MS = 15000;
	/**
	 * Not final, unlike the timeouts, so the pause between reconnects can be changed at run time.
	 */
	static int RECONNECT_DELAY_MS = 5000;

	private final Logger log = Logger.getLogger("ApeComm");
	private final String[] addrs;
	private final int port;
	private final SSLSocketFactory factory;
	private final int apeVersion;
	private final Context ctx;
	private final String name;
	private final File outbox;

	private final SessionInfo session = new SessionInfo();
	/**
	 * Kept for the whole start, because every reconnect logs in again with the same fields.
	 */
	private String[] login;
	/** Each start and stop begins a new generation; a session thread of an older one ends. */
	private volatile int generation = 0;
	private volatile Socket socket;
	private volatile OutputStream out;
	private volatile boolean loggedIn = false;
	private String serverAddr = "";
	/**
	 * Starts at 1 and changes only through setClientStatus; it is not sent again on reconnect.
	 */
	private int clientStatus = 1;
	/**
	 * Its monitor also covers the change of loggedIn to true, so no posted line can slip between
	 * the flush of pending and direct sending.
	 */
	private final List<String> pending = new ArrayList<String>();
	/**
	 * Holds ORDERS pushes that arrived while no order handler was set, in arrival order.
	 */
	private final LinkedList<String> awaitingOrders = new LinkedList<String>();

	private IConnectionHandler connHandler;
	private IApeCommHandler phoneBookHandler, updateOrderIdHandler, newCustomerHandler, newWorksiteHandler,
			westernOrderHandler, productInsertHandler, appVersionHandler, sqliteCsvHandler, fileGetHandler,
			xmlReportHandler, tdsHandler;
	private IXmlFileHandler pricelistHandler;

	public ApeComm(String addrs, int port, ApeCommCertificates certs, int apeVersion, Context ctx, String name) throws Exception {
		// Addresses are split on ',' only; spaces are trimmed when connecting, so "a, b" works.
		this.addrs = addrs.split(",");
		this.port = port;
		this.factory = certs.getSocketFactory();
		this.apeVersion = apeVersion;
		this.ctx = ctx.getApplicationContext();
		this.name = name;
		// The outbox lives in the app's files directory and is created if absent.
		this.outbox = new File(this.ctx.getFilesDir(), ApeFS.OUTBOX);
		outbox.mkdirs();
	}

	// ---------- wire ----------

	static String escape(String s) {
		StringBuilder b = new StringBuilder();
		// A null string is written as "null". For example, "a" TAB "b" becomes a, a backslash, t,
		// and b.
		for (char c : String.valueOf(s).toCharArray()) {
			switch (c) {
				case '\\': b.append("\\\\"); break;
				case '\t': b.append("\\t"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/** The fields of one message line (without its LF), unescaped. */
	public static String[] parse(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Only a raw TAB splits fields; an escaped TAB inside a field is restored as text.
			if (c == '\t') {
				fields.add(b.toString());
				b.setLength(0);
			} else if (c == '\\' && i + 1 < line.length()) {
				char n = line.charAt(++i);
				// Any other escaped character stands for itself, so two backslashes give one.
				b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				b.append(c);
			}
		}
		// The last field is always added, so "" parses to one empty field and "A" followed by TAB
		// parses to "A" and "".
		fields.add(b.toString());
		return fields.toArray(new String[fields.size()]);
	}

	/** One message line: the fields escaped, separated by TAB, ended by LF. */
	public static String line(Object... fields) {
		StringBuilder b = new StringBuilder();
		for (Object f : fields) {
			// A TAB is added once the builder holds text, so line("STATUS", 2) gives "STATUS" TAB
			// "2" LF and line("PING") gives "PING" LF.
			if (b.length() > 0) b.append('\t');
			b.append(escape(String.valueOf(f)));
		}
		return b.append('\n').toString();
	}

	private Socket connect() throws IOException {
		IOException last = new IOException("no address");
		// Addresses are tried in order and the first completed handshake wins; if all fail, the
		// last error is thrown.
		for (String a : addrs) {
			try {
				SSLSocket s = (SSLSocket) factory.createSocket();
				s.connect(new InetSocketAddress(a.trim(), port), CONNECT_TIMEOUT_MS);
				// This read timeout bounds the wait for the login reply; sessionLoop clears it
				// after a successful login.
				s.setSoTimeout(REPLY_TIMEOUT_MS);
				// The handshake is started explicitly, so a TLS failure counts against this
				// address and the next one is tried.
				s.startHandshake();
				serverAddr = a.trim() + ":" + port;
				return s;
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	static String errorCode(Exception e) {
		// The order matters: unknown host and timeout are both IOExceptions, so they must be
		// tested before the general case.
		if (e instanceof UnknownHostException) return "apecomm_unknownhost";
		if (e instanceof SocketTimeoutException) return "apecomm_conntimeout";
		if (e instanceof IOException) return "apecomm_socketerr";
		return "apecomm_unknown";
	}

	/**
	 * Synchronized so that lines written from different threads never interleave on the stream.
	 */
	private synchronized void write(String line) throws IOException {
		OutputStream o = out;
		if (o == null) throw new IOException("not connected");
		o.write(line.getBytes("UTF-8"));
		o.flush();
	}

	/** Sends now, or after the next login when there is no session. */
	private void post(Object... fields) {
		String l = line(fields);
		synchronized (pending) {
			// The check and the write run under the pending monitor, so messages keep their order
			// across a login.
			if (loggedIn) {
				try {
					write(l);
					return;
				} catch (IOException e) {
					// A failed write falls through to the queue, so the line is sent again after
					// the next login.
					log.warn("send failed, kept for the next session: " + fields[0]);
				}
			}
			pending.add(l);
		}
	}

	/** Sends now; with no session the caller is told. */
	private void send(Object... fields) throws ApeCommException {
		// Unlike post, nothing is queued: without a session the caller gets an ApeCommException at
		// once.
		if (!loggedIn) throw new ApeCommException("Not connected: " + fields[0]);
		try {
			write(line(fields));
		} catch (IOException e) {
			throw new ApeCommException(fields[0] + ": " + e.getMessage());
		}
	}

	// ---------- session ----------

	public void setConnHandler(IConnectionHandler h) {
		connHandler = h;
	}

	public SessionInfo getSessionInfo() {
		return session;
	}

	/** Connects and logs in on a thread of its own; the handler hears how it went. */
	public void start(String userId, String carReg, String carPin, int flags, String userPin, String imei) {
		// Ends any earlier session, which sends LOGOUT 0 if it was logged in, before the new login
		// fields are stored.
		stop(0);
		login = new String[]{userId, carReg, carPin, userPin, imei};
		// The thread keeps the generation it was started with and ends once that number changes.
		final int gen = ++generation;
		new Thread(new Runnable() {
			@Override
			public void run() {
				sessionLoop(gen);
			}
		}, name).start();
	}

	private void sessionLoop(int gen) {
		boolean first = true;
		while (gen == generation) {
			Socket s = null;
			try {
				s = connect();
				socket = s;
				out = s.getOutputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// The login line holds the user id, car registration, car PIN, user PIN, IMEI and
				// app version, in that order.
				write(line("LOGIN", login[0], login[1], login[2], login[3], login[4], apeVersion));
				String reply = in.readLine();
				// A connection closed before any reply gives an empty name, which is reported as
				// apecomm_unknown.
				String[] f = reply == null ? new String[]{""} : parse(reply);
				if (!"LOGINOK".equals(f[0])) {
					// A rejected login raises the generation, so this loop ends instead of
					// retrying with the same fields.
					generation++;
					close(s);
					notifyConnection(f[0].equals("LOGINERR") ? "apecomm_auth" : "apecomm_unknown");
					return;
				}
				// The second field is the session JSON; a reply without it throws and is handled
				// like a failed connection.
				session.load(new JSONObject(f[1]));
				// After login there is no read timeout, so the reader waits as long as needed for
				// server pushes.
				s.setSoTimeout(0);
				synchronized (pending) {
					loggedIn = true;
					for (String l : pending) write(l);
					pending.clear();
				}
				// Every file still in the outbox is sent again on every login, because only
				// TFILEACK removes it.
				resendOutbox();
				// The handler hears success only once per start; a later reconnect succeeds
				// silently.
				if (first) notifyConnection(null);
				first = false;
				String l;
				// The generation is checked only between lines; stop closes the socket to end a
				// readLine that is waiting.
				while (gen == generation && (l = in.readLine()) != null) {
					dispatch(parse(l));
				}
			} catch (Exception e) {
				log.warn("TMCP link: " + e);
				// Only a failure before the first successful login is reported, and it also ends
				// the loop; later failures just lead to a reconnect.
				if (first && gen == generation) {
					generation++;
					notifyConnection(errorCode(e));
				}
			} finally {
				// The state is cleared only if this loop's socket is still the current one, so an
				// older loop cannot log out a newer session.
				if (socket == s) {
					loggedIn = false;
					out = null;
				}
				close(s);
			}
			// The pause before reconnecting happens only while this loop is still current.
			if (gen == generation) {
				try {
					Thread.sleep(RECONNECT_DELAY_MS);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private void notifyConnection(String error) {
		IConnectionHandler h = connHandler;
		// A null error means success, so the handler receives true and null.
		if (h != null) h.connectionEvent(error == null, error);
	}

	private static void close(Socket s) {
		try {
			if (s != null) s.close();
		} catch (IOException ignored) {
		}
	}

	/** Logs out (with the kilometres driven) and ends the session. */
	public void stop(float km) {
		// The generation is raised first, so the loop does not reconnect after the socket is
		// closed.
		generation++;
		if (loggedIn) {
			try {
				// LOGOUT is a best-effort send; a write error is ignored.
				write(line("LOGOUT", km));
			} catch (IOException ignored) {
			}
		}
		loggedIn = false;
		// Closing the socket makes the reader's readLine fail, which ends the loop's current pass.
		close(socket);
		socket = null;
	}

	public boolean isConnected() {
		return loggedIn;
	}

	public void sendPING() {
		post("PING");
	}

	public String getConnectedServerAddr() {
		// While there is no session, the address is given as "".
		return loggedIn ? serverAddr : "";
	}

	public int getNumberOfUnsentFiles() {
		String[] files = outbox.list();
		return files == null ? 0 : files.length;
	}

	/** An order push came before anybody listened for it. */
	public boolean nextOrderIsAwaiting() {
		synchronized (awaitingOrders) {
			return !awaitingOrders.isEmpty();
		}
	}

	public void setClientStatus(int status) throws ApeCommException {
		// The status is stored even when the send below throws because there is no session.
		clientStatus = status;
		send("STATUS", status);
	}

	public int getClientStatus() {
		return clientStatus;
	}

	public void sendWaypoint(float lat, float lon, int alt, float speedKmh, float bearing, int flags) throws ApeCommException {
		send("WPT", lat, lon, alt, speedKmh, bearing, flags);
	}

	/** Registers a car; works without a session. The reply comes to h.handleTmcp. */
	public void sendACAR(final String carReg, final String carPin, final String imei, final IApeCommHandler h) {
		// Runs on a connection of its own without a login, so registration works before any
		// session exists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] reply = null;
				Socket s = null;
				try {
					s = connect();
					// The reply read is bounded by the timeout set in connect.
					s.getOutputStream().write(line("ACAR", carReg, carPin, imei).getBytes("UTF-8"));
					String l = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
					if (l != null) reply = parse(l);
				} catch (Exception e) {
					log.warn("ACAR: " + e);
				} finally {
					close(s);
				}
				// A failed connection, or no reply, reaches the handler as a null name with an
				// empty array, on this thread.
				if (reply == null) h.handleTmcp(null, new String[0]);
				else h.handleTmcp(reply[0], reply);
			}
		}, name + "-acar").start();
	}

	// ---------- messages ----------

	public void setPhoneBookHandler(IApeCommHandler h) {
		phoneBookHandler = h;
	}

	public void getPhoneBook() {
		post("PHONEBOOK");
	}

	public void sendMsg(String text) {
		post("MSGALL", text);
	}

	public void sendMulticastMsg(String[] clientIds, String text) {
		StringBuilder ids = new StringBuilder();
		for (String id : clientIds) {
			if (ids.length() > 0) ids.append(',');
			// Ids are trimmed and joined, so " 12" and "34 " become "12,34".
			ids.append(id.trim());
		}
		post("MSGTO", ids, text);
	}

	// ---------- data updates ----------

	public void setSqliteUpdateCSVHandler(IApeCommHandler h) {
		sqliteCsvHandler = h;
	}

	public void GetPatsDataUpdateCSV(boolean full, String since) throws ApeCommException {
		send("CSVREQ", full ? 1 : 0, since);
	}

	public void SendPatsDataUpdateAck(Date importDate, boolean ok, String msg) {
		post("CSVACK", ApeFormat.sqlDateTimeFormat().format(importDate), ok ? 1 : 0, msg);
	}

	public void setPricelistUpdateHandler(IXmlFileHandler h) {
		pricelistHandler = h;
	}

	public void GetPricelistXml(String since) {
		post("PRICEREQ", since);
	}

	public void setAppVersionUpdateHandler(IApeCommHandler h) {
		appVersionHandler = h;
	}

	public void getAppVersionUpdate(int curVersion, String channel) {
		post("VERSIONREQ", curVersion, channel);
	}

	public void setFileGetHandler(IApeCommHandler h) {
		fileGetHandler = h;
	}

	public void SendSqlMessageResponse(String name, String text, int code) {
		try {
			SendSqlMessageResponse(name, text.getBytes("UTF-8"), code);
		} catch (UnsupportedEncodingException e) {
			log.error("SQLRESP", e);
		}
	}

	public void SendSqlMessageResponse(String name, byte[] data, int code) {
		// NO_WRAP keeps the Base64 text free of line breaks, so it stays one field.
		post("SQLRESP", name, code, Base64.encodeToString(data, Base64.NO_WRAP));
	}

	public void getTdsAreas(IApeCommHandler h) {
		// The handler is set before the request, so it is in place for the reply.
		tdsHandler = h;
		post("TDSREQ");
	}

	// ---------- orders ----------

	public void setGetWesternOrderHandler(IApeCommHandler h) {
		westernOrderHandler = h;
		List<String> queued;
		// The waiting pushes are taken under the lock but handled outside it; with a null handler
		// they are cleared and dropped.
		synchronized (awaitingOrders) {
			queued = new ArrayList<String>(awaitingOrders);
			awaitingOrders.clear();
		}
		if (h != null) {
			// Waiting orders are delivered on the caller's thread, oldest first.
			for (String xml : queued) h.handleGetWesternOrders(xml);
		}
	}

	public void setProductInsertHandler(IApeCommHandler h) {
		productInsertHandler = h;
	}

	public void setUpdateOrderIdHandler(IApeCommHandler h) {
		updateOrderIdHandler = h;
	}

	public void updateOrderStatus(String orderId, String status, String comment) {
		post("ORDERSTATUS", orderId, status, comment);
	}

	public void updateOrderAmount(String orderId, String amount, String orderRowId, String comment, double km) {
		post("ORDERAMOUNT", orderId, amount, orderRowId, comment, km);
	}

	public void sendNewOrder(OrderRow order) throws UnsupportedEncodingException {
		post("NEWORDER", order.toXML());
	}

	public void sendNewProduct(OrderProduct product) throws UnsupportedEncodingException {
		post("NEWPRODUCT", product.toXML());
	}

	public void updateOrder(String orderId, String customerId, String worksiteId, String commentDriver) {
		post("ORDERUPDATE", orderId, customerId, worksiteId, commentDriver);
	}

	// ---------- cargobooks and travels ----------

	public void KPNsendCargoBookManually(ApeCargobook cargobook) {
		post("CARGOBOOK", cargobook.toXml());
	}

	/** The edited fields of a cargobook read back from the database, which holds no times for toXml. */
	public void updateCargobook(ApeCargobook cargobook) {
		post("CARGOBOOKUPD", cargobook.cargobookId, cargobook.customerId, cargobook.tyonumeroId, cargobook.commentDriver);
	}

	public void AckCargobook(String cargobookId, String season, int code, boolean flag) {
		post("CARGOBOOKACK", cargobookId, season, code, flag ? 1 : 0);
	}

	public void sendCargobookFinishedToServer(String cargobookId, String commentDriver) {
		post("CARGOBOOKEND", cargobookId, commentDriver);
	}

	public void KPNsendTravelEvent(ApeTripData trip) {
		post("TRAVEL", trip.toXml());
	}

	public void updateTravel(String column, String value, String rowId) {
		post("TRAVELUPD", column, value, rowId);
	}

	/** Keeps the transport-event file in the outbox until the server acknowledges it. */
	public void sendTravelsToWestern(String xml, String fileName) throws UnsupportedEncodingException {
		// The file is written before any send, so it survives a lost link or a restart; a write
		// error is only logged.
		byte[] data = xml.getBytes("UTF-8");
		try {
			FileOutputStream fos = new FileOutputStream(new File(outbox, fileName));
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			log.error("outbox " + fileName, e);
		}
		// Without a session the file is not sent here; it goes with resendOutbox after the next
		// login.
		if (loggedIn) {
			try {
				write(line("TFILE", fileName, Base64.encodeToString(data, Base64.NO_WRAP)));
			} catch (IOException e) {
				log.warn("TFILE " + fileName + " waits for the next session");
			}
		}
	}

	private void resendOutbox() throws IOException {
		File[] files = outbox.listFiles();
		if (files == null) return;
		for (File f : files) {
			// The whole file is read into one array sized from its length.
			byte[] data = new byte[(int) f.length()];
			FileInputStream in = new FileInputStream(f);
			int n = 0;
			while (n < data.length) n += in.read(data, n, data.length - n);
			in.close();
			// A write error here propagates to sessionLoop and ends the session, which then
			// reconnects.
			write(line("TFILE", f.getName(), Base64.encodeToString(data, Base64.NO_WRAP)));
		}
	}

	// ---------- master data, shifts and reports ----------

	public void setKPNNewCustomerHandler(IApeCommHandler h) {
		newCustomerHandler = h;
	}

	public void addNewCustomer(String name) throws ApeCommException {
		send("NEWCUSTOMER", name);
	}

	public void setKPNNewWorksiteHandler(IApeCommHandler h) {
		newWorksiteHandler = h;
	}

	public void addNewWorksite(String name, String number, String customerId) throws ApeCommException {
		send("NEWWORKSITE", name, number, customerId);
	}

	public void sendShiftInfoKPN(ShiftStatisticsKPN shift) {
		post("SHIFT", shift.toXML());
	}

	public void setXmlReportHandler(IApeCommHandler h) {
		xmlReportHandler = h;
	}

	/** Asks for the driver's report; it comes to the XML report handler. False with no session. */
	public boolean GetDriverReport(Date start, Date end, String carReg, String userPin) {
		try {
			send("REPORT", ApeFormat.sqlDateFormat().format(start), ApeFormat.sqlDateFormat().format(end), carReg, userPin);
			return true;
		} catch (ApeCommException e) {
			log.warn(e.getMessage());
			return false;
		}
	}

	// ---------- incoming ----------

	private void dispatch(String[] f) {
		// Every error, including a message with too few fields, is logged and the line is skipped,
		// so one bad line never ends the session.
		try {
			String m = f[0];
			if (m.equals("MSG")) {
				if (AppGlobals.Mailbox != null) AppGlobals.Mailbox.receiveMessage(f[1], f[2]);
			} else if (m.equals("PHONEBOOK")) {
				if (phoneBookHandler != null) phoneBookHandler.handlePhoneBook(f[1]);
			} else if (m.equals("ORDERS")) {
				IApeCommHandler h = westernOrderHandler;
				if (h != null) h.handleGetWesternOrders(f[1]);
				else synchronized (awaitingOrders) {
					awaitingOrders.add(f[1]);
				}
			} else if (m.equals("PRODUCTINSERT")) {
				if (productInsertHandler != null) productInsertHandler.handleProductInsert(f[1]);
			} else if (m.equals("ORDERID")) {
				// The stored order, its products and its cargobook take the office's id.
				String[] ids = { f[2], f[1] };
				SQLiteDatabase db = AppGlobals.Database.getDatabase();
				db.execSQL("UPDATE orderRow SET rowOrderId = ? WHERE rowOrderId = ?", ids);
				db.execSQL("UPDATE orderProducts SET orderId = ? WHERE orderId = ?", ids);
				db.execSQL("UPDATE kpn_saved_cargobooks SET order_id = ? WHERE order_id = ?", ids);
				// The handler receives the client id first and the database id second, as they
				// came in the message.
				if (updateOrderIdHandler != null) updateOrderIdHandler.handleUpdateOrderId(f[1], f[2]);
			} else if (m.equals("NEWCUSTOMERREP")) {
				if (newCustomerHandler != null) newCustomerHandler.handleKPNNewCustomer(f[1]);
			} else if (m.equals("NEWWORKSITEREP")) {
				if (newWorksiteHandler != null) newWorksiteHandler.handleKPNNewWorksite(f[1]);
			} else if (m.equals("APPVERSION")) {
				if (appVersionHandler != null) appVersionHandler.handleAppVersionUpdate(Integer.parseInt(f[1]), f[2]);
			} else if (m.equals("FILE")) {
				// A price list is kept as pricelist.xml, the file that the next start loads.
				String name = f[1].equals("PRICELIST") ? "pricelist.xml" : f[2];
				FileOutputStream fos = ctx.openFileOutput(name, Context.MODE_PRIVATE);
				fos.write(Base64.decode(f[3], Base64.DEFAULT));
				fos.close();
				// Only CSV and PRICELIST files are passed on to a handler; other files are just
				// stored.
				if (f[1].equals("CSV") && sqliteCsvHandler != null) sqliteCsvHandler.handleSQLiteUpdateCSV(name);
				if (f[1].equals("PRICELIST") && pricelistHandler != null) pricelistHandler.handle(name);
			} else if (m.equals("FILEGET")) {
				if (fileGetHandler != null) fileGetHandler.handleFILE_GET(f[1]);
			} else if (m.equals("REPORT")) {
				if (xmlReportHandler != null) {
					xmlReportHandler.handleXmlReport(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(f[1].getBytes("UTF-8"))).getDocumentElement());
				}
			} else if (m.equals("TDSAREAS")) {
				if (tdsHandler != null) tdsHandler.handleTdsAreas(f[1], f[2]);
			} else if (m.equals("TFILEACK")) {
				// The acknowledged file leaves the outbox, so it is not sent again on the next
				// login.
				new File(outbox, f[1]).delete();
			} else if (!m.equals("PONG")) {
				log.warn("Unknown TMCP message " + m);
			}
		} catch (Exception e) {
			log.error("Handling " + f[0], e);
		}
	}
}
