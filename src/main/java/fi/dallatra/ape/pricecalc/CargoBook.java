/*
 * Holds one weighing record as public fields and renders it as XML in two layouts. toString gives
 * an upper-case VAAKAKIRJAT document with one element per line and a fixed TAPAHTUMAKOODI of I.
 * getXml gives a single-line pats_vaakakirjat element with a fixed vaakakirjat_tila of 1. Both
 * layouts share the xml() escaping helper and the DATEFORMAT pattern for dates, and neither
 * includes kommentti, tyonumeroID or the name and address fields. generateManualId builds ids for
 * records entered by hand.
 */
package fi.dallatra.ape.pricecalc;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CargoBook implements Serializable {
	static final long serialVersionUID = 1L;
	/**
	 * Both formatters are shared static instances. DATEFORMAT_ID gives the 12-digit timestamp in
	 * generateManualId, and DATEFORMAT writes every date element in both XML layouts.
	 */
	public final static SimpleDateFormat DATEFORMAT_ID = new SimpleDateFormat("yyMMddHHmmss");
	public final static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
	public Date aika;
	public String id;
	public String koneasemapiiri;
	public String kommentti = "";
	public String vaakanro;
	public Date   vaakausaikaleima;
	public String rekisterinumero;
	public int taarapainon;
	public int nettopainon;
	public int taarapainop;
	public int nettopainop;
	
	public String tilaavapiiri;
	public String tuotantokausi;
	public String tyonumero;
	public String tyonjohtajanumero;
	public String massatunnus;
	public String massanimi;
	public int kuormasuunta;
	public String hinnastosektori;
	public String vaakatilnro; // vaakakirjan tilausnumero
	public int materiaaliryhma;
	public int autotyyppi;
	public String ce_todistusnumero;
	/**
	 * Both flags are fixed at construction; isSiirto is the value isSiirtoajo reports.
	 */
	public final boolean isManual;
	public final boolean isSiirto;

	public long tyonumeroID;
	public String asiakasNimi;
	public String tyomaaNimi;
	public String tyonjohtajaNimi;
	public String tyo_osoite1;
	public String tyo_osoite2;
	public String tyo_postipaikka;
	
	/**
	 * Both timestamps start as the construction time. They are public, so setting either to null
	 * makes toString and getXml throw when they format it.
	 */
	public CargoBook(boolean manual, boolean siirto) {
	
		aika = new Date();
		this.vaakausaikaleima = new Date();
		this.isManual = manual;
		this.isSiirto = siirto;
	}
	
	@Override
	public String toString() {
		// String fields pass through xml(), so null prints as null and markup characters are
		// escaped; int fields are appended as plain digits. KUORMASUUNTA and CE_TODISTUSNUMERO_DOP
		// appear only in this layout.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<VAAKAKIRJAT><VAAKAKIRJA>\n");
		sb.append("<AIKA>").append(DATEFORMAT.format(aika)).append("</AIKA>\n");
		sb.append("<ID>").append(xml(id)).append("</ID>\n");
		sb.append("<KONEASEMAPIIRI>").append(xml(koneasemapiiri)).append("</KONEASEMAPIIRI>\n");
		sb.append("<VAAKANRO>").append(xml(vaakanro)).append("</VAAKANRO>\n");
		sb.append("<VAAKAUSAIKALEIMA>").append(DATEFORMAT.format(vaakausaikaleima)).append("</VAAKAUSAIKALEIMA>\n");
		sb.append("<REKISTERINUMERO>").append(xml(rekisterinumero)).append("</REKISTERINUMERO>\n");
		sb.append("<TAARAPAINON>").append(taarapainon).append("</TAARAPAINON>\n");
		sb.append("<NETTOPAINON>").append(nettopainon).append("</NETTOPAINON>\n");
		sb.append("<TAARAPAINOP>").append(taarapainop).append("</TAARAPAINOP>\n");
		sb.append("<NETTOPAINOP>").append(nettopainop).append("</NETTOPAINOP>\n");
		sb.append("<TILAAVAPIIRI>").append(xml(tilaavapiiri)).append("</TILAAVAPIIRI>\n");
		sb.append("<TUOTANTOKAUSI>").append(xml(tuotantokausi)).append("</TUOTANTOKAUSI>\n");
		sb.append("<TYONUMERO>").append(xml(tyonumero)).append("</TYONUMERO>\n");
		sb.append("<TYONJOHTAJANUMERO>").append(xml(tyonjohtajanumero)).append("</TYONJOHTAJANUMERO>\n");
		sb.append("<MASSATUNNUS>").append(xml(massatunnus)).append("</MASSATUNNUS>\n");
		sb.append("<MASSANIMI>").append(xml(massanimi)).append("</MASSANIMI>\n");
		sb.append("<VAAKATILNRO>").append(xml(vaakatilnro)).append("</VAAKATILNRO>\n");
		sb.append("<HINNASTOSEKTORI>").append(xml(hinnastosektori)).append("</HINNASTOSEKTORI>\n");
		sb.append("<KUORMASUUNTA>").append(kuormasuunta).append("</KUORMASUUNTA>\n");
		sb.append("<MATERIAALIRYHMA>").append(materiaaliryhma).append("</MATERIAALIRYHMA>\n");
		sb.append("<AUTOTYYPPI>").append(autotyyppi).append("</AUTOTYYPPI>\n");
		sb.append("<CE_TODISTUSNUMERO_DOP>").append(xml(ce_todistusnumero)).append("</CE_TODISTUSNUMERO_DOP>\n");
		sb.append("<TAPAHTUMAKOODI>I</TAPAHTUMAKOODI>\n");		
		sb.append("</VAAKAKIRJA></VAAKAKIRJAT>");		
		return sb.toString();
	}

	/**
	 * The id is a letter (S when siirtoajo is true, M otherwise), then page_id zero-padded to at
	 * least five digits, then the current time as yyMMddHHmmss. Example: page_id 42 with siirtoajo
	 * false gives M00042 followed by twelve time digits, 18 characters in all; a page_id above
	 * 99999 makes the id longer. Two calls in the same second with the same arguments give the
	 * same id.
	 */
	static public String generateManualId(int page_id, boolean siirtoajo) {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format( "%c%05d%s", siirtoajo ? 'S' : 'M', page_id, DATEFORMAT_ID.format(new Date())));		
		return sb.toString();
	}

	/** Text for an XML element: markup characters escaped, null written as "null". */
	private static String xml(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}

	public boolean isSiirtoajo() {
		return this.isSiirto;
	}

	/**
	 * Element names differ from toString, and this layout leaves out KUORMASUUNTA and the CE
	 * number. The fields ending in n go to the _nuppi elements and those ending in p to the _pera
	 * elements.
	 */
	public String getXml() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<pats_vaakakirjat>");
		sb.append("<vaakakirjat_pats_id>").append(xml(this.id)).append("</vaakakirjat_pats_id>");
		sb.append("<vaakakirjat_aika>").append(DATEFORMAT.format(this.aika)).append("</vaakakirjat_aika>");
		sb.append("<vaakakirjat_rekisterinumero>").append(xml(this.rekisterinumero)).append("</vaakakirjat_rekisterinumero>");
		sb.append("<vaakakirjat_koneasema_piirinumero>").append(xml(this.koneasemapiiri)).append("</vaakakirjat_koneasema_piirinumero>");
		sb.append("<vaakakirjat_vaakanumero>").append(xml(this.vaakanro)).append("</vaakakirjat_vaakanumero>");
		sb.append("<vaakakirjat_vaakausaikaleima>").append(DATEFORMAT.format(this.vaakausaikaleima)).append("</vaakakirjat_vaakausaikaleima>");
		sb.append("<vaakakirjat_taarapaino_nuppi>" ).append(this.taarapainon ).append("</vaakakirjat_taarapaino_nuppi>");
		sb.append("<vaakakirjat_nettopaino_nuppi>" ).append(this.nettopainon ).append("</vaakakirjat_nettopaino_nuppi>");
		sb.append("<vaakakirjat_taarapaino_pera>"  ).append(this.taarapainop ).append("</vaakakirjat_taarapaino_pera>");
		sb.append("<vaakakirjat_nettopaino_pera>" ).append(this.nettopainop ).append("</vaakakirjat_nettopaino_pera>");
		sb.append("<vaakakirjat_tilaavapiiri_piirinumero>").append(xml(this.tilaavapiiri)).append("</vaakakirjat_tilaavapiiri_piirinumero>");
		sb.append("<vaakakirjat_tuotantokaudet_kausinumero>").append(xml(tuotantokausi)).append("</vaakakirjat_tuotantokaudet_kausinumero>");
		sb.append("<vaakakirjat_tyonumerot_tyonumero>").append(xml(tyonumero)).append("</vaakakirjat_tyonumerot_tyonumero>");
		sb.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero>").append(xml(tyonjohtajanumero)).append("</vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		sb.append("<vaakakirjat_massatunnus>").append(xml(this.massatunnus)).append("</vaakakirjat_massatunnus>");
		sb.append("<vaakakirjat_massanimi>").append(xml(this.massanimi)).append("</vaakakirjat_massanimi>");
		sb.append("<vaakakirjat_vaakatilausnumero>").append(xml(this.vaakatilnro)).append("</vaakakirjat_vaakatilausnumero>");
		sb.append("<vaakakirjat_hinnastosektori>").append(xml(this.hinnastosektori)).append("</vaakakirjat_hinnastosektori>");
		sb.append("<vaakakirjat_materiaaliryhmat_id>").append(this.materiaaliryhma).append("</vaakakirjat_materiaaliryhmat_id>");
		// vaakakirjat_tila is written as the constant 1 and is not taken from any field.
		sb.append("<vaakakirjat_tila>1</vaakakirjat_tila>");
		sb.append("<vaakakirjat_autotyyppi>").append(this.autotyyppi).append("</vaakakirjat_autotyyppi>");		
		sb.append("</pats_vaakakirjat>");		
		return sb.toString();		
	}
}
