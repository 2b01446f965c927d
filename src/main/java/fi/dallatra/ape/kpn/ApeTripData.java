/*
 * Holds one trip record for a vehicle that can carry a front and a rear load, with paired fields
 * that the field comments mark etu for front and taka for rear. The parameterised constructor
 * starts a trip whose end time and end kilometres equal its start, and other code then fills in
 * loading, driving, hour-work, mass, customer and location fields. toXml, toXmlFrontOnly and
 * toXmlRearOnly each turn this state into one rape_travels XML element. The first covers both
 * loads and resolves the order number through the local orderRow table, and the other two report
 * one side with the other side's mass set to zero. toJSONObject and fromJSONObject save and
 * restore a subset of the fields; end time, end kilometres, stop location and extra distance and
 * time are not part of it. All three XML builders read the billing id from the AppGlobals.Comm
 * session, and toXml also queries AppGlobals.Database, so those globals must be ready first.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.pricecalc.IJSONable;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sisältää ajopäivän tilatietoja.
 */
public class ApeTripData implements Serializable, IJSONable {
    /**
     * Version stamp for Java serialization; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    static final long serialVersionUID = 1;

    /* Ajotiedot */
    public String rowId;
    /**
     * Cached CarType.values() so fromJSONObject can turn a stored ordinal back into an enum
     * constant. The lookup depends on CarType keeping the declaration order it had when the JSON
     * was written. Being a non-transient instance field, it is also written with every
     * Java-serialized instance.
     */
    CarType[] carTypes = CarType.values();
    public String cargobookID; //etu
    public String cargobookIDRear; //taka
    /**
     * carId, driverId and yid are required keys in fromJSONObject and are written as plain numbers
     * in every XML form.
     */
    public int carId;
    public int driverId;
    public int yid;
    /**
     * Both dates must be non-null before any XML builder runs, because each one formats both with
     * ApeFormat.sqlDateTimeFormat(); only the start time is kept in the JSON.
     */
    public Date tripStartTime;
    public Date tripEndTime;
    /**
     * The XML reports the trip distance as (end - start) * 1000, cast to int. Only the start
     * reading is stored in the JSON, so the end reading must be set again after a restore.
     */
    public float tripStartKilometers;
    public float tripEndKilometers;
    public Date loadingStartTime;
    /**
     * Sent as travels_wait_time rather than under any loading tag, while drivingDuration goes to
     * travels_trip_time and hourworkDuration to travels_work_time.
     */
    public long loadingDuration;
    public float loadingKilometers;
    public Date drivingStartTime;
    public long drivingDuration;
    public float drivingKilometers;
    public Date hourworkStartTime;
    public long hourworkDuration;
    /**
     * Written unchanged to travels_travel_type and to the JSON; the TRAVELTYPE_ constants below
     * carry the same three values.
     */
    public int travelType; //0=vapaa, 1=tuottava, 2=tuntityö
    /**
     * toXml and toXmlFrontOnly send this in travels_customer, and toXmlRearOnly puts
     * customerIdRear in that same tag instead.
     */
    public String customerId; //etu
    public String customerIdRear; //taka
    public long tyonumeroId; //etu
    public long tyonumeroIdRear; //taka
    /**
     * Defaults to "0", and fromJSONObject also falls back to "0" when the key is missing. toXml
     * uses it both as the orderRow lookup key and as the fallback order number, and the
     * single-side builders send it as is.
     */
    public String orderId = "0"; //etu
    public String monttuId; //etu
    public String monttuIdRear; //taka
    /**
     * Stored and restored through the JSON, but none of the XML builders reads these flags, so the
     * caller decides between toXmlFrontOnly and toXmlRearOnly.
     */
    public boolean frontCargo;
    public boolean rearCargo;

    /* Lisätietoja */
    public static final int PURKUOSOITE_CONST_NULL = -1;
    /**
     * The XML builders emit travels_stop_location_id only when this differs from -1, the
     * PURKUOSOITE_CONST_NULL value. A freshly built object holds 0, which equals
     * PURKUOSOITE_CONST_KOHDISTAMATON, so it sends a tag with 0 unless the field is set to -1. It
     * is not stored in the JSON.
     */
    public long purkuosoiteId;
    public static final int PURKUOSOITE_CONST_KOHDISTAMATON = 0;
    public String comment;
    public String commentRear;
    /**
     * Appended straight after comment inside the CDATA of toXmlFrontOnly, and
     * commentKasisyottoRear is appended the same way in toXmlRearOnly; toXml sends comment alone.
     * No separator is added, so comment "A" and extra "B" give "AB", and a null part adds the text
     * null.
     */
    public String commentKasisyotto;
    public String commentKasisyottoRear;
    /**
     * Not written by toString, by any XML builder or by the JSON methods here.
     */
    public int productRowId=0;
    /**
     * Written to every XML form through String.valueOf, so an unset position is sent as 0.0;
     * neither coordinate is stored in the JSON.
     */
    public float stopLatitude;
    public float stopLongitude;
    public String monttuName; //etu
    public String monttuNameRear; //taka
    public String tyonumeroName; //etu
    public String tyonumeroNameRear; //taka
    public String customerName; //etu
    public String customerNameRear; //taka
    /**
     * Only toXml sends this, as travels_kuormakirja; the single-side builders and the JSON leave
     * it out.
     */
    public int kuormakirja=0;

