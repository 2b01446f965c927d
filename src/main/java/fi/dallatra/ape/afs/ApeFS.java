/*
 * Wraps a root directory, created if absent, for plain files, serialized hour work and XML
 * parsing. The numbers of files in the outbox and payments folders are counted once, in the
 * constructor, and later changes do not affect them. A static helper copies a file from
 * AppGlobals.AppDataRoot to external storage.
 */
package fi.dallatra.ape.afs;

import android.content.Context;
import android.os.Environment;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.util.ApeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The app's file store under AppGlobals.AppDataRoot: settings files, the running hour work,
 * XML documents, and the unsent transport-event files (the outbox folder that ApeComm keeps).
 */
public class ApeFS {

	/**
	 * The same folder name is used by ApeComm for its outbox.
	 */
	public static final String OUTBOX = "outbox";
	public static final String PAYMENTS = "payments";
	static final String HOURWORK_FILE = "hourwork.dat";

	private final File root;
	private final int travelFilesAtStartup;
	private final int paymentFilesAtStartup;

	public ApeFS(Context context, String rootPath) {
		root = new File(rootPath);
		root.mkdirs();
		// The counts are taken once here; the getters below never recount.
		travelFilesAtStartup = count(new File(root, OUTBOX));
		paymentFilesAtStartup = count(new File(root, PAYMENTS));
	}

	private static int count(File dir) {
		String[] names = dir.list();
		// A missing folder lists as null and counts as 0 files.
		return names == null ? 0 : names.length;
	}

	public void saveMiscFile(String name, String content) throws IOException {
		// Text is stored as UTF-8 and replaces any earlier file of that name.
		write(new File(root, name), content.getBytes("UTF-8"));
	}

	private static void write(File file, byte[] data) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/** Parses XML; text nodes of white space alone between elements are dropped. */
	public Document readXmlDocument(InputStream in) throws Exception {
		// A parse error propagates to the caller.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		dropWhitespace(doc.getDocumentElement());
		return doc;
	}

	public Document readXmlDocument(String xml) throws Exception {
		return readXmlDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	private static void dropWhitespace(Node node) {
		Node child = node.getFirstChild();
		while (child != null) {
			// The next sibling is taken before a possible removal, which would clear the child's
			// sibling links.
			Node next = child.getNextSibling();
			// White-space text is removed only when it has a sibling, so the lone text of an
			// element such as <a> </a> is kept.
			if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()
					&& (child.getPreviousSibling() != null || next != null)) {
				node.removeChild(child);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Only elements are descended into; other node types are left untouched.
				dropWhitespace(child);
			}
			child = next;
		}
	}

	/** Transport-event files that waited in the outbox when the app started. */
	public int getNumOfTravelFilesAtStartup() {
		return travelFilesAtStartup;
	}

	public int getNumOfPaymentFilesAtStartup() {
		return paymentFilesAtStartup;
	}

	/** The running hour work, or null when none is saved. */
	public ApeTripData loadHourWorkFile(Context context) {
		File f = new File(root, HOURWORK_FILE);
		// No file is reported as no hour work.
		if (!f.exists()) return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
			try {
				return (ApeTripData) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Kept by Java serialization, so the trip comes back whole, its unset fields too. */
	public void writeHourWorkFile(Context context, ApeTripData trip) throws IOException {
		// The previous hour work file is overwritten.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(root, HOURWORK_FILE)));
		try {
			out.writeObject(trip);
		} finally {
			out.close();
		}
	}

	public void deleteHourWorkFile(Context context) {
		// A missing file is not an error; delete's result is not checked.
		new File(root, HOURWORK_FILE).delete();
	}

	/** The files of the store, one a line: name and size in bytes. */
	public String listFiles() {
		StringBuilder b = new StringBuilder();
		list(root, "", b);
		return b.toString();
	}

	private static void list(File dir, String prefix, StringBuilder b) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			// Subfolders are walked with their path as prefix, giving lines such as "outbox/a.xml"
			// TAB "120".
			if (f.isDirectory()) list(f, prefix + f.getName() + "/", b);
			else b.append(prefix).append(f.getName()).append('\t').append(f.length()).append('\n');
		}
	}

	/** Copies an internal file to the external ape folder, e.g. for a look at a received CSV. */
	public static void copyInternalToExternal(String internalName, String externalName) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "ape");
			dir.mkdirs();
			// The source is read from AppGlobals.AppDataRoot, not from this store's root.
			InputStream in = new FileInputStream(new File(AppGlobals.AppDataRoot, internalName));
			byte[] data = ApeUtil.streamReadToEndBytes(in);
			in.close();
			write(new File(dir, externalName), data);
		} catch (IOException e) {
			org.apache.log4j.Logger.getLogger("ApeFS").warn("copyInternalToExternal " + internalName + ": " + e);
		}
	}
}
