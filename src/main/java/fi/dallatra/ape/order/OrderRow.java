/*
 * Holds one delivery order as a Serializable record of strings, ints, two doubles, a Date and a
 * list of OrderProduct lines, with a getter and setter per field. A row is built either by one of
 * the two constructors or by loadFromDB. loadFromDB reads a single matching row of the orderRow
 * table through the app's shared database, then fills the product list by calling
 * OrderProduct.loadFromDB with the same order number. toXML turns a row, products first, into one
 * taskset document returned as a String. That document mixes field values, session data read at
 * call time and fixed literals. Only the no-arg constructor guarantees non-null fields, and toXML
 * depends on rowProducts being non-null.
 */
package fi.dallatra.ape.order;

import android.database.Cursor;
import android.text.TextUtils;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializing an instance also writes the Date and every OrderProduct held in rowProducts, so
 * OrderProduct has to be serializable as well or writing fails with NotSerializableException.
 */
public class OrderRow implements Serializable {

    /**
     * Single-letter status codes kept as public constants; nothing in this class compares
     * rowStatus with them or limits it to these values, since setRowstatus and loadFromDB store
     * any string.
     */
    public static final String ORDER_STATE_SENT_TO_CAR = "O";
    public static final String ORDER_STATE_IN_CAR = "W";
    public static final String ORDER_STATE_REJECTED = "Z";
    public static final String ORDER_STATE_ACCEPTED = "A";
    public static final String ORDER_STATE_LOADING = "L";
    public static final String ORDER_STATE_NEW_CLIENT = "U";
    public static final String ORDER_STATE_NEW_CLIENT2 = "N";
    public static final String ORDER_STATE_BILLING = "T";
    public static final String ORDER_STATE_UNLOADING = "D";
    public static final String ORDER_STATE_FINISHED = "E";

    /**
     * The key and the numeric id together select a row in loadFromDB, whose query must match both
     * rowOrderId and rowOrderKey.
     */
    private String rowOrderKey;
    private int rowOrderId;
    private int rowCustomer;
    private String rowCustomerName;
    private String rowOrderer;
    private String rowPhoneNumber;
    private String rowBillingAddress;
    private String rowBillingAddress2;
    private String rowStatus;
    /**
     * Starts as the construction time; loadFromDB replaces it with the parsed column value, or
     * with the load time when parsing fails, and toXML does not read this field.
     */
    private Date rowDeliveryTime;
    private int rowWorksiteId;
    private String rowWorksiteName;
    private String rowDeliveryAddress;
    private String rowDeliveryAddress2;
    /**
     * Coordinates default to 0.0 in the no-arg constructor, so a zero pair cannot be told apart
     * from a position that was never set.
     */
    private double rowDeliveryLat;
    private double rowDeliveryLon;
    private String rowReferenceNumber;
    private String rowDriverNumber;
    private String rowInfo;
    private String rowNote;
    private String rowPickUpAddress;
    private String rowGoods;
    /**
     * The getter hands out this same list object, so a caller that adds to it changes this row;
     * setRowProducts and the full constructor keep the reference they are given without copying
     * it.
     */
    private ArrayList<OrderProduct> rowProducts;

    public String getCommentDriver() {
        return commentDriver;
    }

    public void setCommentDriver(String commentDriver) {
        this.commentDriver = commentDriver;
    }

    /**
     * No column is read for this field in loadFromDB, so a loaded row keeps the empty string from
     * the no-arg constructor until setCommentDriver is called; toXML writes it, encoded, as the
     * RiviInfo element.
     */
    private String commentDriver;

    public Date getRowDeliveryTime() {
        return rowDeliveryTime;
    }

    public void setRowDeliveryTime(Date rowDeliveryTime) {
        this.rowDeliveryTime = rowDeliveryTime;
    }

    public String getRowOrderKey() {
        return rowOrderKey;
    }

    public void setRowOrderKey(String rowOrderKey) {
        this.rowOrderKey = rowOrderKey;
    }

    public int getRoworderid() {
        return rowOrderId;
    }

    public void setRoworderid(int roworderid) {
        this.rowOrderId = roworderid;
    }

    public int getRowcustomer() {
        return rowCustomer;
    }

    public void setRowcustomer(int rowcustomer) {
        this.rowCustomer = rowcustomer;
    }

    public String getRowcustomername() {
        return rowCustomerName;
    }

