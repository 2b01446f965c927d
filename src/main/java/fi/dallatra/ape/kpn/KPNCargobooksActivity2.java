/*
 * Shows the car's open saved cargobooks as tabs and lists each selected cargobook's recorded
 * travels from kpn_saved_travels, with a per-product total of delivered amounts. It also runs one
 * live travel at a time: begin, load order products, unload them one by one, then end. Each unload
 * writes its own kpn_saved_travels row and sends it to the server. apeCargobook, orderId, order
 * and products describe the selected tab, while tripData, loadedProducts, travelStarted and
 * unloading describe the running travel. A tab must be selected, which runs updateTable and then
 * addNewTravelRow, before a travel can begin, and tripData exists only after the first begin. A
 * server id handler rewrites the shared order ids when a client id is replaced by a database id.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.Kuljetustapahtuma;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity {

    /**
     * One button per open cargobook of this car. Each button's view id is the kpn_saved_cargobooks
     * row id, which is how clicks, onActivityResult and removeCargobook find the cargobook again.
     * updateCustomerTabs clears and refills this list, so older Button references stop being part
     * of the screen.
     */
    private ArrayList<Button> customerTabs;
    /**
     * Row that holds the tab buttons; table.findViewById(id) is used to reach a tab by its
     * cargobook row id.
     */
    private TableRow table;
    private TextView customerText;
    private TextView worksiteText;
    /**
     * Holds one row per recorded travel, followed by the single editable new-travel row that
     * addNewTravelRow appends last.
     */
    private TableLayout travelsTable;
    private Button endCargobookButton;
    private Button addProductButton;
    private ScrollView scroll;

    private ImageButton carTypeButton;
    /**
     * All CarType values; the index of the chosen one is persisted under "defaultCarType" and read
     * back in onCreate, so the enum order must stay stable.
     */
    private CarType[] carTypes;
    private SharedPreferences.Editor editor;
    /**
     * Current car type; saveTravelEvent stores its ordinal in each travel row and tripData carries
     * it to the server.
     */
    private CarType carType;
    private SharedPreferences prefs;

    private Logger log;


    /**
     * Set to STATE_DRIVING when a travel begins; the edit guards and updateViews test
     * travelStarted instead of this value.
     */
    private int state = STATE_IDLE;

    static final int STATE_IDLE = 0;

    static final int STATE_WAITING_START = 1;

    static final int STATE_DRIVING = 2;

    static final int STATE_WAITING_END = 3;

    /**
     * True from the begin click until the travel is ended through the all-unloaded button. While
     * true, edit long-clicks show a toast, close asks for confirmation, and updateViews
     * accumulates time and distance.
     */
    private boolean travelStarted = false;
    /**
     * Set while the all-unloaded confirmation is pending, so updateViews stops adding time and
     * distance during that decision; a cancel sets it back to false.
     */
    private boolean unloading = false;


    /**
     * Duration and distance views of the newest travel row. addNewTravelRow reassigns them each
     * time it runs, so updateViews always writes into the row at the bottom.
     */
    private TextView durationText;
    private TextView distanceText;
    /**
     * Baselines for updateViews: the time and ApeLocationService.totalDistance at the last counted
     * update, so each call adds only the increment since then.
     */
    private Date lastUpdateTime;
    private float lastUpdateDistance;

    /**
     * Live travel data, created by the begin click. Each unload overwrites its product fields
     * before saveTravelEvent stores and sends it.
     */
    private ApeTripData tripData = null;
    /**
     * Cargobook of the selected tab. updateTable, saveCargobook and the edit result replace it,
     * and the id handler rewrites its orderId.
     */
    private ApeCargobook apeCargobook = null;
    /**
     * Numeric order id of the selected tab's cargobook, read in addNewTravelRow and used for order
     * status updates and the hour-work lookup in changeValue.
     */
    private int orderId;

    /**
     * Delivered totals keyed as "productName;unit", with a single space standing in for an empty
     * unit, e.g. "Sand;tn" mapped to 12.5. updateTable rebuilds the map from stored travels, each
     * unload adds to it, and updateAmountsTable draws it.
     */
    private HashMap<String, Double> deliveredAmounts;


    private static final int ACTIVITYRESULT_EDIT_CARGOBOOK = 2;
    /**
     * Row id of the selected tab, 0 when none is selected; tab clicks and removeCargobook update
     * it.
     */
    private int selectedTabId = 0;
    private Button clickButton = null;
    /**
     * Cargobook row id passed in the intent extra "id", 0 when the extra is absent; onCreate uses
     * it to reopen or copy that cargobook and to preselect its tab.
     */
    private int click;

    /**
     * Enum values of the cargo units, indexed by the unit spinner position in changeValue.
     */
    private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
    private ApeCargobook.CargoUnit cargoUnit = ApeCargobook.CargoUnit.tn;

    private TableLayout amountsTable;

    private LinearLayout topBar = null;
    /**
     * Update statement shared by the changeValue dialog handlers. The OK handler executes it only
     * when it is non-null and sets it back to null afterwards.
     */
    private SQLiteStatement statement = null;

    /**
     * Order row of the selected tab, loaded in addNewTravelRow; null when no orderRow matches,
     * which the order-info menu and addNewProduct depend on.
     */
    private OrderRow order;
    /**
     * Order products offered in the load dialog. addNewTravelRow reloads it, addNewProduct appends
     * to it, and the id handler rewrites the order ids it holds.
     */
    ArrayList<OrderProduct> products;
    private ApeComm.SessionInfo si = AppGlobals.Comm.getSessionInfo();

    /**
     * Copies of order products loaded onto the running travel. Each copy carries the loaded
     * quantity in its delivery amount, which an unload reads and zeroes before removing the copy.
     * The list is cleared when the travel ends.
     */
    private ArrayList<OrderProduct> loadedProducts = new ArrayList<>();

    /**
     * Builds the screen in a fixed order: install the server id handler, find the views, handle
     * the cargobook passed in the intent, create the tabs, and finally click the requested tab.
     * The tab click must come last because it runs updateTable, which needs every view and tab in
     * place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kpn_cargobooks);

        deliveredAmounts = new HashMap<>();

        try {
            // When the server answers with a database id for a client-side order id, this handler
            // moves the current cargobook, its product lists and the running tripData to the new
            // id, so later loads, unloads and sends use it. dbId must be numeric text because
            // Integer.valueOf parses it.
            AppGlobals.Comm.setUpdateOrderIdHandler(new IApeCommHandler() {
                @Override
                public void handleUpdateOrderId(String clientId, String dbId) {
                    Log.wtf("cargobooktest", "client id from server: " + clientId);
                    Log.wtf("cargobooktest", "db id from server: " + dbId);
                    if(apeCargobook != null) {
                        Log.wtf("cargobooktest", "current cargobook id: " + apeCargobook.orderId);
                    } else {
                        Log.wtf("cargobooktest", "current cargobook null");
                    }
                    if(tripData != null) {
                        Log.wtf("cargobooktest", "current tripdata id: " + tripData.orderId);
                    } else {
                        Log.wtf("cargobooktest", "current tripdata null");
                    }

                    if(apeCargobook != null) {
                        // Only an exact string match of the client id changes anything, so an
                        // answer for another order leaves the current screen untouched.
                        if(apeCargobook.orderId.equals(clientId)) {
                            apeCargobook.orderId = dbId;
                            orderId = Integer.valueOf(dbId);
                            if(loadedProducts != null) {
                                for(int i = 0; i < loadedProducts.size(); i++) {
                                    loadedProducts.get(i).setOrderId(orderId);
                                }
                            }
                            if(products != null) {
                                for(int i = 0; i < products.size(); i++) {
                                    products.get(i).setOrderId(orderId);
                                }
                            }
                            Log.wtf("cargobooktest", "changed the current cargobook id");
                        } else {
                            Log.wtf("cargobooktest", "not changing cargobook id");
                        }
                    }
                    if(tripData != null) {
                        if(tripData.orderId.equals(clientId)) {
                            tripData.orderId = dbId;
                            Log.wtf("cargobooktest", "changed the current tripdata id");
                        } else {
                            Log.wtf("cargobooktest", "not changing tripdata id");
                        }
                    }
                }
            });
        } catch(Exception e) {
            Log.wtf("cargobooktest", "error setting handler: " + e);
        }

        click = getIntent().getIntExtra("id", 0);

        log = Logger.getLogger("KPNCargobooks");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Private preferences that hold the default car type index; the editor is kept as a field
        // so the car type dialog can commit a new choice.
        prefs = getSharedPreferences("KPNPrefillPrefs", Context.MODE_PRIVATE);
        editor = prefs.edit();

        table = (TableRow) findViewById(R.id.kpn_cargobooks_tabs);
        customerText = (TextView) findViewById(R.id.kpn_cargobooks_customer);
        worksiteText = (TextView) findViewById(R.id.kpn_cargobooks_worksite);
        customerTabs = new ArrayList<>();

        travelsTable = (TableLayout) findViewById(R.id.kpn_cargobooks_travels_table);
        endCargobookButton = (Button) findViewById(R.id.kpn_cargobooks_end_button);
        endCargobookButton.setEnabled(false);
        addProductButton = (Button) findViewById(R.id.kpn_cargobooks_add_product);
        addProductButton.setEnabled(false);
        scroll = (ScrollView) findViewById(R.id.kpn_cargobooks_scrollview);
        carTypes = CarType.values();
        // Reads the saved car type index, using 0 when none is stored; the index must be within
        // carTypes.
        carType = carTypes[prefs.getInt("defaultCarType", 0)];
        carTypeButton = (ImageButton) findViewById(R.id.kpn_cargobooks_cartype_button);
        // Resolves the car type's drawable by its resource name at run time, so imageResource must
        // match a drawable name in this package.
        carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
        amountsTable = (TableLayout) findViewById(R.id.kpn_cargobooks_amounts_table);
        topBar = (LinearLayout) findViewById(R.id.kpn_cargobooks_inforow);
        // A long press on the info row opens the cargobook editor. It shows a toast while a travel
        // runs, and stays disabled until updateTable selects a tab.
        topBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                else {editCargobook(v);}
                return false;
            }
        });
        topBar.setLongClickable(false);


        // The intent's cargobook row is handled by its saved state. State 2 reopens the same row
        // by setting it to 0. State 1 is copied into a new open cargobook by saveCargobook,
        // keeping the order id. Any other state leaves the row as it is.
        if(click > 0) {
            Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT state FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(click)});
            c1.moveToFirst();
            if(c1.getCount() > 0) {
                if(c1.getInt(0) == 2) {
                    AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=0 WHERE id=?", new String[]{String.valueOf(click)});

                    log.info("Opening order id " + click);
                    Log.wtf("testiii", "Opening order id " + click);
                } else if(c1.getInt(0) == 1) {
                    log.info("Creating new cargobook, id: " + click);
                    Log.wtf("testiii", "Creating new cargobook, id: " + click);
                    saveCargobook(click, true);
                } else {
                    log.info("Order " + click + " already opened earlier.");
                    Log.wtf("testiii", "Order " + click + " already opened earlier.");
                }
            }
            c1.close();
        }

        // Creates a tab for every open (state 0) cargobook of the session's car, joined with its
        // order row for the closed flag and the orderer name.
        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT ksc.*, wo.orderClosed, wo.rowOrderer FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo ON wo.rowOrderId=ksc.order_id WHERE state=0 AND ksc.car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
        c.moveToFirst();
        while(!c.isAfterLast()) {
            // The list of existing tab ids is rebuilt for each row so that a tab already created
            // by saveCargobook above is not added a second time.
            ArrayList<Integer> ids = new ArrayList<>();
            for(int i = 0; i < customerTabs.size(); i++) {
                ids.add(customerTabs.get(i).getId());
            }
            if(!ids.contains(c.getInt(c.getColumnIndex("id")))) {
                Button tab = new Button(this);
                // Tabs of orders marked closed get the red background, all others the normal one.
                if(c.getInt(c.getColumnIndex("orderClosed")) == 1) {
                    tab.setBackgroundResource(R.drawable.dyn_listview_group_red);
                } else tab.setBackgroundResource(R.drawable.dyn_listview_group);

                // For customer_id 9601 the tab shows the order's rowOrderer instead of the stored
                // customer name; updateTable and saveCargobook use the same rule.
                if(c.getInt(c.getColumnIndex("customer_id")) == 9601) {
                    tab.setText(c.getString(c.getColumnIndex("rowOrderer")));
                } else {
                    tab.setText(c.getString(c.getColumnIndex("customer_name")));
                }
                tab.setId(c.getInt(c.getColumnIndex("id")));
                if (click == tab.getId()) {
                    clickButton = tab;
                }
                tab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a tab redraws the travels, enables the end and add-product
                        // buttons and records the selection. Any exception is swallowed, so a
                        // failing tab simply stays unselected.
                        try {

                            updateTable(v.getId());
                            endCargobookButton.setEnabled(true);
                            addProductButton.setEnabled(true);
                            selectedTabId = v.getId();

                        } catch (Exception e) { }
                    }
                });

                customerTabs.add(tab);

                table.addView(tab);
            }
            c.moveToNext();
        }
        c.close();

        // Clicks the intent's tab only after every tab exists, so updateTable can mark it and load
        // its travels.
        if(clickButton != null) {
            clickButton.performClick();
        }

    }

    /**
     * Each resume refreshes the live duration and distance of a running travel from the elapsed
     * time and location total.
     */
    @Override
    public void onResume() {
        super.onResume();
        log.info("CB onResume");
        updateViews();
    }

    /**
     * The same logger tag is used for the lifecycle lines, which helps trace whether a running
     * travel outlived the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info("CB onDestroy");
        // The global comm object would otherwise keep this screen and keep changing it.
        AppGlobals.Comm.setUpdateOrderIdHandler(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        log.info("CB onPause");
    }

    /**
     * The base class calls this hook when it refreshes its icons; this screen uses the same call
     * to add elapsed time and distance to the running travel.
     */
    @Override
    protected void updateIcons() {
        super.updateIcons();
        updateViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cargobooks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the home button, the navigation dialog, the order-info dialog and the
     * delivered-amounts toggle, then always passes the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            // Home follows the same path as the back button, so a running travel still asks for
            // confirmation before the screen finishes.
            close(null);
            return true;
        }

        else if(id == R.id.navibutton) {
            // Navigation needs a selected cargobook because the address is read from its order
            // row.
            if (apeCargobook != null) {
                final Dialog dialog = new Dialog(this);
                dialog.setTitle(getString(R.string.navigation));
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_navigation);

                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_navigation_cancel);
                Button goButton = (Button) dialog.findViewById(R.id.dialog_navigation_ok);
                final EditText address = (EditText) dialog.findViewById(R.id.dialog_navigation_address_edit);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(address.getText().toString().trim().isEmpty()){
                            Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.input_navigation_address), Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            // Builds a google.navigation URI from the typed address and targets
                            // the Maps activity class directly. resolveActivity checks that such
                            // an activity exists before starting it, and shows a toast otherwise.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address.getText().toString()));
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            if(intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), "Navigointisovellusta ei löytynyt!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Prefills the dialog with the order's two delivery address columns joined by a
                // space, or leaves it empty when the order row is missing locally.
                Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{apeCargobook.orderId});
                if (c.moveToFirst()) {
                    address.setText(c.getString(c.getColumnIndex("rowDeliveryAddress")) + " " + c.getString(c.getColumnIndex("rowDeliveryAddress2")));
                } else {
                    address.setText("");
                }
                // Places the cursor at the end of the prefilled address so the driver can extend
                // it.
                address.setSelection(address.getText().length());
                c.close();
                dialog.show();
            } else {
                Toast.makeText(this, getString(R.string.choose_cargobook), Toast.LENGTH_SHORT).show();
            }
        }

        else if(id == R.id.order_info) {
            if(order != null) {
                Log.wtf("ordertest", "order: " + order.toString());
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_order_info);
                dialog.setCancelable(true);
                dialog.setTitle(getString(R.string.order_info));

                // Shows the order key when one exists and is not "0"; otherwise the numeric order
                // id is shown in the same field.
                if(order.getRowOrderKey() != null && !order.getRowOrderKey().isEmpty() && !"0".equals(order.getRowOrderKey())) {
                    ((TextView) dialog.findViewById(R.id.textView18)).setText(order.getRowOrderKey());
                } else ((TextView) dialog.findViewById(R.id.textView18)).setText(String.valueOf(order.getRoworderid()));

                ((TextView) dialog.findViewById(R.id.textView19)).setText(order.getRowdeliveryaddress() + " " + order.getRowdeliveryaddress2());
                ((TextView) dialog.findViewById(R.id.textView20)).setText(order.getRowreferencenumber());
                ((TextView) dialog.findViewById(R.id.textView21)).setText(order.getRowinfo());
                ((TextView) dialog.findViewById(R.id.textView22)).setText(order.getRowcustomername());
                ((TextView) dialog.findViewById(R.id.textView23)).setText(order.getRowworksitename());

                dialog.show();
            } else {
                Log.wtf("ordertest", "order null");
            }
        }

        else if(id == R.id.order_driven_amounts) {
            // The delivered-amounts table is only toggled between visible and gone here;
            // updateAmountsTable keeps its contents current.
            if (amountsTable.getVisibility() == View.GONE) {
                amountsTable.setVisibility(View.VISIBLE);
            } else amountsTable.setVisibility(View.GONE);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the cargobook editor with the customer text, worksite name and the serialized
     * cargobook. It is reached only after a tab selection has set apeCargobook; the result arrives
     * in onActivityResult.
     */
    public void editCargobook(View v) {
        log.debug("Editing cargobook " + apeCargobook.cargobookId);
        Intent intent = new Intent(this, KPNEditCargobookActivity.class);
        intent.putExtra("e1", customerText.getText().toString());
        intent.putExtra("e2", apeCargobook.tyomaaNimi);
        intent.putExtra("cargobook", apeCargobook);
        startActivityForResult(intent, ACTIVITYRESULT_EDIT_CARGOBOOK);
    }

    /**
     * Selects a cargobook tab. It rebuilds the tabs, loads apeCargobook and the header texts, and
     * highlights the selected tab. When no travel is running it also redraws every stored travel
     * with its products, rebuilds the delivered totals, and appends a fresh travel row. A tabId of
     * 0 or less only rebuilds the tabs.
     */
    private void updateTable(int tabId) {
        // Totals start empty and are filled again from the stored travel rows below. While a
        // travel runs that redraw is skipped, so the amounts table then shows no totals.
        deliveredAmounts = new HashMap<>();
        // Recreates every tab button, so any earlier Button reference, such as clickButton, no
        // longer points to a displayed tab.
        updateCustomerTabs();
        if(tabId > 0) {

            Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks kpc LEFT JOIN orderRow wo ON kpc.order_id = wo.rowOrderId WHERE id=? AND kpc.car_reg=?", new String[]{String.valueOf(tabId), AppGlobals.Comm.getSessionInfo().CarRegNumber});


            // The cargobook object is built from the joined cursor of the selected row; the header
            // fields are then read from the same first row.
            apeCargobook = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber, c);
            c.moveToFirst();
            if(c.getInt(c.getColumnIndex("customer_id")) == 9601) {
                customerText.setText(c.getString(c.getColumnIndex("rowOrderer")));
            } else {
                customerText.setText(c.getString(c.getColumnIndex("customer_name")));
            }

            customerText.setTag(c.getInt(c.getColumnIndex("customer_id")));
            worksiteText.setText(c.getString(c.getColumnIndex("worksite_name")));
            worksiteText.setTag(c.getInt(c.getColumnIndex("worksite_id")));


            // Return travels are recognised by a cargobook id in which every non-digit is replaced
            // by P, e.g. "KB12" becomes "PP12". Travels stored under that id get the return
            // background.
            String cargobookId = c.getString(c.getColumnIndex("cargobook_id"));
            String returnId = cargobookId.replaceAll("[^0-9]", "P");

            // The header becomes editable by long press only now that a cargobook is selected.
            topBar.setLongClickable(true);

            log.info("cargobook_id: " + cargobookId);

            selectedTabId = tabId;

            // Marks the selected tab with a red border. The closed variant is used when the order
            // is flagged closed or has no order row at all.
            for(int i = 0; i < customerTabs.size(); i++) {
                if(String.valueOf(customerTabs.get(i).getId()).equals(String.valueOf(tabId))) {

                    c.close();
                    c = AppGlobals.Database.getDatabase().rawQuery("SELECT wo.orderClosed FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo on wo.rowOrderId=ksc.order_id WHERE ksc.id=? AND ksc.car_reg=?",new String[]{String.valueOf(customerTabs.get(i).getId()), AppGlobals.Comm.getSessionInfo().CarRegNumber});
                    c.moveToFirst();
                    if(c.getCount() > 0 && c.getInt(0) != 1) {
                        customerTabs.get(i).setBackgroundResource(R.drawable.rounded_red_borders);
                    } else customerTabs.get(i).setBackgroundResource(R.drawable.rounded_red_borders_closed);
                }
            }

            // While a travel runs, the list is left alone so the live row and its buttons are not
            // removed.
            if(!travelStarted) {
                travelsTable.removeAllViews();
                // Rows are read in id order and grouped by row_id. The product rows of one travel
                // must be adjacent in id order, or the travel is drawn as two table rows.
                // travelProducts keeps the product list of the most recent travel row so the else
                // branch below can add to it.
                c.close();
                c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? ORDER BY id", new String[]{cargobookId});
                c.moveToFirst();
                // An empty starting value makes the first stored row always open a new travel row;
                // each later row_id change does the same.
                String rowIdTemp = "";
                LinearLayout travelProducts = new LinearLayout(this);
                while(!c.isAfterLast()) {
                    // a new row_id starts a new travel row, further products are added to the previous one
                    if(!rowIdTemp.equals(c.getString(c.getColumnIndex("row_id")))) {
                        rowIdTemp = c.getString(c.getColumnIndex("row_id"));

                        // Stored travels reuse the new-travel layout with the begin and product
                        // buttons hidden, so both kinds of row share the same view ids that
                        // changeValue looks up.
                        final TableRow tableRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row2, null);


                        tableRow.findViewById(R.id.kpn_new_travel_begin).setVisibility(View.GONE);
                        tableRow.findViewById(R.id.kpn_new_travel_product_button).setVisibility(View.GONE);

                        final TextView beginTime = (TextView) tableRow.findViewById(R.id.kpn_new_travel_begin_time);
                        final TextView endTime = (TextView) tableRow.findViewById(R.id.kpn_new_travel_end_time);

                        final TextView dur = (TextView) tableRow.findViewById(R.id.kpn_new_travel_duration);
                        final TextView dist = (TextView) tableRow.findViewById(R.id.kpn_new_travel_distance);
                        travelProducts = (LinearLayout) tableRow.findViewById(R.id.kpn_new_travel_product_tv);
                        beginTime.setVisibility(View.VISIBLE);
                        endTime.setVisibility(View.VISIBLE);

                        // View.setBackground with getDrawable needs API 21, so older devices keep
                        // the layout's default background for these fields.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            beginTime.setBackground(getDrawable(R.drawable.textview_long_click));
                            endTime.setBackground(getDrawable(R.drawable.textview_long_click));
                            dist.setBackground(getDrawable(R.drawable.textview_long_click));
                            dur.setBackground(getDrawable(R.drawable.textview_long_click));
                        }

                        beginTime.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                                else {changeValue(v, "start_time");}
                                return false;
                            }
                        });

                        // These flags only allow the long press; the listeners decide between a
                        // toast and the edit dialog by checking travelStarted when the press
                        // happens.
                        endTime.setLongClickable(true);
                        dur.setLongClickable(true);
                        dist.setLongClickable(true);


                        endTime.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                                else {changeValue(v, "end_time");}
                                return false;
                            }
                        });

                        // Duration has no edit of its own: it is derived from start and end, so
                        // the toast sends the driver to those fields instead.
                        dur.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                Toast.makeText(KPNCargobooksActivity2.this, "Muuta joko ajon alku tai loppuaikaa!",Toast.LENGTH_SHORT).show();
                                return false;
                            }
                        });

                        dist.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                                else {changeValue(v, "distance");}
                                return false;
                            }
                        });

                        beginTime.setVisibility(View.VISIBLE);
                        endTime.setVisibility(View.VISIBLE);

                        // A parse failure in this block skips the rest of the row's content and
                        // its contribution to the totals, but the row itself is still added below.
                        try {
                            beginTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(c.getString(c.getColumnIndex("start_time")))));
                            endTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(c.getString(c.getColumnIndex("end_time")))));
                            // Stored duration is in seconds and is shown as HH:MM, e.g. 5430 s
                            // gives 1 hour and (5430 - 3600) / 60 = 30 minutes, shown as "01:30".
                            long durSeconds = c.getInt(c.getColumnIndex("duration"));
                            int durHours = (int)durSeconds / 3600;
                            int durMins = (int)(durSeconds-(durHours*3600)) / 60;
                            dur.setText(String.format("%02d",durHours)+":"+String.format("%02d",durMins));
                            // Distance is shown with one decimal in the default locale, so the
                            // separator follows the device language.
                            dist.setText(String.format("%.1f", c.getFloat(c.getColumnIndex("distance"))));
                            final TableRow tr = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
                            TextView prodText = (TextView) tr.findViewById(R.id.row_new_order_product_product);
                            TextView monttuText = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
                            TextView amountText = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
                            TextView unitText = (TextView) tr.findViewById(R.id.row_new_order_product_unit);
                            prodText.setText(c.getString(c.getColumnIndex("product_name_front")));
                            monttuText.setText(c.getString(c.getColumnIndex("product_monttu_name")));
                            unitText.setText(c.getString(c.getColumnIndex("travels_mass_type")));

                            // Hour-based rows (unit "h") are shown with two decimals, with a
                            // point as the totals below parse them back; others are shown as stored.
                            if(!c.getString(c.getColumnIndex("travels_mass_type")).equals("h")) {
                                amountText.setText(c.getString(c.getColumnIndex("amount_front")));
                            } else {
                                amountText.setText(String.format(Locale.US, "%.2f", c.getFloat(c.getColumnIndex("amount_front"))));
                            }

                            // An empty unit is replaced by a space so the key keeps a second part
                            // after split(";") in updateAmountsTable; "Sand;" would split into one
                            // element only.
                            String unit = unitText.getText().toString().isEmpty()? " " : unitText.getText().toString();

                            String productString = prodText.getText().toString() + ";" + unit;
                            // Adds this row's amount to the running total for the same product and
                            // unit, e.g. 3.0 then 4.5 gives 7.5. Double.valueOf needs the
                            // displayed amount to use a point.
                            if(deliveredAmounts.containsKey(productString)) {
                                double origin = deliveredAmounts.get(productString);
                                deliveredAmounts.put(productString, (origin + Double.valueOf(amountText.getText().toString())));
                            } else {
                                deliveredAmounts.put(productString, Double.valueOf(amountText.getText().toString()));
                            }

                            travelProducts.addView(tr);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The row is tagged with its row_id; changeValue reads this tag to find
                        // every stored row of the travel.
                        if(c.getString(c.getColumnIndex("cargobook_id")).equals(returnId)) {
                            tableRow.setBackgroundResource(R.drawable.textarea_return);
                            tableRow.setTag(c.getString(c.getColumnIndex("row_id")));
                        } else {
                            tableRow.setBackgroundResource(R.drawable.textarea_travels);
                            tableRow.setTag(c.getString(c.getColumnIndex("row_id")));
                        }
                        travelsTable.addView(tableRow);
                    } else {
                        // A later stored row with the same row_id is one more unloaded product of
                        // the travel above, so only a product line is added to that travel's
                        // product layout.
                        final TableRow tr = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
                        TextView prodText = (TextView) tr.findViewById(R.id.row_new_order_product_product);
                        TextView monttuText = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
                        TextView amountText = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
                        TextView unitText = (TextView) tr.findViewById(R.id.row_new_order_product_unit);

                        prodText.setText(c.getString(c.getColumnIndex("product_name_front")));
                        monttuText.setText(c.getString(c.getColumnIndex("product_monttu_name")));
                        // Unlike the first row of a travel, this amount is shown as stored even
                        // for hour-based units.
                        amountText.setText(c.getString(c.getColumnIndex("amount_front")));
                        unitText.setText(c.getString(c.getColumnIndex("travels_mass_type")));

                        travelProducts.addView(tr);

                        //amounts handling
                        String unit = unitText.getText().toString().isEmpty()? " " : unitText.getText().toString();
                        String productString = prodText.getText().toString() + ";" + unit;
                        if(deliveredAmounts.containsKey(productString)) {
                            double origin = deliveredAmounts.get(productString);
                            deliveredAmounts.put(productString, (origin + Double.valueOf(amountText.getText().toString())));
                        } else {
                            deliveredAmounts.put(productString, Double.valueOf(amountText.getText().toString()));
                        }
                    }
                    c.moveToNext();
                }
                c.close();
                // The editable new-travel row always goes after the stored ones.
                addNewTravelRow(tabId);
            }

            // When a travel is running, the orderClosed cursor from the tab loop is still open at
            // this point, so it is closed here.
            if(!c.isClosed()) {
                c.close();
            }
            // Draws the rebuilt totals, or the no-travels line when none were found.
            updateAmountsTable();
        }
    }

    /**
     * Appends the editable row for the next travel of the given tab. It loads that tab's order and
     * loadable products, wires the load dialog and edit long-presses, and sets up the begin button
     * that starts the travel. The begin click in turn wires the unload and all-unloaded buttons.
     * It runs after updateTable draws the stored travels and again each time a travel ends.
     */
    private void addNewTravelRow(int tabId) {
        log.debug("Add new travel row");
        TableRow tableRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row2, null);

        final Button beginButton = (Button) tableRow.findViewById(R.id.kpn_new_travel_begin);

        final TextView beginTime = (TextView) tableRow.findViewById(R.id.kpn_new_travel_begin_time);
        final TextView endTime = (TextView) tableRow.findViewById(R.id.kpn_new_travel_end_time);
        Button newProd = (Button) tableRow.findViewById(R.id.kpn_new_travel_product_button);
        final TableLayout productsTable = (TableLayout) tableRow.findViewById(R.id.kpn_new_travel_product_tv);
        final Button unloadButton = (Button) tableRow.findViewById(R.id.kpn_new_travel_product_unload_button);
        final Button allUnloadedButton = (Button) tableRow.findViewById(R.id.kpn_new_travel_product_all_unloaded_button);
        // The shared duration and distance fields now point at this row, so updateViews writes to
        // it from here on.
        durationText = (TextView) tableRow.findViewById(R.id.kpn_new_travel_duration);
        distanceText = (TextView) tableRow.findViewById(R.id.kpn_new_travel_distance);

        // orderId comes from the tab's saved cargobook. order is null when no orderRow matches.
        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT order_id FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(tabId)});
        c.moveToFirst();
        // Reading column 0 assumes a saved cargobook row exists for tabId.
        orderId = c.getInt(0);
        c.close();
        Cursor c2 = AppGlobals.Database.getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[] {String.valueOf(orderId)});
        if(c2.moveToFirst()) {
            // Loads the full order with its key only when a local orderRow exists; otherwise order
            // stays null.
            order = OrderRow.loadFromDB(String.valueOf(orderId), c2.getString(c2.getColumnIndex("rowOrderKey")));
        } else {
            order = null;
        }
        c2.close();

        // Products of the order that can be loaded, none when the order has no product rows.
        // addNewProduct appends to this list, and the id handler rewrites their order ids.
        products = OrderProduct.loadFromDB(String.valueOf(orderId), false);
        if (products == null) products = new ArrayList<>();

        Log.wtf("loaded", "products: " + products.toString());

        // The product button opens a list of the order's loadable products. Choosing one asks for
        // the amount, and a valid amount puts a copy onto the running travel.
        newProd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(KPNCargobooksActivity2.this);
                dialog.setContentView(R.layout.dialog_add_product_travel);
                dialog.setTitle(getString(R.string.choose_product_to_load));
                dialog.setCancelable(false);

                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
                ListView listView = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The adapter reads the products field at each call, so products appended by
                // addNewProduct appear the next time the list is drawn.
                listView.setAdapter(new BaseAdapter() {

                    @Override
                    public int getCount() {
                        return products.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return products.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(final int i, View view, ViewGroup viewGroup) {
                        // A recycled row from the ListView is reused instead of inflating a new
                        // one.
                        LinearLayout layout = view == null ? (LinearLayout)LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.row_new_order_product_large, null) : (LinearLayout) view;


                        // A recycled row is filled again, so it shows the product that its click uses.
                        {
                            TextView prodName = (TextView) layout.findViewById(R.id.row_new_order_product_product);
                            TextView monttuName = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
                            TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);

                            amount.setVisibility(View.INVISIBLE);

                            prodName.setText(products.get(i).getOrderProductName() );

                            // The pile name is looked up by pile id in montut; an unknown pile
                            // leaves the name empty.
                            Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{products.get(i).getOrderPileId()});
                            String montunNro = "";
                            if(c.moveToFirst() && c.getCount() > 0) {
                                montunNro = c.getString(0);
                            }
                            c.close();

                            monttuName.setText(montunNro);
                            // The subtraction is evaluated before the unit is appended as text,
                            // e.g. 10.0 - 4.0 + "tn" gives "6.0tn". The field is invisible in this
                            // list.
                            amount.setText(String.valueOf(products.get(i).getOrderAmount() - products.get(i).getOrderDeliveryAmount() + products.get(i).getOrderUnit()));
                        }
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View row) {
                                // The dialog heading is taken from the texts of the clicked row,
                                // so product and pile name appear joined without a separator.
                                final TextView tvProduct = (TextView) row.findViewById(R.id.row_new_order_product_product);
                                final TextView tvMonttu = (TextView) row.findViewById(R.id.row_new_order_product_monttu);

                                final Dialog amountDialog = new Dialog(KPNCargobooksActivity2.this);
                                amountDialog.setContentView(R.layout.dialog_load_product_amount);
                                amountDialog.setTitle(getString(R.string.product_to_load));

                                final TextView info = ((TextView) amountDialog.findViewById(R.id.dialog_load_product_amount_product_info));
                                final EditText amount = ((EditText) amountDialog.findViewById(R.id.dialog_load_product_amount_edit));
                                final TextView unit = ((TextView) amountDialog.findViewById(R.id.dialog_load_product_amount_unit));
                                Button cancelButton = (Button) amountDialog.findViewById(R.id.dialog_load_product_amount_cancel);
                                Button okButton = (Button) amountDialog.findViewById(R.id.dialog_load_product_amount_ok);
                                info.setText(tvProduct.getText().toString() + tvMonttu.getText().toString());
                                unit.setText(products.get(i).getOrderUnit());

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        amountDialog.cancel();
                                    }
                                });

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // Empty input or any value not above zero shows a
                                            // toast. Non-numeric text makes Double.valueOf throw,
                                            // which the catch below turns into the same toast;
                                            // e.g. "0" and "abc" are both rejected.
                                            if(amount.getText().toString().trim().isEmpty() || !(Double.valueOf(amount.getText().toString()) > 0)) {
                                                Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.input_amount_to_be_loaded), Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Copies the chosen product field by field and puts
                                                // the entered amount in the delivery amount slot.
                                                // That slot holds the quantity on the truck until it
                                                // is unloaded, and the argument order must match the
                                                // OrderProduct constructor.
                                                final OrderProduct product = new OrderProduct(
                                                        products.get(i).getOrderKey(),
                                                        products.get(i).getOrderId(),
                                                        products.get(i).getOrder_row_id(),
                                                        products.get(i).getOrderType(),
                                                        products.get(i).getOrderProduct(),
                                                        products.get(i).getOrderDrivingProduct(),
                                                        products.get(i).getOrderUnit(),
                                                        products.get(i).getOrderAmount(),
                                                        Double.valueOf(amount.getText().toString()),
                                                        products.get(i).getOrderPileId(),
                                                        products.get(i).getOrderStartTime(),
                                                        products.get(i).getOrderEndTime(),
                                                        products.get(i).getOrderStatus(),
                                                        products.get(i).getOrderProductName(),
                                                        products.get(i).getOrderTakingArea(),
                                                        products.get(i).getOrderReceipt(),
                                                        products.get(i).getOrderScaleDate(),
                                                        products.get(i).getOrderPrice(),
                                                        products.get(i).getOrderPriceAmount(),
                                                        products.get(i).getOrderUnitPrice(),
                                                        products.get(i).getOrderDiscount());

                                                // The copy is recorded as loaded; the unload dialog
                                                // lists loadedProducts, not products.
                                                loadedProducts.add(product);

                                                Log.wtf("cargobooktest", "id when loading: " + orderId);

                                                // Every load reports the order as "L" to the server
                                                // with the driver's comment, using the id currently
                                                // held in orderId.
                                                AppGlobals.Comm.updateOrderStatus(String.valueOf(orderId), "L", apeCargobook.commentDriver);

                                                Log.wtf("testiii", "loaded: " + loadedProducts.toString());


                                                // This click already runs on the UI thread, so
                                                // runOnUiThread executes the block at once: both
                                                // dialogs close and the loaded product appears under
                                                // this travel.
                                                KPNCargobooksActivity2.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        amountDialog.dismiss();
                                                        dialog.dismiss();



                                                        LinearLayout layout = (LinearLayout) View.inflate(KPNCargobooksActivity2.this, R.layout.row_new_order_product, null);
                                                        TextView prodName = (TextView) layout.findViewById(R.id.row_new_order_product_product);
                                                        TextView monttuName = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
                                                        TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);
                                                        TextView unit = (TextView) layout.findViewById(R.id.row_new_order_product_unit);

                                                        prodName.setText(product.getOrderProductName());

                                                        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{product.getOrderPileId()});
                                                        String montunNro = "";
                                                        if(c.moveToFirst() && c.getCount() > 0) {
                                                            montunNro = c.getString(0);
                                                        }
                                                        c.close();

                                                        monttuName.setText(montunNro);
                                                        amount.setText(String.valueOf(product.getOrderDeliveryAmount()));
                                                        unit.setText(product.getOrderUnit());

                                                        productsTable.addView(layout);
                                                    }
                                                });




                                            }
                                        } catch(Exception e) {
                                            log.error("Error in amount: " + e.getMessage());
                                            Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.input_amount_to_be_loaded), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                amountDialog.show();
                            }
                        });
                        return layout;
                    }
                });
                dialog.show();
            }
        });



        // The long-press handlers for the new row are installed now but disabled just below; the
        // end-of-travel code enables them once the row holds a finished travel.
        beginTime.setLongClickable(true);
        beginTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                else {changeValue(v, "start_time");}
                return false;
            }
        });

        endTime.setLongClickable(true);
        endTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                else {changeValue(v, "end_time");}
                return false;
            }
        });

        durationText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(KPNCargobooksActivity2.this, "Muuta joko ajon alku tai loppuaikaa!",Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        distanceText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(travelStarted) Toast.makeText(KPNCargobooksActivity2.this, getString(R.string.edit_disabled_while_driving), Toast.LENGTH_SHORT).show();
                else {changeValue(v, "distance");}
                return false;
            }
        });


        durationText.setLongClickable(false);
        distanceText.setLongClickable(false);
        beginTime.setLongClickable(false);
        endTime.setLongClickable(false);

        // Begin shows the unload, all-unloaded and product buttons and wires their handlers. It
        // then starts counting from the current time and distance, locks the tabs, car type and
        // end button, and creates tripData.
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unloadButton.setVisibility(View.VISIBLE);
                allUnloadedButton.setVisibility(View.VISIBLE);
                newProd.setVisibility(View.VISIBLE);
                log.debug("Begin trip, changing state to drive");

                // Unload lists the loaded products. Confirming one saves it as a travel row, adds
                // the amount to the order's local and server delivery totals, and removes it from
                // the truck.
                unloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Dialog dialog = new Dialog(KPNCargobooksActivity2.this);
                        dialog.setContentView(R.layout.dialog_add_product_travel);
                        dialog.setTitle("Valitse purettava tuote");
                        dialog.setCancelable(false);

                        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
                        ListView listView = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        listView.setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return loadedProducts.size();
                            }

                            @Override
                            public Object getItem(int i) {
                                return loadedProducts.get(i);
                            }

                            @Override
                            public long getItemId(int i) {
                                return i;
                            }

                            @Override
                            public View getView(final int i, View view, ViewGroup viewGroup) {
                                LinearLayout layout = view == null ? (LinearLayout)LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.row_new_order_product_large, null) : (LinearLayout) view;

                                // A recycled row is filled again, so it shows the product that its click uses.
                                {
                                    TextView prod = (TextView) layout.findViewById(R.id.row_new_order_product_product);
                                    TextView monttu = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
                                    TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);

                                    prod.setText(loadedProducts.get(i).getOrderProductName());
                                    Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{loadedProducts.get(i).getOrderPileId()});
                                    String montunNro = "";
                                    if(c.moveToFirst() && c.getCount() > 0) {
                                        montunNro = c.getString(0);
                                    }
                                    c.close();
                                    monttu.setText(montunNro);
                                    amount.setText(loadedProducts.get(i).getOrderDeliveryAmount() + loadedProducts.get(i).getOrderUnit());
                                }

                                // Only products still holding a positive loaded amount can be
                                // unloaded; others show a toast.
                                if(loadedProducts.get(i).getOrderDeliveryAmount() > 0) {
                                    layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View loadedProduct) {
                                            final TextView prod = (TextView) loadedProduct.findViewById(R.id.row_new_order_product_product);
                                            final TextView montTV = (TextView) loadedProduct.findViewById(R.id.row_new_order_product_monttu);

                                            ApeAndroid.showDialog2Input("Purettava tuote", "Puretaanko " + prod.getText().toString() + "?", KPNCargobooksActivity2.this, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int which) {

                                                    // The amount is read before it is zeroed, since the
                                                    // zeroed copy must disappear from the loaded table
                                                    // while the saved row keeps the amount.
                                                    final double amount = loadedProducts.get(i).getOrderDeliveryAmount();
                                                    //clear loaded value
                                                    loadedProducts.get(i).setOrderDeliveryAmount(0);

                                                    // tripData is overwritten per unload, so each unload
                                                    // produces its own kpn_saved_travels row under the
                                                    // same tripData.rowId. That is why updateTable
                                                    // groups rows by row_id into one travel.
                                                    tripData.cargomassType = loadedProducts.get(i).getOrderUnit();
                                                    tripData.materiaaliId = loadedProducts.get(i).getOrderProduct();
                                                    tripData.materiaaliIdVaunu = tripData.materiaaliId;
                                                    tripData.materialNameFront = loadedProducts.get(i).getOrderProductName();
                                                    tripData.monttuId = loadedProducts.get(i).getOrderPileId();
                                                    tripData.monttuName = montTV.getText().toString();
                                                    tripData.massAmountFront = amount;

                                                    Log.wtf("cargobooktest", "tripdata: " + tripData.toString());

                                                    // The travel row is stored and sent before the order
                                                    // amounts are updated.
                                                    saveTravelEvent();

                                                    // The previous delivered amount comes from the local
                                                    // order product row and is 0 when no row matches.
                                                    Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT orderDeliveryAmount FROM orderProducts WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(loadedProducts.get(i).getOrderId()), String.valueOf(loadedProducts.get(i).getOrder_row_id())});


                                                    c.moveToFirst();
                                                    double previousAmount = 0.0;
                                                    if(c.getCount() > 0) {
                                                        previousAmount = c.getDouble(c.getColumnIndex("orderDeliveryAmount"));
                                                    }
                                                    c.close();

                                                    Log.wtf("cargobooktest", "unloading orderid: " + loadedProducts.get(i).getOrderId() + ", rowId: " + loadedProducts.get(i).getOrder_row_id());
                                                    // The server is sent only this unload's amount, with
                                                    // the driver's comment and the travel's kilometres
                                                    // so far.
                                                    AppGlobals.Comm.updateOrderAmount(String.valueOf(loadedProducts.get(i).getOrderId()), String.valueOf(amount), String.valueOf(loadedProducts.get(i).getOrder_row_id()), apeCargobook.commentDriver, tripData.drivingKilometers);
                                                    // Locally the delivered amount becomes previous plus
                                                    // this unload, e.g. 12.5 + 3.0 is stored as "15.5",
                                                    // and the product is marked "D".
                                                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderDeliveryAmount=?, orderStatus=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(previousAmount + amount), "D", String.valueOf(loadedProducts.get(i).getOrderId()), String.valueOf(loadedProducts.get(i).getOrder_row_id())});


                                                    // Runs immediately on the UI thread: the loaded
                                                    // table is redrawn without the zeroed product, then
                                                    // both dialogs close.
                                                    KPNCargobooksActivity2.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateLoadedProductsTable(productsTable);
                                                            dialogInterface.dismiss();
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    //add unloaded to deliveredamounts so the amount table gets updated
                                                    String deliveredUnit = loadedProducts.get(i).getOrderUnit().isEmpty() ? " " : loadedProducts.get(i).getOrderUnit();
                                                    String deliveredProduct = loadedProducts.get(i).getOrderProductName();
                                                    String deliveredProdString = deliveredProduct + ";" + deliveredUnit;


                                                    if(deliveredAmounts.containsKey(deliveredProdString)) {
                                                        double origin = deliveredAmounts.get(deliveredProdString);
                                                        deliveredAmounts.put(deliveredProdString, (origin + amount));
                                                    } else {
                                                        deliveredAmounts.put(deliveredProdString, amount);
                                                    }

                                                    // The copy is removed only after the dialogs are
                                                    // closed, so the list is not redrawn with shifted
                                                    // positions.
                                                    loadedProducts.remove(i);
                                                    updateAmountsTable();

                                                }
                                            });


                                        }
                                    });

                                } else {
                                    layout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Toast.makeText(KPNCargobooksActivity2.this, "Tuote jo purettu!", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                return layout;
                            }
                        });
                        dialog.show();
                    }
                });

                // The begin button hides itself and the start time appears in its place.
                beginTime.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                state = STATE_DRIVING;
                try {
                    // Client status 4 is sent when driving starts; a failure is only printed and
                    // the travel starts anyway.
                    AppGlobals.Comm.setClientStatus(4);
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
                // Baselines for updateViews, taken at the moment of the begin click.
                lastUpdateDistance = ApeLocationService.totalDistance;
                lastUpdateTime = new Date();
                beginTime.setText(ApeFormat.dateTimeNoYearFormat().format(lastUpdateTime));
                // Ending the cargobook and changing car type are blocked while a travel is
                // running.
                endCargobookButton.setEnabled(false);
                carTypeButton.setEnabled(false);

                // Ends the travel. When some product is still loaded, a confirmation comes first
                // and its confirm branch ends the travel in the same way. Ending clears the truck,
                // sends status 1 and restores editing. It then shows this travel's saved product
                // rows and appends a new travel row.
                allUnloadedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Set before the check so the time spent deciding is not counted as
                        // driving.
                        unloading = true;
                        boolean allUnloaded = true;
                        for(int i = 0; i < loadedProducts.size(); i++) {
                            if(loadedProducts.get(i).getOrderDeliveryAmount() > 0) {
                                allUnloaded = false;
                                break;
                            }
                        }

                        if(!allUnloaded) {
                            log.debug("All not unloaded, showing conformation message");
                            ApeAndroid.showDialog2Input(getString(R.string.ending_unload), getString(R.string.ending_unload_all_not_unloaded), KPNCargobooksActivity2.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    log.debug("Unload done confirmated. Trip ended.");
                                    view.setVisibility(View.GONE);
                                    unloadButton.setVisibility(View.GONE);
                                    // Products still on the truck are dropped from the list
                                    // without being saved as unloaded.
                                    loadedProducts.clear();
                                    try {
                                        AppGlobals.Comm.setClientStatus(1);
                                    } catch(ApeCommException e) {e.printStackTrace();}
                                    travelStarted = false;
                                    unloading = false;

                                    endCargobookButton.setEnabled(true);
                                    carTypeButton.setEnabled(true);
                                    durationText.setLongClickable(true);
                                    distanceText.setLongClickable(true);
                                    beginTime.setLongClickable(true);
                                    endTime.setLongClickable(true);
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        beginTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                        endTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                        distanceText.setBackground(getDrawable(R.drawable.textview_long_click));
                                        durationText.setBackground(getDrawable(R.drawable.textview_long_click));
                                    }

                                    for(int j = 0; j < customerTabs.size(); j++) {
                                        customerTabs.get(j).setEnabled(true);
                                    }

                                    // The row's product list is rebuilt from the saved rows of
                                    // this travel, replacing the loaded view with what was
                                    // actually unloaded. With no unloads the list becomes empty.
                                    updateLatestTravelsUnloadedProducts(productsTable, tripData.rowId);
                                    // A new row is appended for the next travel. It takes over the
                                    // shared duration and distance fields and reloads order and
                                    // products, while this row keeps its own local views.
                                    addNewTravelRow(tabId);
                                    tableRow.setBackgroundResource(R.drawable.textarea_travels);
                                    endTime.setVisibility(View.VISIBLE);
                                    // Only the displayed end time is set here; each saved row
                                    // already has the end time set by saveTravelEvent at its
                                    // unload.
                                    tripData.tripEndTime = new Date();
                                    endTime.setText(ApeFormat.dateTimeNoYearFormat().format(tripData.tripEndTime));
                                    view.setVisibility(View.GONE);
                                    newProd.setVisibility(View.GONE);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // The travel goes on, so its time and distance count again.
                                    unloading = false;
                                }
                            });
                        } else {
                            log.debug("Trip ended.");
                            view.setVisibility(View.GONE);
                            unloadButton.setVisibility(View.GONE);
                            loadedProducts.clear();
                            try {
                                AppGlobals.Comm.setClientStatus(1);
                            } catch(ApeCommException e) {e.printStackTrace();}
                            travelStarted = false;
                            unloading = false;

                            endCargobookButton.setEnabled(true);
                            carTypeButton.setEnabled(true);
                            durationText.setLongClickable(true);
                            distanceText.setLongClickable(true);
                            beginTime.setLongClickable(true);
                            endTime.setLongClickable(true);
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                beginTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                endTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                distanceText.setBackground(getDrawable(R.drawable.textview_long_click));
                                durationText.setBackground(getDrawable(R.drawable.textview_long_click));
                            }

                            for(int j = 0; j < customerTabs.size(); j++) {
                                customerTabs.get(j).setEnabled(true);
                            }

                            updateLatestTravelsUnloadedProducts(productsTable, tripData.rowId);
                            addNewTravelRow(tabId);
                            tableRow.setBackgroundResource(R.drawable.textarea_travels);
                            endTime.setVisibility(View.VISIBLE);
                            tripData.tripEndTime = new Date();
                            endTime.setText(ApeFormat.dateTimeNoYearFormat().format(tripData.tripEndTime));
                            view.setVisibility(View.GONE);
                            newProd.setVisibility(View.GONE);

                        }

                    }
                });

                // Tabs are disabled so the selection, and with it apeCargobook, cannot change
                // during the travel.
                travelStarted = true;
                for(int i = 0; i < customerTabs.size(); i++) {
                    customerTabs.get(i).setEnabled(false);
                }
                // The new travel starts from the selected cargobook id, the current time, the
                // location service's running total and the session's car, user and YID. YID must
                // be numeric text for Integer.valueOf.
                tripData = new ApeTripData(apeCargobook.cargobookId, null, new Date(), ApeLocationService.totalDistance, AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().ShortUserId, Integer.valueOf(AppGlobals.Comm.getSessionInfo().YID), 1);
                tripData.kuormakirja = 1;
                tripData.orderId = apeCargobook.orderId;
                // Travel row id is the car id followed by the current milliseconds, e.g. car 12 at
                // 98765 ms gives "1298765". All unload rows of this travel share it.
                tripData.rowId = String.valueOf(AppGlobals.Comm.getSessionInfo().CarId) + System.currentTimeMillis();
                // Start time equals the baseline shown in the begin field, so the saved start
                // matches the display.
                tripData.tripStartTime = lastUpdateTime;
                tripData.tripStartKilometers = ApeLocationService.totalDistance;
                tripData.comment = apeCargobook.commentDriver;
                tripData.customerId = apeCargobook.customerId;
                tripData.carType = carType;
                // Product fields start from the cargobook's defaults; each unload replaces them
                // with the unloaded product.
                tripData.cargomassType = apeCargobook.cargomassType;
                tripData.materiaaliId = apeCargobook.materiaaliId;
                tripData.materiaaliIdVaunu = apeCargobook.materiaaliId;
                tripData.tyonumeroId = apeCargobook.tyonumeroId;
                tripData.tyonumeroName = worksiteText.getText().toString();
                tripData.tyonumeroNameRear = worksiteText.getText().toString();
                tripData.loadingDuration = 0;
                tripData.loadingKilometers = 0.0f;
                tripData.unloadKilometers = 0.0f;
                tripData.hourworkDuration = 0;
                tripData.kuormamaara = 1;
                tripData.materialNameFront = apeCargobook.materiaaliNimi;
                tripData.monttuId = apeCargobook.monttuId;

                // The tag lets changeValue find this travel's stored rows once the row becomes
                // editable.
                tableRow.setTag(tripData.rowId);
                log.info("Starting cargobook drive");
                log.info(tripData.toString());
            }
        });
        travelsTable.addView(tableRow);
        // Scrolling is posted so it runs after the new row has been laid out and the scroll range
        // includes it.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Stores the current tripData as one kpn_saved_travels row, sends it as a travel event, and
     * sends the same data as a .sav XML file. Duration and distance are cumulative since the begin
     * click, so every unload row of one travel carries the totals reached at its unload.
     */
    private void saveTravelEvent() {
        tripData.loadingDuration = 0;
        tripData.hourworkDuration = 0;
        // End time is the moment of this unload, so rows of one travel differ in end time.
        tripData.tripEndTime = new Date();
        // Twenty columns bound in order below; wait_start and wait_end receive the loading and
        // hour-work durations, which were just set to 0.
        SQLiteStatement sqLiteStatement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO kpn_saved_travels(cargobook_id, start_time, end_time, duration, distance, amount_front, amount_rear, car_id, car_reg, drivers_id, drivers_name, car_type, row_id, travels_mass_type, wait_start, wait_end, product_front, product_name_front, product_monttu_id, product_monttu_name)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        sqLiteStatement.bindString(1, apeCargobook.cargobookId);
        sqLiteStatement.bindString(2, ApeFormat.sqlDateTimeFormat().format(tripData.tripStartTime));
        sqLiteStatement.bindString(3, ApeFormat.sqlDateTimeFormat().format(tripData.tripEndTime));
        sqLiteStatement.bindLong(4, tripData.drivingDuration);
        sqLiteStatement.bindDouble(5, tripData.drivingKilometers);
        sqLiteStatement.bindDouble(6, tripData.massAmountFront);
        sqLiteStatement.bindDouble(7, tripData.massAmountRear);
        sqLiteStatement.bindLong(8, AppGlobals.Comm.getSessionInfo().CarId);
        sqLiteStatement.bindString(9, AppGlobals.Comm.getSessionInfo().CarRegNumber);
        sqLiteStatement.bindLong(10, AppGlobals.Comm.getSessionInfo().ShortUserId);
        sqLiteStatement.bindString(11, AppGlobals.Comm.getSessionInfo().UserFullname);
        // The car type is stored by enum ordinal, so reordering CarType would change the meaning
        // of stored rows.
        sqLiteStatement.bindLong(12, carType.ordinal());
        sqLiteStatement.bindString(13, tripData.rowId);
        sqLiteStatement.bindString(14, tripData.cargomassType);
        sqLiteStatement.bindLong(15, tripData.loadingDuration);
        sqLiteStatement.bindLong(16, tripData.hourworkDuration);
        sqLiteStatement.bindString(17, tripData.materiaaliId);
        sqLiteStatement.bindString(18, tripData.materialNameFront);
        sqLiteStatement.bindString(19, tripData.monttuId);
        sqLiteStatement.bindString(20, tripData.monttuName);
        sqLiteStatement.execute();
        log.info("Saving cargobook travel");
        log.info(tripData.toString());
        // The travel event is sent while tripData still holds the order id, before the order key
        // substitution below.
        AppGlobals.Comm.KPNsendTravelEvent(tripData);

        //send KT.sav to western
        Kuljetustapahtuma ktSav = new Kuljetustapahtuma();
        Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? AND row_id=?", new String[]{apeCargobook.cargobookId, tripData.rowId});
        c1.moveToFirst();

        // After the travel event is sent, tripData.orderId is replaced by the order's rowOrderKey
        // when one exists, so the .sav file carries the key. tripData gets its order id back
        // afterwards for the later events of the same travel.
        final String travelOrderId = tripData.orderId;
        Cursor c2 = AppGlobals.Database.getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[] {apeCargobook.orderId});
        if(c2.moveToFirst()) {
            if(c2.getString(0) != null && !c2.getString(0).isEmpty()) {
                tripData.orderId = c2.getString(0);
            }
        }
        c2.close();

        try {
            // The file name carries the current milliseconds so each unload gives a distinct file;
            // an encoding failure is only printed.
            AppGlobals.Comm.sendTravelsToWestern(ktSav.makeXML(tripData), "kuljetustapahtuma_" + System.currentTimeMillis() + ".sav");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        tripData.orderId = travelOrderId;



        c1.close();
    }

    /**
     * Back goes through close, so a running travel needs confirmation before the screen finishes.
     */
    @Override
    public void onBackPressed() {
        close(null);
    }

    /**
     * On a successful edit, the active tab is renamed from the returned customer name and clicked
     * again. The click runs updateTable, which builds apeCargobook again from the database row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        switch (requestCode) {
            case ACTIVITYRESULT_EDIT_CARGOBOOK:
                if (resultCode == RESULT_OK) {
                    apeCargobook = (ApeCargobook) data.getSerializableExtra("cargobook");
                    if (selectedTabId != -1) {
                        Button activeTab = (Button) table.findViewById(selectedTabId);
                        activeTab.setText(data.getStringExtra("customerName"));
                        activeTab.performClick();
                    }
                }
        }
    }
    /**
     * Opens the editor for one stored travel, found through the tag of the clicked view's
     * TableRow. Start and end are edited with hour and minute spinners, distance through a text
     * field, and the travel can also be moved to another open cargobook. OK writes every row of
     * that row_id, sends the change to the server, and redraws the table.
     */
    private void changeValue(View view, final String rowName) {
        log.debug("Changing value for " + rowName);

        TextView tv = (TextView) view;

        final String oldVal = tv.getText().toString();

        Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        final String cb = apeCargobook.cargobookId;
        // Return id computed with the same digit rule as updateTable.
        final String returnId = cb.replaceAll("[^0-9]","P");

        // One-element array so the OK handler can store the hour-work duration and read it again
        // later in the same click.
        final double[] hourWorkDuration = new double[]{0};

        dialog.setTitle("Muuta tietoa");
        // The edited text views sit directly in the travel's TableRow, whose tag holds the row_id.
        final TableRow tr = (TableRow) view.getParent();

        dialog.setContentView(R.layout.kpn_dialog_changevalue);
        final Spinner bookSpinner = (Spinner) dialog.findViewById(R.id.changeBookSpinner);

        final List<String> list = new ArrayList<>();
        // Open cargobooks of this car fill the move spinner in cursor order; the move and OK
        // handlers position this cursor by spinner index, so both must keep the same order. It
        // stays open until the dialog is dismissed.
        final Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE state=0 AND car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
        c.moveToFirst();
        while(!c.isAfterLast()) {
            list.add(c.getString(c.getColumnIndex("customer_name")) + " - " + c.getString(c.getColumnIndex("worksite_name")));
            c.moveToNext();
        }

        // The move list shows "customer - worksite" for each open cargobook.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
        bookSpinner.setAdapter(adapter);

        final EditText et = (EditText) dialog.findViewById(R.id.changedValue);

        // A decimal keypad is used for numeric fields and a date-time keypad for times.
        if(rowName == "distance" || rowName == "amount_front" || rowName == "amount_rear") {
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if(rowName == "start_time" || rowName == "end_time") {
            et.setInputType(InputType.TYPE_CLASS_DATETIME);
        }

        Button ok = (Button) dialog.findViewById(R.id.kpn_changevalue_ok);
        Button cancel = (Button) dialog.findViewById(R.id.kpn_changevalue_cancel);

        Button move = (Button) dialog.findViewById(R.id.moveBtn);

        // Reads the travel's first stored row and joins the matching order product of the current
        // order by product and pile. The order row id and amount are needed for hour-work
        // adjustments. The cursor stays open until dismiss.
        final Cursor c3 = AppGlobals.Database.getDatabase().rawQuery("SELECT start_time, end_time, wait_start, wait_end, cargobook_id, travels_mass_type, distance, amount_front, op.orderRowId, op.orderId FROM kpn_saved_travels kst LEFT JOIN orderproducts op ON op.orderId = ? and op.orderProduct=kst.product_front and op.orderPileId=kst.product_monttu_id WHERE row_id=?", new String[]{String.valueOf(orderId), tr.getTag().toString()});
        c3.moveToFirst();

        // Unit, order row, distance and original amount are captured now because the cursor is
        // closed inside the OK handler.
        final String finalMassUnit = c3.getString(c3.getColumnIndex("travels_mass_type"));
        final int finalHourWorkProductRowId = c3.getInt(c3.getColumnIndex("orderRowId"));
        final double finalHourWorkProductDistance = c3.getDouble(c3.getColumnIndex("distance"));
        final int finalHourWorkProductOrderId = c3.getInt(c3.getColumnIndex("orderId"));
        final double finalHourWorkProductOriginalAmount = c3.getDouble(c3.getColumnIndex("amount_front"));
        Log.wtf("hourwork", "massunit: " + finalMassUnit);


        final TextView beginTV = (TextView) tr.findViewById(R.id.kpn_new_travel_begin_time);
        final TextView endTV = (TextView) tr.findViewById(R.id.kpn_new_travel_end_time);
        final TextView durTV = (TextView) tr.findViewById(R.id.kpn_new_travel_duration);
        final TextView distTV = (TextView) tr.findViewById(R.id.kpn_new_travel_distance);


        final TextView beginValueView = (TextView) dialog.findViewById(R.id.c1);
        final TextView endValueView = (TextView) dialog.findViewById(R.id.c2);
        final TextView durationValueView = (TextView) dialog.findViewById(R.id.c3);
        final TextView distanceValueView = (TextView) dialog.findViewById(R.id.c4);
        final Spinner spinnerH = (Spinner) dialog.findViewById(R.id.spinnerH);
        final Spinner spinnerM = (Spinner) dialog.findViewById(R.id.spinnerM);
        final Spinner uSpinner = (Spinner) dialog.findViewById(R.id.uSpinner);
        final TextView durationTV = (TextView) tr.findViewById(R.id.kpn_new_travel_duration);

        final LinearLayout spinLayout = (LinearLayout) dialog.findViewById(R.id.spinnerLayout);

        // Spinner positions are used directly as hour and minute values, so these arrays must
        // start at 0 and run in order.
        spinnerH.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_hours))));
        spinnerM.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_mins))));
        uSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.units))));



        // The dialog shows the row's current texts and highlights the one being edited.
        beginValueView.setText(beginTV.getText().toString());
        endValueView.setText(endTV.getText().toString());
        durationValueView.setText(durTV.getText().toString());
        distanceValueView.setText(distTV.getText().toString());
        Boolean startEndSelected = false;
        switch (rowName){


            case "start_time":
                try {
                    // The stored start time preselects the spinners, e.g. "07:45" selects hour
                    // position 7 and minute position 45.
                    Date newTime = ApeFormat.sqlDateTimeFormat().parse(c3.getString(c3.getColumnIndex("start_time")));
                    spinnerH.setSelection(newTime.getHours());
                    spinnerM.setSelection(newTime.getMinutes());
                    int waitH = c3.getInt(c3.getColumnIndex("wait_start")) / 3600;
                    int waitM = c3.getInt(c3.getColumnIndex("wait_start")) / 60;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                beginValueView.setBackgroundResource(R.drawable.rounded_red_borders);

                startEndSelected = true;


                break;


            case "end_time":
                try {
                    Date newEndtime = ApeFormat.sqlDateTimeFormat().parse(c3.getString(c3.getColumnIndex("end_time")));
                    spinnerH.setSelection(newEndtime.getHours());
                    spinnerM.setSelection(newEndtime.getMinutes());
                    int waitH = c3.getInt(c3.getColumnIndex("wait_end")) / 3600;
                    int waitM = c3.getInt(c3.getColumnIndex("wait_end")) / 60;
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                endValueView.setBackgroundResource(R.drawable.rounded_red_borders);

                startEndSelected = true;

                break;


            case "distance":
                distanceValueView.setBackgroundResource(R.drawable.rounded_red_borders);
                break;

            case "duration":
                durationValueView.setBackgroundResource(R.drawable.rounded_red_borders);
                break;

            default:
                break;
        }

        // Time edits use the spinners; every other field uses the text box.
        if(startEndSelected) {
            et.setVisibility(View.GONE);
            spinLayout.setVisibility(View.VISIBLE);
        } else {
            spinLayout.setVisibility(View.GONE);
            et.setVisibility(View.VISIBLE);
        }


        // Closing the dialog also toggles the soft keyboard that the text field may have opened.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
        // Moves every stored row of this travel to the selected open cargobook by rewriting
        // cargobook_id for the row_id. The tab text is read only for the log line.
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.moveToPosition(bookSpinner.getSelectedItemPosition());
                int selectedIndex = bookSpinner.getSelectedItemPosition();
                String selectedBook = customerTabs.get(bookSpinner.getSelectedItemPosition()).getText().toString();
                Log.i("loki", "valittu indeksi" + selectedIndex + "eli " + selectedBook + "eli id " + c.getString(c.getColumnIndex("cargobook_id")));
                statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET cargobook_id = ? WHERE row_id = ?" );
                statement.bindString(1, c.getString(c.getColumnIndex("cargobook_id")));
                statement.bindString(2, tr.getTag().toString());
                statement.executeUpdateDelete();
                dialog.dismiss();
                ApeUtil.hideKeyboard(KPNCargobooksActivity2.this);
            }
        });
        // Both dialog cursors are closed on any dismissal: cancel, move or OK.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                c.close();
                c3.close();
            }
        });
        // Validates the text box when it is shown, accepting a comma as decimal point, e.g. "12,5"
        // passes as 12.5. It then builds the update for the edited field, sends it to the server
        // and executes it locally.
        ok.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View v) {
                String newVal = "";
                String waitToServer = "";
                String newValWait = "";
                if( et.getVisibility() == View.VISIBLE && !isNumeric(et.getText().toString().replace(',', '.'))) {
                    Toast.makeText(KPNCargobooksActivity2.this, "Kenttä ei voi olla tyhjä!", Toast.LENGTH_SHORT).show();
                    return;
                }
                else {
                    c.moveToPosition(bookSpinner.getSelectedItemPosition());
                    if (rowName == "end_time" | rowName == "start_time") {
                        try {
                            // The spinner positions are the new hour and minute.
                            int h = spinnerH.getSelectedItemPosition();
                            int m = spinnerM.getSelectedItemPosition();
                            Log.i("loki", "uudet arvot tunti " + h + " minuutti " + m);
                            Date startTime = ApeFormat.sqlDateTimeFormat().parse(c3.getString(c3.getColumnIndex("start_time")));
                            Date endTime = ApeFormat.sqlDateTimeFormat().parse(c3.getString(c3.getColumnIndex("end_time")));
                            // Both times are parsed before the cursor is closed; only the edited
                            // Date is changed, and the other keeps its stored value.
                            c3.close();

                            Date thisDateTime = null;

                            if (rowName == "start_time") {
                                thisDateTime = startTime;
                                waitToServer = "wait_start";
                            } else if (rowName == "end_time") {
                                thisDateTime = endTime;
                                waitToServer = "wait_end";
                            }

                            // Seconds are zeroed so the new time lands on the chosen minute.
                            thisDateTime.setHours(h);
                            thisDateTime.setMinutes(m);
                            thisDateTime.setSeconds(0);

                            // The new duration is end minus start, e.g. start 08:00, end 09:30,
                            // new start 08:15 gives 75 minutes and 4500 s.
                            long mins = getDateDiff(startTime, endTime, TimeUnit.MINUTES);
                            Log.d("testiii", "min: " + mins);
                            long sec = getDateDiff(startTime, endTime, TimeUnit.SECONDS);
                            // An end before the start leaves newVal empty and statement null, so
                            // nothing is sent or stored and the toast is the only effect.
                            if (mins < 0) {
                                if (mins < 0) {
                                    newVal = "";
                                    Log.i("loki", "loppu suurempi ku alku");
                                    Toast.makeText(KPNCargobooksActivity2.this, "Aloitusaika ei voi olla myöhempi kuin lopetusaika!", Toast.LENGTH_SHORT).show();
                                    statement = null;
                                }
                            } else {
                                int val = (int) mins;
                                Log.i("loki", "uusi kesto on " + val / 60 + ":" + (val % 60));

                                // For hour-based rows the amount follows the duration in hours,
                                // e.g. 4500 s gives 1.25.
                                if (finalMassUnit.equals("h")) {
                                    Log.wtf("hourwork", "massunit is h");
                                    double hours = (double) sec / 3600;
                                    hourWorkDuration[0] = hours;
                                    Log.wtf("hourwork", "new duration is " + hourWorkDuration[0]);
                                    // Updates the edited time, the duration in seconds, the
                                    // matching wait column (cleared with an empty string) and the
                                    // hour amount for every row of the travel.
                                    statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ?, duration = ?, " + waitToServer + "=?, amount_front = ?" + "WHERE row_id = ?");
                                    statement.bindString(1, ApeFormat.sqlDateTimeFormat().format(thisDateTime));
                                    statement.bindString(2, sec + "");
                                    statement.bindString(3, "");
                                    statement.bindDouble(4, hours);
                                    statement.bindString(5, tr.getTag().toString());
                                } else {
                                    // For other units only the time, duration and wait column
                                    // change.
                                    statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ?, duration = ?, " + waitToServer + "=?  WHERE row_id = ?");
                                    statement.bindString(1, ApeFormat.sqlDateTimeFormat().format(thisDateTime));
                                    statement.bindString(2, sec + "");
                                    statement.bindString(3, "");
                                    statement.bindString(4, tr.getTag().toString());
                                }

                                Log.d("testiii", "statement: " + statement.toString());
                                // The new time is sent to the server as SQL date-time text.
                                newVal = ApeFormat.sqlDateTimeFormat().format(thisDateTime);
                            }


                        } catch (ParseException e) {
                            e.printStackTrace();
                            newVal = "";
                        }
                    }

                    else if (rowName == "travels_mass_type") {
                        // Stores the unit name at the spinner position ("tn", "kg" or "m3") and
                        // sends the enum name at the same position.
                        statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?");

                        statement.bindString(1, intToUnit(uSpinner.getSelectedItemPosition()));
                        statement.bindString(2, tr.getTag().toString());
                        newVal = String.valueOf(cargoUnits[uSpinner.getSelectedItemPosition()]);
                    } else if(rowName == "amount_front" || rowName == "amount_rear") {
                        Cursor prodata = AppGlobals.Database.getDatabase().rawQuery("SELECT travels_mass_type FROM kpn_saved_travels WHERE row_id=?", new String[]{tr.getTag().toString()});
                        prodata.moveToFirst();
                        Log.i("loki", prodata.getString(prodata.getColumnIndex("travels_mass_type")));
                        prodata.close();

                        // Amounts are parsed with a point decimal and stored and sent as the
                        // Float's text.
                        Float valf = Float.parseFloat(et.getText().toString().replace(',', '.'));
                        statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?");
                        statement.bindString(1, valf.toString().replace(',', '.'));
                        statement.bindString(2, tr.getTag().toString());

                        newVal = valf.toString().replace(',','.');

                        Cursor kpnsave = AppGlobals.Database.getDatabase().rawQuery("SELECT " + rowName + ", k.order_id FROM kpn_saved_travels t LEFT JOIN kpn_saved_cargobooks k ON k.cargobook_id=t.cargobook_id WHERE row_id=?", new String[]{tr.getTag().toString()});
                        kpnsave.moveToFirst();
                        double oldVal = kpnsave.getDouble(0);
                        String order_id = kpnsave.getString(kpnsave.getColumnIndex("order_id"));
                        kpnsave.close();

                    } else {
                        Log.d("testiii", "rowName: " + rowName);
                        // Remaining fields, such as distance, are stored as typed with a point.
                        // The value sent to the server is multiplied by 1000, e.g. "12,5" is
                        // stored as "12.5" and sent as "12500.0".
                        statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?" );
                        statement.bindString(1, et.getText().toString().replace(',','.'));
                        statement.bindString(2, tr.getTag().toString());
                        newVal = String.valueOf((Float.valueOf(et.getText().toString().replace(',','.'))) * 1000);
                    }
                    // The row cursor is no longer needed once the update values are known.
                    c3.close();
                    dialog.dismiss();

                    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                    Log.d("testiii", "newVal: " + newVal);
                    Log.d("testiii", "newValWait: " + newValWait);

                    // The server is updated only when a new value was produced; a rejected time
                    // change sends nothing.
                    if(!newVal.isEmpty()) {
                        AppGlobals.Comm.updateTravel(rowName, newVal, tr.getTag().toString());

                        // After a time edit on an hour-based travel, the new hour amount is sent
                        // and the order's delivered amount moves by the difference. E.g. original
                        // 1.5 h, new 1.25 h gives -0.25, so a delivered total of 10.0 becomes
                        // 9.75.
                        if (finalMassUnit.equals("h") && (rowName.equals("end_time") || rowName.equals("start_time"))) {
                            Log.wtf("hourwork", "update duration to server: " + hourWorkDuration[0]);
                            AppGlobals.Comm.updateTravel("amount_front", String.valueOf(hourWorkDuration[0]), tr.getTag().toString());

                            Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT orderDeliveryAmount FROM orderProducts WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(finalHourWorkProductOrderId), String.valueOf(finalHourWorkProductRowId)});

                            c.moveToFirst();
                            double previousAmount = 0.0;
                            if (c.getCount() > 0) {
                                previousAmount = c.getDouble(c.getColumnIndex("orderDeliveryAmount"));
                            }
                            c.close();

                            double amount = hourWorkDuration[0] - finalHourWorkProductOriginalAmount;

                            AppGlobals.Comm.updateOrderAmount(String.valueOf(finalHourWorkProductOrderId), String.valueOf(amount), String.valueOf(finalHourWorkProductRowId), apeCargobook.commentDriver, finalHourWorkProductDistance);
                            AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderDeliveryAmount=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(previousAmount + amount), String.valueOf(finalHourWorkProductOrderId), String.valueOf(finalHourWorkProductRowId)});
                        }
                    }
                    if(! newValWait.isEmpty()) {
                        AppGlobals.Comm.updateTravel(waitToServer, newValWait, tr.getTag().toString());
                    }

                    // The local update runs after the server calls; updateTable then redraws the
                    // list from the changed rows.
                    if(statement != null) {
                        statement.execute();
                        statement = null;
                        updateTable(selectedTabId);
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Adds the time and distance since the last counted update to the running travel and shows the
     * totals. E.g. 45 s and a total distance going from 102.9 to 103.2 add 45 s and 0.3 km.
     */
    private void updateViews() {

        // Baselines are not moved while unloading, so the first call after unloading is reset adds
        // the whole time and distance since the last counted update.
        if(travelStarted && !unloading) {
            tripData.drivingDuration += TimeUnit.MILLISECONDS.toSeconds((new Date().getTime() - lastUpdateTime.getTime()));
            tripData.drivingKilometers += ApeLocationService.totalDistance - lastUpdateDistance;
            tripData.tripEndKilometers = ApeLocationService.totalDistance;
            lastUpdateDistance = ApeLocationService.totalDistance;
            lastUpdateTime = new Date();
            // Duration is shown as HH:MM from seconds and distance with one decimal.
            durationText.setText(ApeFormat.secondsToHHMM(tripData.drivingDuration));
            distanceText.setText(String.format("%.1f",tripData.drivingKilometers));
        }
    }

    /**
     * Finishes the screen at once when no travel runs. Otherwise it asks first, and confirming
     * finishes without saving the running travel.
     */
    public void close(View v) {
        if (travelStarted) {
            log.debug("Trying to close activity when trip unfinished...");
            ApeAndroid.showDialog2Input(getString(R.string.travel_started_title), getString(R.string.travels_started_msg), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    log.info("Cancelling current trip and closing cargobooks activity...");
                    finish();
                }
            });
        } else {

            finish();
        }
    }

    /**
     * Ends the selected cargobook after confirmation. It is refused while hour work runs for the
     * same order. Confirming tells the server, marks the cargobook state 1 and clears the screen.
     * It then selects another open cargobook, if any, and asks whether the order should be closed
     * too.
     */
    public void removeCargobook(View view) {

        if(hourWorkPrefs.getBoolean(HOURWORK_RUNNING, false) && hourWorkPrefs.getString(HOURWORK_ORDER_ID, "").equals(apeCargobook.orderId)) {
            ApeAndroid.showDialogOk("", getString(R.string.cant_finish_cargobook_hourwork_running), this);
        } else {
            ApeAndroid.showDialog2Input(getString(R.string.end_cargobook), getString(R.string.end_cargobook_message), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dlg, int which) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(KPNCargobooksActivity2.this, "Lopetetaan kirja " + apeCargobook.cargobookId, Toast.LENGTH_SHORT).show();
                            log.info("Closing cargobook " + apeCargobook.cargobookId);

                            // Order id and comment are captured now because the tab click below
                            // replaces apeCargobook.
                            final String closedOrderId = apeCargobook.orderId;
                            final String finalComment = apeCargobook.commentDriver;
                            // Told only once the driver has confirmed the end.
                            AppGlobals.Comm.sendCargobookFinishedToServer(apeCargobook.cargobookId, finalComment);


                            // State 1 removes the cargobook from the open tabs, since both tab
                            // queries select state 0 only.
                            AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=1 WHERE cargobook_id=?", new String[]{apeCargobook.cargobookId});

                            for (int i = 0; i < customerTabs.size(); i++) {
                                if (customerTabs.get(i).getId() == selectedTabId) {
                                    updateCustomerTabs();
                                    travelsTable.removeAllViews();
                                    endCargobookButton.setEnabled(false);
                                    addProductButton.setEnabled(false);
                                    selectedTabId = 0;
                                    topBar.setLongClickable(false);
                                    customerText.setText(getString(R.string.customer));
                                    worksiteText.setText(getString(R.string.worksite));
                                    // COUNT with a bare id returns a single row whose id comes
                                    // from one of the remaining open cargobooks; that tab is
                                    // clicked when the count is not zero.
                                    Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT COUNT(*) as count, id FROM kpn_saved_cargobooks WHERE state=0 AND car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
                                    c.moveToLast();
                                    if (c.getInt(c.getColumnIndex("count")) != 0) {
                                        int newTabId = c.getInt(c.getColumnIndex("id"));
                                        Button tab = (Button) table.findViewById(newTabId);
                                        tab.performClick();
                                    }

                                    c.close();
                                    break;
                                }
                            }
                            dlg.dismiss();
                            // Closing the order is a separate confirmation: yes sends status "E"
                            // and flags the local order closed, which turns its tabs red.
                            ApeAndroid.showDialog2Input(getString(R.string.close_order), getString(R.string.close_order_confirmation_msg2), KPNCargobooksActivity2.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.wtf("testiä", "closing order: " + closedOrderId);
                                    AppGlobals.Comm.updateOrderStatus(closedOrderId, "E", finalComment);
                                    AppGlobals.Database.getDatabase().execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?", new String[]{closedOrderId});
                                    log.debug("Updated order " + closedOrderId + " state to closed.");
                                }
                            });
                        }
                    });
                }
            });
        }
    }



    /**
     * Shows a summary of the selected cargobook's travels with a printable receipt and an editable
     * driver comment. OK saves the comment and goes on to removeCargobook, so this dialog is the
     * path for ending a cargobook.
     */
    public void showSummary(View view) throws ParseException {
        log.debug("Show cargobook summary");

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        dialog.setTitle(getString(R.string.cargobook_summary));
        dialog.setContentView(R.layout.kpn_dialog_summary);

        TextView summaryTV = (TextView) dialog.findViewById(R.id.summaryTV);

        // One aggregate row; kmsum is null when the cargobook has no travels, which selects the
        // no-trips message and hides the print button.
        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT COUNT(*) as sum, SUM(distance) as kmsum, MIN(start_time) AS start_time, MAX(end_time) as end_time FROM kpn_saved_travels WHERE cargobook_id = ?", new String[]{apeCargobook.cargobookId});
        c.moveToFirst();
        int lkm = c.getInt(c.getColumnIndex("sum"));
        if (c.getString(c.getColumnIndex("kmsum")) == null ||c.getCount() == 0) {
            ((TableLayout) dialog.findViewById(R.id.cb_summary_table)).setVisibility(View.GONE);
            summaryTV.setVisibility(View.VISIBLE);
            summaryTV.setText(getString(R.string.cargobook_no_trips));
            dialog.findViewById(R.id.kpn_print_summary_button).setVisibility(View.INVISIBLE);
        } else {
            Float km = c.getFloat(c.getColumnIndex("kmsum"));


            Date start = ApeFormat.sqlDateTimeFormat().parse(c.getString(c.getColumnIndex("start_time")));
            Date endt = ApeFormat.sqlDateTimeFormat().parse(c.getString(c.getColumnIndex("end_time")));
            long min = getDateDiff(start,endt,TimeUnit.MINUTES);
            long sek = getDateDiff(start,endt,TimeUnit.SECONDS);
            // Splits the span from first start to last end into hours and minutes, e.g. 135
            // minutes gives 2 and 15, formatted as "02:15".
            int tunteja = (int) min/60;
            int minuutteja = (int) min%60;


            String tunti ="", minuutti ="";
            if(tunteja < 10){
                tunti = "0";
            }
            if (minuutteja < 10){
                minuutti = "0";
            }
            String aika = tunti+tunteja+":"+minuutti+minuutteja;

            String cName = customerText.getText().toString();
            String wName = worksiteText.getText().toString();

            // sum distances and durations per travel and amounts per product
            HashMap<String, Double> amounts = new HashMap<>();
            // Distance and duration are taken once per row_id because every unload row of a travel
            // repeats the travel's totals; amounts are summed over every row.
            ArrayList<String> rows = new ArrayList<>();

            Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=?", new String[]{apeCargobook.cargobookId});
            c1.moveToFirst();
            double totalKilometers = 0.0;
            int duration = 0;
            while(!c1.isAfterLast()) {
                if(!rows.contains(c1.getString(c1.getColumnIndex("row_id")))) {
                    rows.add(c1.getString(c1.getColumnIndex("row_id")));
                    totalKilometers += c1.getDouble(c1.getColumnIndex("distance"));
                    duration += c1.getInt(c1.getColumnIndex("duration"));
                }

                // Amounts are keyed by product name only, so equal names with different units
                // share one line.
                if(amounts.containsKey(c1.getString(c1.getColumnIndex("product_name_front")))) {
                    Log.wtf("amounttest", c1.getString(c1.getColumnIndex("product_name_front")) + " exists. Adding amount of " + c1.getDouble(c1.getColumnIndex("amount_front")));
                    Log.wtf("amounttest", "Adding to old value of " + amounts.get("product_name_front"));
                    amounts.put(c1.getString(c1.getColumnIndex("product_name_front")), c1.getDouble(c1.getColumnIndex("amount_front")) + amounts.get(c1.getString(c1.getColumnIndex("product_name_front"))));
                } else {
                    Log.wtf("amounttest", c1.getString(c1.getColumnIndex("product_name_front")) + " not existing. Adding new amount of " + c1.getDouble(c1.getColumnIndex("amount_front")));
                    amounts.put(c1.getString(c1.getColumnIndex("product_name_front")), c1.getDouble(c1.getColumnIndex("amount_front")));
                }
                c1.moveToNext();
            }
            c1.close();

            Log.wtf("amounttest", "amounts: " + amounts.toString());

            String amountLines ="";
            // One "name amount" line per product with two decimals; HashMap order decides the line
            // order.
            for (Map.Entry<String, Double> entry : amounts.entrySet()) {
                String key = entry.getKey();
                Double value = entry.getValue();
                amountLines = amountLines + key + " "+ String.format("%.2f", value)+"\n";
            }

            ((TextView) dialog.findViewById(R.id.cb_summary_comment)).setText(apeCargobook.comment);
            ((TextView) dialog.findViewById(R.id.cb_summary_customer)).setText(cName);
            ((TextView) dialog.findViewById(R.id.cb_summary_worksite)).setText(wName);
            ((TextView) dialog.findViewById(R.id.cb_summary_trips)).setText(String.valueOf(rows.size()));
            ((TextView) dialog.findViewById(R.id.cb_summary_kilometers)).setText(String.format("%.1f", totalKilometers).replace(".",",") + " km");
            ((TextView) dialog.findViewById(R.id.cb_summary_driving_time)).setText(TimeSpan.FromSeconds(duration).toStringDisplay());
            ((TextView) dialog.findViewById(R.id.cb_summary_total)).setText(amountLines);

            // Final copies so the print handler can use the totals computed here.
            final double finalKilometers = totalKilometers;
            final int finalDurations = duration;
            (dialog.findViewById(R.id.kpn_print_summary_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The header is printed double height, width and strike, then those modes
                        // are switched off before the details.
                        MTP40ReceiptFormatter mtp40ReceiptFormatter = new MTP40ReceiptFormatter();
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                        mtp40ReceiptFormatter.load("TOSITE");

                        try {
                            mtp40ReceiptFormatter.sendToPrinter(AppGlobals.Printer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // A new formatter starts the body after the header has been sent.
                        mtp40ReceiptFormatter = new MTP40ReceiptFormatter();
                        mtp40ReceiptFormatter.feed(1);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
                        mtp40ReceiptFormatter.printL(ApeFormat.dateTimeFormat().format(new Date()));
                        mtp40ReceiptFormatter.feed(1);
                        mtp40ReceiptFormatter.printL(getString(R.string.customer));
                        mtp40ReceiptFormatter.printL(cName.isEmpty() ? "-" : cName);
                        mtp40ReceiptFormatter.feed(1);
                        mtp40ReceiptFormatter.printL(getString(R.string.worksite));
                        mtp40ReceiptFormatter.printL(wName.isEmpty() ? "-" : wName);
                        mtp40ReceiptFormatter.feed(1);
                        mtp40ReceiptFormatter.printLR(getString(R.string.comment), apeCargobook.comment.isEmpty() ? "-" : apeCargobook.comment);
                        if (!((EditText) dialog.findViewById(R.id.comment)).getText().toString().isEmpty()) {
                            mtp40ReceiptFormatter.printLR("", ((EditText) dialog.findViewById(R.id.comment)).getText().toString());
                        }
                        mtp40ReceiptFormatter.feed(1);
                        mtp40ReceiptFormatter.printLR(getString(R.string.car), AppGlobals.Comm.getSessionInfo().CarRegNumber);
                        mtp40ReceiptFormatter.printLR(getString(R.string.number_of_trips), String.valueOf(rows.size()));
                        mtp40ReceiptFormatter.printLR(getString(R.string.kilometers), String.format("%.1f", finalKilometers).replace(".",",") + " km");
                        mtp40ReceiptFormatter.printLR(getString(R.string.driving_time), TimeSpan.FromSeconds(finalDurations).toStringDisplay());
                        mtp40ReceiptFormatter.feed(1);
                        // The same per-product totals as on screen, names trimmed.
                        for (Map.Entry<String, Double> entry : amounts.entrySet()) {
                            mtp40ReceiptFormatter.printLRLongLeft(entry.getKey().trim(), String.format("%.2f", entry.getValue()));
                        }
                        mtp40ReceiptFormatter.feed(1);
                        mtp40ReceiptFormatter.printL("Kuittaus");
                        mtp40ReceiptFormatter.printUnderline();
                        mtp40ReceiptFormatter.feed(3);
                        mtp40ReceiptFormatter.sendToPrinter(AppGlobals.Printer);
                    } catch (Exception e) {
                        log.error("Printer error: " + e.getMessage());
                        e.printStackTrace();
                        ApeAndroid.showDialogOk(KPNCargobooksActivity2.this.getString(R.string.error_title), KPNCargobooksActivity2.this.getString(R.string.printer_not_attached), KPNCargobooksActivity2.this);
                    }
                }
            });
        }

        // The comment field starts with the current driver comment; an extra comment typed here is
        // also printed on the receipt.
        final EditText comment = (EditText) dialog.findViewById(R.id.comment);
        comment.setText(apeCargobook.commentDriver);

        Button ok = (Button)dialog.findViewById(R.id.kpn_changevalue_ok);
        Button cancel = (Button)dialog.findViewById(R.id.kpn_changevalue_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The driver comment is saved on the cargobook row with this order id before the
                // ending flow starts.
                apeCargobook.commentDriver = comment.getText().toString();
                AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET comment_driver=? WHERE order_id=?", new String[]{apeCargobook.commentDriver, apeCargobook.orderId});
                removeCargobook(view);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Replaces every tab with a new button for each open cargobook of this car, with the same
     * colours, texts and click behaviour as onCreate.
     */
    private void updateCustomerTabs() {
        table.removeAllViews();
        customerTabs.clear();
        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT ksc.*, wo.orderClosed, wo.rowOrderer FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo ON wo.rowOrderId=ksc.order_id WHERE state=0 AND ksc.car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
        c.moveToFirst();

        while(!c.isAfterLast()) {
            Button tab = new Button(this);
            if(c.getInt(c.getColumnIndex("orderClosed")) == 1) {
                tab.setBackgroundResource(R.drawable.dyn_listview_group_red);
            } else tab.setBackgroundResource(R.drawable.dyn_listview_group);

            if(c.getInt(c.getColumnIndex("customer_id")) == 9601) {
                tab.setText(c.getString(c.getColumnIndex("rowOrderer")));
            } else {
                tab.setText(c.getString(c.getColumnIndex("customer_name")));
            }
            tab.setId(c.getInt(c.getColumnIndex("id")));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        updateTable(v.getId());
                        endCargobookButton.setEnabled(true);
                        addProductButton.setEnabled(true);
                        selectedTabId = v.getId();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            customerTabs.add(tab);
            table.addView(tab);
            c.moveToNext();
        }
        c.close();
    }


    /**
     * Lists only car types flagged visible. Each image button's id is the type's index, which is
     * both the new selection and the value persisted as the default.
     */
    public void showCarTypeDialog(View view) {

        Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.car_type));
        dialog.setContentView(R.layout.kpn_cartype_dialog);
        TableLayout carTypeTable = (TableLayout)dialog.findViewById(R.id.kpn_cartype_dialog_table);

        for(int i = 0; i < carTypes.length; i++) {
            if(carTypes[i].visible) {
                TableRow tableRow = (TableRow)LayoutInflater.from(this).inflate(R.layout.kpn_cartype_table_row, null);
                final ImageButton carTypeImageButton = (ImageButton)tableRow.findViewById(R.id.kpn_cartype_row_image);
                carTypeImageButton.setId(i);
                carTypeImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        carType = carTypes[carTypeImageButton.getId()];
                        carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
                        editor.putInt("defaultCarType", carTypeImageButton.getId());
                        editor.commit();
                        dialog.dismiss();
                    }
                });
                TextView tv = (TextView)tableRow.findViewById(R.id.kpn_cartype_row_text);
                carTypeImageButton.setImageResource(getApplicationContext().getResources().getIdentifier(carTypes[i].imageResource, "drawable", getApplicationContext().getPackageName()));
                tv.setText(carTypes[i].displayName);
                carTypeTable.addView(tableRow);
            }
        }
        dialog.show();

    }

    /**
     * Maps "tn", "kg" and "m3" to 0, 1 and 2; any other text gives 0. A null unit throws, as
     * switch on a String requires a value.
     */
    public int unitToInt(String unit) {
        int ret = 0;
        switch(unit) {

            case "tn":
                ret = 0;
                break;

            case "kg":
                ret = 1;
                break;

            case "m3":
                ret = 2;
                break;
        }
        return ret;
    }

    /**
     * Inverse of unitToInt for 0 to 2; any other index gives an empty string.
     */
    public String intToUnit(int index) {
        String ret = "";

        switch(index) {

            case 0:
                ret = "tn";
                break;

            case 1:
                ret = "kg";
                break;

            case 2:
                ret = "m3";
                break;

        }
        return ret;
    }

    public void showPrevCargobooks(View view) {

    }

    /**
     * Difference from date1 to date2 in the given unit, truncated toward zero, e.g. 90 s gives 1
     * minute; it is negative when date2 is earlier.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }

    /**
     * True when Float.parseFloat accepts the text, so "1e3" and "NaN" pass and "12,5" fails. A
     * null string throws NullPointerException instead of returning false.
     */
    public static boolean isNumeric(String str) {
        try {
            Float.parseFloat(str);
            return true;
        } catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * Copies the saved cargobook row rowId into a new open cargobook for this car. It sends it to
     * the server, inserts it with state 0, and adds and clicks its tab. useOrderId false gives the
     * copy order id "0".
     */
    private void saveCargobook(int rowId, boolean useOrderId) {
        final Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(rowId)});

        ApeCargobook cb = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber);
        c.moveToFirst();
        if(useOrderId) {
            cb.orderId = c.getString(c.getColumnIndex("order_id"));
        } else {
            cb.orderId = "0";
        }
        // Customer id is stored as text.
        cb.customerId = String.valueOf(c.getInt(c.getColumnIndex("customer_id")));
        cb.cargoAmountFront = 0.0;
        cb.cargoAmountRear = 0.0;
        cb.tyonumeroId = c.getInt(c.getColumnIndex("worksite_id"));
        cb.materiaaliId = c.getString(c.getColumnIndex("mass_id"));
        cb.materiaaliNimi = c.getString(c.getColumnIndex("mass_name"));
        cb.cargomassType = c.getString(c.getColumnIndex("mass_unit"));
        cb.kuormakirja = 1;
        cb.comment = c.getString(c.getColumnIndex("comment"));
        cb.monttuId = c.getString(c.getColumnIndex("monttu_id"));


        if(c.getString(c.getColumnIndex("comment_driver")) != null) {
            cb.commentDriver = c.getString(c.getColumnIndex("comment_driver"));
        } else {
            cb.commentDriver = "";
        }


        log.info("Saving cargobook - customerId: " + cb.customerId + ", worksiteId: " + cb.tyonumeroId + ", massId: " + cb.materiaaliId);
        // The copy is sent before it is inserted; cb.cargobookId is read afterwards as the
        // cargobook holds it.
        AppGlobals.Comm.KPNsendCargoBookManually(cb);

        // Fourteen columns bound in order; state 0 makes the new row an open tab.
        SQLiteStatement statement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO kpn_saved_cargobooks(order_id, customer_id, customer_name, worksite_id, worksite_name, mass_id, mass_name, comment, cargobook_id, mass_unit, monttu_id, comment_driver, car_reg, state)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        statement.bindString(1, cb.orderId);
        statement.bindString(2, cb.customerId);
        statement.bindString(3, c.getString(c.getColumnIndex("customer_name")));
        statement.bindLong(4, cb.tyonumeroId);
        statement.bindString(5, c.getString(c.getColumnIndex("worksite_name")));
        statement.bindString(6, cb.materiaaliId);
        statement.bindString(7, cb.materiaaliNimi);
        statement.bindString(8, cb.comment);
        statement.bindString(9, cb.cargobookId);
        statement.bindString(10, cb.cargomassType);
        statement.bindString(11, cb.monttuId);
        statement.bindString(12, cb.commentDriver);
        statement.bindString(13, AppGlobals.Comm.getSessionInfo().CarRegNumber);
        statement.bindLong(14, 0);
        statement.execute();
        c.close();

        // The newest row id of this car is taken as the row just inserted.
        final Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE car_reg=? ORDER BY id DESC LIMIT 1", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
        c1.moveToFirst();
        int newTabId = c1.getInt(c1.getColumnIndex("id"));
        c1.close();
        // The copy becomes the current cargobook before its tab is clicked, and the click loads it
        // again from the database.
        apeCargobook = cb;
        log.info(apeCargobook.toXml());

        // The new tab is added and clicked directly. onCreate's tab loop then skips this id
        // because the tab already exists.
        if(newTabId != 0) {
            final Cursor c2 = AppGlobals.Database.getDatabase().rawQuery("SELECT ksc.*, wo.orderClosed, wo.rowOrderer FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo ON wo.rowOrderId=ksc.order_id WHERE ksc.id=?", new String[] {String.valueOf(newTabId)});
            c2.moveToFirst();
            Button tab = new Button(this);
            tab.setBackgroundResource(R.drawable.dyn_listview_group);
            if(c2.getInt(c2.getColumnIndex("customer_id")) == 9601) {
                tab.setText(c2.getString(c2.getColumnIndex("rowOrderer")));
            } else {
                tab.setText(c2.getString(c2.getColumnIndex("customer_name")));
            }
            tab.setId(c2.getInt(c2.getColumnIndex("id")));
            c2.close();
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        updateTable(v.getId());
                        endCargobookButton.setEnabled(true);
                        addProductButton.setEnabled(true);
                        selectedTabId = v.getId();
                    } catch(Exception e) { }
                }
            });
            customerTabs.add(tab);
            table.addView(tab);
            tab.performClick();
        }
    }
    /**
     * Redraws the loaded products of the running travel, skipping copies whose amount has been
     * unloaded to zero.
     */
    private void updateLoadedProductsTable(TableLayout loadedProductsTableLayout) {
        loadedProductsTableLayout.removeAllViews();
        for(int i = 0; i < loadedProducts.size(); i++) {
            if(loadedProducts.get(i).getOrderDeliveryAmount() > 0) {
                LinearLayout layout = (LinearLayout)LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.row_new_order_product, null);
                TextView prod = (TextView) layout.findViewById(R.id.row_new_order_product_product);
                TextView monttu = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
                TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);
                TextView unit = (TextView) layout.findViewById(R.id.row_new_order_product_unit);
                prod.setText(loadedProducts.get(i).getOrderProductName());
                Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{loadedProducts.get(i).getOrderPileId()});
                String montunNro = "";
                if (c.moveToFirst() && c.getCount() > 0) {
                    montunNro = c.getString(0);
                }
                c.close();
                monttu.setText(montunNro);
                amount.setText(String.valueOf(loadedProducts.get(i).getOrderDeliveryAmount()));
                unit.setText(loadedProducts.get(i).getOrderUnit());
                loadedProductsTableLayout.addView(layout);
            }
        }
    }

    /**
     * Shows the saved unload rows of one travel in insertion order. Hour-based amounts get two
     * decimals in the default locale; others are shown as stored.
     */
    private void updateLatestTravelsUnloadedProducts(TableLayout table, String rowId) {
        table.removeAllViews();
        final Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE row_id=? ORDER BY id", new String[]{rowId});
        c.moveToFirst();
        while(!c.isAfterLast()) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.row_new_order_product, null);
            TextView prod = (TextView) layout.findViewById(R.id.row_new_order_product_product);
            TextView monttu = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
            TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);
            TextView unit = (TextView) layout.findViewById(R.id.row_new_order_product_unit);
            prod.setText(c.getString(c.getColumnIndex("product_name_front")));
            monttu.setText(c.getString(c.getColumnIndex("product_monttu_name")));
            Log.wtf("testiii","unit: " + c.getString(c.getColumnIndex("travels_mass_type")));
            unit.setText(c.getString(c.getColumnIndex("travels_mass_type")));
            if(!c.getString(c.getColumnIndex("travels_mass_type")).equals("h")) {
                amount.setText(c.getString(c.getColumnIndex("amount_front")));
            } else {
                amount.setText(String.format("%.2f", c.getFloat(c.getColumnIndex("amount_front"))));
            }
            table.addView(layout);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Adds a new product row to the selected order. The driver picks a pile and a quality, and
     * either choice filters the other; the quality also fixes the unit and the Ajotuote flag. On
     * OK the product is stored locally, sent to the server and made loadable.
     */
    public void addNewProduct(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_new_order_product);
        dialog.setCancelable(false);

        // Starts at -1 before any quality is chosen, so only a later selection sets it to the
        // product's Ajotuote value or 0.
        final int[] ajotuote = {-1};

        dialog.setTitle(getString(R.string.add_product));

        final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
        final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
        Button cancelButton = (Button)dialog.findViewById(R.id.dialog_new_order_product_cancel);
        Button okButton = (Button)dialog.findViewById(R.id.dialog_new_order_product_ok);
        final EditText amountEdit = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
        final TextView laatuUnit = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);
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


        //set montut and laadut values and listeners
        bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
            // Choosing a pile clears the quality and unit, then limits the quality list to that
            // pile.
            @Override
            public void itemSelected(TextView tv, String selectedId, String name) {
                spLaatu.setTag(null);
                spLaatu.setText("");
                laatuUnit.setText("");

                bindLaatuListView(spLaatu, selectedId, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView tv, String selectedId, String name) {
                        // Unit and Ajotuote come from the chosen product; null columns give an
                        // empty unit and 0.
                        Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{selectedId});
                        c.moveToFirst();
                        if(!c.isNull(c.getColumnIndex("Yksikko"))) {
                            laatuUnit.setText(c.getString(c.getColumnIndex("Yksikko")));
                        } else {
                            laatuUnit.setText("");
                        }
                        if(!c.isNull(c.getColumnIndex("Ajotuote"))) {
                            ajotuote[0] = c.getInt(c.getColumnIndex("Ajotuote"));
                        } else {
                            ajotuote[0] = 0;
                        }
                        c.close();
                    }
                });
            }
        });

        bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {

            @Override
            public void itemSelected(TextView tv, String selectedId, String name) {
                // Choosing a quality first clears the pile and limits the pile list to that
                // quality, then loads the same unit and flag.
                spMonttu.setTag(null);
                spMonttu.setText("");
                bindMontutListView(spMonttu, selectedId);

                Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{selectedId});
                c.moveToFirst();
                if(!c.isNull(c.getColumnIndex("Yksikko"))) {
                    laatuUnit.setText(c.getString(c.getColumnIndex("Yksikko")));
                } else {
                    laatuUnit.setText("");
                }
                if(!c.isNull(c.getColumnIndex("Ajotuote"))) {
                    ajotuote[0] = c.getInt(c.getColumnIndex("Ajotuote"));
                } else {
                    ajotuote[0] = 0;
                }
                Log.d("testiii", "ajotuote: " + ajotuote[0]);
                c.close();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A quality and an amount are always required; a pile may be missing only when the
                // product's Ajotuote value is not 0.
                if((spMonttu.getTag() == null && ajotuote[0] == 0) || spLaatu.getTag() == null || amountEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(KPNCargobooksActivity2.this, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                } else {

                    // The new order row id is one above the current maximum for the order, e.g. 3
                    // gives 4; the aggregate returns one row even for an order without products.
                    Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT MAX(orderRowId) FROM orderProducts WHERE orderId=?", new String[] {String.valueOf(order.getRoworderid())});
                    c.moveToFirst();
                    int counter = 1;
                    if(c.getCount() > 0) {
                        counter = c.getInt(0) + 1;
                    }
                    c.close();

                    // New product of type "K" with status "A", delivery amount 0, the current time
                    // and the empty pile id when no pile was chosen.
                    final OrderProduct product = new OrderProduct("", order.getRoworderid(),
                            counter,
                            "K",
                            String.valueOf(spLaatu.getTag()), ajotuote[0], laatuUnit.getText().toString(),
                            Double.valueOf(amountEdit.getText().toString()),
                            0.0,
                            spMonttu.getTag() == null? "" : String.valueOf(spMonttu.getTag()),
                            new Date(),
                            new Date(),
                            "A",
                            spLaatu.getText().toString(),
                            "", "", new Date(), 0.0, 0, "", 0.0);

                    Log.wtf("xmltest", "orderproduct: " + product.toXML());

                    LinearLayout layout = (LinearLayout)View.inflate(KPNCargobooksActivity2.this, R.layout.row_new_order_product, null);
                    TextView prodName = (TextView) layout.findViewById(R.id.row_new_order_product_product);
                    TextView monttuName = (TextView) layout.findViewById(R.id.row_new_order_product_monttu);
                    TextView amount = (TextView) layout.findViewById(R.id.row_new_order_product_amount);
                    TextView unit = (TextView) layout.findViewById(R.id.row_new_order_product_unit);

                    prodName.setText(product.getOrderProductName());

                    Cursor c1 = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{product.getOrderPileId()});
                    String montunNro = "";
                    if(c1.moveToFirst() && c1.getCount() > 0) {
                        montunNro = c1.getString(0);
                    }
                    c1.close();

                    monttuName.setText(montunNro);
                    amount.setText(String.valueOf(product.getOrderAmount()));
                    unit.setText(product.getOrderUnit());

                    // The product joins the order object; it becomes loadable only when its unit
                    // is not "h".
                    order.getRowProducts().add(product);

                    if(!product.getOrderUnit().equals("h")) {
                        products.add(product);
                    }

                    Log.wtf("countertest", "counter: " + counter);

                    // Nineteen columns bound in order, with the computed counter as orderRowId.
                    SQLiteStatement statement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit," +
                            "orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount," +
                            "orderUnitPrice,orderDiscount,orderRowId)"+
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    statement.bindString(1, "");
                    statement.bindLong(2, product.getOrderId());
                    statement.bindString(3, product.getOrderType());
                    statement.bindString(4, product.getOrderProduct());
                    statement.bindLong(5, product.getOrderDrivingProduct());
                    statement.bindString(6, product.getOrderUnit());
                    statement.bindDouble(7, product.getOrderAmount());
                    statement.bindDouble(8, product.getOrderDeliveryAmount());
                    statement.bindString(9, product.getOrderPileId());
                    statement.bindString(10, product.getOrderStatus());
                    statement.bindString(11, product.getOrderProductName());
                    statement.bindString(12, product.getOrderTakingArea());
                    statement.bindString(13, product.getOrderReceipt());
                    statement.bindString(14, ApeFormat.sqlDateFormat().format(product.getOrderScaleDate()));
                    statement.bindDouble(15, product.getOrderPrice());
                    statement.bindDouble(16, product.getOrderPriceAmount());
                    statement.bindString(17, product.getOrderUnitPrice());
                    statement.bindDouble(18, product.getOrderDiscount());
                    statement.bindLong(19, counter);
                    statement.execute();

                    try {
                        // The server is sent the new product after the local insert; an encoding
                        // failure is only logged.
                        AppGlobals.Comm.sendNewProduct(product);
                    } catch (UnsupportedEncodingException e) {
                        log.error("Error sending new product: " + e.getMessage());
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Redraws the delivered totals on the UI thread, one row per "product;unit" key, or a single
     * no-travels row when the map is empty.
     */
    private void updateAmountsTable() {
        KPNCargobooksActivity2.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                amountsTable.removeAllViews();
                if(deliveredAmounts.size() > 0) {
                    for(Map.Entry<String, Double> entry : deliveredAmounts.entrySet()) {
                        TableRow tr = (TableRow) LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.item_amounts_table_row, null);
                        TextView prod = (TextView) tr.findViewById(R.id.item_amounts_table_product);
                        TextView amount = (TextView) tr.findViewById(R.id.item_amounts_table_amount);
                        TextView unit = (TextView) tr.findViewById(R.id.item_amounts_table_unit);
                        // The key is split at ";" into product and unit; updateTable and the
                        // unload code store a space for an empty unit so index 1 exists.
                        String product = entry.getKey().split(";")[0];
                        String unitName = entry.getKey().split(";")[1];
                        Double deliveredAmount = entry.getValue();
                        prod.setText(product.trim());
                        // Amounts are shown with two decimals and a point regardless of the device
                        // locale.
                        amount.setText(String.format(Locale.US, "%.2f", deliveredAmount));
                        unit.setText(unitName);
                        amountsTable.addView(tr);
                    }
                } else {
                    TableRow tr = (TableRow) LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.item_amounts_table_row, null);
                    TextView prod = (TextView) tr.findViewById(R.id.item_amounts_table_product);
                    TextView amount = (TextView) tr.findViewById(R.id.item_amounts_table_amount);
                    TextView unit = (TextView) tr.findViewById(R.id.item_amounts_table_unit);
                    prod.setText(getString(R.string.no_travels));
                    amount.setText("");
                    unit.setText("");
                    amountsTable.addView(tr);
                }
            }
        });


    }
}
