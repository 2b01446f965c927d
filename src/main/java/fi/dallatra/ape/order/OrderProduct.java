/*
 * Holds one order row (product, amounts, pile, pricing, receipt) as a Serializable value object,
 * and moves it between the local orderProducts table and an XML form. loadFromDB builds a list of
 * these from the rows of one order and can skip hourly rows. toXML writes the fields as a flat
 * list of name/value elements inside a form element. getOrderKeytoString looks up a key in a
 * separate orderRow table by this object's orderId. The rest of the class is plain getters and
 * setters over private fields.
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

/*
 * Defines order product and handles operations with the product data.
 * */
public class OrderProduct implements Serializable {

    // Order product states to the database field orderStatus
    public static final String ORDER_PRODUCT_STATE_NEW = "A";
    public static final String ORDER_PRODUCT_STATE_LOADING = "L";
    public static final String ORDER_PRODUCT_STATE_UNLOADING = "D";

    // Order properties

    private String orderKey;
    /**
     * orderId identifies the parent order; order_row_id identifies this row within it, and both
     * are written to the XML.
     */
    private int orderId;
    private int order_row_id;
    private String orderType;
    private String orderProduct;
    private int orderDrivingProduct;
    private String orderUnit;
    private double orderAmount;
    private double orderDeliveryAmount;
    private String orderPileId;
    private String orderStatus;
    private String orderProductName;
    private String orderTakingArea;
    private String orderReceipt;
    /**
     * orderScaleDate is the only date that loadFromDB reads from the database; orderStartTime and
     * orderEndTime are always set to the current time on load.
     */
    private Date orderScaleDate;
    private double orderPrice;
    private int orderPriceAmount;
    private String orderUnitPrice;
    private double orderDiscount;
    private Date orderStartTime, orderEndTime;

