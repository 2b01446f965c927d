/*
 * Turns order data from an XML document into OrderRow objects with their OrderProduct lists. It
 * stores new orders in the local SQLite tables orderRow and orderProducts and keeps a matching
 * entry in kpn_saved_cargobooks. createFromXML builds the objects. saveOrderToDB inserts an order
 * whose rowOrderId is not yet stored, or passes an already stored one to
 * checkAndUpdateIfChangesRow, which writes changed fields back, posts a mailbox message and shows
 * a dialog listing the changes. All database work goes through the shared AppGlobals.Database
 * handle and the session data in AppGlobals.Comm, and the dialog path needs the Context given at
 * construction to be an Activity.
 */
package fi.dallatra.ape.order;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds only a Context and a logger. Every method works on the global database, so an instance
 * carries no order state from one call to the next.
 */
public class OrderManager
{
    /**
     * Used by checkAndUpdateIfChangesRow for getString, for building the Dialog and for
     * sendBroadcast. It is also cast to Activity there to reach runOnUiThread, so it must be an
     * Activity whenever that method finds a change.
     */
    private Context ctx;
    /**
     * log4j logger for this class. CheckIsDataAlreadyInDBorNot reports its query failures through
     * android.util.Log instead.
     */
    private Logger log = Logger.getLogger("OrderManager");
    /**
     * Action of the Intent broadcast after the change dialog is shown. Receivers registered for
     * this action get the boolean extra connection_established set to true.
     */
    public static final String BROADCAST_FILTER = "Broadcast_filter";

    /**
     * The Context is kept as passed. Parsing and inserting work with any Context, but the cast in
     * checkAndUpdateIfChangesRow throws ClassCastException for a non-Activity once a change is
     * reported.
     */
    public OrderManager(Context ctx)
    {

        this.ctx=ctx;

    }

    /**
     * Builds one OrderRow per orderDetails element, in document order, and gives each one the
     * orderRow elements whose orderId text equals that order's rowOrderId text. Both lists are
     * collected from the whole document with getElementsByTagName, so their nesting in the XML
     * does not matter. A missing child tag makes item(0) null and throws NullPointerException, and
     * unparsable numbers or dates throw NumberFormatException or ParseException. In every failure
     * case the exception leaves the method and no partial array is returned.
     */
    public OrderRow[] createFromXML(Document xml) throws Exception
    {

        //Get list of orders
        NodeList xOrders = xml.getElementsByTagName("orderDetails");
        //Get list of order products
        NodeList xOrderItems = xml.getElementsByTagName("orderRow");

        // The array is sized from the orderDetails count, so a document without any orders yields
        // an empty array, not null. Index i is filled from the i-th orderDetails element.
        OrderRow[] orders = new OrderRow[xOrders.getLength()];

        for (int i = 0; i<xOrders.getLength(); i++ )
        {
            // The cast holds because getElementsByTagName returns only Element nodes.
            Element xOrder = (Element) xOrders.item(i);

            OrderRow order =new OrderRow();
            // A fresh list per order keeps the products of different orders apart. An order with
            // no matching orderRow elements ends up with an empty list rather than null, which
            // saveOrderToDB handles when it picks the first product for the cargobook.
            ArrayList<OrderProduct> rowProducts = new ArrayList<OrderProduct>();

            // Each field takes the text of the first descendant with that tag, so later duplicates
            // of the tag inside the same orderDetails are ignored. getTextContent joins all text
            // below the element, so any nested markup is flattened into one string.
            order.setRowOrderKey(xOrder.getElementsByTagName("orderKey").item(0).getTextContent());
            // Integer.valueOf rejects blank text and decimals such as 12.0 with
            // NumberFormatException, so rowOrderId, rowCustomer and rowWorksiteId must arrive as
            // plain integers.
            order.setRoworderid(Integer.valueOf(xOrder.getElementsByTagName("rowOrderId").item(0).getTextContent()));
            order.setRowcustomer(Integer.valueOf(xOrder.getElementsByTagName("rowCustomer").item(0).getTextContent()));
            order.setRowcustomername(xOrder.getElementsByTagName("rowCustomerName").item(0).getTextContent());
            order.setRoworderer(xOrder.getElementsByTagName("rowOrderer").item(0).getTextContent());
            // Unlike its neighbours, this value is read from a tag named phone_number. DOM tag
            // lookups are case-sensitive, so the exact spelling matters here and for every other
            // tag.
            order.setRowphonenumber(xOrder.getElementsByTagName("phone_number").item(0).getTextContent());
            order.setRowbillingaddress(xOrder.getElementsByTagName("rowBillingAddress").item(0).getTextContent());
            order.setRowbillingaddress2(xOrder.getElementsByTagName("rowBillingAddress2").item(0).getTextContent());
            order.setRowstatus(xOrder.getElementsByTagName("rowStatus").item(0).getTextContent());
            // The delivery time text must match ApeFormat.sqlDateTimeFormat. saveOrderToDB writes
            // rowDeliveryTime with the same pattern and checkAndUpdateIfChangesRow parses it back
            // with it, so a stored time goes through one pattern in both directions.
            order.setRowDeliveryTime(ApeFormat.sqlDateTimeFormat().parse(xOrder.getElementsByTagName("rowDeliveryTime").item(0).getTextContent()));
            order.setRowworksiteid(Integer.valueOf(xOrder.getElementsByTagName("rowWorksiteId").item(0).getTextContent()));
            order.setRowworksitename(String.valueOf(xOrder.getElementsByTagName("rowWorkSiteName").item(0).getTextContent()));
            order.setRowdeliveryaddress(xOrder.getElementsByTagName("rowDeliveryAddress").item(0).getTextContent());
            order.setRowdeliveryaddress2(xOrder.getElementsByTagName("rowDeliveryAddress2").item(0).getTextContent());
            // Coordinates accept any text Double.valueOf can parse, including exponent forms.
            // checkAndUpdateIfChangesRow treats an incoming 0 as no coordinate and never
            // overwrites a stored value with it.
            order.setRowdeliverylat(Double.valueOf(xOrder.getElementsByTagName("rowDeliveryLat").item(0).getTextContent()));
            order.setRowdeliverylon(Double.valueOf(xOrder.getElementsByTagName("rowDeliveryLon").item(0).getTextContent()));
            order.setRowreferencenumber(xOrder.getElementsByTagName("rowReferenceNumber").item(0).getTextContent());
            order.setRowinfo(xOrder.getElementsByTagName("rowInfo").item(0).getTextContent());
            order.setRownote(xOrder.getElementsByTagName("rowNote").item(0).getTextContent());
            order.setRowpickupaddress(xOrder.getElementsByTagName("rowPickUpAddress").item(0).getTextContent());
            order.setRowgoods(xOrder.getElementsByTagName("rowGoods").item(0).getTextContent());

            // Each order scans the whole orderRow list, so the work grows with orders times
            // product rows. A product row whose orderId matches no order is never used. A row
            // whose orderId matches two orders becomes a separate OrderProduct in each.
            for (int j = 0; j < xOrderItems.getLength() ; j++){

                Element xrowOrder = (Element) xOrderItems.item(j);
                // Matching compares the raw texts, not parsed numbers. A rowOrderId of 42 matches
                // an orderId of 42, but 042 would not match 42, even though both give the same
                // Integer on the parse lines.
                if(xOrder.getElementsByTagName("rowOrderId").item(0).getTextContent()
                        .equals(xrowOrder.getElementsByTagName("orderId").item(0).getTextContent()))
                {
                    // Each match creates a new product object, so no OrderProduct is shared
                    // between orders or between rows.
                    OrderProduct order_item = new OrderProduct();
                    order_item.setOrderId(Integer.valueOf(xrowOrder.getElementsByTagName("orderId").item(0).getTextContent()));
                    // The product key comes from the westernId tag, not from the order's orderKey
                    // tag.
                    order_item.setOrderKey(String.valueOf(xrowOrder.getElementsByTagName("westernId").item(0).getTextContent()));
                    // OrderRowID must keep this exact capitalisation, because tag lookups are
                    // case-sensitive.
                    order_item.setOrderRowId(Integer.valueOf(xrowOrder.getElementsByTagName("OrderRowID").item(0).getTextContent()));
                    order_item.setOrderType(xrowOrder.getElementsByTagName("ordertype").item(0).getTextContent());
                    order_item.setOrderProduct(xrowOrder.getElementsByTagName("orderProduct").item(0).getTextContent());
                    order_item.setOrderDrivingProduct(Integer.valueOf(xrowOrder.getElementsByTagName("orderDrivingProduct").item(0).getTextContent()));
                    order_item.setOrderUnit(xrowOrder.getElementsByTagName("orderUnit").item(0).getTextContent());
                    // Amounts parse as Double, so decimals such as 2.5 are accepted here, unlike
                    // the integer fields.
                    order_item.setOrderAmount(Double.valueOf(xrowOrder.getElementsByTagName("orderAmount").item(0).getTextContent()));
                    order_item.setOrderDeliveryAmount(Double.valueOf(xrowOrder.getElementsByTagName("orderDeliveryAmount").item(0).getTextContent()));
                    order_item.setOrderPileId(xrowOrder.getElementsByTagName("orderPileId").item(0).getTextContent());
                    order_item.setOrderStatus(xrowOrder.getElementsByTagName("orderStatus").item(0).getTextContent());
                    order_item.setOrderProductName(xrowOrder.getElementsByTagName("orderProductName").item(0).getTextContent());
                    order_item.setOrderTakingArea(String.valueOf(xrowOrder.getElementsByTagName("orderTakingArea").item(0).getTextContent()));
                    order_item.setOrderReceipt(String.valueOf(xrowOrder.getElementsByTagName("orderReceipt").item(0).getTextContent()));
                    // The scale date uses the same pattern as the delivery time. One product row
                    // with an unparsable date aborts the whole document, not just that row.
                    order_item.setOrderScaleDate(ApeFormat.sqlDateTimeFormat().parse(xrowOrder.getElementsByTagName("orderScaleDate").item(0).getTextContent()));
                    order_item.setOrderPrice(Double.valueOf(xrowOrder.getElementsByTagName("orderPrice").item(0).getTextContent()));
                    // orderPriceAmount is parsed as an Integer while orderPrice is a Double, so a
                    // fractional price amount such as 2.5 throws NumberFormatException.
                    order_item.setOrderPriceAmount(Integer.valueOf(xrowOrder.getElementsByTagName("orderPriceAmount").item(0).getTextContent()));
                    // The unit price is kept as raw text with no parsing or validation.
                    order_item.setOrderUnitPrice(xrowOrder.getElementsByTagName("orderUnitPrice").item(0).getTextContent());
                    // add order item
                    rowProducts.add(order_item);
                }
            }

            //Add order rows and order products to order
            order.setRowProducts(rowProducts);
            //Add order to list of orders
            orders[i]=order;
        }
        //Return list of orders
        return orders;
    }

