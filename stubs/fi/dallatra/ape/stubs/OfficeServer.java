package fi.dallatra.ape.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fi.dallatra.ape.comm.ApeComm;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the haulage company's office server, which cannot be had here. It speaks the
 * app's two protocols on this machine: TMCP over TLS (the wire format at the top of
 * fi.dallatra.ape.comm.ApeComm; key in stubs/data/tmcp-server.p12, whose certificate the app
 * carries as res/raw/tmcp_server_cert) and the HTTP JSON API of volley.VolleyRequests.
 * It starts from the seed in stubs/data (cars, drivers, master-data CSV, price list, app
 * version, dispatch areas), keeps everything that the app sends, and answers from that. What
 * the office would push to a car (orders, product inserts, messages, file requests, app
 * versions, order id remaps) are methods for the tests and the start command.
 */
public class OfficeServer {

	public static final int TMCP_PORT = 6666;
	public static final int HTTP_PORT = 8088;

	private final File data;
	private final JSONObject seed;
	private final int tmcpPort, httpPort;
	private ServerSocket tmcp;
	private HttpServer http;

	/** Every message received over TMCP, in order: [name, fields...]. */
	public final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
	/** Master data by table: rows as column → value, in the CSV's order. */
	final Map<String, List<Map<String, String>>> master = new LinkedHashMap<String, List<Map<String, String>>>();
	/** Master-data rows that the app added (new customers and worksites), with their times. */
	final List<Object[]> addedRows = new ArrayList<Object[]>();
	/** Cargobooks by id (the app's XML, last version) and their end times. */
	final Map<String, Element> cargobooks = new LinkedHashMap<String, Element>();
	final Map<String, Date> cargobookEnds = new HashMap<String, Date>();
	/** Travels, the app's rape_travels elements. */
	final List<Element> travels = Collections.synchronizedList(new ArrayList<Element>());
	/** Transport-event files by name. */
	public final Map<String, String> transportFiles = Collections.synchronizedMap(new TreeMap<String, String>());
	/** Orders by id (order fields) and their product lines, as the office knows them. */
	final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, List<Map<String, String>>> orderLines = new HashMap<String, List<Map<String, String>>>();
	/** Connected and logged-in cars by registration. */
	private final Map<String, Client> clients = Collections.synchronizedMap(new HashMap<String, Client>());
	private int nextOrderId = 500000;

	class Client {
		final Socket socket;
		JSONObject car, user;
		int status = 1;

		Client(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(Object... fields) throws IOException {
			OutputStream out = socket.getOutputStream();
			out.write(ApeComm.line(fields).getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	public OfficeServer() throws Exception {
		this(new File("stubs/data"), TMCP_PORT, HTTP_PORT);
	}

	public OfficeServer(File data, int tmcpPort, int httpPort) throws Exception {
		this.data = data;
		this.tmcpPort = tmcpPort;
		this.httpPort = httpPort;
		seed = new JSONObject(read("seed.json"));
		loadMasterData(read("masterdata.csv"));
	}

	String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	private void loadMasterData(String csv) {
		String table = null;
		String[] header = null;
		for (String line : csv.split("\n")) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			if (line.startsWith("@")) {
				table = line.substring(1).trim();
				header = null;
				master.put(table, new ArrayList<Map<String, String>>());
			} else if (header == null) {
				header = line.split(";", -1);
			} else {
				String[] f = line.split(";", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < header.length; i++) row.put(header[i], f[i]);
				master.get(table).add(row);
			}
		}
	}

	String lookup(String table, String keyColumn, String key, String column) {
		List<Map<String, String>> rows = master.get(table);
		if (rows != null) {
			for (Map<String, String> r : rows) {
				if (String.valueOf(key).equals(r.get(keyColumn))) return r.get(column);
			}
		}
		return "";
	}

	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		char[] pass = "apestub".toCharArray();
		FileInputStream in = new FileInputStream(new File(data, "tmcp-server.p12"));
		ks.load(in, pass);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		tmcp = tls.getServerSocketFactory().createServerSocket();
		tmcp.setReuseAddress(true);
		tmcp.bind(new InetSocketAddress("127.0.0.1", tmcpPort));
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!tmcp.isClosed()) {
					try {
						final Socket s = tmcp.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(s);
							}
						}, "office-tmcp").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "office-accept");
		accept.setDaemon(true);
		accept.start();

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/api/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body;
				int code = 200;
				try {
					body = answerHttp(ex.getRequestURI()).toString().getBytes(StandardCharsets.UTF_8);
				} catch (Exception e) {
					code = 404;
					body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
				}
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(code, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		http.start();
	}

