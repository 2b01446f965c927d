/*
 * Holds one cargobook record and renders it as a single XML document. A record is either created
 * fresh for a car, with a generated id and the current time, or loaded from the first row of a
 * database cursor. Generated ids take their numeric suffix from a counter shared by every
 * instance, so ids made in the same process strictly increase. toXml reads the public fields at
 * call time, so callers fill in the amounts, order and comments before calling it. Fixed elements
 * are written as 0 or 1, text fields are entity-escaped, and both comments go inside CDATA
 * sections.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;
import android.os.SystemClock;

import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApeCargobook implements Serializable {

    public int carId;
    public String carRegNumber;
    public String cargobookId;
    public Date cargobookAcceptTime; // hyväksymisaika
    public Date cargobookTime; // kirjauksen ajankohta

    public String customerId;

    public long tyonumeroId;
    public String tyomaaNimi;
    public String materiaaliId;
    public String materiaaliNimi;

    public int kuormakirja;

    public String cargomassType;

    public double cargoAmountFront;
    public double cargoAmountRear;
    public String orderId = "0";
    public String monttuId;
    public String comment = "";
    public String commentDriver = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * Last value handed out by nextStamp; being static, it is shared by all instances and starts
     * at 0 whenever the process starts.
     */
    private static long lastStamp = 0;

    /**
     * Returns a value one above the previous result, or the clock if that is later. With lastStamp
     * 5000 and the clock at 5000 it returns 5001; with the clock at 7200 it returns 7200.
     * Synchronized so that two threads cannot read the same lastStamp and get equal results.
     */
    private static synchronized long nextStamp() {
        lastStamp = Math.max(lastStamp + 1, SystemClock.elapsedRealtime());
        return lastStamp;
    }

    public ApeCargobook(int carId, String carRegNumber) {
        this.carId = carId;
        this.carRegNumber = carRegNumber;
        // Builds the id as "M", the car id zero-padded to at least five digits, then milliseconds
        // since boot. For example, carId 42 at 123456 ms gives "M00042123456". Car ids over five
        // digits are not cut. A cargobook made in the same millisecond as the previous one gets
        // the next number, so front and rear cargobooks made back to back differ.
        cargobookId = "M" + String.format("%05d", carId) + nextStamp();
        // Both time fields point to the same Date object, so they match until one of them is
        // reassigned.
        cargobookTime = new Date();
        cargobookAcceptTime = cargobookTime;
    }

    public ApeCargobook(int carId, String carRegNumber, final Cursor cursor) {
        // Only the first row is read. The two times, the cargo amounts and kuormakirja are not set
        // here, so the dates stay null and the numbers stay 0 until assigned.
        cursor.moveToFirst();
        this.carId = carId;
        this.carRegNumber = carRegNumber;
        customerId = cursor.getString(cursor.getColumnIndex("customer_id"));
        // worksite_id is read as an int and widened into the long field.
        tyonumeroId = cursor.getInt(cursor.getColumnIndex("worksite_id"));
        tyomaaNimi = cursor.getString(cursor.getColumnIndex("worksite_name"));
        materiaaliId = cursor.getString(cursor.getColumnIndex("mass_id"));
        cargomassType = cursor.getString(cursor.getColumnIndex("mass_unit"));
        cargobookId = cursor.getString(cursor.getColumnIndex("cargobook_id"));
        materiaaliNimi = cursor.getString(cursor.getColumnIndex("mass_name"));
        comment = cursor.getString(cursor.getColumnIndex("comment"));
        // order_id is read as an integer and turned into text, for example 17 becomes "17".
        orderId = String.valueOf(cursor.getInt(cursor.getColumnIndex("order_id")));
        monttuId = cursor.getString(cursor.getColumnIndex("monttu_id"));
        commentDriver = cursor.getString(cursor.getColumnIndex("comment_driver"));

    }

    /**
     * Builds the XML by plain concatenation in a fixed element order. Amounts go through
     * String.valueOf, so 12 appears as 12.0. String fields go through escapeXml, so a null field
     * appears as the text null rather than an empty element. customerId and tyomaaNimi are not
     * written.
     */
    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><pats_vaakakirjat>" +
                "<vaakakirjat_aika>" + ApeFormat.sqlDateTimeFormat().format(cargobookAcceptTime) + "</vaakakirjat_aika>" +
                "<vaakakirjat_vaakausaikaleima>" + ApeFormat.sqlDateTimeFormat().format(cargobookTime)+ "</vaakakirjat_vaakausaikaleima>" +
                "<vaakakirjat_pats_id>"+escapeXml(cargobookId)+"</vaakakirjat_pats_id>" +
                "<vaakakirjat_koneasema_piirinumero>0</vaakakirjat_koneasema_piirinumero>" +
                "<vaakakirjat_vaakanumero>0</vaakakirjat_vaakanumero>" +
                "<vaakakirjat_rekisterinumero>"+escapeXml(carRegNumber)+"</vaakakirjat_rekisterinumero>" +
                "<vaakakirjat_taarapaino_nuppi>0</vaakakirjat_taarapaino_nuppi>" +
                "<vaakakirjat_nettopaino_nuppi>"+String.valueOf(cargoAmountFront)+"</vaakakirjat_nettopaino_nuppi>" +
                "<vaakakirjat_taarapaino_pera>0</vaakakirjat_taarapaino_pera>" +
                "<vaakakirjat_nettopaino_pera>"+String.valueOf(cargoAmountRear)+"</vaakakirjat_nettopaino_pera >" +
                "<vaakakirjat_tilaavapiiri_piirinumero>0</vaakakirjat_tilaavapiiri_piirinumero>" +
                "<vaakakirjat_tuotantokaudet_kausinumero>0</vaakakirjat_tuotantokaudet_kausinumero>" +
                "<vaakakirjat_tyonumerot_tyonumero>"+ String.valueOf(tyonumeroId) +"</vaakakirjat_tyonumerot_tyonumero>" +
                "<vaakakirjat_tyonjohtajat_tyonjohtajanumero></vaakakirjat_tyonjohtajat_tyonjohtajanumero>" +
                "<vaakakirjat_massatunnus>"+ escapeXml(materiaaliId) +"</vaakakirjat_massatunnus>" +
                "<vaakakirjat_massanimi>"+ escapeXml(materiaaliNimi) +"</vaakakirjat_massanimi>" +
                "<vaakakirjat_vaakatilausnumero>"+ escapeXml(orderId) +"</vaakakirjat_vaakatilausnumero>" +
                "<vaakakirjat_oma>1</vaakakirjat_oma>" +
                "<vaakakirjat_tila>1</vaakakirjat_tila>" +
                "<vaakakirjat_kommentti><![CDATA[" + cdata(comment)+ "]]></vaakakirjat_kommentti>" +
                "<vaakakirjat_materiaaliryhmat_id>0</vaakakirjat_materiaaliryhmat_id>" +
                "<vaakakirjat_kuormakirja>"+ kuormakirja+"</vaakakirjat_kuormakirja>" +
                "<vaakakirjat_monttu>" + escapeXml(monttuId) + "</vaakakirjat_monttu>" +
                "<vaakakirjat_kommentti_kuljettaja><![CDATA[" + cdata(commentDriver) + "]]></vaakakirjat_kommentti_kuljettaja>" +
                "</pats_vaakakirjat>";
    }

    /**
     * The "&" is replaced first so that entities added by the later replacements are not escaped
     * again. For example, a<b&c becomes a&lt;b&amp;c. A null value is written as "null".
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Lets any text sit inside a CDATA section by splitting each "]]>" so the current section ends
     * after "]]" and a new one begins with ">". For example a]]>b becomes a]]]]><![CDATA[>b, which
     * a parser reads back as a]]>b. Null becomes "null".
     */
    private static String cdata(String value) {
        return String.valueOf(value).replace("]]>", "]]]]><![CDATA[>");
    }

    /**
     * Valid cargo mass units
     */
    public enum CargoUnit {
        tn,
        kg,
        m3
    }
}