    /**
     * Save OrderRow to AppGlobals.Database.getDatabase()
     * E.G we need to check if same Order from Kuljetusasiakirjapäällikkö already exists in our AppGlobals.Database.getDatabase()
     */
    public boolean saveOrderToDB(OrderRow order)
    {
        //Get matching orderRows
        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(order.getRoworderid())});

        //Return actual value
        if(c.moveToFirst()){
            // An order already stored under this rowOrderId is not inserted again. It is compared
            // and updated instead, and the method still returns true. The product and cargobook
            // steps below run only for orders that were not stored yet.
            log.info("Not adding orderRow "+order.getRoworderid()+" into database, already exists!");
            // checkAndUpdateIfChangesRow runs its own query for the same rowOrderId, so it sees
            // the row this cursor just found.
            checkAndUpdateIfChangesRow(order);

            // The method returns true on both the update path and the insert path, so its result
            // does not tell the caller which one happened.
            c.close();
            //Return True
            return true;
        }

        //Create Associated Statement
        SQLiteStatement stmt = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO orderRow(" +
                "rowOrderKey,rowOrderId,rowCustomer,rowCustomerName,rowOrderer,rowPhoneNumber,rowBillingAddress," +
                "rowBillingAddress2,rowStatus,rowDeliveryTime,rowWorksiteId,rowWorksiteName,rowDeliveryAddress," +
                "rowDeliveryAddress2,rowDeliveryLat,rowDeliveryLon,rowReferenceNumber,rowDriverNumber," +
                "rowHourRounding,rowCustomerEdit,rowInfoEdit,rowInfo,rowNote,rowPickUpAddress,rowGoods,orderCar) VALUES " +
                "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        //Bind values
        stmt.bindString(1, order.getRowOrderKey());
        // Parameters are 1-based and follow the column list of the INSERT above. Adding or
        // reordering a column means renumbering every bind after it.
        stmt.bindLong(2, order.getRoworderid());
        stmt.bindLong(3, order.getRowcustomer());
        // Android's SQLiteStatement.bindString throws IllegalArgumentException for null, so every
        // string getter bound in this method must return a non-null value.
        stmt.bindString(4, order.getRowcustomername());
        stmt.bindString(5, order.getRoworderer());
        stmt.bindString(6, order.getRowphonenumber());
        stmt.bindString(7, order.getRowbillingaddress());
        stmt.bindString(8, order.getRowbillingaddress2());
        stmt.bindString(9,order.getRowstatus());
        // The delivery time is stored as text in the sqlDateTimeFormat pattern, which
        // checkAndUpdateIfChangesRow parses back. If the stored text did not match that pattern,
        // the parse would fail and the field would be reported as changed on the next update.
        stmt.bindString(10, ApeFormat.sqlDateTimeFormat().format(order.getRowDeliveryTime()));
        stmt.bindLong(11, order.getRowworksiteid());
        stmt.bindString(12, order.getRowworksitename());
        stmt.bindString(13, order.getRowdeliveryaddress());
        stmt.bindString(14, order.getRowdeliveryaddress2());
        stmt.bindDouble(15,order.getRowdeliverylat());
        stmt.bindDouble(16,order.getRowdeliverylon());
        stmt.bindString(17,order.getRowreferencenumber());
        stmt.bindString(18,order.getRowdrivernumber());
        // rowHourRounding, rowCustomerEdit and rowInfoEdit start as empty strings for every new
        // order.
        stmt.bindString(19,"");
        stmt.bindString(20,"");
        stmt.bindString(21,"");
        stmt.bindString(22, order.getRowinfo());
        stmt.bindString(23, order.getRownote());
        stmt.bindString(24, order.getRowpickupaddress());
        stmt.bindString(25, order.getRowgoods());
        // orderCar holds the registration of the car in the current session at insert time, not a
        // value from the XML.
        stmt.bindString(26, AppGlobals.Comm.getSessionInfo().CarRegNumber);

        // The orderRow insert runs before the product loop, so the rowOrderId lookup at the top of
        // that loop finds this new row for every product whose orderId equals the order's id.
        stmt.execute();

        // createFromXML attaches only products whose orderId text equals the order's rowOrderId,
        // so for parsed orders each iteration passes the existence check. A product with any other
        // orderId is skipped unless an orderRow already exists under that id.
        for (OrderProduct product:order.getRowProducts())
        {

            // The query checks that the parent orderRow exists. Only its presence matters; none of
            // its columns are read.
            Cursor cursor1=AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(product.getOrderId())});

            if (cursor1.moveToFirst())
            {

                log.info("orderRow exists :"+product.getOrderId());
                 // This first call only feeds the two log lines below. The insert decision is made
                 // by a second, identical query.
                 boolean dataAlreadyStored = CheckIsDataAlreadyInDBorNot(String.valueOf(product.getOrderId()), String.valueOf(product.getOrder_row_id()));
                if(!dataAlreadyStored){
                    log.info("It should work there is no row");
                } else {
                 log.info("wtf is happening!");
                }

                // A product is inserted only when no orderProducts row has the same orderId and
                // row id. If the check itself throws, CheckIsDataAlreadyInDBorNot returns true, so
                // the product is skipped.
                if(!CheckIsDataAlreadyInDBorNot(String.valueOf(product.getOrderId()), String.valueOf(product.getOrder_row_id()))) {

                    //Create Associated Statement
                    SQLiteStatement stmt1 = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO orderProducts("+
                            "orderKey,orderId,orderRowId,orderType,orderDrivingProduct,orderProduct,orderUnit,orderAmount," +
                            "orderDeliveryAmount,orderPileId,orderStatus, orderProductName," +
                            "orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount" +
                            ")VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                    // Bind positions follow the 19-column list of this INSERT. Position 5 is
                    // orderDrivingProduct and position 6 is orderProduct, which is the column
                    // order and not the order of the setters in createFromXML.
                    stmt1.bindString(1,product.getOrderKey());
                    stmt1.bindLong(2, product.getOrderId());
                    stmt1.bindLong(3, product.getOrder_row_id());
                    stmt1.bindString(4, product.getOrderType());
                    stmt1.bindLong(5,product.getOrderDrivingProduct());
                    stmt1.bindString(6, product.getOrderProduct());
                    stmt1.bindString(7, product.getOrderUnit());
                    stmt1.bindDouble(8,product.getOrderAmount());
                    stmt1.bindDouble(9, product.getOrderDeliveryAmount());
                    stmt1.bindString(10,product.getOrderPileId());
                    stmt1.bindString(11, product.getOrderStatus());
                    stmt1.bindString(12, product.getOrderProductName());
                    stmt1.bindString(13, product.getOrderTakingArea());
                    stmt1.bindString(14,product.getOrderReceipt());
                    // The scale date is stored as text in the sqlDateTimeFormat pattern.
                    // checkAndUpdateIfChangesRow later reads it back through
                    // ApeFormat.mySqlDateToDate.
                    stmt1.bindString(15, ApeFormat.sqlDateTimeFormat().format(product.getOrderScaleDate()));
                    stmt1.bindDouble(16, product.getOrderPrice());
                    stmt1.bindLong(17, product.getOrderPriceAmount());
                    stmt1.bindString(18, product.getOrderUnitPrice());
                    // createFromXML never sets orderDiscount, so orders parsed from XML store
                    // whatever value their OrderProduct objects hold.
                    stmt1.bindDouble(19,product.getOrderDiscount());


                    // Each product uses its own compiled statement. Unless the caller opened a
                    // transaction, each execute commits on its own, so an exception on a later
                    // product leaves the orderRow and earlier products stored.
                    stmt1.execute();

                    // Logged only after a product row was actually inserted. Skipped products
                    // produce only the log lines above.
                    log.info("Got into insert should be in db");

                }
                //Close
                cursor1.close();
            }
        }

        //Check if a cargobook for this order is already saved
        Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE order_id=?", new String[]{String.valueOf(order.getRoworderid())});
        //Return actual value
        if(c1.moveToFirst()){
            // A cargobook entry already saved for this order is reused. No new cargobook is sent,
            // and its state is written only when it is not already 0.
            log.debug("not saving new cargobook, already exists in db!");
            //if cargowbook state in db is not 0, set state to 0
            if(c1.getInt(c1.getColumnIndex("state"))!=0){
                // The order id is a bind argument, so the UPDATE touches every saved cargobook row
                // for this order, not just the first one the cursor read.
                AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=0 WHERE order_id=?",new String[]{String.valueOf(order.getRoworderid())});
                log.debug("updating existing cargobook in db to state 0");

            }
        }else{
            //create new cargobook from the order, and send it to kpn
            ApeCargobook newManualCargobook = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber);
            // An order without product rows takes the fields of an empty product.
            OrderProduct firstProduct = order.getRowProducts().isEmpty() ? new OrderProduct() : order.getRowProducts().get(0);

            //set mont id (pile id)
            newManualCargobook.monttuId= String.valueOf(firstProduct.getOrderPileId());
            //set worksite id
            newManualCargobook.tyonumeroId= order.getRowworksiteid();
            //set mass unit
            newManualCargobook.cargomassType= firstProduct.getOrderUnit();
            //set loaded values
            newManualCargobook.cargoAmountFront=0.00;
            // Both load amounts start at zero for a cargobook created from an order.
            newManualCargobook.cargoAmountRear=0.00;
            //current date
            newManualCargobook.cargobookAcceptTime = new Date();
            // Accept time and cargobook time are two separate Date objects, both taken when the
            // cargobook is built.
            newManualCargobook.cargobookTime = new Date();
            //set vehicle
            newManualCargobook.carId = AppGlobals.Comm.getSessionInfo().CarId;
            // Car id and registration are set again from the session; they are the same values the
            // constructor received.
            newManualCargobook.carRegNumber = AppGlobals.Comm.getSessionInfo().CarRegNumber;
            //set comments
            newManualCargobook.comment="";
            // Both comment fields start empty. The saved row below also stores empty strings for
            // comment and comment_driver.
            newManualCargobook.commentDriver="";
            //set customer
            newManualCargobook.customerId = String.valueOf(order.getRowcustomer());
            //cargobook type
            newManualCargobook.kuormakirja=1;
            //Mass
            newManualCargobook.materiaaliId = firstProduct.getOrderProduct();
            // Material id and name come from the first product only, so later products of the
            // order have no effect on the cargobook.
            newManualCargobook.materiaaliNimi= firstProduct.getOrderProductName();
            //order id
            newManualCargobook.orderId= String.valueOf(order.getRoworderid());
            //worksite name
            newManualCargobook.tyomaaNimi = order.getRowworksitename();
            //Get customer name
            c1.close();
            // The cursor variable is reused for the customer lookup after the cargobook query is
            // closed. The close at the end of the method releases whichever cursor it holds at
            // that point.
            c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM customers WHERE AsiakasNro=?",new String[]{String.valueOf(order.getRowcustomer())});
            c1.moveToFirst();
            // With no matching customer the name becomes ?. In both cases this overwrites the name
            // on the order object after the orderRow insert, so it reaches the cargobook row and
            // later logging but not the stored orderRow.
            if(c1.getCount() > 0)
                order.setRowcustomername(c1.getString(c1.getColumnIndex("AsiakkaanNimi")));
            else
                order.setRowcustomername("?");

            log.info("Saving cargobook - customerId: " + newManualCargobook.customerId + ", worksiteId: " + newManualCargobook.tyonumeroId + ", massId: " + newManualCargobook.materiaaliId);

            //Send cargobook
            AppGlobals.Comm.KPNsendCargoBookManually(newManualCargobook);

            //Save cargobook to local db
            SQLiteStatement cargobookStmt = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO kpn_saved_cargobooks " +
                    "(cargobook_id,order_id,customer_id,customer_name,worksite_id,worksite_name,mass_id,mass_name,mass_unit,comment,monttu_id,car_reg,comment_driver,state) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Binding happens after KPNsendCargoBookManually has received the object, so
            // cargobook_id is whatever the object holds at this point.
            cargobookStmt.bindString(1,newManualCargobook.cargobookId);
            cargobookStmt.bindString(2,newManualCargobook.orderId);
            cargobookStmt.bindString(3,newManualCargobook.customerId);
            cargobookStmt.bindString(4,order.getRowcustomername());
            // worksite_id is bound as a long from tyonumeroId, which was copied from the order's
            // worksite id above.
            cargobookStmt.bindLong(5,newManualCargobook.tyonumeroId);
            cargobookStmt.bindString(6,newManualCargobook.tyomaaNimi);
            cargobookStmt.bindString(7,newManualCargobook.materiaaliId);
            cargobookStmt.bindString(8,newManualCargobook.materiaaliNimi);
            cargobookStmt.bindString(9,newManualCargobook.cargomassType);
            // comment and comment_driver are saved as empty strings, matching the fields set on
            // the cargobook object.
            cargobookStmt.bindString(10,"");
            cargobookStmt.bindString(11,newManualCargobook.monttuId);
            cargobookStmt.bindString(12,newManualCargobook.carRegNumber);
            cargobookStmt.bindString(13, "");
            // A newly created entry is stored with state 2, while an existing entry found above is
            // reset to 0.
            cargobookStmt.bindLong(14, 2L);
            // The cargobook is sent before the local row is written, so if this insert throws, the
            // send has already happened.
            cargobookStmt.execute();

        }

        // These logs run only on the insert path, because the existing-order branch returned
        // earlier.
        log.info("Saving order "+order.getRoworderid()+" to local db");
        log.info(order.toString());

        //Close
        c1.close();
        //return True
        return true;
    }

    /**
     * Compares the stored orderRow for this rowOrderId with the incoming order, field by field.
     * Each differing field is written back with its own UPDATE and adds a line of the form "label
     * old -> new" to a text headed by R.string.order_changed. The first product is then compared
     * with its stored orderProducts row in the same way. The mailbox message and dialog appear
     * only when that product row exists and some change was found. Without it, order-level updates
     * still happen but nothing is reported.
     */
    public void checkAndUpdateIfChangesRow(final OrderRow order){
        // Format resource that takes the order key. It serves as both the message header and the
        // dialog title.
        final int SHOW_ORDER=R.string.order_changed;
        //Get matching orderRows
        Cursor cRow = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(order.getRoworderid())});
        //Check if order already exists in local db
        if (cRow.moveToFirst()){
            //check if changes
            Integer rowCustomerOld = cRow.getInt(cRow.getColumnIndex("rowCustomer"));
            // All old values are read from the cursor up front, before any UPDATE runs, so each
            // comparison sees the stored state from before this call.
            String rowCustomerNameOld = cRow.getString(cRow.getColumnIndex("rowCustomerName"));
            String rowOrdererOld = cRow.getString(cRow.getColumnIndex("rowOrderer"));
            String rowPhoneNumberOld = cRow.getString(cRow.getColumnIndex("rowPhoneNumber"));
            String rowBillingAddressOld = cRow.getString(cRow.getColumnIndex("rowBillingAddress"));
            String rowBillingAddress2Old = cRow.getString(cRow.getColumnIndex("rowBillingAddress2"));
            // Preset to the current time so that a stored delivery time that fails to parse still
            // leaves a value to compare with. That fallback differs from the incoming time unless
            // both are the same instant, so the field is then reported and rewritten.
            Date rowDeliveryTimeOld = new Date();

            try {
                // Parsed with the same pattern saveOrderToDB used to write this column.
                rowDeliveryTimeOld = ApeFormat.sqlDateTimeFormat().parse(cRow.getString(cRow.getColumnIndex("rowDeliveryTime")));
            } catch (ParseException e) {
                // A parse failure is only printed, and the method carries on with the fallback
                // time.
                e.printStackTrace();
            }

            Integer rowWorksiteIdOld = cRow.getInt(cRow.getColumnIndex("rowWorksiteId"));
            String rowWorksiteNameOld = cRow.getString(cRow.getColumnIndex("rowWorksiteName"));
            String rowDeliveryAddressOld = cRow.getString(cRow.getColumnIndex("rowDeliveryAddress"));
            String rowDeliveryAddress2Old = cRow.getString(cRow.getColumnIndex("rowDeliveryAddress2"));
            Double rowDeliveryLatOld = cRow.getDouble(cRow.getColumnIndex("rowDeliveryLat"));
            Double rowDeliveryLonOld = cRow.getDouble(cRow.getColumnIndex("rowDeliveryLon"));
            String rowReferenceNumberOld = cRow.getString(cRow.getColumnIndex("rowReferenceNumber"));
            String rowInfoOld = cRow.getString(cRow.getColumnIndex("rowInfo"));
            String rowNoteOld = cRow.getString(cRow.getColumnIndex("rowNote"));
            String rowPickUpAddressOld = cRow.getString(cRow.getColumnIndex("rowPickUpAddress"));
            String rowGoodsOld = cRow.getString(cRow.getColumnIndex("rowGoods"));

            log.info("hello"+ rowDeliveryTimeOld);

            // Stays empty until the first change. Each block checks for emptiness and appends the
            // header before its own line, so the header appears exactly once however many fields
            // change.
            StringBuilder resultString = new StringBuilder();
            //if customer changed
            if (order.getRowcustomer() != rowCustomerOld) {
                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowCustomer=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowcustomer()), String.valueOf(order.getRoworderid())});
            }
            // Text fields count as changed only when the new value does not contain the stored
            // one. Stored "Main St" with new "Main St 5" counts as unchanged and is neither
            // reported nor written, while stored "Main St 5" with new "Main St" is reported and
            // written. The customer id check just above only writes the new id, adding no line and
            // no header.
            if (!order.getRowcustomername().contains(rowCustomerNameOld)) {
                // Only the first detected change appends the header, formatted with the order key.
                if(resultString.toString().isEmpty()) {
                    //adding order name to message body
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    // The header ends with a newline, so each change line below starts on its own
                    // line.
                    resultString.append("\n");
                }
                // Each reported change becomes one line: the label resource, a space, the old
                // value, an arrow, the new value and a newline.
                resultString.append(ctx.getString(R.string.customer_name));
                resultString.append(" ");
                resultString.append(rowCustomerNameOld);
                resultString.append(" -> ");
                resultString.append(order.getRowcustomername());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowCustomerName=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowcustomername()), String.valueOf(order.getRoworderid())});
            }
            // The orderer follows the same substring rule. A stored A with a new B adds the
            // orderer line "A -> B" and updates rowOrderer.
            if (!order.getRoworderer().contains(rowOrdererOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.orderer));
                resultString.append(" ");
                resultString.append(rowOrdererOld);
                resultString.append(" -> ");
                resultString.append(order.getRoworderer());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowOrderer=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRoworderer()), String.valueOf(order.getRoworderid())});
            }
            // Phone numbers use the substring test too, so a stored "123 456" with a new "040 123
            // 456" counts as unchanged and is not written.
            if (!order.getRowphonenumber().contains(rowPhoneNumberOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.phone_number));
                resultString.append(" ");
                resultString.append(rowPhoneNumberOld);
                resultString.append(" -> ");
                resultString.append(order.getRowphonenumber());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowPhoneNumber=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowphonenumber()), String.valueOf(order.getRoworderid())});
            }
            // Every UPDATE is keyed by rowOrderId, the same key used to find the stored row.
            if (!order.getRowbillingaddress().contains(rowBillingAddressOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.billing_address));
                resultString.append(" ");
                resultString.append(rowBillingAddressOld);
                resultString.append(" -> ");
                resultString.append(order.getRowbillingaddress());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowBillingAddress=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowbillingaddress()), String.valueOf(order.getRoworderid())});
            }
            // The UPDATE below names the column rowbillingaddress2 in lower case. SQLite matches
            // column names case-insensitively, so it updates the same column that was read as
            // rowBillingAddress2.
            if (!order.getRowbillingaddress2().contains(rowBillingAddress2Old)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.billing_address));
                resultString.append(" ");
                resultString.append(rowBillingAddress2Old);
                resultString.append(" -> ");
                resultString.append(order.getRowbillingaddress2());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowbillingaddress2=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowbillingaddress2()), String.valueOf(order.getRoworderid())});
            }
            // The delivery time is compared exactly with Date.equals rather than by substring. The
            // new value is written back in the sqlDateTimeFormat pattern, so the next parse reads
            // it again.
            if (!order.getRowDeliveryTime().equals(rowDeliveryTimeOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.delivery_time));
                resultString.append(" ");
                resultString.append(rowDeliveryTimeOld);
                resultString.append(" -> ");
                resultString.append(order.getRowDeliveryTime());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryTime=? WHERE rowOrderId=?", new String[]{String.valueOf(ApeFormat.sqlDateTimeFormat().format(order.getRowDeliveryTime())), String.valueOf(order.getRoworderid())});
            }
            // A worksite id change is written back and ensures the header exists, but adds no line
            // of its own. On its own it still makes the text non-empty, so the mailbox message and
            // dialog fire with only the header.
            if (order.getRowworksiteid() != rowWorksiteIdOld) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowWorksiteId=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowworksiteid()), String.valueOf(order.getRoworderid())});
            }
            // The UPDATE spells the column rowWorkSiteName. SQLite ignores the case difference
            // from rowWorksiteName read above.
            if (!order.getRowworksitename().contains(rowWorksiteNameOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.worksite_name));
                resultString.append(" ");
                resultString.append(rowWorksiteNameOld);
                resultString.append(" -> ");
                resultString.append(order.getRowworksitename());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowWorkSiteName=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowworksitename()), String.valueOf(order.getRoworderid())});
            }
            // Delivery address lines use the substring test like the other text fields, each with
            // its own label resource.
            if (!order.getRowdeliveryaddress().contains(rowDeliveryAddressOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.delivery_address));
                resultString.append(" ");
                resultString.append(rowDeliveryAddressOld);
                resultString.append(" -> ");
                resultString.append(order.getRowdeliveryaddress());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryAddress=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowdeliveryaddress()), String.valueOf(order.getRoworderid())});
            }
            if (!order.getRowdeliveryaddress2().contains(rowDeliveryAddress2Old)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.delivery_address2));
                resultString.append(" ");
                resultString.append(rowDeliveryAddress2Old);
                resultString.append(" -> ");
                resultString.append(order.getRowdeliveryaddress2());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryAddress2=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowdeliveryaddress2()), String.valueOf(order.getRoworderid())});
            }
            // Coordinates compare as doubles, but an incoming 0 never counts as a change. With
            // stored 60.17 and new 0 nothing happens. With stored 0 and new 60.17 the change is
            // reported and written.
            if (order.getRowdeliverylat() != 0 && (order.getRowdeliverylat() != rowDeliveryLatOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.delivery_lat));
                resultString.append(" ");
                resultString.append(rowDeliveryLatOld);
                resultString.append(" -> ");
                resultString.append(order.getRowdeliverylat());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryLat=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowdeliverylat()), String.valueOf(order.getRoworderid())});
            }
            // Longitude follows the same rule as latitude, so a zero longitude from the XML never
            // overwrites a stored one.
            if (order.getRowdeliverylon() != 0 && (order.getRowdeliverylon() != rowDeliveryLonOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.delivery_lon));
                resultString.append(" ");
                resultString.append(rowDeliveryLonOld);
                resultString.append(" -> ");
                resultString.append(order.getRowdeliverylon());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryLon=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowdeliverylon()), String.valueOf(order.getRoworderid())});
            }
            // The reference number uses the substring test and its own UPDATE.
            if (!order.getRowreferencenumber().contains(rowReferenceNumberOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.reference_number));
                resultString.append(" ");
                resultString.append(rowReferenceNumberOld);
                resultString.append(" -> ");
                resultString.append(order.getRowreferencenumber());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowReferenceNumber=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowreferencenumber()), String.valueOf(order.getRoworderid())});
            }
            // Info, note, pickup address and goods all use the same contains test. Each issues its
            // own UPDATE as soon as a difference is found.
            if (!order.getRowinfo().contains(rowInfoOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.row_info));
                resultString.append(" ");
                resultString.append(rowInfoOld);
                resultString.append(" -> ");
                resultString.append(order.getRowinfo());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowInfo=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowinfo()), String.valueOf(order.getRoworderid())});
            }
            if (!order.getRownote().contains(rowNoteOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.row_note));
                resultString.append(" ");
                resultString.append(rowNoteOld);
                resultString.append(" -> ");
                resultString.append(order.getRownote());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowNote=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRownote()), String.valueOf(order.getRoworderid())});
            }
            if (!order.getRowpickupaddress().contains(rowPickUpAddressOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.Pickup_address));
                resultString.append(" ");
                resultString.append(rowPickUpAddressOld);
                resultString.append(" -> ");
                resultString.append(order.getRowpickupaddress());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowPickUpAddress=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowpickupaddress()), String.valueOf(order.getRoworderid())});
            }
            // This is the last order-level field. All UPDATEs on orderRow have run before any
            // product comparison or reporting, so they stay in place even if later steps throw.
            if (!order.getRowgoods().contains(rowGoodsOld)) {
                if(resultString.toString().isEmpty()) {
                    resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                    resultString.append("\n");
                }
                resultString.append(ctx.getString(R.string.row_goods));
                resultString.append(" ");
                resultString.append(rowGoodsOld);
                resultString.append(" -> ");
                resultString.append(order.getRowgoods());
                resultString.append("\n");

                //save to sqlite
                AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET rowGoods=? WHERE rowOrderId=?", new String[]{String.valueOf(order.getRowgoods()), String.valueOf(order.getRoworderid())});
            }
            //Get all orderProducts
            Cursor cProducts = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderProducts WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
            //Check if product already exists in local db
            if (cProducts.moveToFirst()) {
                //check if order type changed
                String productOrderTypeOld = cProducts.getString(cProducts.getColumnIndex("orderType"));
                // The stored product was looked up by the order id and the first product's row id,
                // so this method needs at least one product in the order. Products after the first
                // are never compared.
                String productOrderProductOld = cProducts.getString(cProducts.getColumnIndex("orderProduct"));
                // Old product values are copied out here, and the dialog compares them with the
                // new values again instead of reusing the results of this block.
                Integer productOrderDrivingProductOld = cProducts.getInt(cProducts.getColumnIndex("orderDrivingProduct"));
                String productOrderUnitOld = cProducts.getString(cProducts.getColumnIndex("orderUnit"));
                Double productOrderAmountOld = cProducts.getDouble(cProducts.getColumnIndex("orderAmount"));
                String productOrderPileIdOld = cProducts.getString(cProducts.getColumnIndex("orderPileId"));
                String productOrderProductNameOld = cProducts.getString(cProducts.getColumnIndex("orderProductName"));
                String productOrderTakingAreaOld = cProducts.getString(cProducts.getColumnIndex("orderTakingArea"));
                String productOrderReceiptOld = cProducts.getString(cProducts.getColumnIndex("orderReceipt"));
                // The stored scale date is read with ApeFormat.mySqlDateToDate, not with the
                // sqlDateTimeFormat used for the delivery time.
                Date productOrderScaleDateOld = ApeFormat.mySqlDateToDate(cProducts.getString(cProducts.getColumnIndex("orderScaleDate")));
                Double productOrderPriceOld = cProducts.getDouble(cProducts.getColumnIndex("orderPrice"));
                Integer productOrderPriceAmountOld = cProducts.getInt(cProducts.getColumnIndex("orderPriceAmount"));


                //Only the first product of the order is compared
                if(order.getRowProducts().get(0)!=null) {
                    // The order type uses the substring test. Its UPDATE names the column
                    // ordertype, which SQLite matches to orderType regardless of case.
                    if (!order.getRowProducts().get(0).getOrderType().contains(productOrderTypeOld)) {
                        if (resultString.toString().isEmpty()) {
                            resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                            resultString.append("\n");
                        }
                        resultString.append(ctx.getString(R.string.order_type));
                        resultString.append(" ");
                        resultString.append(productOrderTypeOld);
                        resultString.append(" -> ");
                        resultString.append(order.getRowProducts().get(0).getOrderType());
                        resultString.append("\n");

                        //save to sqlite
                        AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET ordertype=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderType()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                    }
                }
                //check if order product changed
                if (!order.getRowProducts().get(0).getOrderProduct().equals(productOrderProductOld)) {
                    // The product id is compared with equals, so unlike the substring fields, any
                    // difference is reported, including a new value that only extends the old one.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.product));
                    resultString.append(" ");
                    resultString.append(productOrderProductOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderProduct());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderProduct=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderProduct()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order driving product changed
                if (order.getRowProducts().get(0).getOrderDrivingProduct() != productOrderDrivingProductOld) {
                    // A stored 3 with an incoming 4 adds the line "3 -> 4" under the driving
                    // product label and updates orderDrivingProduct.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_driving_product));
                    resultString.append(" ");
                    resultString.append(productOrderDrivingProductOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderDrivingProduct());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderDrivingProduct=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderDrivingProduct()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order unit changed
                if (!order.getRowProducts().get(0).getOrderUnit().contains(productOrderUnitOld)) {
                    // Unit, pile id, product name, taking area and receipt all use the substring
                    // test.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_unit));
                    resultString.append(" ");
                    resultString.append(productOrderUnitOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderUnit());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderUnit=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderUnit()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order amount changed
                if (order.getRowProducts().get(0).getOrderAmount() != productOrderAmountOld) {
                    // Amounts compare as doubles. StringBuilder prints them with Double.toString,
                    // so a stored 10.0 with a new 10.5 adds the line "10.0 -> 10.5".
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_amount));
                    resultString.append(" ");
                    resultString.append(productOrderAmountOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderAmount());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderAmount=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderAmount()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }

                //check if order pile id changed
                if (!order.getRowProducts().get(0).getOrderPileId().contains(productOrderPileIdOld)) {
                    // Pile id follows the substring rule, so a new pile id that contains the old
                    // one, such as 12 becoming 112, is not reported.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_pile_id));
                    resultString.append(" ");
                    resultString.append(productOrderPileIdOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderPileId());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderPileId=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderPileId()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order product name changed
                if (!order.getRowProducts().get(0).getOrderProductName().contains(productOrderProductNameOld)) {
                    // Every product UPDATE is keyed by orderId and the first product's row id, the
                    // same key as the lookup.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_product_name));
                    resultString.append(" ");
                    resultString.append(productOrderProductNameOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderProductName());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderProductName=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderProductName()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order taking area changed
                if (!order.getRowProducts().get(0).getOrderTakingArea().contains(productOrderTakingAreaOld)) {
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_taking_area));
                    resultString.append(" ");
                    resultString.append(productOrderTakingAreaOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderTakingArea());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderTakingArea=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderTakingArea()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }

                //check if order receipt changed
                if (!order.getRowProducts().get(0).getOrderReceipt().contains(productOrderReceiptOld)) {
                    // Receipt changes use the order_reciept label resource, spelled as it appears
                    // in the resources.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_reciept));
                    resultString.append(" ");
                    resultString.append(productOrderReceiptOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderReceipt());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderReceipt=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderReceipt()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }

                //check if order scale date changed
                if (!order.getRowProducts().get(0).getOrderScaleDate().equals(productOrderScaleDateOld)) {
                    // Scale dates use Date.equals. The new value is written back with
                    // sqlDateTimeFormat, even though the old value was read through
                    // mySqlDateToDate.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.scale_date));
                    resultString.append(" ");
                    resultString.append(productOrderScaleDateOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderScaleDate());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderScaleDate=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(ApeFormat.sqlDateTimeFormat().format(order.getRowProducts().get(0).getOrderScaleDate())), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }

                //check if order product price changed
                if (order.getRowProducts().get(0).getOrderPrice() != productOrderPriceOld) {
                    // The price compares as a double and its old value is printed with
                    // Double.toString.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_price));
                    resultString.append(" ");
                    resultString.append(productOrderPriceOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderPrice());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderPrice=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderPrice()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }
                //check if order product price amount changed
                if (order.getRowProducts().get(0).getOrderPriceAmount() != productOrderPriceAmountOld) {
                    // The price amount is reported and written whenever it differs, including when
                    // the new value is 0. The dialog below shows this row only for a non-zero new
                    // amount.
                    if(resultString.toString().isEmpty()) {
                        resultString.append(ctx.getString(SHOW_ORDER, String.valueOf(order.getRowOrderKey())));
                        resultString.append("\n");
                    }
                    resultString.append(ctx.getString(R.string.order_price_amount));
                    resultString.append(" ");
                    resultString.append(productOrderPriceAmountOld);
                    resultString.append(" -> ");
                    resultString.append(order.getRowProducts().get(0).getOrderPriceAmount());
                    resultString.append("\n");

                    //save to sqlite
                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderPriceAmount=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(order.getRowProducts().get(0).getOrderPriceAmount()), String.valueOf(order.getRoworderid()), String.valueOf(order.getRowProducts().get(0).getOrder_row_id())});
                }

                // Reporting happens only inside the stored-product branch, once the text is
                // non-empty. The message goes to the mailbox on the calling thread. The dialog is
                // posted to the UI thread, so this method returns before the dialog exists.
                if(!resultString.toString().isEmpty()) {
                    //send order update info to order mailbox
                    AppGlobals.Mailbox.createMessage(resultString.toString(),false);

                    //copy for use inside the runnable
                    final Date finalRowDeliveryTime = rowDeliveryTimeOld;

                    //display dialog
                    ((Activity) ctx).runOnUiThread(new Runnable()
                    {
                        // The lint suppression covers the setText calls with literal text in this
                        // runnable, such as N/A. Old values like rowCustomerNameOld are assigned
                        // once and can be captured directly. Only the delivery time needed a final
                        // copy, because the try block reassigns it.
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void run()
                        {
                            // A new dialog is created for each reported update; nothing here
                            // tracks or dismisses an earlier one.
                            final Dialog dlg = new Dialog(ctx);
                            //prepare dialog with modal view
                            dlg.setTitle(ctx.getString(R.string.order_changed,String.valueOf(order.getRowOrderKey())));
                            // Rows are made visible only for fields that pass the same tests as
                            // above. The dialog has no rows for product id, driving product or
                            // pile id, so those changes appear only in the mailbox text. A
                            // worksite id change shows only through the title.
                            dlg.setContentView(R.layout.table_order_changes);
                            // Width fills the screen and height wraps the visible rows, so the
                            // dialog grows with the number of changes.
                            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            // The only button. Its listener just dismisses the dialog.
                            Button btnYes = (Button) dlg.findViewById(R.id.order_changes_ok);

                            //Setting data to table for changes
                            //if name changed, show changes in table
                            if(order.getRowcustomername() != (null) && !order.getRowcustomername().contains(rowCustomerNameOld)){
                                // Each change block makes the row and its old, arrow and new views
                                // visible, then fills in the old and new text. The arrow view
                                // keeps its text from the layout.
                                TableRow rowChangesCustomerName = (TableRow) dlg.findViewById(R.id.order_changes_customer_name_row);
                                TextView rowChangesCustomerNameOld = (TextView) dlg.findViewById(R.id.order_changes_customer_name_old);
                                TextView rowChangesCustomerNameArrow = (TextView) dlg.findViewById(R.id.order_changes_customer_name_arrow);
                                TextView rowChangesCustomerNameNew = (TextView) dlg.findViewById(R.id.order_changes_customer_name_new);
                                //Show table values
                                rowChangesCustomerName.setVisibility(View.VISIBLE);
                                rowChangesCustomerNameOld.setVisibility(View.VISIBLE);
                                rowChangesCustomerNameArrow.setVisibility(View.VISIBLE);
                                rowChangesCustomerNameNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesCustomerNameOld.setText(rowCustomerNameOld);
                                rowChangesCustomerNameNew.setText(order.getRowcustomername());
                            }
                            //Check if orderer changed, if changed show changes in table
                            if(order.getRoworderer() != (null) && !order.getRoworderer().contains(rowOrdererOld)) {
                                TableRow rowChangesOrderer = (TableRow) dlg.findViewById(R.id.order_changes_orderer_row);
                                TextView rowChangesOrdererOld = (TextView) dlg.findViewById(R.id.order_changes_orderer_old);
                                TextView rowChangesOrdererArrow = (TextView) dlg.findViewById(R.id.order_changes_orderer_arrow);
                                TextView rowChangesOrdererNew = (TextView) dlg.findViewById(R.id.order_changes_orderer_new);
                                //Show table values
                                rowChangesOrderer.setVisibility(View.VISIBLE);
                                rowChangesOrdererOld.setVisibility(View.VISIBLE);
                                rowChangesOrdererArrow.setVisibility(View.VISIBLE);
                                rowChangesOrdererNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrdererOld.setText(rowOrdererOld);
                                rowChangesOrdererNew.setText(order.getRoworderer());
                            }
                            //Check if phone number changed, if changed show changes in table
                            if(order.getRowphonenumber() != (null) && !order.getRowphonenumber().contains(rowPhoneNumberOld)) {
                                // Here the TableRow variable has the Old suffix and the old-value
                                // TextView does not. The four views shown are the same kind as in
                                // the other blocks.
                                TableRow rowChangesPhoneNumberOld = (TableRow) dlg.findViewById(R.id.order_changes_phone_number_row);
                                TextView rowChangesPhoneNumber = (TextView) dlg.findViewById(R.id.order_changes_phone_number_old);
                                TextView rowChangesPhoneNumberArrow = (TextView) dlg.findViewById(R.id.order_changes_phone_number_arrow);
                                TextView rowChangesPhoneNumberNew = (TextView) dlg.findViewById(R.id.order_changes_phone_number_new);
                                //Show table values
                                rowChangesPhoneNumberOld.setVisibility(View.VISIBLE);
                                rowChangesPhoneNumber.setVisibility(View.VISIBLE);
                                rowChangesPhoneNumberArrow.setVisibility(View.VISIBLE);
                                rowChangesPhoneNumberNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesPhoneNumber.setText(rowPhoneNumberOld);
                                rowChangesPhoneNumberNew.setText(order.getRowphonenumber());
                            }
                            //Check if billing address changed, if changed show changes in table
                            if(order.getRowbillingaddress() != (null) && !order.getRowbillingaddress().contains(rowBillingAddressOld)) {
                                TableRow rowChangesBillingAddress = (TableRow) dlg.findViewById(R.id.order_changes_billing_address_row);
                                TextView rowChangesBillingAddressOld = (TextView) dlg.findViewById(R.id.order_changes_billing_address_old);
                                TextView rowChangesBillingAddressArrow = (TextView) dlg.findViewById(R.id.order_changes_billing_address_arrow);
                                TextView rowChangesBillingAddressNew = (TextView) dlg.findViewById(R.id.order_changes_billing_address_new);
                                //Show table values
                                rowChangesBillingAddress.setVisibility(View.VISIBLE);
                                rowChangesBillingAddressOld.setVisibility(View.VISIBLE);
                                rowChangesBillingAddressArrow.setVisibility(View.VISIBLE);
                                rowChangesBillingAddressNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesBillingAddressOld.setText(rowBillingAddressOld);
                                rowChangesBillingAddressNew.setText(order.getRowbillingaddress());
                            }
                            //Check if billing address 2 changed, if changed show changes in table
                            if(order.getRowbillingaddress2() != (null) && !order.getRowbillingaddress2().contains(rowBillingAddress2Old)) {
                                TableRow rowChangesBillingAddress2 = (TableRow) dlg.findViewById(R.id.order_changes_billing_address2_row);
                                TextView rowChangesBillingAddress2Old = (TextView) dlg.findViewById(R.id.order_changes_billing_address2_old);
                                TextView rowChangesBillingAddress2Arrow = (TextView) dlg.findViewById(R.id.order_changes_billing_address2_arrow);
                                TextView rowChangesBillingAddress2New = (TextView) dlg.findViewById(R.id.order_changes_billing_address2_new);
                                //Show table values
                                rowChangesBillingAddress2.setVisibility(View.VISIBLE);
                                rowChangesBillingAddress2Old.setVisibility(View.VISIBLE);
                                rowChangesBillingAddress2Arrow.setVisibility(View.VISIBLE);
                                rowChangesBillingAddress2New.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesBillingAddress2Old.setText(rowBillingAddress2Old);
                                rowChangesBillingAddress2New.setText(order.getRowbillingaddress2());
                            }
                            //Check if delivery time changed, if changed show changes in table
                            if(!order.getRowDeliveryTime().equals(null) && !order.getRowDeliveryTime().equals(finalRowDeliveryTime)) {
                                // Visible when the incoming time differs from the captured old
                                // time, which is the same test used for the update.
                                TableRow rowChangesDeliveryTime = (TableRow) dlg.findViewById(R.id.order_changes_delivery_time_row);
                                TextView rowChangesDeliveryTimeOld = (TextView) dlg.findViewById(R.id.order_changes_delivery_time_old);
                                TextView rowChangesDeliveryTimeArrow = (TextView) dlg.findViewById(R.id.order_changes_delivery_time_arrow);
                                TextView rowChangesDeliveryTimeNew = (TextView) dlg.findViewById(R.id.order_changes_delivery_time_new);
                                //Show table values
                                rowChangesDeliveryTime.setVisibility(View.VISIBLE);
                                rowChangesDeliveryTimeOld.setVisibility(View.VISIBLE);
                                rowChangesDeliveryTimeArrow.setVisibility(View.VISIBLE);
                                rowChangesDeliveryTimeNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                if (finalRowDeliveryTime!=null) {
                                    rowChangesDeliveryTimeOld.setText(dateFormat.format(finalRowDeliveryTime));
                                } else {
                                    rowChangesDeliveryTimeOld.setText("N/A");
                                }

                                // Both times display as yyyy-MM-dd HH:mm, dropping seconds, so two
                                // times a few seconds apart can show identical text even though
                                // they compared unequal.
                                rowChangesDeliveryTimeNew.setText(dateFormat.format(order.getRowDeliveryTime()));
                            }

                            //Check if worksite name changed, if changed show changes in table
                            if(order.getRowworksitename() != (null) && !order.getRowworksitename().contains(rowWorksiteNameOld)) {
                                TableRow rowChangesWorksiteName = (TableRow) dlg.findViewById(R.id.order_changes_worksite_name_row);
                                TextView rowChangesWorksiteNameOld = (TextView) dlg.findViewById(R.id.order_changes_worksite_name_old);
                                TextView rowChangesWorksiteNameArrow = (TextView) dlg.findViewById(R.id.order_changes_worksite_name_arrow);
                                TextView rowChangesWorksiteNameNew = (TextView) dlg.findViewById(R.id.order_changes_worksite_name_new);
                                //Show table values
                                rowChangesWorksiteName.setVisibility(View.VISIBLE);
                                rowChangesWorksiteNameOld.setVisibility(View.VISIBLE);
                                rowChangesWorksiteNameArrow.setVisibility(View.VISIBLE);
                                rowChangesWorksiteNameNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesWorksiteNameOld.setText(rowWorksiteNameOld);
                                rowChangesWorksiteNameNew.setText(order.getRowworksitename());
                            }
                            //Check if delivery address changed, if changed show changes in table
                            if(order.getRowdeliveryaddress() != (null) && !order.getRowdeliveryaddress().contains(rowDeliveryAddressOld)) {
                                TableRow rowChangesDeliveryAddress = (TableRow) dlg.findViewById(R.id.order_changes_delivery_address_row);
                                TextView rowChangesDeliveryAddressOld = (TextView) dlg.findViewById(R.id.order_changes_delivery_address_old);
                                TextView rowChangesDeliveryAddressArrow = (TextView) dlg.findViewById(R.id.order_changes_delivery_address_arrow);
                                TextView rowChangesDeliveryAddressNew = (TextView) dlg.findViewById(R.id.order_changes_delivery_address_new);
                                //Show table values
                                rowChangesDeliveryAddress.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddressOld.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddressArrow.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddressNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesDeliveryAddressOld.setText(rowDeliveryAddressOld);
                                rowChangesDeliveryAddressNew.setText(order.getRowdeliveryaddress());
                            }
                            //Check if delivery address 2 changed, if changed show changes in table
                            if(order.getRowdeliveryaddress2() != (null) && !order.getRowdeliveryaddress2().contains(rowDeliveryAddress2Old)) {
                                TableRow rowChangesDeliveryAddress2 = (TableRow) dlg.findViewById(R.id.order_changes_delivery_address2_row);
                                TextView rowChangesDeliveryAddress2Old = (TextView) dlg.findViewById(R.id.order_changes_delivery_address2_old);
                                TextView rowChangesDeliveryAddress2Arrow = (TextView) dlg.findViewById(R.id.order_changes_delivery_address2_arrow);
                                TextView rowChangesDeliveryAddress2New = (TextView) dlg.findViewById(R.id.order_changes_delivery_address2_new);
                                //Show table values
                                rowChangesDeliveryAddress2.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddress2Old.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddress2Arrow.setVisibility(View.VISIBLE);
                                rowChangesDeliveryAddress2New.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesDeliveryAddress2Old.setText(rowDeliveryAddress2Old);
                                rowChangesDeliveryAddress2New.setText(order.getRowdeliveryaddress2());
                            }
                            //Check if reference number changed, if changed show changes in table
                            if(order.getRowreferencenumber() != (null) && !order.getRowreferencenumber().contains(rowReferenceNumberOld)) {
                                // Reference number, info, note, pickup address and goods rows
                                // repeat the pattern with their own view ids.
                                TableRow rowChangesReferenceNumber = (TableRow) dlg.findViewById(R.id.order_changes_reference_number_row);
                                TextView rowChangesReferenceNumberOld = (TextView) dlg.findViewById(R.id.order_changes_reference_number_old);
                                TextView rowChangesReferenceNumberArrow = (TextView) dlg.findViewById(R.id.order_changes_reference_number_arrow);
                                TextView rowChangesReferenceNumberNew = (TextView) dlg.findViewById(R.id.order_changes_reference_number_new);
                                //Show table values
                                rowChangesReferenceNumber.setVisibility(View.VISIBLE);
                                rowChangesReferenceNumberOld.setVisibility(View.VISIBLE);
                                rowChangesReferenceNumberArrow.setVisibility(View.VISIBLE);
                                rowChangesReferenceNumberNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesReferenceNumberOld.setText(rowReferenceNumberOld);
                                rowChangesReferenceNumberNew.setText(order.getRowreferencenumber());
                            }
                            //Check if row info changed, if changed show changes in table
                            if(order.getRowinfo() != (null) && !order.getRowinfo().contains(rowInfoOld)) {
                                TableRow rowChangesRowInfo = (TableRow) dlg.findViewById(R.id.order_changes_row_info_row);
                                TextView rowChangesRowInfoOld = (TextView) dlg.findViewById(R.id.order_changes_row_info_old);
                                TextView rowChangesRowInfoArrow = (TextView) dlg.findViewById(R.id.order_changes_row_info_arrow);
                                TextView rowChangesRowInfoNew = (TextView) dlg.findViewById(R.id.order_changes_row_info_new);
                                //Show table values
                                rowChangesRowInfo.setVisibility(View.VISIBLE);
                                rowChangesRowInfoOld.setVisibility(View.VISIBLE);
                                rowChangesRowInfoArrow.setVisibility(View.VISIBLE);
                                rowChangesRowInfoNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesRowInfoOld.setText(rowInfoOld);
                                rowChangesRowInfoNew.setText(order.getRowinfo());
                            }
                            //Check if row note changed, if changed show changes in table
                            if(order.getRownote() != (null) && !order.getRownote().contains(rowNoteOld)) {
                                TableRow rowChangesRowNote = (TableRow) dlg.findViewById(R.id.order_changes_row_note_row);
                                TextView rowChangesRowNoteOld = (TextView) dlg.findViewById(R.id.order_changes_row_note_old);
                                TextView rowChangesRowNoteArrow = (TextView) dlg.findViewById(R.id.order_changes_row_note_arrow);
                                TextView rowChangesRowNoteNew = (TextView) dlg.findViewById(R.id.order_changes_row_note_new);
                                //Show table values
                                rowChangesRowNote.setVisibility(View.VISIBLE);
                                rowChangesRowNoteOld.setVisibility(View.VISIBLE);
                                rowChangesRowNoteArrow.setVisibility(View.VISIBLE);
                                rowChangesRowNoteNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesRowNoteOld.setText(rowNoteOld);
                                rowChangesRowNoteNew.setText(order.getRownote());
                            }
                            //Check if pick up address changed, if changed show changes in table
                            if(order.getRowpickupaddress() != (null) && !order.getRowpickupaddress().contains(rowPickUpAddressOld)) {
                                TableRow rowChangesPickUpAddress = (TableRow) dlg.findViewById(R.id.order_changes_pickup_address_row);
                                TextView rowChangesPickUpAddressOld = (TextView) dlg.findViewById(R.id.order_changes_pickup_address_old);
                                TextView rowChangesPickUpAddressArrow = (TextView) dlg.findViewById(R.id.order_changes_pickup_address_arrow);
                                TextView rowChangesPickUpAddressNew = (TextView) dlg.findViewById(R.id.order_changes_pickup_address_new);
                                //Show table values
                                rowChangesPickUpAddress.setVisibility(View.VISIBLE);
                                rowChangesPickUpAddressOld.setVisibility(View.VISIBLE);
                                rowChangesPickUpAddressArrow.setVisibility(View.VISIBLE);
                                rowChangesPickUpAddressNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesPickUpAddressOld.setText(rowPickUpAddressOld);
                                rowChangesPickUpAddressNew.setText(order.getRowpickupaddress());
                            }
                            //Check if goods changed, if changed show changes in table
                            if(order.getRowgoods() != (null) && !order.getRowgoods().contains(rowGoodsOld)) {
                                TableRow rowChangesGoods = (TableRow) dlg.findViewById(R.id.order_changes_goods_row);
                                TextView rowChangesGoodsOld = (TextView) dlg.findViewById(R.id.order_changes_goods_old);
                                TextView rowChangesGoodsArrow = (TextView) dlg.findViewById(R.id.order_changes_goods_arrow);
                                TextView rowChangesGoodsNew = (TextView) dlg.findViewById(R.id.order_changes_goods_new);
                                //Show table values
                                rowChangesGoods.setVisibility(View.VISIBLE);
                                rowChangesGoodsOld.setVisibility(View.VISIBLE);
                                rowChangesGoodsArrow.setVisibility(View.VISIBLE);
                                rowChangesGoodsNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesGoodsOld.setText(rowGoodsOld);
                                rowChangesGoodsNew.setText(order.getRowgoods());
                            }
                            //Check if order type changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderType() != (null) && !order.getRowProducts().get(0).getOrderType().contains(productOrderTypeOld)) {
                                 // Product rows read the first product again. The old values are
                                 // plain copies taken from the cursor before it was closed, so
                                 // closing it on the calling thread does not affect them.
                                 TableRow rowChangesOrderType = (TableRow) dlg.findViewById(R.id.order_changes_order_type_row);
                                TextView rowChangesOrderTypeOld = (TextView) dlg.findViewById(R.id.order_changes_order_type_old);
                                TextView rowChangesOrderTypeArrow = (TextView) dlg.findViewById(R.id.order_changes_order_type_arrow);
                                TextView rowChangesOrderTypeNew = (TextView) dlg.findViewById(R.id.order_changes_order_type_new);
                                //Show table values
                                rowChangesOrderType.setVisibility(View.VISIBLE);
                                rowChangesOrderTypeOld.setVisibility(View.VISIBLE);
                                rowChangesOrderTypeArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderTypeNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderTypeOld.setText(productOrderTypeOld);
                                rowChangesOrderTypeNew.setText(order.getRowProducts().get(0).getOrderType());
                            }
                            //Check if order unit changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderUnit() != (null) && !order.getRowProducts().get(0).getOrderUnit().contains(productOrderUnitOld)) {
                                // Unit, product name, taking area and receipt rows use the same
                                // substring test as their updates.
                                TableRow rowChangesOrderUnit = (TableRow) dlg.findViewById(R.id.order_changes_order_unit_row);
                                TextView rowChangesOrderUnitOld = (TextView) dlg.findViewById(R.id.order_changes_order_unit_old);
                                TextView rowChangesOrderUnitArrow = (TextView) dlg.findViewById(R.id.order_changes_order_unit_arrow);
                                TextView rowChangesOrderUnitNew = (TextView) dlg.findViewById(R.id.order_changes_order_unit_new);
                                //Show table values
                                rowChangesOrderUnit.setVisibility(View.VISIBLE);
                                rowChangesOrderUnitOld.setVisibility(View.VISIBLE);
                                rowChangesOrderUnitArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderUnitNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderUnitOld.setText(productOrderUnitOld);
                                rowChangesOrderUnitNew.setText(order.getRowProducts().get(0).getOrderUnit());
                            }
                            //Check if order amount changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderAmount() != productOrderAmountOld) {
                                // Numeric rows convert with String.valueOf, so they show
                                // Double.toString output such as 10.0 rather than a formatted
                                // amount.
                                TableRow rowChangesOrderAmount = (TableRow) dlg.findViewById(R.id.order_changes_order_amount_row);
                                TextView rowChangesOrderAmountOld = (TextView) dlg.findViewById(R.id.order_changes_order_amount_old);
                                TextView rowChangesOrderAmountArrow = (TextView) dlg.findViewById(R.id.order_changes_order_amount_arrow);
                                TextView rowChangesOrderAmountNew = (TextView) dlg.findViewById(R.id.order_changes_order_amount_new);
                                //Show table values
                                rowChangesOrderAmount.setVisibility(View.VISIBLE);
                                rowChangesOrderAmountOld.setVisibility(View.VISIBLE);
                                rowChangesOrderAmountArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderAmountNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderAmountOld.setText(String.valueOf(productOrderAmountOld));
                                rowChangesOrderAmountNew.setText(String.valueOf(order.getRowProducts().get(0).getOrderAmount()));
                            }
                            //Check if order product name changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderProductName() != (null) && !order.getRowProducts().get(0).getOrderProductName().contains(productOrderProductNameOld)) {
                                TableRow rowChangesOrderProductName = (TableRow) dlg.findViewById(R.id.order_changes_order_product_name_row);
                                TextView rowChangesOrderProductNameOld = (TextView) dlg.findViewById(R.id.order_changes_order_product_name_old);
                                TextView rowChangesOrderProductNameArrow = (TextView) dlg.findViewById(R.id.order_changes_order_product_name_arrow);
                                TextView rowChangesOrderProductNameNew = (TextView) dlg.findViewById(R.id.order_changes_order_product_name_new);
                                //Show table values
                                rowChangesOrderProductName.setVisibility(View.VISIBLE);
                                rowChangesOrderProductNameOld.setVisibility(View.VISIBLE);
                                rowChangesOrderProductNameArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderProductNameNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderProductNameOld.setText(productOrderProductNameOld);
                                rowChangesOrderProductNameNew.setText(order.getRowProducts().get(0).getOrderProductName());
                            }
                            //Check if order taking area changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderTakingArea() != (null) && !order.getRowProducts().get(0).getOrderTakingArea().contains(productOrderTakingAreaOld)) {
                                TableRow rowChangesOrderTakingArea = (TableRow) dlg.findViewById(R.id.order_changes_order_taking_area_row);
                                TextView rowChangesOrderTakingAreaOld = (TextView) dlg.findViewById(R.id.order_changes_order_taking_area_old);
                                TextView rowChangesOrderTakingAreaArrow = (TextView) dlg.findViewById(R.id.order_changes_order_taking_area_arrow);
                                TextView rowChangesOrderTakingAreaNew = (TextView) dlg.findViewById(R.id.order_changes_order_taking_area_new);
                                //Show table values
                                rowChangesOrderTakingArea.setVisibility(View.VISIBLE);
                                rowChangesOrderTakingAreaOld.setVisibility(View.VISIBLE);
                                rowChangesOrderTakingAreaArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderTakingAreaNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderTakingAreaOld.setText(productOrderTakingAreaOld);
                                rowChangesOrderTakingAreaNew.setText(order.getRowProducts().get(0).getOrderTakingArea());
                            }
                            //Check if order receipt changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderReceipt() != (null) && !order.getRowProducts().get(0).getOrderReceipt().contains(productOrderReceiptOld)) {
                                TableRow rowChangesOrderReceipt = (TableRow) dlg.findViewById(R.id.order_changes_order_reciept_row);
                                TextView rowChangesOrderReceiptOld = (TextView) dlg.findViewById(R.id.order_changes_order_reciept_old);
                                TextView rowChangesOrderReceiptArrow = (TextView) dlg.findViewById(R.id.order_changes_order_reciept_arrow);
                                TextView rowChangesOrderReceiptNew = (TextView) dlg.findViewById(R.id.order_changes_order_reciept_new);
                                //Show table values
                                rowChangesOrderReceipt.setVisibility(View.VISIBLE);
                                rowChangesOrderReceiptOld.setVisibility(View.VISIBLE);
                                rowChangesOrderReceiptArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderReceiptNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderReceiptOld.setText(productOrderReceiptOld);
                                rowChangesOrderReceiptNew.setText(order.getRowProducts().get(0).getOrderReceipt());
                            }
                            //Check if order scale date changed, if changed show changes in table
                            if(!order.getRowProducts().get(0).getOrderScaleDate().equals(productOrderScaleDateOld)) {
                                // The scale date rows show only yyyy-MM-dd, so a change of time
                                // within the same day displays identical old and new text.
                                TableRow rowChangesOrderScaleDate = (TableRow) dlg.findViewById(R.id.order_changes_order_scale_date_row);
                                TextView rowChangesOrderScaleDateOld = (TextView) dlg.findViewById(R.id.order_changes_order_scale_date_old);
                                TextView rowChangesOrderScaleDateArrow = (TextView) dlg.findViewById(R.id.order_changes_order_scale_date_arrow);
                                TextView rowChangesOrderScaleDateNew = (TextView) dlg.findViewById(R.id.order_changes_order_scale_date_new);
                                //Show table values
                                rowChangesOrderScaleDate.setVisibility(View.VISIBLE);
                                rowChangesOrderScaleDateOld.setVisibility(View.VISIBLE);
                                rowChangesOrderScaleDateArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderScaleDateNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                rowChangesOrderScaleDateOld.setText(dateFormat.format(productOrderScaleDateOld));
                                rowChangesOrderScaleDateNew.setText(dateFormat.format(order.getRowProducts().get(0).getOrderScaleDate()));
                            }
                            //Check if order price changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderPrice() != productOrderPriceOld) {
                                // Price rows follow the same double comparison as the price
                                // update.
                                TableRow rowChangesOrderPrice = (TableRow) dlg.findViewById(R.id.order_changes_order_price_row);
                                TextView rowChangesOrderPriceOld = (TextView) dlg.findViewById(R.id.order_changes_order_price_old);
                                TextView rowChangesOrderPriceArrow = (TextView) dlg.findViewById(R.id.order_changes_order_price_arrow);
                                TextView rowChangesOrderPriceNew = (TextView) dlg.findViewById(R.id.order_changes_order_price_new);
                                //Show table values
                                rowChangesOrderPrice.setVisibility(View.VISIBLE);
                                rowChangesOrderPriceOld.setVisibility(View.VISIBLE);
                                rowChangesOrderPriceArrow.setVisibility(View.VISIBLE);
                                rowChangesOrderPriceNew.setVisibility(View.VISIBLE);
                                //Adding data to table
                                rowChangesOrderPriceOld.setText(String.valueOf(productOrderPriceOld));
                                rowChangesOrderPriceNew.setText(String.valueOf(order.getRowProducts().get(0).getOrderPrice()));
                            }
                            //Check if order price amount changed, if changed show changes in table
                            if(order.getRowProducts().get(0).getOrderPriceAmount() != 0) {
                                // A new price amount of 0 hides the row even though the amount was
                                // updated and listed in the mailbox text. With a new 0 and an old
                                // 5, the database gets 0 but the dialog shows nothing for it.
                                if (order.getRowProducts().get(0).getOrderPriceAmount() != productOrderPriceAmountOld) {
                                    TableRow rowChangesOrderPriceAmount = (TableRow) dlg.findViewById(R.id.order_changes_order_price_amount_row);
                                    TextView rowChangesOrderPriceAmountOld = (TextView) dlg.findViewById(R.id.order_changes_order_price_amount_old);
                                    TextView rowChangesOrderPriceAmountArrow = (TextView) dlg.findViewById(R.id.order_changes_order_price_amount_arrow);
                                    TextView rowChangesOrderPriceAmountNew = (TextView) dlg.findViewById(R.id.order_changes_order_price_amount_new);
                                    //Show table values
                                    rowChangesOrderPriceAmount.setVisibility(View.VISIBLE);
                                    rowChangesOrderPriceAmountOld.setVisibility(View.VISIBLE);
                                    rowChangesOrderPriceAmountArrow.setVisibility(View.VISIBLE);
                                    rowChangesOrderPriceAmountNew.setVisibility(View.VISIBLE);
                                    //Adding data to table
                                    rowChangesOrderPriceAmountOld.setText(String.valueOf(productOrderPriceAmountOld));
                                    rowChangesOrderPriceAmountNew.setText(String.valueOf(order.getRowProducts().get(0).getOrderPriceAmount()));
                                }
                            }

                            //Start of actions button listeners
                            //User confirm check changes
                            btnYes.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v){
                                    //remove dialog view, which closes dialog
                                    dlg.dismiss();

                                }
                            });
                            //Finally show dialog for user
                            dlg.show();
                            //Trigger notification sound
                            ApeAndroid.playNotificationSound(ctx);

                            // Logged after the dialog is shown, on the UI thread. By then every
                            // UPDATE has already run on the calling thread.
                            log.info("Saved changes to order: " + order.toString());

                            //Make Intent for broadcasting
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_FILTER);
                            // The extra connection_established is always true here, and one
                            // broadcast is sent per dialog.
                            intent.putExtra("connection_established", true);
                            //Send the Broadcast
                            ctx.sendBroadcast(intent);
                        }
                    });
                }
            }
            //Close Cursor cProducts
            cProducts.close();
        }
        //Close Cursor cRow
        cRow.close();
    }

    /**
     * Returns false only when the query ran and found no orderProducts row with this orderId and
     * orderRowId. A found row, or any exception, yields true. Both ids are passed as text bind
     * arguments.
     */
    public boolean CheckIsDataAlreadyInDBorNot(String orderID, String rowID) {
        log.info("inside check ID : " + orderID + " rowId : " + rowID);
        try {
            String Query = "Select * from orderProducts where orderId = ? AND orderRowId = ?";
            Cursor cursor = AppGlobals.Database.getDatabase().rawQuery(Query, new String[]{orderID, rowID});

            // A count of zero or fewer rows means the product is not stored, and the cursor is
            // closed before returning false.
            if (cursor.getCount() <= 0) {
                cursor.close();
                return false;
            }
            // On the found path the cursor is closed before falling through to return true.
            cursor.close();
        } catch (Exception e) {
            // Failures go to Android's Log.wtf rather than the class logger. The method then falls
            // through to return true, so a failed check makes saveOrderToDB skip the product
            // insert.
            Log.wtf("Error", "DB CHECK FAILED");
        }

        return true;
    }
}