	public void stop() {
		try {
			if (tmcp != null) tmcp.close();
		} catch (IOException ignored) {
		}
		synchronized (clients) {
			for (Client c : clients.values()) {
				try {
					c.socket.close();
				} catch (IOException ignored) {
				}
			}
			clients.clear();
		}
		if (http != null) http.stop(0);
	}

	// ---------- TMCP ----------

	private void serve(Socket s) {
		Client c = new Client(s);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				String[] f = ApeComm.parse(line);
				received.add(f);
				try {
					handle(c, f);
				} catch (Exception e) {
					System.err.println("OfficeServer: " + f[0] + ": " + e);
				}
			}
		} catch (IOException ignored) {
		} finally {
			if (c.car != null) clients.remove(c.car.optString("carReg"), c);
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	JSONObject find(String list, String key, String value) throws Exception {
		JSONArray a = seed.getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (a.getJSONObject(i).optString(key).equals(value)) return a.getJSONObject(i);
		}
		return null;
	}

	int travelCount(int carId) {
		int n = 0;
		synchronized (travels) {
			for (Element t : travels) if (text(t, "travels_car_id").equals(String.valueOf(carId))) n++;
		}
		return n;
	}

	private void handle(Client c, String[] f) throws Exception {
		String m = f[0];
		if (m.equals("ACAR")) {
			JSONObject car = find("cars", "carReg", f[1]);
			if (car != null && car.getString("carPin").equals(f[2])) {
				c.send("ACARREP", "1", car.getString("carPin"), car.getInt("carId"), car.getString("carReg"), car.getString("yid"));
			} else {
				c.send("ACARREP", "0");
			}
		} else if (m.equals("LOGIN")) {
			JSONObject user = find("users", "userId", f[1]);
			JSONObject car = find("cars", "carReg", f[2]);
			if (user == null || car == null || !user.getString("pin").equals(f[4]) || !car.getString("carPin").equals(f[3])) {
				c.send("LOGINERR", "auth");
				return;
			}
			c.user = user;
			c.car = car;
			clients.put(car.getString("carReg"), c);
			JSONObject si = new JSONObject()
					.put("CarId", car.getInt("carId")).put("CarRegNumber", car.getString("carReg"))
					.put("ShortUserId", user.getInt("shortId")).put("UserId", user.getString("userId"))
					.put("UserFullname", user.getString("fullname")).put("YID", car.getString("yid"))
					.put("PrivilegesBitField", user.getString("privileges")).put("carNumber", car.getInt("carNumber"))
					.put("billingId", car.getString("billingId")).put("TravelBaseID", travelCount(car.getInt("carId")))
					.put("ReceiptBaseID", 0);
			for (String k : new String[]{"MinimumCargoWeight", "AxleCount", "MinimumCargoWeightKasetti", "MaxFrontWeight", "MaxRearWeight", "MurskeAlePros"}) {
				si.put(k, car.get(k));
			}
			c.send("LOGINOK", si.toString());
		} else if (c.car == null) {
			c.send("LOGINERR", "no session");
		} else if (m.equals("LOGOUT")) {
			c.socket.close();
		} else if (m.equals("PING")) {
			c.send("PONG");
		} else if (m.equals("STATUS")) {
			c.status = Integer.parseInt(f[1]);
		} else if (m.equals("PHONEBOOK")) {
			StringBuilder b = new StringBuilder();
			JSONArray users = seed.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				int status = 0;
				synchronized (clients) {
					for (Client o : clients.values()) if (o.user == u) status = o.status;
				}
				b.append(String.format("%d %-4s %s\n", status, u.getInt("shortId"), u.getString("fullname")));
			}
			c.send("PHONEBOOK", b.toString().trim());
		} else if (m.equals("MSGALL") || m.equals("MSGTO")) {
			List<String> to = m.equals("MSGTO") ? java.util.Arrays.asList(f[1].split(",")) : null;
			String text = f[f.length - 1];
			synchronized (clients) {
				for (Client o : clients.values()) {
					if (o != c && (to == null || to.contains(String.valueOf(o.user.getInt("shortId"))))) {
						o.send("MSG", c.user.getString("fullname"), text);
					}
				}
			}
		} else if (m.equals("CSVREQ")) {
			c.send("FILE", "CSV", "patsdata_" + System.currentTimeMillis() + ".csv", base64(f[1].equals("1") ? read("masterdata.csv") + addedSince(new Date(0)) : addedSince(sqlTime().parse(f[2]))));
		} else if (m.equals("PRICEREQ")) {
			c.send("FILE", "PRICELIST", "pricelist_" + System.currentTimeMillis() + ".xml", base64(read("pricelist.xml")));
		} else if (m.equals("VERSIONREQ")) {
			JSONObject v = seed.getJSONObject("appVersion");
			if (v.getInt("current_version") > Integer.parseInt(f[1])) c.send("APPVERSION", v.getInt("current_version"), v.getString("download_url"));
		} else if (m.equals("TDSREQ")) {
			c.send("TDSAREAS", seed.getString("tdsVersion"), seed.getString("tdsAreas"));
		} else if (m.equals("TFILE")) {
			transportFiles.put(f[1], new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8));
			c.send("TFILEACK", f[1]);
		} else if (m.equals("CARGOBOOK")) {
			Element cb = xml(f[1]);
			synchronized (cargobooks) {
				cargobooks.put(text(cb, "vaakakirjat_pats_id"), cb);
			}
		} else if (m.equals("CARGOBOOKUPD")) {
			synchronized (cargobooks) {
				Element cb = cargobooks.get(f[1]);
				if (cb != null) {
					cb.getElementsByTagName("vaakakirjat_tyonumerot_tyonumero").item(0).setTextContent(f[3]);
					cb.getElementsByTagName("vaakakirjat_kommentti_kuljettaja").item(0).setTextContent(f[4]);
				}
			}
		} else if (m.equals("CARGOBOOKEND")) {
			synchronized (cargobooks) {
				cargobookEnds.put(f[1], new Date());
			}
		} else if (m.equals("TRAVEL")) {
			travels.add(xml(f[1]));
		} else if (m.equals("NEWCUSTOMER") || m.equals("NEWWORKSITE")) {
			boolean customer = m.equals("NEWCUSTOMER");
			String table = customer ? "kpn_omatAsiakkaat" : "kpn_tyonumerot";
			boolean ok = !f[1].trim().isEmpty() && lookup(table, "nimi", f[1], "id").isEmpty();
			if (ok) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("id", String.valueOf(master.get(table).size() + (customer ? 2001 : 6001)));
				row.put("nimi", f[1]);
				row.put("tila", "A");
				if (!customer) {
					row.put("tyonumero", f[2]);
					row.put("asiakas_id", f[3]);
				}
				// The pick lists read customers and worksites, so the new row stands there too.
				String pickTable = customer ? "customers" : "worksites";
				Map<String, String> pick = new LinkedHashMap<String, String>();
				if (customer) {
					pick.put("AsiakasNro", row.get("id"));
					pick.put("AsiakkaanNimi", f[1]);
					pick.put("AsNayttoNimi", f[1]);
				} else {
					pick.put("TyomaaNumero", row.get("id"));
					pick.put("TyomaaNimi", f[1]);
					pick.put("AsiakasNro", f[3]);
				}
				Date added = new Date();
				synchronized (addedRows) {
					master.get(table).add(row);
					addedRows.add(new Object[]{added, table, row});
					master.get(pickTable).add(pick);
					addedRows.add(new Object[]{added, pickTable, pick});
				}
			}
			c.send(customer ? "NEWCUSTOMERREP" : "NEWWORKSITEREP", ok ? "1" : "0");
		} else if (m.equals("NEWORDER")) {
			newOrder(c, xml(f[1]));
		} else if (m.equals("NEWPRODUCT")) {
			Map<String, String> form = form(xml("<x>" + f[1] + "</x>").getElementsByTagName("form").item(0));
			addLine(form.get("TilausNro"), productLine(form));
		} else if (m.equals("ORDERSTATUS")) {
			Map<String, String> o = orders.get(f[1]);
			if (o != null) o.put("status", f[2]);
			if (o != null && f.length > 3) o.put("driver_comment", f[3]);
		} else if (m.equals("ORDERAMOUNT")) {
			List<Map<String, String>> lines = orderLines.get(f[1]);
			if (lines != null) {
				for (Map<String, String> l : lines) if (l.get("order_row_id").equals(f[3])) l.put("order_delivery_amount", f[2]);
			}
		} else if (m.equals("REPORT")) {
			if (!c.user.getString("pin").equals(f[4])) {
				c.send("REPORT", "<report><Line><L>Väärä PIN</L><R></R></Line></report>");
			} else {
				c.send("REPORT", driverReport(c.car.getInt("carId"), f[1], f[2]));
			}
		}
	}

	static String base64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The master-data rows that were added after the time given, as Csv2Sql reads them. */
	String addedSince(Date after) {
		StringBuilder b = new StringBuilder("# rows added since " + sqlTime().format(after) + "\n");
		synchronized (addedRows) {
			for (Object[] a : addedRows) {
				if (!((Date) a[0]).after(after)) continue;
				@SuppressWarnings("unchecked") Map<String, String> row = (Map<String, String>) a[2];
				b.append('@').append(a[1]).append('\n').append(String.join(";", row.keySet())).append('\n')
						.append(String.join(";", row.values())).append('\n');
			}
		}
		return b.toString();
	}

	static SimpleDateFormat sqlTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	static String text(Element e, String tag) {
		NodeList n = e.getElementsByTagName(tag);
		return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
	}

	/** The name/value elements of a &lt;form&gt;. */
	static Map<String, String> form(Node form) {
		Map<String, String> m = new HashMap<String, String>();
		NodeList elements = ((Element) form).getElementsByTagName("element");
		for (int i = 0; i < elements.getLength(); i++) {
			Element el = (Element) elements.item(i);
			m.put(text(el, "name"), text(el, "value"));
		}
		return m;
	}

	// ---------- orders ----------

	private void addLine(String orderId, Map<String, String> line) {
		synchronized (orders) {
			List<Map<String, String>> lines = orderLines.get(orderId);
			if (lines == null) orderLines.put(orderId, lines = new ArrayList<Map<String, String>>());
			lines.add(line);
		}
	}

	/** A new map with src's values under new names, given as pairs: name, name in src. */
	static Map<String, String> rename(Map<String, String> src, String... pairs) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], src.get(pairs[i + 1]));
		return m;
	}

	/** The child elements of e: name → text. */
	static Map<String, String> children(Element e) {
		Map<String, String> m = new HashMap<String, String>();
		NodeList fields = e.getChildNodes();
		for (int j = 0; j < fields.getLength(); j++) {
			if (fields.item(j) instanceof Element) m.put(fields.item(j).getNodeName(), fields.item(j).getTextContent().trim());
		}
		return m;
	}

	/** A product line of a new order's form 270 (still undelivered). */
	static Map<String, String> productLine(Map<String, String> p) {
		Map<String, String> l = rename(p, "order_row_id", "RiviNro", "order_type", "Tyyppi", "order_driving_product", "Ajotuote",
				"order_product", "TuotteenNro", "order_unit", "Yksikko", "order_amount", "TilausMaara", "order_pile_id", "KasaTunnus",
				"order_product_name", "TuotteenNimi");
		l.put("order_delivery_amount", "0");
		return l;
	}

	/** An order that the app made: the office numbers it and tells the app the new id. */
	private void newOrder(Client c, Element taskset) throws Exception {
		NodeList forms = taskset.getElementsByTagName("form");
		Map<String, String> order = null;
		List<Map<String, String>> products = new ArrayList<Map<String, String>>();
		for (int i = 0; i < forms.getLength(); i++) {
			Map<String, String> form = form(forms.item(i));
			String type = text((Element) forms.item(i), "type");
			if (type.equals("250")) order = form;
			if (type.equals("270")) products.add(form);
		}
		if (order == null) return;
		String clientId = order.get("TilausNro");
		String dbId = String.valueOf(nextOrderId++);
		Map<String, String> o = rename(order, "customer_id", "AsiakasNro", "customers_name", "AsNayttoNimi", "order_maker", "Tilaaja",
				"phone_number", "PuhNro", "billing_address", "LaskutusOs1", "billing_address2", "LaskutusOs2", "status", "Status",
				"delivery_time", "TilattuToimitusAika", "worksite_id", "TyomaaNro", "worksite_nimi", "TyomaaNimi",
				"delivery_address", "ToimitusOs1", "delivery_address2", "ToimitusOs2", "reference_number", "Viite", "driver_comment", "RiviInfo");
		o.put("order_id", dbId);
		o.put("car", c.car.getString("carReg"));
		synchronized (orders) {
			orders.put(dbId, o);
			orders.put(clientId, o);
		}
		for (Map<String, String> p : products) addLine(dbId, productLine(p));
		c.send("ORDERID", clientId, dbId);
	}

	/** The orders that the office sends to a car, in the push format that OrderManager reads; they are kept. */
	public void pushOrders(String carReg, String ordersXml) throws Exception {
		Element root = xml(ordersXml);
		NodeList details = root.getElementsByTagName("orderDetails");
		for (int i = 0; i < details.getLength(); i++) {
			Element d = (Element) details.item(i);
			Map<String, String> o = rename(children(d), "order_id", "rowOrderId", "order_key", "orderKey", "customer_id", "rowCustomer",
					"customers_name", "rowCustomerName", "order_maker", "rowOrderer", "phone_number", "phone_number",
					"billing_address", "rowBillingAddress", "billing_address2", "rowBillingAddress2", "status", "rowStatus",
					"delivery_time", "rowDeliveryTime", "worksite_id", "rowWorksiteId", "worksite_nimi", "rowWorkSiteName",
					"delivery_address", "rowDeliveryAddress", "delivery_address2", "rowDeliveryAddress2", "delivery_lat", "rowDeliveryLat",
					"delivery_lon", "rowDeliveryLon", "reference_number", "rowReferenceNumber", "info", "rowInfo", "note", "rowNote",
					"pickup_address", "rowPickUpAddress", "products", "rowGoods");
			o.put("car", carReg);
			synchronized (orders) {
				orders.put(o.get("order_id"), o);
			}
		}
		NodeList rows = root.getElementsByTagName("orderRow");
		for (int i = 0; i < rows.getLength(); i++) {
			Element r = (Element) rows.item(i);
			Map<String, String> l = children(r);
			Map<String, String> line = rename(l, "order_row_id", "OrderRowID", "order_type", "ordertype", "order_driving_product", "orderDrivingProduct",
					"order_product", "orderProduct", "order_unit", "orderUnit", "order_amount", "orderAmount", "order_pile_id", "orderPileId",
					"order_product_name", "orderProductName", "order_scale_date", "orderScaleDate", "order_unit_price", "orderUnitPrice");
			line.put("order_delivery_amount", "0");
			addLine(l.get("orderId"), line);
		}
		push(carReg, "ORDERS", ordersXml);
	}

	/** The office publishes a new app version; the HTTP version query and VERSIONREQ answer with it. */
	public void publishAppVersion(int version, String url) throws Exception {
		seed.getJSONObject("appVersion").put("current_version", version).put("download_url", url);
	}

	public void pushProductInsert(String carReg, String xml) throws IOException {
		push(carReg, "PRODUCTINSERT", xml);
	}

	public void pushMessage(String carReg, String from, String text) throws IOException {
		push(carReg, "MSG", from, text);
	}

	public void pushFileRequest(String carReg, String fileName) throws IOException {
		push(carReg, "FILEGET", fileName);
	}

	public void pushAppVersion(String carReg, int version, String url) throws IOException {
		push(carReg, "APPVERSION", version, url);
	}

	public void pushOrderIdRemap(String carReg, String clientId, String dbId) throws IOException {
		push(carReg, "ORDERID", clientId, dbId);
	}

	public void push(String carReg, Object... fields) throws IOException {
		Client c = clients.get(carReg);
		if (c == null) throw new IOException(carReg + " is not connected");
		c.send(fields);
	}

	/** What the server received under this message name, oldest first. */
	public List<String[]> received(String name) {
		List<String[]> out = new ArrayList<String[]>();
		synchronized (received) {
			for (String[] f : received) if (f[0].equals(name)) out.add(f);
		}
		return out;
	}

	// ---------- reports ----------

	/** Trips, kilometres, driving time and tonnes per product of the car's travels in the date range. */
	String driverReport(int carId, String start, String end) {
		int trips = 0;
		long metres = 0, seconds = 0;
		Map<String, Double> amounts = new TreeMap<String, Double>();
		synchronized (travels) {
			for (Element t : travels) {
				String day = text(t, "travels_start_time").substring(0, 10);
				if (!text(t, "travels_car_id").equals(String.valueOf(carId)) || day.compareTo(start) < 0 || day.compareTo(end) > 0) continue;
				trips++;
				metres += Long.parseLong(text(t, "travels_trip_distance"));
				seconds += (long) Double.parseDouble(text(t, "travels_trip_time"));
				String product = lookup("products", "TuotteenNro2", text(t, "travels_dropped_mass_unit_f"), "TuotteenNimi");
				double amount = Double.parseDouble(text(t, "travels_dropped_mass_f")) + Double.parseDouble(text(t, "travels_dropped_mass_r"));
				amounts.put(product, (amounts.containsKey(product) ? amounts.get(product) : 0) + amount);
			}
		}
		StringBuilder b = new StringBuilder("<report>");
		line(b, "Ajot " + start + " - " + end, "");
		line(b, "Kuormia", String.valueOf(trips));
		line(b, "Km", String.format(java.util.Locale.US, "%.1f", metres / 1000.0));
		line(b, "Ajoaika", String.format("%02d:%02d", seconds / 3600, seconds % 3600 / 60));
		for (Map.Entry<String, Double> e : amounts.entrySet()) line(b, e.getKey(), String.format(java.util.Locale.US, "%.2f", e.getValue()));
		return b.append("</report>").toString();
	}

	private static void line(StringBuilder b, String left, String right) {
		b.append("<Line><L>").append(escape(left)).append("</L><R>").append(escape(right)).append("</R></Line>");
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// ---------- HTTP ----------

	static Map<String, String> query(URI uri) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (uri.getRawQuery() == null) return q;
		for (String p : uri.getRawQuery().split("&")) {
			int eq = p.indexOf('=');
			q.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	JSONArray answerHttp(URI uri) throws Exception {
		String path = uri.getPath().substring("/api/".length());
		Map<String, String> q = query(uri);
		JSONArray out = new JSONArray();
		if (path.equals("version")) {
			out.put(seed.getJSONObject("appVersion"));
		} else if (path.equals("cargobooks/closed") || path.equals("cargobooks/email")) {
			int count = 0;
			synchronized (cargobooks) {
				for (Element cb : cargobooks.values()) {
					String id = text(cb, "vaakakirjat_pats_id");
					String begin = text(cb, "vaakakirjat_aika");
					if (!cargobookEnds.containsKey(id) || !text(cb, "vaakakirjat_rekisterinumero").equals(q.get("car"))) continue;
					if (path.equals("cargobooks/email")) {
						if (begin.substring(0, 10).compareTo(q.get("start")) >= 0 && begin.substring(0, 10).compareTo(q.get("end")) <= 0) count++;
						continue;
					}
					String worksite = text(cb, "vaakakirjat_tyonumerot_tyonumero");
					out.put(new JSONObject().put("cargobook_id", id).put("beginning", begin)
							.put("ending", sqlTime().format(cargobookEnds.get(id)))
							.put("customer_name", lookup("customers", "AsiakasNro", lookup("worksites", "TyomaaNumero", worksite, "AsiakasNro"), "AsiakkaanNimi"))
							.put("worksite_name", lookup("worksites", "TyomaaNumero", worksite, "TyomaaNimi")));
				}
			}
			if (path.equals("cargobooks/email")) out.put(new JSONObject().put("count", count));
		} else if (path.equals("cargobooks/travels")) {
			synchronized (travels) {
				for (Element t : travels) {
					if (!text(t, "travels_vaakakirjat_pats_id").equals(q.get("cargobook"))) continue;
					JSONObject j = new JSONObject();
					for (String k : new String[]{"travels_generated_id", "travels_dropped_mass_f", "travels_mass_type", "travels_start_time",
							"travels_stop_time", "travels_trip_distance", "travels_trip_time"}) {
						j.put(k, text(t, k));
					}
					j.put("product_name", lookup("products", "TuotteenNro2", text(t, "travels_dropped_mass_unit_f"), "TuotteenNimi"));
					j.put("MonttuNimi", lookup("montut", "KasaTunnus2", text(t, "travels_monttu_id"), "KasaNimi"));
					out.put(j);
				}
			}
		} else if (path.equals("orders/closed")) {
			synchronized (orders) {
				for (Map.Entry<String, Map<String, String>> e : orders.entrySet()) {
					Map<String, String> o = e.getValue();
					if (!e.getKey().equals(o.get("order_id")) || !"E".equals(o.get("status")) || !q.get("car").equals(o.get("car"))) continue;
					List<Map<String, String>> lines = orderLines.get(o.get("order_id"));
					for (Map<String, String> l : lines == null ? new ArrayList<Map<String, String>>() : lines) {
						JSONObject j = new JSONObject(o);
						for (Map.Entry<String, String> f : l.entrySet()) j.put(f.getKey(), f.getValue());
						j.put("western_id", 0);
						out.put(j);
					}
				}
			}
		} else {
			throw new Exception("unknown " + path);
		}
		return out;
	}
}
