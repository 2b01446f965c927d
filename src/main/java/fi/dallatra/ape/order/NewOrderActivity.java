/*
 * Lets the user build an order by choosing a customer, an optional worksite and one or more
 * product rows, then stores the order and sends it on. onCreate finds the views and calls
 * populateSelectionLists to attach the selection listeners. When an OrderRow arrives in the intent
 * extra "order", onCreate also fills the form and the product table from it. Tapping the product
 * table opens a dialog where a pile and a product can be picked in either order; the picked
 * product's unit and Ajotuote value are read into the dialog and the ajotuote field, which the OK
 * button uses to append an OrderProduct to orderProducts and a row to the table. checkAndSaveOrder
 * validates the form, writes the products, the order and a saved cargobook row to the shared
 * database, hands the cargobook and the order to AppGlobals.Comm, and finishes.
 */
package fi.dallatra.ape.order;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.util.ApeFormat;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The customer, worksite, pile and product pickers are TextViews bound through the inherited bind
 * methods, and the code reads each picker's tag as the chosen id and its text as the shown name.
 */
public class NewOrderActivity extends SQLiteSelectBaseActivity {

    /**
     * Customer picker; its tag is passed through String.valueOf and Integer.valueOf wherever the
     * customer id is compared with MANUAL_CUSTOMER_ID or stored.
     */
    private TextView spCustomer;
    /**
     * Worksite picker; its tag stays null until a worksite is picked, and checkAndSaveOrder turns
     * a null tag into 0 with the text "-".
     */
    private TextView spWorksite;
    /**
     * Shows one inflated row per entry of orderProducts, in the same order; a click anywhere on
     * the table opens the add-product dialog.
     */
    private TableLayout products;

    private EditText referenceEdit;
    private EditText commentEdit;

    /**
     * Products of the order in the order they were added; in edit mode it is replaced by the list
     * the passed OrderRow returns, and at save each entry's index becomes its stored row id.
     */
    private ArrayList<OrderProduct> orderProducts;

    /**
     * First billing address line, required and stored only when the customer is
     * MANUAL_CUSTOMER_ID.
     */
    private EditText billingAddressEdit;
    private EditText billingAddressEdit2;

    /**
     * Billing rows and the manual customer name row are shown or hidden together, by the same
     * customer id test, both in onCreate and after each customer pick.
     */
    private TableRow billingAddressRow;
    private TableRow billingAddressRow2;

    private EditText billingManualCustomerEdit;
    private TableRow billingManualCustomerRow;

    /**
     * Ajotuote value of the product last picked in a dialog: -1 before any pick, 0 when the column
     * is NULL. It lives on the activity, not in the dialog, so it carries over between dialogs
     * until a new product is picked. The OK check accepts a missing pile only when this is not 0.
     */
    private int ajotuote = -1;

    /**
     * Order passed in for editing, or null for a new order; checkAndSaveOrder either builds it or
     * overwrites its fields, then stores and sends it.
     */
    private OrderRow orderRow;
    /**
     * For this customer id the billing address lines and a typed customer name are shown and
     * required, and the typed name replaces the picker's name in the stored order.
     */
    public static final int MANUAL_CUSTOMER_ID = 9601;

    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        log = Logger.getLogger("NewOrder");

        // An OrderRow in the "order" extra puts the screen in edit mode; without it every field
        // starts empty and orderRow stays null.
        if(getIntent().getSerializableExtra("order") != null) {
            orderRow = (OrderRow) getIntent().getSerializableExtra("order");
            Log.wtf("testiii", "setting values from orderid: " + orderRow.getRoworderid());
        }

        spCustomer = (TextView)findViewById(R.id.new_order_customer);
        spWorksite = (TextView)findViewById(R.id.new_order_worksite);
        products = (TableLayout) findViewById(R.id.new_order_products_table);
        referenceEdit = (EditText)findViewById(R.id.new_order_reference);
        commentEdit = (EditText)findViewById(R.id.new_order_comment);
        // Starts empty for a new order; edit mode swaps in the loaded list further down.
        orderProducts = new ArrayList<>();

        billingAddressRow = (TableRow)findViewById(R.id.new_order_billing_address_row);
        billingAddressRow2 = (TableRow)findViewById(R.id.new_order_billing_address_row_2);
        billingAddressEdit = (EditText)findViewById(R.id.new_order_billing_address);
        billingAddressEdit2 = (EditText)findViewById(R.id.new_order_billing_address_2);