    public void setRowcustomername(String rowcustomername) {
        this.rowCustomerName = rowcustomername;
    }

    public String getRoworderer() {
        return rowOrderer;
    }

    public void setRoworderer(String roworderer) {
        this.rowOrderer = roworderer;
    }

    public String getRowphonenumber() {
        return rowPhoneNumber;
    }

    public void setRowphonenumber(String rowphonenumber) {
        this.rowPhoneNumber = rowphonenumber;
    }

    public String getRowbillingaddress() {
        return rowBillingAddress;
    }

    public void setRowbillingaddress(String rowbillingaddress) {
        this.rowBillingAddress = rowbillingaddress;
    }

    public String getRowbillingaddress2() {
        return rowBillingAddress2;
    }

    public void setRowbillingaddress2(String rowbillingaddress2) {
        this.rowBillingAddress2 = rowbillingaddress2;
    }

    public String getRowstatus() {
        return rowStatus;
    }

    public void setRowstatus(String rowstatus) {
        this.rowStatus = rowstatus;
    }

    public int getRowworksiteid() {
        return rowWorksiteId;
    }

    public void setRowworksiteid(int rowWorksiteId) {
        this.rowWorksiteId = rowWorksiteId;
    }

    public String getRowworksitename() {
        return rowWorksiteName;
    }

    public void setRowworksitename(String rowworksitename) {
        this.rowWorksiteName = rowworksitename;
    }

    public String getRowdeliveryaddress() {
        return rowDeliveryAddress;
    }

    public void setRowdeliveryaddress(String rowdeliveryaddress) {
        this.rowDeliveryAddress = rowdeliveryaddress;
    }

    public String getRowdeliveryaddress2() {
        return rowDeliveryAddress2;
    }

    public void setRowdeliveryaddress2(String rowdeliveryaddress2) {
        this.rowDeliveryAddress2 = rowdeliveryaddress2;
    }

    public double getRowdeliverylat() {
        return rowDeliveryLat;
    }

    public void setRowdeliverylat(double rowdeliverylat) {
        this.rowDeliveryLat = rowdeliverylat;
    }

    public double getRowdeliverylon() {
        return rowDeliveryLon;
    }

    public void setRowdeliverylon(double rowdeliverylon) {
        this.rowDeliveryLon = rowdeliverylon;
    }

    public String getRowreferencenumber() {
        return rowReferenceNumber;
    }

    public void setRowreferencenumber(String rowreferencenumber) {
        this.rowReferenceNumber = rowreferencenumber;
    }

    public String getRowdrivernumber() {
        return rowDriverNumber;
    }

    public void setRowdrivernumber(String rowdrivernumber) {
        this.rowDriverNumber = rowdrivernumber;
    }

    public String getRowinfo() {
        return rowInfo;
    }

    public void setRowinfo(String rowinfo) {
        this.rowInfo = rowinfo;
    }

    public String getRownote() {
        return rowNote;
    }

    public void setRownote(String rownote) {
        this.rowNote = rownote;
    }

    public String getRowpickupaddress() {
        return rowPickUpAddress;
    }

    public void setRowpickupaddress(String rowpickupaddress) {
        this.rowPickUpAddress = rowpickupaddress;
    }

    public String getRowgoods() {
        return rowGoods;
    }

    public void setRowgoods(String rowgoods) {
        this.rowGoods = rowgoods;
    }

    public ArrayList<OrderProduct> getRowProducts() {
        return rowProducts;
    }

    public void setRowProducts(ArrayList<OrderProduct> rowProducts) {
        this.rowProducts = rowProducts;
    }

