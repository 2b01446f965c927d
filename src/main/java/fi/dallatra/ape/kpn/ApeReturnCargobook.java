/*
 * Holds one return cargobook record linked to an earlier cargobook and renders it as one XML
 * document, using the same element layout as ApeCargobook. A record is either created with an id
 * derived from the linked cargobook's id, or loaded from the first row of a database cursor.
 * Unlike ApeCargobook, the mass id and pit id are numeric, so they are written as plain numbers
 * without escaping. toXml reads the public fields at call time, so they are filled in before it is
 * called.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;

import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApeReturnCargobook implements Serializable {

    public int carId;
    public String carRegNumber;
    public String returnCargobookId;
    public Date returnCargobookAcceptTime; //hyväksymisaika
    public Date returnCargobookTime; // kirjauksen ajankohta

    public String customerId;

    public long tyonumeroId;
    public String tyomaaNimi;
    public long materiaaliId;
    public String materiaaliNimi;

    public int kuormakirja;

    public String returnCargomassType;

    public double returnCargoAmountFront;
    public double returnCargoAmountRear;
    public String orderId = "0";
    public int monttuId;
    public String comment = "";
    public String commentDriver = "";

    /**
     * Id of the cargobook this return refers to; only the cursor constructor sets it.
     */
    public String cargobookId;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

    public ApeReturnCargobook(int carId, String carRegNumber, String cargobookId) {
        this.carId = carId;
        this.carRegNumber = carRegNumber;
        // Every "M" in the given id becomes "P". For an id built by ApeCargobook, such as
        // M00042123456, only the prefix changes, giving P00042123456. The given id is kept only in
        // this derived form; the cargobookId field stays null here. A null id throws
        // NullPointerException.
        this.returnCargobookId = cargobookId.replace("M", "P");
        returnCargobookTime = new Date();
        returnCargobookAcceptTime = returnCargobookTime;
    }

    public ApeReturnCargobook(int carId, String carRegNumber, final Cursor cursor) {
        // Only the first row is read. The two times, the return amounts and kuormakirja are left
        // unset, so the dates stay null and the numbers stay 0.
        cursor.moveToFirst();
        this.carId = carId;
        this.carRegNumber = carRegNumber;
        customerId = cursor.getString(cursor.getColumnIndex("customer_id"));
        tyonumeroId = cursor.getInt(cursor.getColumnIndex("worksite_id"));
        tyomaaNimi = cursor.getString(cursor.getColumnIndex("worksite_name"));
        // mass_id and monttu_id are read as ints here, while ApeCargobook reads both as strings.
        materiaaliId = cursor.getInt(cursor.getColumnIndex("mass_id"));
        returnCargomassType = cursor.getString(cursor.getColumnIndex("mass_unit"));
        // The record's own id comes from returncargobook_id; the linked cargobook's id is read
        // separately from cargobook_id below.
        returnCargobookId = cursor.getString(cursor.getColumnIndex("returncargobook_id"));
        materiaaliNimi = cursor.getString(cursor.getColumnIndex("mass_name"));
        comment = cursor.getString(cursor.getColumnIndex("comment"));
        orderId = String.valueOf(cursor.getInt(cursor.getColumnIndex("order_id")));
        monttuId = cursor.getInt(cursor.getColumnIndex("monttu_id"));
        commentDriver = cursor.getString(cursor.getColumnIndex("comment_driver"));
        cargobookId = cursor.getString(cursor.getColumnIndex("cargobook_id"));
    }

    /**
     * Uses the same layout as ApeCargobook.toXml, with the return id in vaakakirjat_pats_id and
     * the return amounts as the net weights. materiaaliId and monttuId are written as numbers
     * without escaping, so a monttuId of 0 appears as 0. The linked cargobookId and customerId are
     * not written.
     */
    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><pats_vaakakirjat>" +
                "<vaakakirjat_aika>" + ApeFormat.sqlDateTimeFormat().format(returnCargobookAcceptTime) + "</vaakakirjat_aika>" +
                "<vaakakirjat_vaakausaikaleima>" + ApeFormat.sqlDateTimeFormat().format(returnCargobookTime)+ "</vaakakirjat_vaakausaikaleima>" +
                "<vaakakirjat_pats_id>"+escapeXml(returnCargobookId)+"</vaakakirjat_pats_id>" +
                "<vaakakirjat_koneasema_piirinumero>0</vaakakirjat_koneasema_piirinumero>" +
                "<vaakakirjat_vaakanumero>0</vaakakirjat_vaakanumero>" +
                "<vaakakirjat_rekisterinumero>"+escapeXml(carRegNumber)+"</vaakakirjat_rekisterinumero>" +
                "<vaakakirjat_taarapaino_nuppi>0</vaakakirjat_taarapaino_nuppi>" +
                "<vaakakirjat_nettopaino_nuppi>"+String.valueOf(returnCargoAmountFront)+"</vaakakirjat_nettopaino_nuppi>" +
                "<vaakakirjat_taarapaino_pera>0</vaakakirjat_taarapaino_pera>" +
                "<vaakakirjat_nettopaino_pera>"+String.valueOf(returnCargoAmountRear)+"</vaakakirjat_nettopaino_pera >" +
                "<vaakakirjat_tilaavapiiri_piirinumero>0</vaakakirjat_tilaavapiiri_piirinumero>" +
                "<vaakakirjat_tuotantokaudet_kausinumero>0</vaakakirjat_tuotantokaudet_kausinumero>" +
                "<vaakakirjat_tyonumerot_tyonumero>"+ String.valueOf(tyonumeroId) +"</vaakakirjat_tyonumerot_tyonumero>" +
                "<vaakakirjat_tyonjohtajat_tyonjohtajanumero></vaakakirjat_tyonjohtajat_tyonjohtajanumero>" +
                "<vaakakirjat_massatunnus>"+ String.valueOf(materiaaliId) +"</vaakakirjat_massatunnus>" +
                "<vaakakirjat_massanimi>"+ escapeXml(materiaaliNimi) +"</vaakakirjat_massanimi>" +
                "<vaakakirjat_vaakatilausnumero>"+ escapeXml(orderId) +"</vaakakirjat_vaakatilausnumero>" +
                "<vaakakirjat_oma>1</vaakakirjat_oma>" +
                "<vaakakirjat_tila>1</vaakakirjat_tila>" +
                "<vaakakirjat_kommentti><![CDATA["+ cdata(comment)+"]]></vaakakirjat_kommentti>" +
                "<vaakakirjat_materiaaliryhmat_id>0</vaakakirjat_materiaaliryhmat_id>" +
                "<vaakakirjat_kuormakirja>"+ kuormakirja+"</vaakakirjat_kuormakirja>" +
                "<vaakakirjat_monttu>" + monttuId + "</vaakakirjat_monttu>" +
                "<vaakakirjat_kommentti_kuljettaja><![CDATA[" +cdata(commentDriver) + "]]></vaakakirjat_kommentti_kuljettaja>" +
                "</pats_vaakakirjat>";
    }

    /**
     * "&" is replaced first so that entities added by the later steps are not escaped twice; a
     * null value becomes "null".
     */
    private static String escapeXml(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Splits each "]]>" across two CDATA sections, so x]]>y becomes x]]]]><![CDATA[>y and reads
     * back as x]]>y.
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
