/*
 * Serializes one record into an XML string, either from a database cursor row plus an ApeCargobook
 * order or from an ApeTripData object alone. Both overloads write the same layout. A root data
 * element holds a target element with the vehicle serial number, then a fixed sequence of element
 * entries, each with a name child and a value child. The car number and user id are read from the
 * shared session info in AppGlobals.Comm. Some values are constants, and the rest come from the
 * inputs.
 */
package fi.dallatra.ape.order;

import android.database.Cursor;
import android.util.Xml;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.util.ApeFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class Kuljetustapahtuma {

	public String serialno = "";
	public String lomake = "";
	public String tilausNro = "";
	public String riviNro = "";
	public String tyyppi = "";
	public String tuotteenNro = "";
	public String yksikko = "";
	public String tilausMaara = "";
	public String toimitusMaara = "";
	public String kasatunnus = "";
	public String alkuAika = "";
	public String lastausAika = "";
	public String valmisAika = "";
	public String status = "";
	public String autoilijaNro = "";

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row that has
	 * the travels_mass_type, amount_front, amount_rear, start_time and end_time columns. The order
	 * id, material id and monttuId come from wOrder. Returns the XML text, or null if the
	 * serializer throws an IOException, so callers must check for null.
	 */
	public String makeXML(Cursor row, ApeCargobook wOrder) {
		try {

			XmlSerializer xml = Xml.newSerializer();

			StringWriter writer = new StringWriter();

			xml.setOutput(writer);

			// Writes ISO-8859-15 as the encoding and standalone as true in the XML declaration.
			// The output goes to a StringWriter, which holds characters, so the encoding name only
			// appears in the declaration text and no byte conversion happens here.
			xml.startDocument("ISO-8859-15", true);

			// Main Data Tag
			xml.startTag("", "data");

			// Target Section Start
			xml.startTag("", "target");

			// Serial number
			xml.startTag("", "serialno");
			// The serialno is "V" followed by the session's car number; for example, car number 7
			// gives "V7".
			xml.text("V" + String.valueOf(AppGlobals.Comm.getSessionInfo().carNumber));
			xml.endTag("", "serialno");

			// Target Section End
			xml.endTag("", "target");

			// Data Section Start

			// Lomake
			xml.startTag("", "element");
			// The target element is closed before this point, so every element entry is a direct
			// child of data and a sibling of target, not nested inside it.
			xml.startTag("", "name");
			xml.text("Lomake");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// Lomake, RiviNro, Tyyppi and Status are fixed constants in every message. Only the
			// order, material, unit, amounts, monttuId, times and driver values vary per record.
			xml.text("R");
			xml.endTag("", "value");
			xml.endTag("", "element");
			

			// Tilausnro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TilausNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(wOrder.orderId);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// RiviNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("RiviNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("1");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Tyyppi
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Tyyppi");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("K");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// TuotteenNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TuotteenNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(String.valueOf(wOrder.materiaaliId));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Yksikko
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Yksikko");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// The unit text is copied from the column as it is stored, with no mapping.
			xml.text(row.getString(row
					.getColumnIndex("travels_mass_type")));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// TilausMaara
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TilausMaara");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// TilausMaara is written with empty text, so the element still appears in the output
			// with an empty value.
			xml.text("");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// ToimitusMaara
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("ToimitusMaara");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// ToimitusMaara is the front amount plus the rear amount, formatted by
			// String.valueOf(double). For example, 12.5 and 10 give "22.5", and 20 and 10 give
			// "30.0" with a trailing fraction.
			double massAmount = row.getDouble(row
					.getColumnIndex("amount_front"));
			massAmount += row.getDouble(row
					.getColumnIndex("amount_rear"));
			
			xml.text(String.valueOf(massAmount));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Kasatunnus
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Kasatunnus");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(wOrder.monttuId);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// AlkuAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("AlkuAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			String startTime = row
					.getString(row
							.getColumnIndex("start_time"));
			xml.text(startTime);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// LastausAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("LastausAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// LastausAika reads the start_time column again, so AlkuAika and LastausAika always
			// carry the same text.
			xml.text(row
					.getString(row
							.getColumnIndex("start_time")));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// ValmisAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("ValmisAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(row
					.getString(row
							.getColumnIndex("end_time")));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Status
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Status");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("N");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// AutoilijaNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("AutoilijaNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// AutoilijaNro joins the session user id and car number with a slash; for example,
			// user id 42 and car 7 give "42/7".
			xml.text(AppGlobals.Comm.getSessionInfo().UserId + "/"
					+ String.valueOf(AppGlobals.Comm.getSessionInfo().carNumber));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Data Section End
			xml.endTag("", "data");

			// endDocument closes any open tags and flushes the serializer, so it must come before
			// writer.toString(), or the returned text could be incomplete.
			xml.endDocument();

			return writer.toString();

		} catch (IOException e) {
			// After the stack trace is printed, execution falls through to the null return below.
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Has the same element layout and order as the cursor overload, but every per-record value
	 * comes from the ApeTripData fields, so no cursor or database row is needed.
	 */
	public String makeXML(ApeTripData row) {
		try {

			XmlSerializer xml = Xml.newSerializer();

			StringWriter writer = new StringWriter();

			xml.setOutput(writer);

			xml.startDocument("ISO-8859-15", true);

			// Main Data Tag
			xml.startTag("", "data");

			// Target Section Start
			xml.startTag("", "target");

			// Serial number
			xml.startTag("", "serialno");
			xml.text("V" + String.valueOf(AppGlobals.Comm.getSessionInfo().carNumber));
			xml.endTag("", "serialno");

			// Target Section End
			xml.endTag("", "target");

			// Data Section Start

			// Lomake
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Lomake");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("R");
			xml.endTag("", "value");
			xml.endTag("", "element");
			

			// Tilausnro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TilausNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(row.orderId);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// RiviNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("RiviNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("1");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Tyyppi
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Tyyppi");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("K");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// TuotteenNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TuotteenNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(String.valueOf(row.materiaaliId));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Yksikko
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Yksikko");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(row.cargomassType);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// TilausMaara
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("TilausMaara");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// ToimitusMaara
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("ToimitusMaara");
			xml.endTag("", "name");
			xml.startTag("", "value");

			
			// The front and rear amounts are added before formatting, so only their total is sent.
			xml.text(String.valueOf(row.massAmountFront + row.massAmountRear));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Kasatunnus
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Kasatunnus");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(row.monttuId);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// AlkuAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("AlkuAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// Times are formatted with ApeFormat.sqlDateTimeFormat() from Date values, unlike the
			// other overload, which copies the raw column strings.
			String startTime = ApeFormat.sqlDateTimeFormat().format(row.tripStartTime);
			xml.text(startTime);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// LastausAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("LastausAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// LastausAika is formatted from tripStartTime again, so it matches AlkuAika.
			String loadTime = ApeFormat.sqlDateTimeFormat().format(row.tripStartTime);
			xml.text(loadTime);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// ValmisAika
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("ValmisAika");
			xml.endTag("", "name");
			xml.startTag("", "value");
			// ValmisAika is the current time at the moment this method runs, not a stored end
			// time, so building XML for the same trip twice gives different end times.
			String endTime = ApeFormat.sqlDateTimeFormat().format(new Date());
			xml.text(endTime);
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Status
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("Status");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text("N");
			xml.endTag("", "value");
			xml.endTag("", "element");

			// AutoilijaNro
			xml.startTag("", "element");
			xml.startTag("", "name");
			xml.text("AutoilijaNro");
			xml.endTag("", "name");
			xml.startTag("", "value");
			xml.text(AppGlobals.Comm.getSessionInfo().UserId + "/"
					+ String.valueOf(AppGlobals.Comm.getSessionInfo().carNumber));
			xml.endTag("", "value");
			xml.endTag("", "element");

			// Data Section End
			xml.endTag("", "data");

			xml.endDocument();

			return writer.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}	
	
}
