/*
 * Builds receipt text in a buffer as fixed-width lines and sends it over Bluetooth as bytes in
 * IBM850, or in ISO-8859-1 when the platform lacks IBM850. Each print method appends one formatted
 * line. load replaces the buffer and loadLineXml appends lines taken from an XML element.
 * sendToPrinter encodes the whole buffer at once and does not clear it, so sending twice sends the
 * same text twice.
 */
package fi.dallatra.ape.printer;

import android.util.Log;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTP40ReceiptFormatter extends ReceiptFormatter {

	private StringBuilder sb = new StringBuilder();
	private Charset charset;

	/**
	 * The label is left-aligned in 15 columns, then a space, then the value right-aligned in 16
	 * columns, giving 32 characters. Widths are minimums, so a longer label or value is not cut
	 * off and pushes the line past 32.
	 */
	final String FORMAT_LR = "%-15s %16s%n";
	/**
	 * The left column is widened to 23 and the right column shrunk to 8, still 23 + 1 + 8 = 32
	 * characters.
	 */
	final String FORMAT_LR_LONG_LEFT = "%-23s %8s%n";
	final String FORMAT_L = "%s%n";
	final String UNDERLINE = "________________________________";

	private static final String TAG = "MTP40";
	
	public MTP40ReceiptFormatter()
	{
		try {
	        charset = Charset.forName("IBM850");
	        Log.d(TAG, "Charset: " + charset.displayName());
	    } catch (UnsupportedCharsetException e) {
	        Log.e(TAG, "Charset IBM850 not supported, fallback to ISO-8859-1");
	        charset = Charset.forName("ISO-8859-1");
	    }
	}

	@Override
	public void printL(String text) {
		sb.append(String.format(FORMAT_L, text));
	}

	@Override
	public void printLR(String label, String value) {
		sb.append(String.format(FORMAT_LR, label, value));
	}

	@Override
	public void printLRLongLeft(String label, String value) {
		sb.append(String.format(FORMAT_LR_LONG_LEFT, label, value));
	}
	
	@Override
	public void printUnderline() {
		sb.append(UNDERLINE);
		// Uses a literal '\n', while the format strings end with %n, which is the platform line
		// separator.
		sb.append('\n');
	}

	@Override
	public void sendToPrinter(BluetoothService s) throws IOException {
		// A null service sends nothing and throws nothing; only an existing but unconnected
		// endpoint raises an IOException.
		if (s != null) {
			if (s.isEndPointConnected()) {
				// String.getBytes with a Charset replaces characters the charset cannot encode
				// with that charset's replacement byte instead of failing.
				s.send(sb.toString().getBytes(charset));
			} else {
				throw new IOException("BT endpoint is not connected");
			}
		}
	}

	@Override
	public void feed(int lines) {
		// Each fed line holds a single space; a count of zero or less appends nothing.
		for (int i = 0; i<lines; i++)
			sb.append(String.format(FORMAT_L, " "));
	}
	
	public String toString()
	{
		return sb.toString();
	}

	@Override
	public boolean isConnectedPrintable() {
		return true;
	}

	@Override
	public void load(String a_rawSbText) {
		// Discards everything built so far and continues appending after the loaded text.
		sb = new StringBuilder(a_rawSbText);
	}
	
	public void loadLineXml(Element info) {
		try {
			NodeList nlLines = info.getElementsByTagName("Line");
			// getElementsByTagName searches all descendants, so nested Line elements are also
			// printed, in document order.
			for(int i=0 ; i<nlLines.getLength(); i++){
				Element line = (Element)nlLines.item(i);
				Log.d(TAG, "Line "+i+": "+line.getTextContent());
				Node nLeft = line.getElementsByTagName("L").item(0);
				Node nRight = line.getElementsByTagName("R").item(0);
				// With both L and R, a two-column line is printed; with only L, a single line; a
				// Line that has R but no L prints nothing.
				if (nLeft != null && nRight != null) {
					printLR(nLeft.getTextContent(), nRight.getTextContent());
				} else if (nLeft != null) {
					printL(nLeft.getTextContent());
				}
			}
		} catch (Exception e) {
			// Any failure stops the loop, and the exception message is appended to the receipt
			// text itself.
			sb.append(e.getMessage());
		}
	}
}
