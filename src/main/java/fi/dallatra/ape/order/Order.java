/*
 * Holds one order's header data in public fields that callers fill and read directly, and resolves
 * the customer name from the local database. setOrderTexts reads customerId and writes
 * customerName, so customerId must be set before it is called. The two nested enums pair each
 * constant with a fixed display string, and toString dumps every field for logging.
 */
package fi.dallatra.ape.order;

import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;

import java.util.Date;

/**
 * Has no constructor, so every field starts at the Java default (null, 0 or 0.0), except
 * pickupPitName.
 */
public class Order {
    // Tilauksen perustiedot

    public String carRegNumber;
    public int orderNumber;
    public String type;
    public Date date;
    public String creator;
    public String customerId;
    public String customerName;
    public int siteNumber;
    public String siteName;

    public String typeUnit;
    public double amount;
    public int brandId;
    public String brandName;

    public Date deliveryDateStart;
    public Date deliveryDateEnd;
    public String driveModeType;
    public String comment;

    public String target;

    public int pickupPit;
    public String carTypes;

    public String latitude;
    public String longitude;

    /**
     * Defaults to an empty string rather than null, unlike the other String fields.
     */
    public String pickupPitName = "";
    public int toimipiste;

    /**
     * Each constant carries a fixed label in displayName, so code can show the label without a
     * separate lookup.
     */
    public enum OrderType {
        SINGLE("Yksittäinen ajo"),
        DAY("Päivä"),
        SET("Määritellyn ajan");

        public final String displayName;

        OrderType(String displayName) {
            this.displayName = displayName;
        }
    }

    public enum DriveType {
        HOUR("Tuntityöajo"),
        CONTRACT("Urakka-ajo"),
        CARGOBOOK("Kuormakirja"),

        ;

        public final String displayName;

        DriveType(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Dynaamiset asiakastietojen haku
     */
    public void setOrderTexts() {
        Cursor cs;
        // The customer id is passed as a bound query parameter, so its value is never spliced into
        // the SQL text.
        cs = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_omatAsiakkaat WHERE id=?", new String[]{String.valueOf(this.customerId)});
        cs.moveToFirst();

        // When no customer row matches, the name becomes "?" instead of staying null, so later
        // display code always has a string; when several rows match, the first one wins.
        if (cs.getCount() > 0) {
            this.customerName = cs.getString(cs.getColumnIndex("nimi"));
        } else {
            this.customerName = "?";
        }
        // The cursor is closed on both branches, after customerName has been read.
        cs.close();
    }

    @Override
    public String toString() {
        return "Order{" +
                "carRegNumber='" + carRegNumber + '\'' +
                ", orderNumber=" + orderNumber +
                ", type='" + type + '\'' +
                ", date=" + date +
                ", creator='" + creator + '\'' +
                ", customerId='" + customerId + '\'' +
                ", customerName='" + customerName + '\'' +
                ", siteNumber=" + siteNumber +
                ", siteName='" + siteName + '\'' +
                ", typeUnit='" + typeUnit + '\'' +
                ", amount=" + amount +
                ", brandId=" + brandId +
                ", brandName='" + brandName + '\'' +
                ", deliveryDateStart=" + deliveryDateStart +
                ", deliveryDateEnd=" + deliveryDateEnd +
                ", driveModeType='" + driveModeType + '\'' +
                ", comment='" + comment + '\'' +
                ", target='" + target + '\'' +
                ", pickupPit=" + pickupPit +
                ", carTypes='" + carTypes + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", pickupPitName='" + pickupPitName + '\'' +
                ", toimipiste=" + toimipiste +
                '}';
    }
}