    /* Suoritetut toimenpiteet */
    public double massAmountFront; //etu
    public double massAmountRear; //taka
    /**
     * Written as the front unit id through String.valueOf, so a null id is sent as the text null.
     */
    public String materiaaliId; //etu
    public String materiaaliIdVaunu; //taka
    public String cargomassType; //etu
    public String cargomassTypeRear; //taka
    public String materialNameFront; //materiaalinimi etu
    public String materialNameRear; //materiaalinimi taka
    /**
     * The constructor sets this to 0 and fromJSONObject sets it to 1, but every XML builder writes
     * the literal 1 in travels_kuormamaara and the JSON does not store it.
     */
    public double kuormamaara;

    /* Ajopäivän aikana laskettavat tiedot */
    public float tripPauseTime;
    public float tripWaitTime;
    /**
     * Sent as travels_unload_distance after multiplying by 1000 and truncating;
     * unloadBacksKilometers appears only in toString.
     */
    public float unloadKilometers;
    public float unloadBacksKilometers;

    /* Muutettavat tiedot */
    public CarType carType;
    /**
     * Appears only in toString; it is neither serialized to JSON nor sent in the XML.
     */
    public int carAxleCount;

    /* Lisäkilometrit ja tunnit */
    public float subKilometers;
    public float subTime;

    /**
     * Leaves every field without an initialiser at its default, so carType, tripStartTime and
     * tripEndTime are null. fromJSONObject fills carType and tripStartTime but not tripEndTime,
     * which the XML builders also format.
     */
    public ApeTripData() {

    }

    /**
     * Starts a new trip with the end time and end kilometres copied from the start, so the
     * reported trip distance stays 0 until they are updated. For example, a start reading of
     * 1200.0 gives (1200.0 - 1200.0) * 1000 = 0 metres. carType defaults to NUPPI4, and the extra,
     * load-count, wait and pause counters start at zero.
     */
    public ApeTripData(
            String cargobookID,
            String cargobookIDRear,
            Date tripStartTime,
            float tripStartKilometers,
            int carId,
            int driverId,
            int yid,
            int travelType
    ) {
        this.cargobookID = cargobookID;
        this.cargobookIDRear = cargobookIDRear;
        this.tripStartTime = tripStartTime;
        // Both fields now refer to the same Date object until one of them is reassigned, so
        // mutating that Date through either field changes both.
        this.tripEndTime = tripStartTime;
        this.tripStartKilometers = tripStartKilometers;
        this.tripEndKilometers = tripStartKilometers;
        this.carType = CarType.NUPPI4;
        this.carId = carId;
        this.driverId = driverId;
        this.yid = yid;
        this.travelType = travelType;

        this.subKilometers = 0;
        this.subTime = 0;
        this.kuormamaara = 0;

        this.tripWaitTime = 0;
        this.tripPauseTime = 0;
    }