        billingManualCustomerRow = (TableRow) findViewById(R.id.new_order_manual_customer_row);
        billingManualCustomerEdit = (EditText) findViewById(R.id.new_order_manual_customer_name_edit);

        // Must run after the views are found, because it attaches listeners to spCustomer and the
        // products table.
        populateSelectionLists();

        if(orderRow != null) {

            orderProducts = orderRow.getRowProducts();

            spCustomer.setText(orderRow.getRowcustomername());
            // Setting the tag directly lets the visibility test and bindWorksiteListView below
            // work without the user picking the customer again.
            spCustomer.setTag(orderRow.getRowcustomer());

            // oma il. muulla
            if(Integer.valueOf(String.valueOf(spCustomer.getTag())) == MANUAL_CUSTOMER_ID) {
                billingAddressRow.setVisibility(View.VISIBLE);
                billingAddressRow2.setVisibility(View.VISIBLE);
                billingManualCustomerRow.setVisibility(View.VISIBLE);
            } else {
                billingAddressRow.setVisibility(View.GONE);
                billingAddressRow2.setVisibility(View.GONE);
                billingManualCustomerRow.setVisibility(View.GONE);
            }

            // The worksite list is bound to the loaded customer id so a different worksite of that
            // customer can be picked.
            bindWorksiteListView(spWorksite, String.valueOf(spCustomer.getTag()));

            // A stored worksite id of 0 means none; the tag is left null so saving turns it back
            // into 0 and "-".
            if(orderRow.getRowworksiteid() != 0) {
                spWorksite.setText(orderRow.getRowworksitename());
                spWorksite.setTag(orderRow.getRowworksiteid());
            } else {
                spWorksite.setText("");
                spWorksite.setTag(null);
            }

            referenceEdit.setText(orderRow.getRowreferencenumber());
            billingAddressEdit.setText(orderRow.getRowbillingaddress());
            billingAddressEdit2.setText(orderRow.getRowbillingaddress2());
            // For a manual customer the stored customer name is the name typed at the previous
            // save, so it refills the manual name field.
            billingManualCustomerEdit.setText(orderRow.getRowcustomername());

            // products
            for(int i=0; i < orderProducts.size(); i++) {

                // Each loaded product gets its own table row, built the same way as rows added
                // through the dialog.
                TableRow row = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);

                TextView productView = (TextView) row.findViewById(R.id.row_new_order_product_product);
                TextView monttuView = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
                TextView amountView = (TextView) row.findViewById(R.id.row_new_order_product_amount);
                TextView unitView = (TextView) row.findViewById(R.id.row_new_order_product_unit);

                String pileName = "";


                // The pile name is looked up by the product's pile id; when no row matches, the
                // pile column stays blank.
                SQLiteDatabase db = AppGlobals.Database.getDatabase();
                Cursor cursor = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{orderProducts.get(i).getOrderPileId()});

                if(cursor.moveToFirst() && cursor.getCount() > 0) {
                    pileName = cursor.getString(0);
                }

                cursor.close();

                productView.setText(orderProducts.get(i).getOrderProductName());
                monttuView.setText(pileName);
                amountView.setText(String.valueOf(orderProducts.get(i).getOrderAmount()));
                unitView.setText(orderProducts.get(i).getOrderUnit());