    /**
     * Lists every field except commentDriver; rowProducts is expanded through ArrayList's
     * formatting, which calls each OrderProduct's own toString.
     */
    @Override
    public String toString() {
        return "OrderRow{" +
                "rowOrderKey='" + rowOrderKey + '\'' +
                ", rowOrderId=" + rowOrderId +
                ", rowCustomer=" + rowCustomer +
                ", rowCustomerName='" + rowCustomerName + '\'' +
                ", rowOrderer='" + rowOrderer + '\'' +
                ", rowPhoneNumber='" + rowPhoneNumber + '\'' +
                ", rowBillingAddress='" + rowBillingAddress + '\'' +
                ", rowBillingAddress2='" + rowBillingAddress2 + '\'' +
                ", rowStatus='" + rowStatus + '\'' +
                ", rowDeliveryTime=" + rowDeliveryTime +
                ", rowWorksiteId=" + rowWorksiteId +
                ", rowWorksiteName='" + rowWorksiteName + '\'' +
                ", rowDeliveryAddress='" + rowDeliveryAddress + '\'' +
                ", rowDeliveryAddress2='" + rowDeliveryAddress2 + '\'' +
                ", rowDeliveryLat=" + rowDeliveryLat +
                ", rowDeliveryLon=" + rowDeliveryLon +
                ", rowReferenceNumber='" + rowReferenceNumber + '\'' +
                ", rowDriverNumber='" + rowDriverNumber + '\'' +
                ", rowInfo='" + rowInfo + '\'' +
                ", rowNote='" + rowNote + '\'' +
                ", rowPickUpAddress='" + rowPickUpAddress + '\'' +
                ", rowGoods='" + rowGoods + '\'' +
                ", rowProducts=" + rowProducts +
                '}';
    }

    /**
     * Gives every String field "" and rowProducts an empty list, so no field of a fresh row is
     * null; ints and coordinates start at zero.
     */
    public OrderRow() {
        rowOrderKey = "";
        rowOrderId = 0;
        rowCustomer = 0;
        rowCustomerName = "";
        rowOrderer = "";
        rowPhoneNumber = "";
        rowBillingAddress = "";
        rowBillingAddress2 = "";
        rowStatus = "";
        // Takes the clock time at the moment the object is built; loadFromDB overwrites it for
        // loaded rows.
        rowDeliveryTime = new Date();
        rowWorksiteId = 0;
        rowWorksiteName = "";
        rowDeliveryAddress = "";
        rowDeliveryAddress2 = "";
        rowDeliveryLat = 0.0;
        rowDeliveryLon = 0.0;
        rowReferenceNumber = "";
        rowDriverNumber = "";
        rowInfo = "";
        rowNote = "";
        rowPickUpAddress = "";
        rowGoods = "";
        rowProducts = new ArrayList<OrderProduct>();
        commentDriver = "";
    }

    /**
     * Stores each argument as given, with no null checks and no copy of the Date or the product
     * list, so nulls passed here reach toString and toXML unchanged, and a null rowProducts makes
     * toXML fail at its first loop.
     */
    public OrderRow(String rowOrderKey, int rowOrderId, int rowCustomer, String rowCustomerName, String rowOrderer, String rowPhoneNumber, String rowBillingAddress, String rowBillingAddress2, String rowStatus, Date rowDeliveryTime, int rowWorksiteId, String rowWorksiteName, String rowDeliveryAddress, String rowDeliveryAddress2, double rowDeliveryLat, double rowDeliveryLon, String rowReferenceNumber, String rowDriverNumber, String rowInfo, String rowNote, String rowPickUpAddress, String rowGoods, ArrayList<OrderProduct> rowProducts, String commentDriver) {
        this.rowOrderKey = rowOrderKey;
        this.rowOrderId = rowOrderId;
        this.rowCustomer = rowCustomer;
        this.rowCustomerName = rowCustomerName;
        this.rowOrderer = rowOrderer;
        this.rowPhoneNumber = rowPhoneNumber;
        this.rowBillingAddress = rowBillingAddress;
        this.rowBillingAddress2 = rowBillingAddress2;
        this.rowStatus = rowStatus;
        this.rowDeliveryTime = rowDeliveryTime;
        this.rowWorksiteId = rowWorksiteId;
        this.rowWorksiteName = rowWorksiteName;
        this.rowDeliveryAddress = rowDeliveryAddress;
        this.rowDeliveryAddress2 = rowDeliveryAddress2;
        this.rowDeliveryLat = rowDeliveryLat;
        this.rowDeliveryLon = rowDeliveryLon;
        this.rowReferenceNumber = rowReferenceNumber;
        this.rowDriverNumber = rowDriverNumber;
        this.rowInfo = rowInfo;
        this.rowNote = rowNote;
        this.rowPickUpAddress = rowPickUpAddress;
        this.rowGoods = rowGoods;
        this.rowProducts = rowProducts;
        this.commentDriver = commentDriver;

    }

