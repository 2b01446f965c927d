/*
 * Defines the operations every receipt formatter offers and picks a concrete formatter by printer
 * model name. getDefault reads the model name from the app configuration and passes it to
 * getForModel. Both branches of getForModel create an MTP40ReceiptFormatter, so every model name,
 * known or not, currently yields that formatter. The class also holds printer command byte
 * sequences as shared constants.
 */
package fi.dallatra.ape.printer;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;

public abstract class ReceiptFormatter {
	public abstract void printL(String text);
	/**
	 * The first argument is the left-hand label and the second the right-hand value, as in the
	 * implementation.
	 */
	public abstract void printLR(String a, String b);
	public abstract void printLRLongLeft(String a, String b);
	public abstract void printUnderline();
	/**
	 * Replaces any text collected so far with the given raw text.
	 */
	public abstract void load(String rawText);
	/**
	 * Implementations may throw when the Bluetooth endpoint is not connected.
	 */
	public abstract void sendToPrinter(BluetoothService bt) throws IOException;
	public abstract boolean isConnectedPrintable();
	
	/**
	 * Appends the given number of blank lines.
	 */
	public abstract void feed(int lines);
	
	public static final byte[] INIT_PRINTER = new byte[]{0x1B, 0x40};
	public static final byte[] UNDERLINE_ON = new byte[]{0x1B, 0x2D, 0x01};
	public static final byte[] UNDERLINE_OFF = new byte[]{0x1B, 0x2D, 0x00};
	public static final byte[] CANCEL_CHINESE_MODE = new byte[] {0x1C, 0x2E};
	public static final byte[] CHINESE_MODE = new byte[] {0x1C, 0x26};
	public static final byte[] CHARACTER_SET_SWEDISH = new byte[] {0x1B, 0x52, 0x05};
	public static final byte[] CHARACTER_CODE_TABLE_NORDIC = new byte[] {0x1B, 0x74, 0x05};
	public static final byte[] CHARACTER_WESTERN_12x24 = new byte[] {0x1B, 0x21, 0x00};
	public static final byte[] CHARACTER_WESTERN_8x16 = new byte[] {0x1B, 0x21, 0x01};
	public static final byte[] CHARACTER_WESTERN_9x24 = new byte[] {0x1B, 0x21, 0x11};
	public static final byte[] DOUBLE_HEIGHT_ON = new byte[] {0x1D, 0x21, 0x01};
	public static final byte[] DOUBLE_HEIGHT_OFF = new byte[] {0x1D, 0x21, 0x00};
	public static final byte[] DOUBLE_WIDTH_ON = new byte[] {0x1B, 0x47, 0x41};
	public static final byte[] DOUBLE_WIDTH_OFF = new byte[] {0x1B, 0x47, 0x40};
	public static final byte[] DOUBLE_EMPHASIZED_ON = new byte[] {0x1B, 0x45, 0x01};
	public static final byte[] DOUBLE_EMPHASIZED_OFF = new byte[] {0x1B, 0x45, 0x00};
	public static final byte[] DOUBLE_DOUBLESTRIKE_ON = new byte[] {0x1B, 0x47, 0x01};
	public static final byte[] DOUBLE_DOUBLESTRIKE_OFF = new byte[] {0x1B, 0x47, 0x00};
	
    public static ReceiptFormatter getForModel(String a_model)
    {
    	ReceiptFormatter f;
    	// A null model name throws a NullPointerException here, because equals is called on it.
    	if (a_model.equals("MTP-40"))
        	f = new MTP40ReceiptFormatter();
    	else 
    		f = new MTP40ReceiptFormatter();
    	
    	return f;
    }

    public static ReceiptFormatter getDefault()
    {
    	return getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
    }
}
