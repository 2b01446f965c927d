/*
 * Turns orderRow elements of an XML document into OrderProduct objects and stores them in the
 * SQLite table orderProducts. createFromXML builds the list in document order. saveProductsToDB
 * then walks that list and writes a product only when its order already has a row in orderRow and
 * its order and row ids are not yet in orderProducts; CheckIsDataAlreadyInDBorNot does that second
 * test. All database access goes through the shared AppGlobals.Database handle.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductInsert {
    public final static String BROADCAST_FILTER = "Broadcast_filter";
    private Context ctx;

    private Logger log = Logger.getLogger("ProductInsertManager");

    public ProductInsert(Context ctx){
        this.ctx = ctx;
    }

    /**
     * Each value is the text of the first element with that tag anywhere below the orderRow, so a
     * nested element of the same name would also match. A missing tag makes item(0) return null
     * and the call throws, as does an unparsable number or date, so no partial list comes back. A
     * document with no orderRow elements gives an empty list.
     */
    public ArrayList<OrderProduct> createFromXML(Document doc) throws Exception {
        NodeList nodes = doc.getElementsByTagName("orderRow");
        Log.wtf("Hello", nodes.toString());

        ArrayList<OrderProduct> productList = new ArrayList<OrderProduct>();

        for(int i=0; i<nodes.getLength(); i++) {
            Element el = (Element)nodes.item(i);

            OrderProduct product = new OrderProduct();

            product.setOrderId(Integer.valueOf(el.getElementsByTagName("orderId").item(0).getTextContent()));
            product.setOrderKey(String.valueOf(el.getElementsByTagName("westernId").item(0).getTextContent()));
            product.setOrderRowId(Integer.valueOf(el.getElementsByTagName("OrderRowID").item(0).getTextContent()));
            product.setOrderType(el.getElementsByTagName("ordertype").item(0).getTextContent());
            product.setOrderProduct(el.getElementsByTagName("orderProduct").item(0).getTextContent());
            product.setOrderDrivingProduct(Integer.valueOf(el.getElementsByTagName("orderDrivingProduct").item(0).getTextContent()));
            product.setOrderUnit(el.getElementsByTagName("orderUnit").item(0).getTextContent());
            product.setOrderAmount(Double.valueOf(el.getElementsByTagName("orderAmount").item(0).getTextContent()));
            product.setOrderDeliveryAmount(Double.valueOf(el.getElementsByTagName("orderDeliveryAmount").item(0).getTextContent()));
            product.setOrderPileId(el.getElementsByTagName("orderPileId").item(0).getTextContent());
            product.setOrderStatus(el.getElementsByTagName("orderStatus").item(0).getTextContent());
            product.setOrderProductName(el.getElementsByTagName("orderProductName").item(0).getTextContent());
            product.setOrderTakingArea(String.valueOf(el.getElementsByTagName("orderTakingArea").item(0).getTextContent()));
            product.setOrderReceipt(String.valueOf(el.getElementsByTagName("orderReceipt").item(0).getTextContent()));
            // The text must match ApeFormat.sqlDateTimeFormat(), the same formatter
            // saveProductsToDB uses to write the date back, so the value round-trips in one text
            // form.
            product.setOrderScaleDate(ApeFormat.sqlDateTimeFormat().parse(el.getElementsByTagName("orderScaleDate").item(0).getTextContent()));
            product.setOrderPrice(Double.valueOf(el.getElementsByTagName("orderPrice").item(0).getTextContent()));
            product.setOrderPriceAmount(Integer.valueOf(el.getElementsByTagName("orderPriceAmount").item(0).getTextContent()));
            product.setOrderUnitPrice(el.getElementsByTagName("orderUnitPrice").item(0).getTextContent());

            productList.add(product);
        }

        Log.wtf("Hello1", nodes.toString());

        return productList;

    }

    /**
     * Returns only the products actually inserted, in input order. Example: if orderRow has a row
     * with rowOrderId 7 and orderProducts has nothing for order 7, row 3, then product (7, 3) is
     * inserted and returned. A product whose order has no orderRow row is skipped without a log
     * line. Each check reads the table after the earlier inserts, so a pair repeated in the list
     * is inserted once.
     */
    public ArrayList<OrderProduct> saveProductsToDB(ArrayList<OrderProduct> products){
        ArrayList<OrderProduct> insertedProducts = new ArrayList<OrderProduct>();

        for(OrderProduct p : products){
            Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(p.getOrderId())});

            if(cursor.moveToFirst()){
                log.info("orderRow exists :" + p.getOrderId());

                // Check for already existing data from the database and only add data that is not already there
                if(!CheckIsDataAlreadyInDBorNot(String.valueOf(p.getOrderId()), String.valueOf(p.getOrder_row_id()))){
                    log.info("It should work there is no row");
                }else{
                    log.info("wtf is happening!");
                }

                if(!CheckIsDataAlreadyInDBorNot(String.valueOf(p.getOrderId()), String.valueOf(p.getOrder_row_id()))) {
                    // A new statement is compiled for each product and closed once it has run. The
                    // column list and the bind indexes 1 to 19 must stay in the same order.
                    SQLiteStatement stmt = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO orderProducts(orderKey,orderId,orderRowId,orderType,orderDrivingProduct,orderProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus, orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    // Android's bindString does not accept null, so every string getter bound here
                    // must return a non-null value.
                    stmt.bindString(1, p.getOrderKey());
                    stmt.bindLong(2, p.getOrderId());
                    stmt.bindLong(3, p.getOrder_row_id());
                    stmt.bindString(4, p.getOrderType());
                    stmt.bindLong(5, p.getOrderDrivingProduct());
                    stmt.bindString(6, p.getOrderProduct());
                    stmt.bindString(7, p.getOrderUnit());
                    stmt.bindDouble(8, p.getOrderAmount());
                    stmt.bindDouble(9, p.getOrderDeliveryAmount());
                    stmt.bindString(10, p.getOrderPileId());
                    stmt.bindString(11, p.getOrderStatus());
                    stmt.bindString(12, p.getOrderProductName());
                    stmt.bindString(13, p.getOrderTakingArea());
                    stmt.bindString(14, p.getOrderReceipt());
                    stmt.bindString(15, ApeFormat.sqlDateTimeFormat().format(p.getOrderScaleDate()));
                    stmt.bindDouble(16, p.getOrderPrice());
                    stmt.bindLong(17, p.getOrderPriceAmount());
                    stmt.bindString(18, p.getOrderUnitPrice());
                    stmt.bindDouble(19, p.getOrderDiscount());

                    stmt.execute();
                    stmt.close();
                    log.info("Got into insert should be in db");
                    insertedProducts.add(p);
                }
            }

            // The cursor is closed whether or not the orderRow lookup matched.
            cursor.close();
        }
        return insertedProducts;
    }

    /**
     * Reports whether orderProducts holds a row with both ids, which are bound as string
     * parameters. It returns false only when the query runs and finds no rows. If the query
     * throws, the error is logged and the method returns true, so saveProductsToDB skips that
     * product.
     */
    public boolean CheckIsDataAlreadyInDBorNot(String orderID, String rowId) {
        log.info("inside check ID : " +orderID + " rowId : " + rowId);
        try {
            String Query = "Select * from orderProducts where orderId = ? AND orderRowId = ?";
            Cursor cursor = AppGlobals.Database.getDatabase().rawQuery(Query, new String[]{orderID, rowId});
            if(cursor.getCount() <= 0){
                cursor.close();
                return false;
            }
            cursor.close();
        } catch (Exception e) {
            Log.wtf("Error", "DB CHECK FAILED");
        }
        return true;
    }
}