    // Getters / setters

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String order_key) {
        this.orderKey = order_key;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getOrder_row_id() {
        return order_row_id;
    }

    public void setOrderRowId(int orderRowId) {
        this.order_row_id = orderRowId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String order_type) {
        this.orderType = order_type;
    }

    public String getOrderProduct() {
        return orderProduct;
    }

    public void setOrderProduct(String order_product) {
        this.orderProduct = order_product;
    }

    public int getOrderDrivingProduct() {
        return orderDrivingProduct;
    }

    public void setOrderDrivingProduct(int orderDrivingProduct) {
        this.orderDrivingProduct = orderDrivingProduct;
    }

    public String getOrderUnit() {
        return orderUnit;
    }

    public void setOrderUnit(String orderUnit) {
        this.orderUnit = orderUnit;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public double getOrderDeliveryAmount() {
        return orderDeliveryAmount;
    }

    public void setOrderDeliveryAmount(double orderDeliveryAmount) {
        this.orderDeliveryAmount = orderDeliveryAmount;
    }

    public String getOrderPileId() {
        return orderPileId;
    }

    public void setOrderPileId(String orderPileId) {
        this.orderPileId = orderPileId;
    }

    public Date getOrderStartTime() {
        return orderStartTime;
    }

    public void setOrderStartTime(Date order_start_time) {
        this.orderStartTime = order_start_time;
    }

    public Date getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(Date order_end_time) {
        this.orderEndTime = order_end_time;
    }

    public String getOrderStatus() { return orderStatus; }

    public void setOrderStatus(String orderStatus) { this.orderStatus = orderStatus; }

    public String getOrderProductName() {
        return orderProductName;
    }

    public void setOrderProductName(String orderProductName) {
        this.orderProductName = orderProductName;
    }

    public String getOrderTakingArea() {
        return orderTakingArea;
    }

    public void setOrderTakingArea(String orderTakingArea) {
        this.orderTakingArea = orderTakingArea;
    }

    public String getOrderReceipt() {
        return orderReceipt;
    }

    public void setOrderReceipt(String orderReceipt) {
        this.orderReceipt = orderReceipt;
    }

    public Date getOrderScaleDate() {
        return orderScaleDate;
    }

    public void setOrderScaleDate(Date orderScaleDate) {
        this.orderScaleDate = orderScaleDate;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public int getOrderPriceAmount() {
        return orderPriceAmount;
    }

    public void setOrderPriceAmount(int orderPriceAmount) {
        this.orderPriceAmount = orderPriceAmount;
    }

    public String getOrderUnitPrice() {
        return orderUnitPrice;
    }

    public void setOrderUnitPrice(String orderUnitPrice) {
        this.orderUnitPrice = orderUnitPrice;
    }

    public double getOrderDiscount() {
        return orderDiscount;
    }

    public void setOrderDiscount(double orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    // Constructors

    public OrderProduct() {
        // Text fields default to empty strings, except orderProduct, which defaults to "0". All
        // three dates default to the moment of construction.
        this.orderKey = "";
        this.orderId = 0;
        this.order_row_id = 0;
        this.orderType = "";
        this.orderProduct = "0";
        this.orderDrivingProduct = 0;
        this.orderUnit = "";
        this.orderAmount = 0;
        this.orderDeliveryAmount = 0;
        this.orderPileId = "";
        this.orderStatus = "";
        this.orderProductName = "";
        this.orderTakingArea = "";
        this.orderReceipt = "";
        this.orderScaleDate = new Date();
        this.orderPrice = 0.0;
        this.orderPriceAmount = 0;
        this.orderUnitPrice = "";
        this.orderDiscount = 0.0;
        this.orderStartTime = new Date();
        this.orderEndTime = new Date();
    }

    /**
     * Arguments are not in field declaration order: the start and end times come right after the
     * pile id and before the status. Check positions carefully when calling this constructor.
     */
    public OrderProduct(
            String order_key,
            int order_id, int order_row_id, String order_type, String order_product,
            int order_driving_product, String order_unit, double order_amount,
            double order_delivery_amount, String order_pile_id,
            Date order_start_time,
            Date order_end_time, String orderStatus, String orderProductName,
            String orderTakingArea, String orderReceipt,
            Date orderScaleDate, double orderPrice, int orderPriceAmount,
            String orderUnitPrice, double orderDiscount
    ) {
        this.orderKey = order_key;
        this.orderId = order_id;
        this.order_row_id = order_row_id;
        this.orderType = order_type;
        this.orderProduct = order_product;
        this.orderDrivingProduct = order_driving_product;
        this.orderUnit = order_unit;
        this.orderAmount = order_amount;
        this.orderDeliveryAmount = order_delivery_amount;
        this.orderPileId = order_pile_id;
        this.orderStartTime = order_start_time;
        this.orderEndTime = order_end_time;
        this.orderStatus = orderStatus;
        this.orderProductName = orderProductName;
        this.orderTakingArea = orderTakingArea;
        this.orderReceipt = orderReceipt;
        this.orderScaleDate = orderScaleDate;
        this.orderPrice = orderPrice;
        this.orderPriceAmount = orderPriceAmount;
        this.orderUnitPrice = orderUnitPrice;
        this.orderDiscount = orderDiscount;
    }


    /**
     * Returns null when the order has no rows at all, but returns an empty list when rows exist
     * and all of them are filtered out. Example: three rows, one with unit "h", and
     * includeHourDrives false gives a list of two.
     */
    public static ArrayList<OrderProduct> loadFromDB(String orderId, boolean includeHourDrives) {
        String sql = "SELECT * FROM orderProducts WHERE orderId=?";

        // orderId is bound as a query parameter, so callers pass it as text even though the column
        // is read back with getInt.
        Cursor cursor = AppGlobals.Database.getDatabase().rawQuery(sql, new String[]{orderId});
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        ArrayList<OrderProduct> products = new ArrayList<>();

        for (int i = 0; i < cursor.getCount(); i++) {
            // Filter out rows with hourly calculation
            if (includeHourDrives || !cursor.getString(cursor.getColumnIndex("orderUnit")).equals("h")) {

                // Each kept row gets a fresh object, whose default values are then overwritten
                // column by column.
                OrderProduct product = new OrderProduct();
                product.orderId = cursor.getInt(cursor.getColumnIndex("orderId"));
                product.orderKey = cursor.getString(cursor.getColumnIndex("orderKey"));
                product.order_row_id = cursor.getInt(cursor.getColumnIndex("orderRowId"));
                product.orderType = cursor.getString(cursor.getColumnIndex("orderType"));
                product.orderDrivingProduct = cursor.getInt(cursor.getColumnIndex("orderDrivingProduct"));
                product.orderProduct = cursor.getString(cursor.getColumnIndex("orderProduct"));
                product.orderUnit = cursor.getString(cursor.getColumnIndex("orderUnit"));
                product.orderAmount = cursor.getDouble(cursor.getColumnIndex("orderAmount"));
                product.orderDeliveryAmount = cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount"));
                product.orderPileId = cursor.getString(cursor.getColumnIndex("orderPileId"));
                product.orderStatus = cursor.getString(cursor.getColumnIndex("orderStatus"));
                product.orderProductName = cursor.getString(cursor.getColumnIndex("orderProductName"));
                product.orderTakingArea = cursor.getString(cursor.getColumnIndex("orderTakingArea"));
                product.orderReceipt = cursor.getString(cursor.getColumnIndex("orderReceipt"));

                try {
                    // The stored scale date is text, and it is parsed with the application's SQL
                    // date format.
                    product.orderScaleDate = ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate")));
                    // Start and end times get the current time in both the success and the failure
                    // branch, so they never reflect stored data.
                    product.orderStartTime = new Date();
                    product.orderEndTime = new Date();
                } catch (ParseException e) {
                    // When parsing fails, the scale date falls back to the current time, so the
                    // row is still loaded instead of being dropped.
                    product.orderScaleDate = new Date();
                    product.orderStartTime = new Date();
                    product.orderEndTime = new Date();
                    e.printStackTrace();
                }

                // Pricing columns are read after the dates; a parse failure above does not stop
                // them from being read.
                product.orderUnitPrice = cursor.getString(cursor.getColumnIndex("orderUnitPrice"));
                product.orderPriceAmount = cursor.getInt(cursor.getColumnIndex("orderPriceAmount"));
                product.orderPrice = cursor.getDouble(cursor.getColumnIndex("orderPrice"));
                product.orderDiscount = cursor.getDouble(cursor.getColumnIndex("orderDiscount"));

                products.add(product);
            }
            // The cursor advances outside the filter check, so skipped hourly rows still move the
            // cursor and the loop runs exactly getCount() times.
            cursor.moveToNext();
        }
        // The cursor is closed before the list is returned, so the returned objects hold no
        // reference to it.
        cursor.close();
        return products;
    }


    /*
     * Returns the content of the object as a string for debugging.
     *
     * */
    @Override
    public String toString() {
        return "OrderProduct{" +
                "orderKey='" + orderKey + '\'' +
                ", orderId=" + orderId +
                ", orderRowId=" + order_row_id +
                ", orderType='" + orderType + '\'' +
                ", orderProduct=" + orderProduct +
                ", orderDrivingProduct=" + orderDrivingProduct +
                ", orderUnit='" + orderUnit + '\'' +
                ", orderAmount=" + orderAmount +
                ", orderDeliveryAmount=" + orderDeliveryAmount +
                ", orderPileId='" + orderPileId + '\'' +
                ", orderStartTime=" + orderStartTime +
                ", orderEndTime=" + orderEndTime +
                ", orderStatus='" + orderStatus + '\'' +
                ", orderProductName='" + orderProductName + '\'' +
                ", orderTakingArea='" + orderTakingArea + '\'' +
                ", orderReceipt='" + orderReceipt + '\'' +
                ", orderScaleDate=" + orderScaleDate +
                ", orderPrice=" + orderPrice +
                ", orderPriceAmount=" + orderPriceAmount +
                ", orderUnitPrice='" + orderUnitPrice + '\'' +
                ", orderDiscount=" + orderDiscount +
                '}';
    }


    /*
     * Returns the content of the object as string in XML format.
     *
     * */
    public String toXML() {

        // The XML is built by plain string concatenation, one element per line, in a fixed order
        // that the receiving side reads by element name.
        String content = "";

        content += "<form>\n";


        // The form type is a fixed value and does not depend on any field.
        content += "<type>270</type>\n";

        content += "<element>\n";
        content += "<name>Avain</name>\n";
        content += "<value>" + this.orderKey + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>TilausNro</name>\n";
        content += "<value>" + this.orderId + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>RiviNro</name>\n";
        // order_row_id and orderDrivingProduct are ints and print as plain digits.
        content += "<value>" + this.order_row_id + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>Tyyppi</name>\n";
        // The type element is always the constant "K"; the orderType field is not written anywhere
        // in this XML.
        content += "<value>K</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>Ajotuote</name>\n";
        content += "<value>" + this.orderDrivingProduct + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>TuotteenNro</name>\n";
        content += "<value>" + this.orderProduct + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>Yksikko</name>\n";
        content += "<value>" + this.orderUnit + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>TilausMaara</name>\n";
        // Doubles are written with Java's default conversion. Example: 12.5 becomes "12.5" and 3
        // becomes "3.0", so whole amounts always carry ".0".
        content += "<value>" + this.orderAmount + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>ToimitusMaara</name>\n";
        content += "<value>" + this.orderDeliveryAmount + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>KasaTunnus</name>\n";
        content += "<value>" + this.orderPileId + "</value>\n";
        content += "</element>\n";


        // From here through the display-distance element, every element is written with an empty
        // value. No field of this class feeds them.
        content += "<element>\n";
        content += "<name>AlkuAika</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>AlkuKm</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>AlkuAikalaskuri</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>LastausAika</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>LastausKm</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>LastausAikalaskuri</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>ValmisAika</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>ValmisKm</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>ValmisAikalaskuri</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>NayttoKm</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>Status</name>\n";
        content += "<value>" + "\n" + this.orderStatus + "</value>\n";
        content += "</element>\n";

        content += "<element>\n";
        content += "<name>TuotteenNimi</name>\n";
        // Only the product name, taking area and receipt are escaped with TextUtils.htmlEncode.
        // String.valueOf turns a null into the text "null" before encoding, so the call itself
        // never gets a null.
        content += "<value>" + TextUtils.htmlEncode(String.valueOf(this.orderProductName)) + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>Ottoalue</name>\n";
        content += "<value>" + TextUtils.htmlEncode(String.valueOf(this.orderTakingArea)) + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>KuitinNro</name>\n";
        content += "<value>" + TextUtils.htmlEncode(String.valueOf(this.orderReceipt)) + "</value>\n";
        content += "</element>\n";

        // The two elements below, like the scale-date element after them, are always empty. In
        // particular, orderScaleDate is held on the object but not exported.
        content += "<element>\n";
        content += "<name>Vetoauto</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";

        content += "<element>\n";
        content += "<name>Perav</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";

        content += "<element>\n";
        content += "<name>Vaakapvm</name>\n";
        content += "<value></value>\n";
        content += "</element>\n";

        content += "<element>\n";
        content += "<name>aHinta</name>\n";
        // Price and discount are doubles, so they follow the same ".0" formatting rule as the
        // amounts; the price amount is an int and has no decimal part.
        content += "<value>" + this.orderPrice + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>HintaMaara</name>\n";
        content += "<value>" + this.orderPriceAmount + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>HintaYksikko</name>\n";
        // orderUnitPrice is a String and is inserted unescaped, exactly as stored.
        content += "<value>" + this.orderUnitPrice + "</value>\n";
        content += "</element>\n";
        content += "<element>\n";
        content += "<name>AlePros</name>\n";
        content += "<value>" + this.orderDiscount + "</value>\n";
        content += "</element>\n";


        // The closing tag ends the single form element, so each call yields one complete document
        // for one product row.
        content += "</form>\n";

        return  content;
    }


    /*
     * Returns the order key of the first order row of this order, or null if there is none.
     *
     * */
    public String getOrderKeytoString(){

        Cursor cursor;

        // The query matches orderRow rows on this object's numeric orderId, passed as text, and
        // ignores the orderKey field held on this object.
        cursor = AppGlobals.Database.getDatabase().rawQuery(
                "SELECT * FROM orderRow WHERE rowOrderId=?",
                new String[]{String.valueOf(this.orderId)}
        );

        String return_id = null;

        // moveToFirst returns false on an empty result, which leaves return_id null. When several
        // rows match, only the first row's key is returned, in whatever order the database yields
        // them.
        if (cursor.moveToFirst()) {
            return_id = cursor.getString(cursor.getColumnIndex("rowOrderKey"));
        }
        cursor.close();

        return return_id;
    }

}