    /**
     * Lists most fields, plus the cached carTypes array, on one line for logging; productRowId is
     * left out, and null strings print as null inside the quotes.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ApeTripData{");
        sb.append("carTypes=").append(carTypes == null ? "null" : Arrays.asList(carTypes).toString());
        sb.append(", cargobookID='").append(cargobookID).append('\'');
        sb.append(", cargobookIDRear='").append(cargobookIDRear).append('\'');
        sb.append(", carId=").append(carId);
        sb.append(", driverId=").append(driverId);
        sb.append(", yid=").append(yid);
        sb.append(", rowId='").append(rowId).append('\'');
        sb.append(", tripStartTime=").append(tripStartTime);
        sb.append(", tripEndTime=").append(tripEndTime);
        sb.append(", tripStartKilometers=").append(tripStartKilometers);
        sb.append(", tripEndKilometers=").append(tripEndKilometers);
        sb.append(", loadingStartTime=").append(loadingStartTime);
        sb.append(", loadingDuration=").append(loadingDuration);
        sb.append(", loadingKilometers=").append(loadingKilometers);
        sb.append(", drivingStartTime=").append(drivingStartTime);
        sb.append(", drivingDuration=").append(drivingDuration);
        sb.append(", drivingKilometers=").append(drivingKilometers);
        sb.append(", hourworkStartTime=").append(hourworkStartTime);
        sb.append(", hourworkDuration=").append(hourworkDuration);
        sb.append(", travelType=").append(travelType);
        sb.append(", customerId='").append(customerId).append('\'');
        sb.append(", customerIdRear='").append(customerIdRear).append('\'');
        sb.append(", customerName='").append(customerName).append('\'');
        sb.append(", customerNameRear='").append(customerNameRear).append('\'');
        sb.append(", tyonumeroId=").append(tyonumeroId);
        sb.append(", tyonumeroIdRear=").append(tyonumeroIdRear);
        sb.append(", tyonumeroName='").append(tyonumeroName).append('\'');
        sb.append(", tyonumeroNameRear='").append(tyonumeroNameRear).append('\'');
        sb.append(", materiaaliId='").append(materiaaliId).append('\'');
        sb.append(", materiaaliIdVaunu='").append(materiaaliIdVaunu).append('\'');
        sb.append(", massAmountFront=").append(massAmountFront);
        sb.append(", massAmountRear=").append(massAmountRear);
        sb.append(", cargomassType='").append(cargomassType).append('\'');
        sb.append(", cargomassTypeRear='").append(cargomassTypeRear).append('\'');
        sb.append(", materialNameFront='").append(materialNameFront).append('\'');
        sb.append(", materialNameRear='").append(materialNameRear).append('\'');
        sb.append(", tripPauseTime=").append(tripPauseTime);
        sb.append(", tripWaitTime=").append(tripWaitTime);
        sb.append(", unloadKilometers=").append(unloadKilometers);
        sb.append(", unloadBacksKilometers=").append(unloadBacksKilometers);
        sb.append(", purkuosoiteId=").append(purkuosoiteId);
        sb.append(", comment='").append(comment).append('\'');
        sb.append(", commentRear='").append(commentRear).append('\'');
        sb.append(", commentKasisyotto='").append(commentKasisyotto).append('\'');
        sb.append(", commentKasisyottoRear='").append(commentKasisyottoRear).append('\'');
        sb.append(", stopLatitude=").append(stopLatitude);
        sb.append(", stopLongitude=").append(stopLongitude);
        sb.append(", carType=").append(carType);
        sb.append(", carAxleCount=").append(carAxleCount);
        sb.append(", subKilometers=").append(subKilometers);
        sb.append(", subTime=").append(subTime);
        sb.append(", kuormamaara=").append(kuormamaara);
        sb.append(", frontCargo=").append(frontCargo);
        sb.append(", rearCargo=").append(rearCargo);
        sb.append(", kuormakirja=").append(kuormakirja);
        sb.append(", orderId='").append(orderId).append('\'');
        sb.append(", monttuId='").append(monttuId).append('\'');
        sb.append(", monttuIdRear='").append(monttuIdRear).append('\'');
        sb.append(", monttuName='").append(monttuName).append('\'');
        sb.append(", monttuNameRear='").append(monttuNameRear).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds the combined record for both loads as one rape_travels element with no XML
     * declaration. Kilometre values are turned into whole metres by multiplying by 1000 and
     * truncating toward zero, so start 100.25 and end 112.75 give 12.5 * 1000 = 12500. This is the
     * only builder that sends travels_kuormakirja, travels_generated_id and a looked-up order
     * number.
     */
    public String toXml() {
        // Becomes negative if the end reading is below the start reading, because the difference
        // is not clamped.
        int tripLen = (int)((tripEndKilometers-tripStartKilometers)*1000);
        int loadingLengt = (int)(loadingKilometers*1000);
        int drivingLen = (int)(drivingKilometers*1000);
        int unloadLen = (int)(unloadKilometers*1000);
        StringBuilder sb = new StringBuilder();

        sb.append("<rape_travels>");
        sb.append("<travels_vaakakirjat_pats_id>"); sb.append(cargobookID); sb.append("</travels_vaakakirjat_pats_id>");
        sb.append("<travels_start_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)); sb.append("</travels_start_time>");
        sb.append("<travels_stop_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)); sb.append("</travels_stop_time>");
        // All three builders write the same fixed values: sign status 0, origin OMA and own trip
        // 1.
        sb.append("<travels_sign_status>0</travels_sign_status>");
        sb.append("<travels_car_id>"); sb.append(String.valueOf(carId)); sb.append("</travels_car_id>");
        sb.append("<travels_origin>OMA</travels_origin>");
        sb.append("<travels_wait_time>"); sb.append(String.valueOf(loadingDuration)); sb.append("</travels_wait_time>");
        sb.append("<travels_trip_time>"); sb.append(String.valueOf(drivingDuration)); sb.append("</travels_trip_time>");
        sb.append("<travels_work_time>"); sb.append(String.valueOf(hourworkDuration)); sb.append("</travels_work_time>");
        sb.append("<travels_own_trip>"); sb.append("1"); sb.append("</travels_own_trip>");
        sb.append("<travels_travel_type>"); sb.append(String.valueOf(travelType)); sb.append("</travels_travel_type>");
        sb.append("<travels_drivers_id>"); sb.append(String.valueOf(driverId)); sb.append("</travels_drivers_id>");
        sb.append("<travels_trip_distance>"); sb.append(String.valueOf(tripLen)); sb.append("</travels_trip_distance>");
        sb.append("<travels_loading_distance>"); sb.append(String.valueOf(loadingLengt)); sb.append("</travels_loading_distance>");
        sb.append("<travels_driving_distance>"); sb.append(String.valueOf(drivingLen)); sb.append("</travels_driving_distance>");
        sb.append("<travels_unload_distance>"); sb.append(String.valueOf(unloadLen)); sb.append("</travels_unload_distance>");
        sb.append("<travels_dropped_mass_r>"); sb.append(String.valueOf(massAmountRear)); sb.append("</travels_dropped_mass_r>");
        sb.append("<travels_dropped_mass_f>"); sb.append(String.valueOf(massAmountFront)); sb.append("</travels_dropped_mass_f>");
        sb.append("<travels_dropped_mass_unit_f>"); sb.append(String.valueOf(materiaaliId)); sb.append("</travels_dropped_mass_unit_f>");
        sb.append("<travels_dropped_mass_unit_r>"); sb.append(String.valueOf(materiaaliIdVaunu)); sb.append("</travels_dropped_mass_unit_r>");
        sb.append("<travels_mass_type>"); sb.append(String.valueOf(cargomassType)); sb.append("</travels_mass_type>");
        sb.append("<travels_stop_latitude>"); sb.append(String.valueOf(stopLatitude)); sb.append("</travels_stop_latitude>");
        sb.append("<travels_stop_longitude>"); sb.append(String.valueOf(stopLongitude)); sb.append("</travels_stop_longitude>");
        // CDATA lets markup characters in the comment pass without being read as XML; a null
        // comment adds the text null.
        sb.append("<travels_comment><![CDATA[");  sb.append(comment); sb.append("]]>"); sb.append("</travels_comment>");
        // Sent as the enum ordinal, so reordering CarType changes the number that is sent.
        sb.append("<travels_car_type>"); sb.append(String.valueOf(carType.ordinal())); sb.append("</travels_car_type>");
        sb.append("<travels_extra_distance>"); sb.append(String.valueOf((int)(subKilometers*1000))); sb.append("</travels_extra_distance>");
        sb.append("<travels_extra_work_time>"); sb.append(String.valueOf((int)subTime)); sb.append("</travels_extra_work_time>");
        sb.append("<travels_customer>"); sb.append(String.valueOf(customerId)); sb.append("</travels_customer>");
        sb.append("<travels_tyonumerot_id>"); sb.append(String.valueOf(tyonumeroId)); sb.append("</travels_tyonumerot_id>");
        sb.append("<travels_kuormakirja>"); sb.append(String.valueOf(kuormakirja)); sb.append("</travels_kuormakirja>");
        sb.append("<travels_yid>"); sb.append(String.valueOf(yid)); sb.append("</travels_yid>");
        // Compared against the literal -1 rather than the PURKUOSOITE_CONST_NULL constant, which
        // holds the same value.
        if (purkuosoiteId!=-1)
        {
            sb.append("<travels_stop_location_id>");
            sb.append(String.valueOf(purkuosoiteId));
            sb.append("</travels_stop_location_id>");
        }
        sb.append("<travels_kuormamaara>1</travels_kuormamaara>");
        {
            //tuotetaan ordernumero
            Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?",new String[]{orderId});
            // Looks up the orderRow whose rowOrderId equals orderId and sends its rowOrderKey when
            // that is a non-empty string, otherwise orderId itself. Only the first matching row is
            // read. For example, orderId "0" with no matching row sends 0.
            if (c.moveToFirst())
            {
                // A SQL NULL key falls back to orderId, and the next branch handles a non-null but
                // empty key the same way.
                if (c.isNull(c.getColumnIndex("rowOrderKey")))
                {
                    sb.append("<travels_order_number>");
                    sb.append(orderId);
                    sb.append("</travels_order_number>");
                }
                else if (c.getString(c.getColumnIndex("rowOrderKey"))==null||c.getString(c.getColumnIndex("rowOrderKey")).isEmpty())
                {
                    sb.append("<travels_order_number>");
                    sb.append(orderId);
                    sb.append("</travels_order_number>");
                }
                else {
                    // The stored key takes the place of orderId in the output.
                    sb.append("<travels_order_number>");
                    sb.append(c.getString(c.getColumnIndex("rowOrderKey")));
                    sb.append("</travels_order_number>");
                }

            }
            else {
                // No orderRow has this id, so the raw orderId is sent.
                sb.append("<travels_order_number>");
                sb.append(orderId);
                sb.append("</travels_order_number>");
            }
            // Closed after every branch so the cursor does not stay open on the shared database.
            c.close();
        }
        sb.append("<travels_monttu_id>");
        sb.append(monttuId);
        sb.append("</travels_monttu_id>");
        sb.append("<travels_generated_id>");
        // rowId is not set by either constructor or by fromJSONObject, so it must be assigned
        // elsewhere, or the text null is sent.
        sb.append(rowId);
        sb.append("</travels_generated_id>");
        sb.append("<travels_worksite_name><![CDATA[");  sb.append(tyonumeroName); sb.append("]]>"); sb.append("</travels_worksite_name>");
        // The billing id comes from the current session in AppGlobals.Comm, so a session must
        // exist whenever any builder runs.
        sb.append("<travels_toimipiste>");  sb.append(AppGlobals.Comm.getSessionInfo().billingId); sb.append("</travels_toimipiste>");
        sb.append("</rape_travels>");
        return sb.toString();
    }


    /**
     * Builds a rape_travels record for the front load alone. Ids, customer, work number, site name
     * and mass type come from the front fields, and the rear mass and rear unit are fixed at 0.
     * The order number is orderId, without the orderRow lookup that toXml does, and
     * travels_kuormakirja and travels_generated_id are left out.
     */
    public String toXmlFrontOnly() {
        int tripLen = (int)((tripEndKilometers-tripStartKilometers)*1000);
        int loadingLengt = (int)(loadingKilometers*1000);
        int drivingLen = (int)(drivingKilometers*1000);
        int unloadLen = (int)(unloadKilometers*1000);
        StringBuilder sb = new StringBuilder();

        sb.append("<rape_travels>");
        sb.append("<travels_vaakakirjat_pats_id>"); sb.append(cargobookID); sb.append("</travels_vaakakirjat_pats_id>");
        sb.append("<travels_start_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)); sb.append("</travels_start_time>");
        sb.append("<travels_stop_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)); sb.append("</travels_stop_time>");
        sb.append("<travels_sign_status>0</travels_sign_status>");
        sb.append("<travels_car_id>"); sb.append(String.valueOf(carId)); sb.append("</travels_car_id>");
        sb.append("<travels_origin>OMA</travels_origin>");
        sb.append("<travels_wait_time>"); sb.append(String.valueOf(loadingDuration)); sb.append("</travels_wait_time>");
        sb.append("<travels_trip_time>"); sb.append(String.valueOf(drivingDuration)); sb.append("</travels_trip_time>");
        sb.append("<travels_work_time>"); sb.append(String.valueOf(hourworkDuration)); sb.append("</travels_work_time>");
        sb.append("<travels_own_trip>"); sb.append("1"); sb.append("</travels_own_trip>");
        sb.append("<travels_travel_type>"); sb.append(String.valueOf(travelType)); sb.append("</travels_travel_type>");
        sb.append("<travels_drivers_id>"); sb.append(String.valueOf(driverId)); sb.append("</travels_drivers_id>");
        sb.append("<travels_trip_distance>"); sb.append(String.valueOf(tripLen)); sb.append("</travels_trip_distance>");
        sb.append("<travels_loading_distance>"); sb.append(String.valueOf(loadingLengt)); sb.append("</travels_loading_distance>");
        sb.append("<travels_driving_distance>"); sb.append(String.valueOf(drivingLen)); sb.append("</travels_driving_distance>");
        sb.append("<travels_unload_distance>"); sb.append(String.valueOf(unloadLen)); sb.append("</travels_unload_distance>");
        sb.append("<travels_dropped_mass_r>0</travels_dropped_mass_r>");
        sb.append("<travels_dropped_mass_f>"); sb.append(String.valueOf(massAmountFront)); sb.append("</travels_dropped_mass_f>");
        // The front unit id is sent only when some front mass was recorded, and zero or negative
        // mass sends unit 0. For example, massAmountFront 12.0 sends materiaaliId, while 0.0 sends
        // 0.
        if (massAmountFront>0) {
            sb.append("<travels_dropped_mass_unit_f>"); sb.append(String.valueOf(materiaaliId)); sb.append("</travels_dropped_mass_unit_f>");
        }
        else {
            sb.append("<travels_dropped_mass_unit_f>0</travels_dropped_mass_unit_f>");
        }
        sb.append("<travels_dropped_mass_unit_r>0</travels_dropped_mass_unit_r>");
        sb.append("<travels_mass_type>"); sb.append(String.valueOf(cargomassType)); sb.append("</travels_mass_type>");
        sb.append("<travels_stop_latitude>"); sb.append(String.valueOf(stopLatitude)); sb.append("</travels_stop_latitude>");
        sb.append("<travels_stop_longitude>"); sb.append(String.valueOf(stopLongitude)); sb.append("</travels_stop_longitude>");
        sb.append("<travels_comment><![CDATA[");  sb.append(comment); sb.append(commentKasisyotto); sb.append("]]>"); sb.append("</travels_comment>");
        sb.append("<travels_car_type>"); sb.append(String.valueOf(carType.ordinal())); sb.append("</travels_car_type>");
        sb.append("<travels_extra_distance>"); sb.append(String.valueOf((int)(subKilometers*1000))); sb.append("</travels_extra_distance>");
        sb.append("<travels_extra_work_time>"); sb.append(String.valueOf((int)subTime)); sb.append("</travels_extra_work_time>");
        sb.append("<travels_customer>"); sb.append(String.valueOf(customerId)); sb.append("</travels_customer>");
        sb.append("<travels_tyonumerot_id>"); sb.append(String.valueOf(tyonumeroId)); sb.append("</travels_tyonumerot_id>");
        sb.append("<travels_yid>"); sb.append(String.valueOf(yid)); sb.append("</travels_yid>");
        sb.append("<travels_monttu_id>"); sb.append(monttuId); sb.append("</travels_monttu_id>");
        if (purkuosoiteId!=-1)
        {
            sb.append("<travels_stop_location_id>");
            sb.append(String.valueOf(purkuosoiteId));
            sb.append("</travels_stop_location_id>");
        }
        sb.append("<travels_kuormamaara>1</travels_kuormamaara>");
        // The raw orderId goes out here, with no orderRow lookup.
        sb.append("<travels_order_number>"); sb.append(orderId); sb.append("</travels_order_number>");
        sb.append("<travels_worksite_name><![CDATA[");  sb.append(tyonumeroName); sb.append("]]>"); sb.append("</travels_worksite_name>");
        sb.append("<travels_toimipiste>");  sb.append(AppGlobals.Comm.getSessionInfo().billingId); sb.append("</travels_toimipiste>");
        sb.append("</rape_travels>");

        return sb.toString();
    }

    /**
     * Builds a rape_travels record for the rear load alone, from cargobookIDRear, customerIdRear,
     * tyonumeroIdRear, tyonumeroNameRear, monttuIdRear, cargomassTypeRear and massAmountRear. The
     * front mass is fixed at 0. Times, kilometres, car, driver, comment, orderId and stop location
     * are the same values the front record uses.
     */
    public String toXmlRearOnly() {
        int tripLen = (int)((tripEndKilometers-tripStartKilometers)*1000);
        int loadingLengt = (int)(loadingKilometers*1000);
        int drivingLen = (int)(drivingKilometers*1000);
        int unloadLen = (int)(unloadKilometers*1000);
        StringBuilder sb = new StringBuilder();

        sb.append("<rape_travels>");
        sb.append("<travels_vaakakirjat_pats_id>"); sb.append(cargobookIDRear); sb.append("</travels_vaakakirjat_pats_id>");
        sb.append("<travels_start_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)); sb.append("</travels_start_time>");
        sb.append("<travels_stop_time>"); sb.append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)); sb.append("</travels_stop_time>");
        sb.append("<travels_sign_status>0</travels_sign_status>");
        sb.append("<travels_car_id>"); sb.append(String.valueOf(carId)); sb.append("</travels_car_id>");
        sb.append("<travels_origin>OMA</travels_origin>");
        sb.append("<travels_wait_time>"); sb.append(String.valueOf(loadingDuration)); sb.append("</travels_wait_time>");
        sb.append("<travels_trip_time>"); sb.append(String.valueOf(drivingDuration)); sb.append("</travels_trip_time>");
        sb.append("<travels_work_time>"); sb.append(String.valueOf(hourworkDuration)); sb.append("</travels_work_time>");
        sb.append("<travels_own_trip>"); sb.append("1"); sb.append("</travels_own_trip>");
        sb.append("<travels_travel_type>"); sb.append(String.valueOf(travelType)); sb.append("</travels_travel_type>");
        sb.append("<travels_drivers_id>"); sb.append(String.valueOf(driverId)); sb.append("</travels_drivers_id>");
        sb.append("<travels_trip_distance>"); sb.append(String.valueOf(tripLen)); sb.append("</travels_trip_distance>");
        sb.append("<travels_loading_distance>"); sb.append(String.valueOf(loadingLengt)); sb.append("</travels_loading_distance>");
        sb.append("<travels_driving_distance>"); sb.append(String.valueOf(drivingLen)); sb.append("</travels_driving_distance>");
        sb.append("<travels_unload_distance>"); sb.append(String.valueOf(unloadLen)); sb.append("</travels_unload_distance>");
        // The front mass is written before the rear mass here, the reverse of the other two
        // builders.
        sb.append("<travels_dropped_mass_f>0</travels_dropped_mass_f>");
        sb.append("<travels_dropped_mass_r>"); sb.append(String.valueOf(massAmountRear)); sb.append("</travels_dropped_mass_r>");
        // With rear mass above zero, both unit tags carry materiaaliIdVaunu. Otherwise only the
        // rear unit tag is written, as 0, and no front unit tag appears.
        if (massAmountRear>0) {
            sb.append("<travels_dropped_mass_unit_r>"); sb.append(String.valueOf(materiaaliIdVaunu)); sb.append("</travels_dropped_mass_unit_r>");
            sb.append("<travels_dropped_mass_unit_f>"); sb.append(String.valueOf(materiaaliIdVaunu)); sb.append("</travels_dropped_mass_unit_f>");
        }
        else {
            sb.append("<travels_dropped_mass_unit_r>0</travels_dropped_mass_unit_r>");
        }
        sb.append("<travels_mass_type>"); sb.append(String.valueOf(cargomassTypeRear)); sb.append("</travels_mass_type>");
        sb.append("<travels_stop_latitude>"); sb.append(String.valueOf(stopLatitude)); sb.append("</travels_stop_latitude>");
        sb.append("<travels_stop_longitude>"); sb.append(String.valueOf(stopLongitude)); sb.append("</travels_stop_longitude>");
        sb.append("<travels_comment><![CDATA[");  sb.append(comment); sb.append(commentKasisyottoRear); sb.append("]]>"); sb.append("</travels_comment>");
        sb.append("<travels_car_type>"); sb.append(String.valueOf(carType.ordinal())); sb.append("</travels_car_type>");
        sb.append("<travels_extra_distance>"); sb.append(String.valueOf((int)(subKilometers * 1000))); sb.append("</travels_extra_distance>");
        sb.append("<travels_extra_work_time>"); sb.append(String.valueOf((int)subTime)); sb.append("</travels_extra_work_time>");
        sb.append("<travels_customer>"); sb.append(String.valueOf(customerIdRear)); sb.append("</travels_customer>");
        sb.append("<travels_tyonumerot_id>"); sb.append(String.valueOf(tyonumeroIdRear)); sb.append("</travels_tyonumerot_id>");
        sb.append("<travels_yid>"); sb.append(String.valueOf(yid)); sb.append("</travels_yid>");
        if (purkuosoiteId!=-1)
        {
            sb.append("<travels_stop_location_id>");
            sb.append(String.valueOf(purkuosoiteId));
            sb.append("</travels_stop_location_id>");
        }
        sb.append("<travels_kuormamaara>1</travels_kuormamaara>");
        // Both loads share orderId, because there is no rear order id field.
        sb.append("<travels_order_number>"); sb.append(orderId); sb.append("</travels_order_number>");
        sb.append("<travels_monttu_id>");sb.append(monttuIdRear);sb.append("</travels_monttu_id>");
        sb.append("<travels_worksite_name><![CDATA[");  sb.append(tyonumeroNameRear); sb.append("]]>"); sb.append("</travels_worksite_name>");
        sb.append("<travels_toimipiste>");  sb.append(AppGlobals.Comm.getSessionInfo().billingId); sb.append("</travels_toimipiste>");
        sb.append("</rape_travels>");

        return sb.toString();
    }


    /**
     * Ajopäivän statusarvot.
     */
    public static final int STATE_KEEPCURRENT = -1;
    /**
     * The states are sequential codes 0 to 6, and STATE_KEEPCURRENT's -1 lies outside that range,
     * so it does not collide with any of them.
     */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_VACANT = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_WAITING = 3;
    public static final int STATE_DRIVING = 4;
    public static final int STATE_UNLOADING = 5;
    public static final int STATE_BREAK = 6;

    /**
     * Ajotyyppi.
     */
    public static final int TRAVELTYPE_VAPAA = 0;
    public static final int TRAVELTYPE_TUOTTAVA = 1;
    public static final int TRAVELTYPE_TUNTITYO = 2;

    /**
     * Ajopäivän tila JSONina.
     *
     * @return Ajopäivän tila rakenteena JSON
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Strings with an explicit null check are skipped when null, and the rest go straight to
        // put, which removes the key for a null value. fromJSONObject reads those absent keys back
        // as null through optString. Dates are stored as epoch milliseconds. tripStartTime and
        // carType must be non-null, or this method throws NullPointerException.
        JSONObject r = new JSONObject();

        // orderId is put without a null check, so a null value leaves the key absent and
        // fromJSONObject restores it as "0".
        r.put("orderId",orderId);
        if(cargobookID!=null) r.put("cargobookID", cargobookID);
        if(cargobookIDRear!=null) r.put("cargobookIDRear", cargobookIDRear);
        if(cargomassType!=null) r.put("cargomassType", cargomassType);
        if(cargomassTypeRear!=null) r.put("cargomassTypeRear", cargomassTypeRear);
        if(materialNameFront!=null) r.put("materialNameFront", materialNameFront);
        if(materialNameRear!=null) r.put("materialNameRear", materialNameRear);
        r.put("carId", carId);
        // Stored as the ordinal and mapped back through carTypes on read.
        r.put("carType", carType.ordinal());
        r.put("comment", comment);
        r.put("customerId", customerId);
        r.put("customerName", customerName);
        r.put("customerIdRear", customerIdRear);
        r.put("customerNameRear", customerNameRear);
        r.put("monttuName", monttuName);
        r.put("monttuNameRear", monttuNameRear);
        r.put("driverId", driverId);
        r.put("drivingDuration", drivingDuration);
        r.put("drivingKilometers", drivingKilometers);
        // Optional start times are written only when set, matching the has() checks in
        // fromJSONObject.
        if (drivingStartTime != null) r.put("drivingStartTime", drivingStartTime.getTime());
        r.put("massAmountFront", massAmountFront);
        r.put("massAmountRear", massAmountRear);
        r.put("materiaaliId", materiaaliId);
        r.put("materiaaliIdVaunu", materiaaliIdVaunu);
        r.put("travelType", travelType);
        r.put("tripStartKilometers", tripStartKilometers);
        // Unlike the other dates, tripStartTime has no null check.
        r.put("tripStartTime", tripStartTime.getTime());
        r.put("tyonumeroId", tyonumeroId);
        r.put("tyonumeroName", tyonumeroName);
        r.put("tyonumeroIdRear", tyonumeroIdRear);
        r.put("tyonumeroNameRear", tyonumeroNameRear);
        r.put("yid", yid);
        r.put("hourworkDuration", hourworkDuration);
        if (hourworkStartTime != null)
        r.put("hourworkStartTime", hourworkStartTime.getTime());
        r.put("loadingDuration", loadingDuration);
        r.put("loadingKilometers", loadingKilometers);
        if (loadingStartTime != null)
        r.put("loadingStartTime", loadingStartTime.getTime());
        r.put("tripPauseTime", tripPauseTime);
        r.put("tripWaitTime", tripWaitTime);
        r.put("frontCargo", frontCargo);
        r.put("rearCargo", rearCargo);
        r.put("monttuId", monttuId);
        r.put("monttuIdRear", monttuIdRear);

        return r;
    }

    /**
     * Ajopäivän tila JSONista.
     *
     * @param json Ajopäivän tila rakenteena JSON
     */
    @Override
    public void fromJSONObject(JSONObject json) throws JSONException {
        // Restores the fields written by toJSONObject onto this existing instance. Keys read with
        // getInt, getLong, getDouble or getBoolean are required, and a missing one throws
        // JSONException after the fields above it have already changed. Strings guarded by has()
        // keep their previous value when the key is absent, while those read with optString(...,
        // null) become null.
        if(json.has("orderId")) orderId =json.getString("orderId");
        else orderId = "0";
        if(json.has("cargobookID")) cargobookID = json.getString("cargobookID");
        if(json.has("cargobookIDRear")) cargobookIDRear = json.getString("cargobookIDRear");
        if(json.has("cargomassType")) cargomassType = json.getString("cargomassType");
        if(json.has("cargomassTypeRear")) cargomassTypeRear = json.getString("cargomassTypeRear");
        if(json.has("materialNameFront")) materialNameFront = json.getString("materialNameFront");
        if(json.has("materialNameRear")) materialNameRear = json.getString("materialNameRear");
        carId = json.getInt("carId");
        // An ordinal at or beyond carTypes.length throws ArrayIndexOutOfBoundsException here
        // instead of JSONException.
        carType = carTypes[json.getInt("carType")];
        comment = json.optString("comment", null);
        customerId = json.optString("customerId", null);
        if(json.has("customerName")) customerName = json.getString("customerName");
        customerIdRear = json.optString("customerIdRear", null);
        if(json.has("customerNameRear")) customerNameRear = json.getString("customerNameRear");
        if(json.has("monttuName")) monttuName = json.getString("monttuName");
        if(json.has("monttuNameRear")) monttuNameRear = json.getString("monttuNameRear");
        driverId = json.getInt("driverId");
        drivingDuration = json.getLong("drivingDuration");
        // The JSON double is narrowed back to float, and a value such as 12.5 comes back exactly.
        drivingKilometers = (float) json.getDouble("drivingKilometers");
        if (json.has("drivingStartTime"))
        drivingStartTime = new Date(json.getLong("drivingStartTime"));
        massAmountFront = json.getDouble("massAmountFront");
        massAmountRear = json.getDouble("massAmountRear");
        materiaaliId = json.optString("materiaaliId", null);
        materiaaliIdVaunu = json.optString("materiaaliIdVaunu", null);
        travelType = json.getInt("travelType");
        tripStartKilometers = (float) json.getDouble("tripStartKilometers");
        // A fresh Date is built here, and tripEndTime is left untouched, so a restored trip keeps
        // whatever end time this instance already held.
        tripStartTime = new Date(json.getLong("tripStartTime"));
        tyonumeroId = json.getLong("tyonumeroId");
        if(json.has("tyonumeroName")) tyonumeroName = json.getString("tyonumeroName");
        tyonumeroIdRear = json.getLong("tyonumeroIdRear");
        if(json.has("tyonumeroNameRear")) tyonumeroNameRear = json.getString("tyonumeroNameRear");
        yid = json.getInt("yid");
        hourworkDuration = json.getLong("hourworkDuration");
        if (json.has("hourworkStartTime"))
        hourworkStartTime = new Date(json.getLong("hourworkStartTime"));
        // Not read from the JSON: a restore always sets 1, the same value the XML builders send.
        kuormamaara = 1;
        loadingDuration = json.getLong("loadingDuration");
        loadingKilometers = (float) json.getDouble("loadingKilometers");
        if (json.has("loadingStartTime"))
        loadingStartTime = new Date(json.getLong("loadingStartTime"));
        tripPauseTime = (float) json.getDouble("tripPauseTime");
        tripWaitTime = (float) json.getDouble("tripWaitTime");
        // Both cargo flags are required keys, and a missing one throws JSONException.
        frontCargo = json.getBoolean("frontCargo");
        rearCargo = json.getBoolean("rearCargo");
        // A missing monttu id becomes null, and toXml then writes the text null in
        // travels_monttu_id.
        monttuId = json.optString("monttuId", null);
        monttuIdRear = json.optString("monttuIdRear", null);
    }
}