    /**
     * Looks up one order by id and key, both bound as string parameters, and returns null when
     * nothing matches. If several rows match, only the first one the cursor yields is read.
     */
    public static OrderRow loadFromDB(String orderNo, String orderKey) {
        OrderRow row = new OrderRow();
        // SELECT * fetches every column and each field below is read by column name, so column
        // order does not matter, but a renamed column makes getColumnIndex return -1.
        Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=? AND rowOrderKey=?", new String[] {orderNo, orderKey });
        // On an empty cursor moveToFirst returns false and leaves the position before the first
        // row, which does no harm because the count check returns before any read.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        // A column holding SQL NULL comes back from getString as null and replaces the "" default,
        // so a loaded row can carry null fields that the no-arg constructor never produces.
        row.rowOrderKey = cursor.getString(cursor.getColumnIndex("rowOrderKey"));
        row.rowOrderId = cursor.getInt(cursor.getColumnIndex("rowOrderId"));
        row.rowCustomer = cursor.getInt(cursor.getColumnIndex("rowCustomer"));
        row.rowCustomerName = cursor.getString(cursor.getColumnIndex("rowCustomerName"));
        row.rowOrderer = cursor.getString(cursor.getColumnIndex("rowOrderer"));
        row.rowPhoneNumber = cursor.getString(cursor.getColumnIndex("rowPhoneNumber"));
        row.rowBillingAddress = cursor.getString(cursor.getColumnIndex("rowBillingAddress"));
        row.rowBillingAddress2 = cursor.getString(cursor.getColumnIndex("rowBillingAddress2"));
        row.rowStatus = cursor.getString(cursor.getColumnIndex("rowStatus"));
        // The column text is parsed with ApeFormat's SQL date-time format, the same formatter
        // toXML uses to write its time element.
        try {
            row.rowDeliveryTime = ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("rowDeliveryTime")));
        } catch (ParseException e) {
            // A malformed date does not stop the load: the delivery time becomes the current time
            // and the stack trace is printed.
            row.rowDeliveryTime = new Date();
            e.printStackTrace();
        }
        row.rowWorksiteId = cursor.getInt(cursor.getColumnIndex("rowWorksiteId"));
        row.rowWorksiteName = cursor.getString(cursor.getColumnIndex("rowWorksiteName"));
        row.rowDeliveryAddress = cursor.getString(cursor.getColumnIndex("rowDeliveryAddress"));
        row.rowDeliveryAddress2 = cursor.getString(cursor.getColumnIndex("rowDeliveryAddress2"));
        row.rowDeliveryLat = cursor.getDouble(cursor.getColumnIndex("rowDeliveryLat"));
        row.rowDeliveryLon = cursor.getDouble(cursor.getColumnIndex("rowDeliveryLon"));
        row.rowReferenceNumber = cursor.getString(cursor.getColumnIndex("rowReferenceNumber"));
        row.rowDriverNumber = cursor.getString(cursor.getColumnIndex("rowDriverNumber"));
        row.rowInfo = cursor.getString(cursor.getColumnIndex("rowInfo"));
        row.rowNote = cursor.getString(cursor.getColumnIndex("rowNote"));
        row.rowPickUpAddress = cursor.getString(cursor.getColumnIndex("rowPickUpAddress"));
        row.rowGoods = cursor.getString(cursor.getColumnIndex("rowGoods"));
        // Products are loaded by order number and the literal true only; the key is not passed,
        // and this cursor stays open during that load and is closed right after it.
        row.rowProducts = OrderProduct.loadFromDB(orderNo, true);
        cursor.close();
        return row;
    }

    /**
     * Builds the whole document by string concatenation at call time. The result holds two tasks:
     * the first carries the product XML, then forms typed 250, 240 and 200, and the second carries
     * only header literals. Text fields go through TextUtils.htmlEncode, which escapes markup
     * characters, so a customer name "A & B" is written as "A &amp; B". Int fields are
     * concatenated as plain decimal digits.
     */
    public String toXML() {
        // Products are appended in list order ahead of the first form; an empty list yields an
        // empty string, so the forms follow the header directly.
        String products = "";
        // rowProducts must be non-null here. The no-arg constructor supplies an empty list, but
        // the full constructor and setRowProducts accept null.
        for (int i = 0; i < rowProducts.size(); i++) {
            products += rowProducts.get(i).toXML();
        }
        // Fields wrapped in String.valueOf render a null as the text "null", which is then
        // encoded; customer name, orderer, reference number and commentDriver go to htmlEncode
        // without that wrapping. One element is the current time in the SQL date-time format, and
        // the session car number is read twice, once after a V in serialno, so two calls can
        // return different text for the same row. Header ids, codes and several element values are
        // fixed literals, not row data. The declaration names ISO-8859-1, but the result is a
        // String, so whatever writes it out has to use that charset.
        return  "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" +
                "<taskset xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNameSpaceSchemaLocation=\"acspsrv.xsd\">\n" +
                "<task>\n" +
                "<target>\n" +
                "<serialno>V"+AppGlobals.Comm.getSessionInfo().carNumber+"</serialno>\n" +
                "</target>\n" +
                "<command>\n" +
                "<id>96277</id>\n" +
                "<taskcode>7900</taskcode>\n" +
                "<version>1</version>\n" +
                "<priority>1</priority>\n" +
                "<expires>20180425T135830Z</expires>\n" +
                "<debuglevel>105</debuglevel>\n" +
                    products +
                "<form>\n" +
                "<type>250</type>\n" +
                "<element>\n" +
                    "<name>Avain</name>\n" +
                    "<value>"+getRowOrderKey()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TilausNro</name>\n" +
                    "<value>"+getRoworderid()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsiakasNro</name>\n" +
                    "<value>"+getRowcustomer()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsNayttoNimi</name>\n" +
                    "<value>"+ TextUtils.htmlEncode(getRowcustomername())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Tilaaja</name>\n" +
                    "<value>"+TextUtils.htmlEncode(getRoworderer())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>PuhNro</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowphonenumber()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>LaskutusOs1</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowbillingaddress()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>LaskutusOs2</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowbillingaddress2()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Status</name>\n" +
                    "<value>N</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TilattuToimitusAika</name>\n" +
                    "<value>" + ApeFormat.sqlDateTimeFormat().format(new Date())+ "</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaNro</name>\n" +
                    "<value>"+getRowworksiteid()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaNimi</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowworksitename()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusOs1</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowdeliveryaddress()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusOs2</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowdeliveryaddress2()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusLat</name>\n" +
                    "<value>00000000</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusLon</name>\n" +
                    "<value>00000000</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Viite</name>\n" +
                    "<value>"+TextUtils.htmlEncode(getRowreferencenumber())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AutoilijanNro</name>\n" +
                    "<value>"+AppGlobals.Comm.getSessionInfo().carNumber+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TuntiPyor</name>\n" +
                    "<value>0</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsiakasEdit</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>InfoEdit</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Inforivi</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>RiviInfo</name>\n" +
                    "<value>"+TextUtils.htmlEncode(getCommentDriver())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Muistilappu</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>NoutoOsoite</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Tavara</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "</form>\n" +
                "<form>\n" +
                    "<type>240</type>\n" +
                    "<element>\n" +
                    "<name>AsiakasNro</name>\n" +
                    "<value>"+getRowcustomer()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsiakkaanNimi</name>\n" +
                    "<value>"+TextUtils.htmlEncode(getRowcustomername())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>LaskutusOs1</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowbillingaddress()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>LaskutusOs2</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowbillingaddress2()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsNayttoNimi</name>\n" +
                    "<value>"+TextUtils.htmlEncode(getRowcustomername())+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>Luotto</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "</form>\n" +
                    "<form>\n" +
                    "<type>200</type>\n" +
                    "<element>\n" +
                    "<name>TyomaaNumero</name>\n" +
                    "<value>"+getRowworksiteid()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaNimi</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowworksitename()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>AsiakasNro</name>\n" +
                    "<value>"+getRowcustomer()+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusOs1</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowdeliveryaddress()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>ToimitusOs2</name>\n" +
                    "<value>"+TextUtils.htmlEncode(String.valueOf(getRowdeliveryaddress2()))+"</value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaLat</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaLon</name>\n" +
                    "<value></value>\n" +
                    "</element>\n" +
                    "<element>\n" +
                    "<name>TyomaaNumero2</name>\n" +
                    "<value>1</value>\n" +
                    "</element>\n" +
                    "</form>\n" +
                "</command>\n" +
                "</task>\n" +
                "<task>\n" +
                "<target>\n" +
                "<serialno>3470</serialno>\n" +
                "</target>\n" +
                "<command>\n" +
                "<id>96278</id>\n" +
                "<taskcode>7900</taskcode>\n" +
                "<version>1</version>\n" +
                "<priority>1</priority>\n" +
                "<expires>20180425T135830Z</expires>\n" +
                "<debuglevel>105</debuglevel>\n" +
                "</command>\n" +
                "</task>\n" +
                "</taskset>\n";
    }

}