                products.addView(row);
            }

        }

    }

    /**
     * The empty body swallows the back key, so the screen closes only through cancel or a
     * successful save.
     */
    @Override
    public void onBackPressed() {
        // ei sallita painaa takaisin (täytyy peruuttaa tilaus nappia painaa)
    }

    protected void populateSelectionLists() {

        // A customer pick clears any worksite, since worksites belong to a customer, and rebinds
        // the worksite list to the new customer id before updating the billing rows.
        bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView selectedView, String itemId, String itemName) {

                // tyhjennetään työmaa
                spWorksite.setTag(null);
                spWorksite.setText("");

                bindWorksiteListView(spWorksite, itemId);

                // oma il. muulla
                if(Integer.valueOf(String.valueOf(spCustomer.getTag())) == MANUAL_CUSTOMER_ID) {
                    billingAddressRow.setVisibility(View.VISIBLE);
                    billingAddressRow2.setVisibility(View.VISIBLE);
                    billingManualCustomerRow.setVisibility(View.VISIBLE);
                } else {
                    billingAddressRow.setVisibility(View.GONE);
                    billingAddressRow2.setVisibility(View.GONE);
                    billingManualCustomerRow.setVisibility(View.GONE);
                }

            }
        });

        // Each click builds a fresh dialog, so its pickers, amount and unit start empty while
        // orderProducts and ajotuote persist between dialogs.
        products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(NewOrderActivity.this);
                dialog.setContentView(R.layout.dialog_new_order_product);
                // Not cancelable by back or an outside touch, so the dialog closes only through
                // its two buttons.
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.add_product));

                final TextView spMonttu = (TextView)dialog.findViewById(R.id.dialog_new_order_product_monttu);
                final TextView spLaatu = (TextView)dialog.findViewById(R.id.dialog_new_order_product_product);
                Button cancelButton = (Button)dialog.findViewById(R.id.dialog_new_order_product_cancel);
                Button okButton = (Button)dialog.findViewById(R.id.dialog_new_order_product_ok);
                final EditText amountEdit = (EditText)dialog.findViewById(R.id.dialog_new_order_product_amount);
                final TextView laatuUnit = (TextView)dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);

                // Clears the text and tags so the OK check sees nothing picked until the user
                // picks.
                spMonttu.setText("");
                spMonttu.setTag(null);
                spLaatu.setText("");
                spLaatu.setTag(null);
                amountEdit.setText("");
                laatuUnit.setText("");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                // Pile first: a pile pick clears the product and unit, then limits the product
                // list to that pile; the product callback then reads unit and Ajotuote.
                bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView selectedView, String itemId, String itemName) {

                        spLaatu.setTag(null);
                        spLaatu.setText("");
                        laatuUnit.setText("");

                        bindLaatuListView(spLaatu, itemId, new ISQLiteSelectionListener() {
                            @Override
                            public void itemSelected(TextView selectedView, String itemId, String itemName) {

                                // selvitetään laatu
                                SQLiteDatabase db = AppGlobals.Database.getDatabase();
                                // Looks the product up by TuotteenNro2; Yksikko fills the unit
                                // label and Ajotuote goes to the shared field, with NULL read as
                                // empty text and 0.
                                Cursor cursor = db.rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{itemId});

                                cursor.moveToFirst();

                                // yksikkö
                                if(!cursor.isNull(cursor.getColumnIndex("Yksikko"))) {
                                    laatuUnit.setText(cursor.getString(cursor.getColumnIndex("Yksikko")));
                                } else {
                                    laatuUnit.setText("");
                                }

                                // ajotuote
                                if(!cursor.isNull(cursor.getColumnIndex("Ajotuote"))) {
                                    // This value decides at OK time whether the order row may go
                                    // without a pile.
                                    ajotuote = cursor.getInt(cursor.getColumnIndex("Ajotuote"));
                                } else {
                                    ajotuote = 0;
                                }

                                Log.d("testiii", "ajotuote: " + ajotuote);

                                cursor.close();

                            }
                        });

                    }
                });

                // Product first: a product pick clears the pile and rebinds the pile list to piles
                // for that product, then reads unit and Ajotuote the same way as the pile-first
                // path.
                bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView selectedView, String itemId, String itemName) {

                        // tyhjennetään montut lista
                        spMonttu.setTag(null);
                        spMonttu.setText("");
                        Log.d("testiii", "selected: " + itemId);
                        // laatu selected
                        bindMontutListView(spMonttu, itemId);

                        // selvitetään laatu
                        SQLiteDatabase db = AppGlobals.Database.getDatabase();
                        // Same lookup as in the pile-first callback, so both orders of picking
                        // leave the unit label and ajotuote in the same state.
                        Cursor cursor = db.rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{itemId});

                        cursor.moveToFirst();

                        // yksikkö
                        if(!cursor.isNull(cursor.getColumnIndex("Yksikko"))) {
                            laatuUnit.setText(cursor.getString(cursor.getColumnIndex("Yksikko")));
                        } else {
                            laatuUnit.setText("");
                        }

                        // ajotuote
                        if(!cursor.isNull(cursor.getColumnIndex("Ajotuote"))) {
                            ajotuote = cursor.getInt(cursor.getColumnIndex("Ajotuote"));
                        } else {
                            ajotuote = 0;
                        }

                        Log.d("testiii", "ajotuote: " + ajotuote);

                        cursor.close();

                    }
                });

                // OK validates the dialog, builds the product, appends it to the list and the
                // table, and only then dismisses; a failed check keeps the dialog open.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Rejects a missing product or amount, or a missing pile while ajotuote is
                        // 0. For example, with product picked, amount "5", no pile and ajotuote 1
                        // the check passes and the pile id is stored as "".
                        if(
                                (spMonttu.getTag() == null && ajotuote == 0) ||
                                spLaatu.getTag() == null ||
                                amountEdit.getText().toString().trim().isEmpty()
                        ) {
                            // Returning here leaves the dialog open with its entries kept, so the
                            // user can fill in what is missing.
                            Toast.makeText(NewOrderActivity.this, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        OrderProduct product;

                        // A new product starts with orderId 0, which is replaced at save, and with
                        // pile id "" when no pile was picked. The amount takes a point or a comma;
                        // other text is refused like a missing field.
                        double amount;
                        // For example "12,5" becomes "12.5" and parses to 12.5, while "12 kg"
                        // throws and is refused with the same message.
                        try {
                            amount = Double.valueOf(amountEdit.getText().toString().replace(',', '.'));
                        } catch (NumberFormatException e) {
                            Toast.makeText(NewOrderActivity.this, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The unit is the label text set by the last product lookup, the name is
                        // the product picker's text and the product id is the product picker's
                        // tag.
                        product = new OrderProduct(
                                "",
                                0,
                                1,
                                "K",
                                String.valueOf(spLaatu.getTag()),
                                ajotuote,
                                laatuUnit.getText().toString(),
                                amount,
                                0,
                                spMonttu.getTag() == null ? "" : String.valueOf(spMonttu.getTag()),
                                new Date(),
                                new Date(),
                                "A",
                                spLaatu.getText().toString(),
                                "",
                                "",
                                new Date(),
                                0,
                                0,
                                "",
                                0
                        );

                        // Added before the table row is built, so the list and the table keep the
                        // same order; that order becomes the stored row ids.
                        orderProducts.add(product);

                        // lisätään listaan näytettäväksi
                        TableRow row = (TableRow) View.inflate(NewOrderActivity.this, R.layout.row_new_order_product, null);

                        TextView productView = (TextView) row.findViewById(R.id.row_new_order_product_product);
                        TextView monttuView = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
                        TextView amountView = (TextView) row.findViewById(R.id.row_new_order_product_amount);
                        TextView unitView = (TextView) row.findViewById(R.id.row_new_order_product_unit);

                        String pileName = "";


                        SQLiteDatabase db = AppGlobals.Database.getDatabase();
                        // Same pile-name lookup as in onCreate, applied to the product just built.
                        Cursor cursor = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{product.getOrderPileId()});

                        if(cursor.moveToFirst() && cursor.getCount() > 0) {
                            pileName = cursor.getString(0);
                        }

                        cursor.close();

                        productView.setText(product.getOrderProductName());
                        monttuView.setText(pileName);
                        amountView.setText(String.valueOf(product.getOrderAmount()));
                        unitView.setText(product.getOrderUnit());

                        products.addView(row);

                        // Dismissed only after the product is in both the list and the table.
                        dialog.dismiss();
                    }
                });

                dialog.show();

            }
        });

    }

    /**
     * Nothing is written to the database before checkAndSaveOrder, so finishing here drops the
     * form and every product added so far.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * Validates, then writes in this order: product rows, order row, saved cargobook row. It then
     * sends the cargobook and the order and finishes. Each failed check shows a toast and returns
     * before anything is written.
     */
    public void checkAndSaveOrder(View view) {

        // varmistukset
        if(spCustomer.getTag() == null || orderProducts == null || orderProducts.size() == 0) {
            // ei hyväksytä
            Toast.makeText(NewOrderActivity.this, getString(R.string.fill_all_info_needed), Toast.LENGTH_SHORT).show();
            // Needs a picked customer and at least one product; an empty worksite is allowed and
            // handled below.
            return;
        }

        // jos oma il. muulla, pakko laittaa halutut osoitteet
        if(
            Integer.valueOf(String.valueOf(spCustomer.getTag())) == MANUAL_CUSTOMER_ID &&
            (
                billingAddressEdit.getText().toString().trim().isEmpty() ||
                billingAddressEdit2.getText().toString().trim().isEmpty()
            )
        ) {
            // ei hyväksytä
            Toast.makeText(NewOrderActivity.this, getString(R.string.input_billing_address), Toast.LENGTH_SHORT).show();
            // For a manual customer both billing address lines must hold more than whitespace.
            return;
        }

        if(
            Integer.valueOf(String.valueOf(spCustomer.getTag())) == MANUAL_CUSTOMER_ID &&
            billingManualCustomerEdit.getText().toString().trim().isEmpty()
        ) {
            Toast.makeText(NewOrderActivity.this, getString(R.string.input_customer_name), Toast.LENGTH_SHORT).show();
            // A manual customer also needs a typed name, since that name replaces the picker's
            // name in the stored order.
            return;
        }

        // jos työnumero tyhjä, oletuksena 0
        if(spWorksite.getTag() == null) {
            // With 0 in the tag, Integer.valueOf(String.valueOf(tag)) further down reads 0 instead
            // of parsing the text "null".
            spWorksite.setTag(0);
            spWorksite.setText("-");
        }

        // luodaan orderId
        int orderId = (int) (System.currentTimeMillis() / 1000);

        // tallennetaan tuotteet databaseen
        for(int i=0; i < orderProducts.size(); i++) {

            // aseta oikeat tiedot
            orderProducts.get(i).setOrderId(orderId);
            // The stored row number is also the product's own, so the XML sent to the server
            // numbers the rows as the database does.
            orderProducts.get(i).setOrderRowId(i);
            // Delivered amount starts at 0 and the scale date at the save time, whatever the
            // product held before.
            orderProducts.get(i).setOrderDeliveryAmount(0);
            orderProducts.get(i).setOrderScaleDate(new Date());

            // tallennetaan tuotteen tiedot
            SQLiteDatabase db = AppGlobals.Database.getDatabase();

            // The statement is compiled and closed once per product; orderKey is stored empty, as
            // in the order row.
            String sql = "INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            SQLiteStatement statement = db.compileStatement(sql);

            statement.bindString(1, "");
            // The order id is the epoch time in whole seconds cast to int, e.g. 1700000000123 ms
            // gives 1700000000, so two saves within one second share an id.
            statement.bindLong(2, orderId);
            statement.bindString(3, orderProducts.get(i).getOrderType());
            statement.bindString(4, orderProducts.get(i).getOrderProduct());
            statement.bindLong(5, orderProducts.get(i).getOrderDrivingProduct());
            statement.bindString(6, orderProducts.get(i).getOrderUnit());
            statement.bindDouble(7, orderProducts.get(i).getOrderAmount());
            statement.bindDouble(8, orderProducts.get(i).getOrderDeliveryAmount());
            statement.bindString(9, orderProducts.get(i).getOrderPileId());
            statement.bindString(10, orderProducts.get(i).getOrderStatus());
            statement.bindString(11, orderProducts.get(i).getOrderProductName());
            statement.bindString(12, orderProducts.get(i).getOrderTakingArea());
            statement.bindString(13, orderProducts.get(i).getOrderReceipt());
            // Products store a date-only scale date, while the order row below stores its delivery
            // time with sqlDateTimeFormat.
            statement.bindString(14, ApeFormat.sqlDateFormat().format(orderProducts.get(i).getOrderScaleDate()));
            statement.bindDouble(15, orderProducts.get(i).getOrderPrice());
            statement.bindDouble(16, orderProducts.get(i).getOrderPriceAmount());
            statement.bindString(17, orderProducts.get(i).getOrderUnitPrice());
            statement.bindDouble(18, orderProducts.get(i).getOrderDiscount());
            statement.bindLong(19, i);

            statement.execute();
            statement.close();
        }

        // A new order gets a fresh OrderRow; an edited one keeps its object and has fields
        // overwritten, so fields no setter below touches, such as phone number, delivery address,
        // coordinates, info, note, pick-up address and goods, keep their loaded values.
        if(orderRow == null) {
            // uusi tilaus
            orderRow = new OrderRow(
                    "",
                    orderId,
                    Integer.valueOf(String.valueOf(spCustomer.getTag())),
                    Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingManualCustomerEdit.getText().toString() : spCustomer.getText().toString(),
                    Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingManualCustomerEdit.getText().toString() : spCustomer.getText().toString(),
                    "",
                    Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingAddressEdit.getText().toString() : "",
                    Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingAddressEdit2.getText().toString() : "",
                    "N",
                    new Date(),
                    Integer.valueOf(String.valueOf(spWorksite.getTag())),
                    spWorksite.getText().toString(),
                    "",
                    "",
                    0,
                    0,
                    referenceEdit.getText().toString(),
                    AppGlobals.Comm.getSessionInfo().UserId,
                    "",
                    "",
                    "",
                    "",
                    orderProducts,
                    commentEdit.getText().toString());
        } else {
            // päivitetään olemassa olevan tilauksen tiedot
            orderRow.setRoworderid(orderId);
            // An edited order takes the new orderId too, so its stored products and order row use
            // the new id.
            orderRow.setRowOrderKey("");
            // Each manual customer test below reparses the tag, so customer name, orderer and
            // billing lines all follow the same choice.
            orderRow.setRowcustomer(Integer.valueOf(String.valueOf(spCustomer.getTag())));
            orderRow.setRowcustomername(Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingManualCustomerEdit.getText().toString() : spCustomer.getText().toString());
            orderRow.setRowbillingaddress(Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingAddressEdit.getText().toString() : "");
            orderRow.setRowbillingaddress2(Integer.valueOf(String.valueOf(spCustomer.getTag())) == NewOrderActivity.MANUAL_CUSTOMER_ID ? billingAddressEdit2.getText().toString() : "");
            orderRow.setRoworderer(Integer.valueOf(String.valueOf(spCustomer.getTag())) == MANUAL_CUSTOMER_ID ? billingManualCustomerEdit.getText().toString() : spCustomer.getText().toString());
            orderRow.setRowstatus("N");
            // The delivery time becomes the save time in both new and edited orders.
            orderRow.setRowDeliveryTime(new Date());
            orderRow.setRowworksiteid(Integer.valueOf(String.valueOf(spWorksite.getTag())));
            orderRow.setRowworksitename(spWorksite.getText().toString());
            orderRow.setRowreferencenumber(referenceEdit.getText().toString());
            orderRow.setRowdrivernumber(AppGlobals.Comm.getSessionInfo().UserId);
            // The order carries the same list the products were just stored from, so row ids and
            // ids match.
            orderRow.setRowProducts(orderProducts);
            orderRow.setCommentDriver(commentEdit.getText().toString());

        }

        // lisätään tilaus
        SQLiteDatabase db = AppGlobals.Database.getDatabase();

        // A new orderRow row is inserted in edit mode as well; orderClosed is fixed at 0 in the
        // SQL and orderCar is bound from the session's car registration.
        String sql = "INSERT INTO orderRow (rowOrderKey,rowOrderId,rowCustomer,rowCustomerName,rowOrderer,rowPhoneNumber,rowBillingAddress,rowBillingAddress2,rowStatus,rowDeliveryTime,rowWorksiteId,rowWorksiteName,rowDeliveryAddress,rowDeliveryAddress2,rowDeliveryLat,rowDeliveryLon,rowReferenceNumber,rowInfo,rowNote,rowPickUpAddress,rowGoods,orderClosed,orderCar)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?)";
        SQLiteStatement statement = db.compileStatement(sql);

        statement.bindString(1, "");
        statement.bindLong(2, orderId);
        statement.bindLong(3, orderRow.getRowcustomer());
        // rowCustomerName and rowOrderer are both bound from the customer name; the orderer field
        // of the object is not read here.
        statement.bindString(4, orderRow.getRowcustomername());
        statement.bindString(5, orderRow.getRowcustomername());
        statement.bindString(6, orderRow.getRowphonenumber());
        statement.bindString(7, orderRow.getRowbillingaddress());
        statement.bindString(8, orderRow.getRowbillingaddress2());
        statement.bindString(9, orderRow.getRowstatus());
        // The delivery time is stored with date and time, unlike the products' scale date.
        statement.bindString(10, ApeFormat.sqlDateTimeFormat().format(orderRow.getRowDeliveryTime()));
        statement.bindLong(11, orderRow.getRowworksiteid());
        statement.bindString(12, orderRow.getRowworksitename());
        statement.bindString(13, orderRow.getRowdeliveryaddress());
        statement.bindString(14, orderRow.getRowdeliveryaddress2());
        statement.bindDouble(15, orderRow.getRowdeliverylat());
        statement.bindDouble(16, orderRow.getRowdeliverylon());
        statement.bindString(17, orderRow.getRowreferencenumber());
        statement.bindString(18, orderRow.getRowinfo());
        statement.bindString(19, orderRow.getRownote());
        statement.bindString(20, orderRow.getRowpickupaddress());
        statement.bindString(21, orderRow.getRowgoods());
        statement.bindString(22, AppGlobals.Comm.getSessionInfo().CarRegNumber);

        statement.execute();
        statement.close();

        // lisätään kuormakirjoihin tilauksen tiedot
        ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber);

        // The cargobook describes only the first product: pile, unit, material id and name all
        // come from index 0, which the size check at the top guarantees exists.
        cargobook.monttuId = String.valueOf(orderRow.getRowProducts().get(0).getOrderPileId());
        cargobook.tyonumeroId = orderRow.getRowworksiteid();
        cargobook.cargomassType = orderProducts.get(0).getOrderUnit();
        cargobook.cargoAmountFront = 0;
        cargobook.cargoAmountRear = 0;
        cargobook.cargobookAcceptTime = new Date();
        cargobook.cargobookTime = new Date();
        // Car id and registration are set again from the session, matching the values passed to
        // the constructor.
        cargobook.carId = AppGlobals.Comm.getSessionInfo().CarId;
        cargobook.carRegNumber = AppGlobals.Comm.getSessionInfo().CarRegNumber;
        cargobook.comment = "";
        cargobook.commentDriver = commentEdit.getText().toString();
        cargobook.customerId = String.valueOf(orderRow.getRowcustomer());
        cargobook.kuormakirja = 1;
        cargobook.materiaaliId = orderProducts.get(0).getOrderProduct();
        cargobook.materiaaliNimi = orderProducts.get(0).getOrderProductName();
        // Links the cargobook to the order through the same second-based id as the stored order
        // rows.
        cargobook.orderId = String.valueOf(orderId);
        cargobook.tyomaaNimi = orderRow.getRowworksitename();

        // customername
        SQLiteDatabase db2 = AppGlobals.Database.getDatabase();
        // The saved cargobook takes the customer name from the customers table by id, so for a
        // manual customer the typed name is not used here.
        Cursor cursor = db2.rawQuery("SELECT AsiakkaanNimi FROM customers WHERE AsiakasNro=?", new String[]{String.valueOf(orderRow.getRowcustomer())});

        cursor.moveToFirst();

        String customerName = "";

        if(!cursor.isNull(cursor.getColumnIndex("AsiakkaanNimi"))) {
            customerName = cursor.getString(cursor.getColumnIndex("AsiakkaanNimi"));
        }

        cursor.close();

        // Stores a local copy of the cargobook with an empty comment and the driver's comment from
        // the form.
        SQLiteStatement statement2 = db2.compileStatement("INSERT INTO kpn_saved_cargobooks (cargobook_id,order_id,customer_id,customer_name,worksite_id,worksite_name,mass_id,mass_name,mass_unit,comment,monttu_id,car_reg,comment_driver,state) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        statement2.bindString(1, cargobook.cargobookId);
        statement2.bindString(2, cargobook.orderId);
        statement2.bindString(3, cargobook.customerId);
        statement2.bindString(4, customerName);
        statement2.bindLong(5, cargobook.tyonumeroId);
        statement2.bindString(6, cargobook.tyomaaNimi);
        statement2.bindString(7, cargobook.materiaaliId);
        statement2.bindString(8, cargobook.materiaaliNimi);
        statement2.bindString(9, cargobook.cargomassType);
        statement2.bindString(10, "");
        statement2.bindString(11, cargobook.monttuId);
        statement2.bindString(12, cargobook.carRegNumber);
        statement2.bindString(13, cargobook.commentDriver);
        statement2.bindLong(14, 2);

        statement2.execute();
        statement2.close();

        // Called before sendNewOrder, with the cargobook built above.
        AppGlobals.Comm.KPNsendCargoBookManually(cargobook);

        // lähetetään palvelimelle
        try {
            // An UnsupportedEncodingException is only printed; the order is already stored and the
            // activity still finishes.
            AppGlobals.Comm.sendNewOrder(orderRow);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // finish only asks Android to close the activity, so the logging below still runs.
        finish();

        try {
            log.debug("New order: " + orderRow.toString());
        } catch (Exception e) { }

    }

}
