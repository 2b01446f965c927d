/*
 * A callback base class with one empty method per kind of server message, so a listener overrides
 * only the messages it listens for and silently drops the rest. Because it is a class and not an
 * interface, a subclass inherits these empty bodies and need not implement every method. Every
 * call arrives on the reader thread.
 */
package fi.dallatra.ape.comm;

import org.w3c.dom.Element;

/**
 * Receives what the server sends. Each caller overrides the one method it listens for; the
 * others do nothing. Called on ApeComm's reader thread.
 */
public class IApeCommHandler {

	/** A reply to a request made outside the session (ACAR): allParams[0] is msgId, null when the server could not be reached. */
	public void handleTmcp(String msgId, String[] allParams) {
	}

	/** One line a person: status (1 char), space, id (4 chars), space, name. */
	public void handlePhoneBook(String text) {
	}

	/**
	 * Gets a client-side order id and the matching database id, both as text; the base version
	 * ignores them.
	 */
	public void handleUpdateOrderId(String clientId, String dbId) {
	}

	/** "1" when the server added the customer, "0" when it did not. */
	public void handleKPNNewCustomer(String result) {
	}

	public void handleKPNNewWorksite(String result) {
	}

	public void handleGetWesternOrders(String xml) {
	}

	public void handleProductInsert(String xml) {
	}

	/**
	 * The base version ignores the notice, so an update is lost unless a listener overrides this
	 * method.
	 */
	public void handleAppVersionUpdate(int newVersion, String downloadUrl) {
	}

	/** uid is the internal file that holds the CSV. */
	public void handleSQLiteUpdateCSV(String uid) {
	}

	/** The server asks for a file, or for the file list with "ls". */
	public void handleFILE_GET(String filename) {
	}

	/**
	 * Receives an already parsed org.w3c.dom Element rather than text, so the listener walks the
	 * tree directly.
	 */
	public void handleXmlReport(Element e) {
	}

	/** The dispatch areas, one a line: name;latitude;longitude;radius in km. */
	public void handleTdsAreas(String version, String areas) {
	}
}
