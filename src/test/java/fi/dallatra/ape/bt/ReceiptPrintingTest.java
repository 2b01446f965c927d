/*
 * Checks the receipt formatter in two directions. Lines it builds reach a Bluetooth printer link
 * as IBM850 bytes, a dropped link is noticed on the next send and refused after that, and line XML
 * from the server turns into receipt lines.
 */
package fi.dallatra.ape.bt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import fi.dallatra.ape.TestSupport;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiptPrintingTest {

	@Test
	public void receiptLinesReachThePrinterAsIbm850() throws Exception {
		// BluetoothService needs this permission before it can connect.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		final BluetoothService printer = new BluetoothService("Printer");
		printer.start("00:11:22:33:44:55");
		TestSupport.waitFor("printer link", () -> printer.isEndPointConnected());

		MTP40ReceiptFormatter rf = new MTP40ReceiptFormatter();
		rf.printLR("Kuormia", "3");
		rf.printL("Pyöräkuormaaja");
		rf.sendToPrinter(printer);
		// The formatter's whole text encoded in IBM850, where ö takes a single byte.
		byte[] expected = rf.toString().getBytes(Charset.forName("IBM850"));
		InputStream sink = shadowOf(printer.socket).getOutputStreamSink();
		byte[] got = new byte[expected.length];
		int n = 0;
		while (n < got.length) n += sink.read(got, n, got.length - n);
		assertArrayEquals(expected, got);

		sink.close();                                   // the printer drops the link: the write fails
		// This send hits the closed sink; it throws nothing, but it leaves the link marked as not
		// connected.
		rf.sendToPrinter(printer);
		assertFalse(printer.isEndPointConnected());
		try {
			// With the link down, sending fails at once with an IOException.
			rf.sendToPrinter(printer);
			fail("no printer");
		} catch (IOException expectedError) {
			assertEquals("BT endpoint is not connected", expectedError.getMessage());
		}
	}

	@Test
	public void aServerReportRendersAsReceiptLines() throws Exception {
		// The third Line has an R but no L, so it gives no receipt line, which makes two lines in
		// all.
		String xml = "<report><Line><L>Kuormia</L><R>3</R></Line><Line><L>Ajot</L></Line><Line><R>x</R></Line></report>";
		MTP40ReceiptFormatter rf = new MTP40ReceiptFormatter();
		rf.loadLineXml(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement());
		String[] lines = rf.toString().split("\n");
		assertEquals(2, lines.length);
		// A line with both parts starts with L and ends with R; a line with only L is L alone.
		assertTrue(lines[0].startsWith("Kuormia") && lines[0].endsWith("3"));
		assertEquals("Ajot", lines[1]);
	}
}
