/*
 * Shows one closed cargobook without letting it be changed: it reads the cargobook id and the
 * customer and worksite names from the launching intent, fetches that cargobook's travels from the
 * server through VolleyRequests, and fills a table with one row per travel and that travel's
 * product rows nested inside it. While building the rows, the callback sums driving time, distance
 * and the delivered amount per product and unit. The per-product sums are kept in the
 * "totalDeliveries" preferences file, which onCreate clears first. Only after a successful fetch
 * is the print button wired to print a receipt from those totals.
 */
package fi.dallatra.ape.kpn;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KPNClosedCargobookActivity extends BaseActivity
{
    /**
     * State codes; the state field starts at STATE_IDLE.
     */
    static final int STATE_IDLE = 0, STATE_WAITING_START = 1, STATE_DRIVING = 2, STATE_WAITING_END = 3;

    // Activity result triggers
    private static final int ACTIVITYRESULT_EDIT_CARGOBOOK = 2;

    private Logger log;
    /**
     * Tab row. onCreate hides it, and onActivityResult looks up a tab in it by selectedTabId.
     */
    private TableRow table;
    private TextView
            customerText,
            worksiteText,
            durationTotalText,
            distanceTotalText,
            productsTotalText;

    private TableLayout travelsTable;
    /**
     * totalDeliveries is used as a map from a "product;unit" key to the float sum delivered for
     * that pair.
     */
    private SharedPreferences prefs, totalDeliveries;
    /**
     * A single editor is shared by every row. Each put is committed at once, so the next getFloat
     * reads the updated sum.
     */
    private SharedPreferences.Editor totalDeliveriesEditor;
    private int state = STATE_IDLE;
    private Button endCargobookButton, printButton;
    /**
     * Stays null until onActivityResult fills it, and the navigation menu item checks for that.
     */
    private ApeCargobook apeCargobook = null;
    /**
     * A value of -1 means no tab is selected, which onActivityResult checks.
     */
    private int selectedTabId = 0;

    /**
     * Created in updateTable, dismissed on success and cancelled on error.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpn_cargobooks);

        // The preferences file outlives the activity, so without this clear the sums from an
        // earlier opening would be added to this cargobook's totals. Mode 0 is private mode.
        totalDeliveries = getSharedPreferences("totalDeliveries", 0);
        totalDeliveriesEditor = totalDeliveries.edit();
        totalDeliveriesEditor.clear().commit();

        // Switches the shared cargobooks layout to its closed-view variant: no remove button,
        // totals shown, second back button shown.
        findViewById(R.id.kpn_cargobooks_remove_cargobook).setVisibility(View.GONE);
        findViewById(R.id.kpn_cargobooks_table_totals).setVisibility(View.VISIBLE);
        findViewById(R.id.kpn_cargobooks_back_button2).setVisibility(View.VISIBLE);

        log = Logger.getLogger("KPNCargobooks");

        // Setup action bar
        final ActionBar actionBar = getActionBar();
        // The home arrow is handled in onOptionsItemSelected, where it closes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Cargobook tabs
        table = findViewById(R.id.kpn_cargobooks_tabs);
        // Only the single cargobook from the intent is shown, so the tab row stays hidden.
        table.setVisibility(View.GONE);

        // Cargobook fields
        customerText = findViewById(R.id.kpn_cargobooks_customer);
        worksiteText = findViewById(R.id.kpn_cargobooks_worksite);
        durationTotalText = findViewById(R.id.kpn_cargobooks_total_duration);
        distanceTotalText = findViewById(R.id.kpn_cargobooks_total_distance);
        productsTotalText = findViewById(R.id.kpn_cargobooks_total_amounts);
        travelsTable = findViewById(R.id.kpn_cargobooks_travels_table);
        endCargobookButton = findViewById(R.id.kpn_cargobooks_end_button);
        endCargobookButton.setEnabled(false);

        printButton = findViewById(R.id.kpn_cargobooks_print_button);
        // Its click listener is attached only inside the success callback of updateTable.
        printButton.setVisibility(View.VISIBLE);

        // Update cargobook fields and travels
        updateTable(getIntent().getStringExtra("cargobookId"), getIntent().getStringExtra("customerName"), getIntent().getStringExtra("worksiteName"));

    }

    @Override
    public void onResume()
    {
        super.onResume();
        log.info("CB onResume");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        log.info("CB onDestroy");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        log.info("CB onPause");
    }

    @Override
    protected void updateIcons()
    {
        super.updateIcons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cargobooks, menu);
        // The navigation item is hidden on this screen. The switch below still handles it if it is
        // ever shown.
        menu.findItem(R.id.navibutton).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.navibutton:
                // Navigation needs apeCargobook for its order id, and only onActivityResult sets
                // that field.
                if(apeCargobook != null)
                {
                    final Dialog dialog = new Dialog(this);
                    dialog.setTitle(getString(R.string.navigation));
                    // The dialog cannot be cancelled, so only the two buttons close it.
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.dialog_navigation);
                    Button cancelButton = dialog.findViewById(R.id.dialog_navigation_cancel);
                    Button okButton = dialog.findViewById(R.id.dialog_navigation_ok);
                    final EditText address = dialog.findViewById(R.id.dialog_navigation_address_edit);
                    cancelButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.cancel();
                        }
                    });
                    okButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // A blank or whitespace-only address shows a toast and keeps the
                            // dialog open for input.
                            if(address.getText().toString().trim().isEmpty()){Toast.makeText(KPNClosedCargobookActivity.this, getString(R.string.input_navigation_address), Toast.LENGTH_SHORT).show();}
                            else
                            {
                                dialog.dismiss();
                                // The address text goes into a google.navigation query, and
                                // setClassName targets the Google Maps app directly.
                                Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + address.getText().toString()));
                                naviIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                                // resolveActivity returns null when Maps is not installed.
                                // Starting the intent anyway would throw, so a toast is shown
                                // instead.
                                if (naviIntent.resolveActivity(getPackageManager()) != null) { startActivity(naviIntent); }
                                else{Toast.makeText(getApplicationContext(), "Navigointisovellusta ei löytynyt!", Toast.LENGTH_SHORT).show();}
                            }
                        }
                    });

                    // The address field is prefilled from the first orderRow of the cargobook's
                    // order, joining both address lines with a space. With no row, the field is
                    // left empty.
                    Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[] { apeCargobook.orderId });
                    if (c.moveToFirst()) { address.setText(c.getString(c.getColumnIndex("rowDeliveryAddress")) + " " + c.getString(c.getColumnIndex("rowDeliveryAddress2"))); }
                    else { address.setText(""); }
                    // The cursor is moved to the end so the user can append to the prefilled
                    // address.
                    address.setSelection(address.getText().length());
                    c.close();
                    dialog.show();
                }
                else
                {
                    Toast.makeText(this, getString(R.string.choose_cargobook), Toast.LENGTH_SHORT).show();
                }
                // Breaks out of the switch, so the call still falls through to the base class
                // handler below.
                break;

            case android.R.id.home:
                // The up arrow behaves the same as the back button.
                close(null);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header fields and clears the travel rows at once, then rebuilds the rows when the
     * server answers. The id, customerName and worksiteName values are captured by the callbacks,
     * including the print listener.
     */
    private void updateTable(final String id, final String customerName, final String worksiteName)
    {
        if(id == null || id.isEmpty())
            return;
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.wait_a_moment));
        progress.show();
        customerText.setText(customerName);
        worksiteText.setText(worksiteName);
        // Removes any old rows before the asynchronous refill starts.
        travelsTable.removeAllViews();

        VolleyRequests.getClosedCargobookTravels(new VolleyRequests.VolleyCallback()
        {

            @Override
            public void onSuccess(final JSONArray result) {
                // The spinner is dismissed before parsing, so a long list builds without it.
                progress.dismiss();
                // Rows are grouped by comparing each object's travels_generated_id with the
                // previous one. The server's rows therefore have to be ordered so that a travel's
                // products are adjacent. For ids A, A, B you get two travel rows: A holds two
                // products and B holds one, and trips ends at 2.
                String lastTravelId = "";
                long totalDuration = 0;
                float totalDistance = 0;
                int trips = 0;
                TableRow lastRow;
                // This layout is replaced by the product container of each new travel row.
                // Repeated rows are appended to whatever container is current.
                LinearLayout linearLayoutTravels = new LinearLayout(KPNClosedCargobookActivity.this);
                for(int i = 0; i < result.length(); i++)
                {
                    try
                    {
                        JSONObject object = result.getJSONObject(i);
                        // Further products of the same travel go under the previous travel row
                        if(lastTravelId.equals(object.getString("travels_generated_id"))) {
                            // This product row goes into linearLayoutTravels, which still points
                            // at the product container of the previous travel row.
                            lastRow = (TableRow)View.inflate(KPNClosedCargobookActivity.this, R.layout.row_new_order_product, null);
                            TextView product = (TextView) lastRow.findViewById(R.id.row_new_order_product_product);
                            TextView montuNimi = (TextView) lastRow.findViewById(R.id.row_new_order_product_monttu);
                            TextView amount = (TextView) lastRow.findViewById(R.id.row_new_order_product_amount);
                            TextView unit = (TextView) lastRow.findViewById(R.id.row_new_order_product_unit);
                            product.setText(object.getString("product_name"));
                            montuNimi.setText(object.getString("MonttuNimi"));
                            // Amounts use two decimals in the default locale.
                            amount.setText(String.format("%.2f", object.getDouble("travels_dropped_mass_f")));
                            unit.setText(object.getString("travels_mass_type"));
                            linearLayoutTravels.addView(lastRow);

                            // Deliveries are summed per key "product;unit" in the totalDeliveries
                            // preferences. The key is read back by splitting on ";", keeping an
                            // empty unit, and taking parts 0 and 1 as name and unit.
                            totalDeliveriesEditor.putFloat(product.getText().toString() + ";" + unit.getText().toString(), totalDeliveries.getFloat(product.getText().toString() + ";" + unit.getText().toString(), 0) + (float) object.getDouble("travels_dropped_mass_f"));
                            // The commit must come before the next row reads the sum back with
                            // getFloat. For example, "Sand" in "tn" with 10.5 and then 4.5 leaves
                            // "Sand;tn" at 15.0.
                            totalDeliveriesEditor.commit();
                        } else {
                            try {
                                // The trip is counted here, before any time parsing, so it still
                                // counts when the inner try fails and adds no duration.
                                lastTravelId = object.getString("travels_generated_id");
                                trips++;
                                // Each travel gets its own row. Its begin and add-product buttons
                                // are hidden.
                                lastRow = (TableRow) LayoutInflater.from(KPNClosedCargobookActivity.this).inflate(R.layout.kpn_new_travel_row2, null);
                                lastRow.findViewById(R.id.kpn_new_travel_begin).setVisibility(View.GONE);
                                lastRow.findViewById(R.id.kpn_new_travel_product_button).setVisibility(View.GONE);

                                TextView beginTime = (TextView) lastRow.findViewById(R.id.kpn_new_travel_begin_time);
                                TextView endTime = (TextView) lastRow.findViewById(R.id.kpn_new_travel_end_time);
                                TextView duration = (TextView) lastRow.findViewById(R.id.kpn_new_travel_duration);
                                TextView distance = (TextView) lastRow.findViewById(R.id.kpn_new_travel_distance);
                                // Later rows with the same travel id add their products to this
                                // container.
                                linearLayoutTravels = lastRow.findViewById(R.id.kpn_new_travel_product_tv);

                                beginTime.setVisibility(View.VISIBLE);
                                endTime.setVisibility(View.VISIBLE);

                                beginTime.setVisibility(View.VISIBLE);
                                endTime.setVisibility(View.VISIBLE);
                                try {
                                    // Times are parsed from the SQL date-time format and shown
                                    // without the year. A ParseException skips the rest of this
                                    // block, but the row is still added below.
                                    beginTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(object.getString("travels_start_time"))));
                                    endTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(object.getString("travels_stop_time"))));
                                    // Travels without a trip time are not counted
                                    object.getLong("travels_trip_time");
                                    // Duration is computed from stop time minus start time in
                                    // seconds, not from travels_trip_time.
                                    long timeInSeconds = (ApeFormat.sqlDateTimeFormat().parse(object.getString("travels_stop_time")).getTime() - ApeFormat.sqlDateTimeFormat().parse(object.getString("travels_start_time")).getTime()) / 1000;
                                    totalDuration += timeInSeconds;
                                    int h, m, s;
                                    // For example, 5430 s gives h = 1, s = 1830 and m = 30,
                                    // displayed as "01:30". Leftover seconds are dropped.
                                    h = (int) timeInSeconds / 3600;
                                    s = (int) ((int) timeInSeconds - (h * 3600));
                                    m = s / 60;
                                    duration.setText(String.format("%02d", h) + ":" + String.format("%02d", m));

                                    // The distance field is in meters. For example, 12345 is shown
                                    // as "12.3" km and added to the kilometer total.
                                    distance.setText(String.format("%.1f", object.getDouble("travels_trip_distance") / 1000));
                                    totalDistance += object.getDouble("travels_trip_distance") / 1000;

                                    // First product row of the new travel, built the same way as
                                    // the repeated-travel rows above.
                                    TableRow rowTable = (TableRow) View.inflate(KPNClosedCargobookActivity.this, R.layout.row_new_order_product, null);
                                    TextView product = (TextView) rowTable.findViewById(R.id.row_new_order_product_product);
                                    TextView montuNimi = (TextView) rowTable.findViewById(R.id.row_new_order_product_monttu);
                                    TextView amount = (TextView) rowTable.findViewById(R.id.row_new_order_product_amount);
                                    TextView unit = (TextView) rowTable.findViewById(R.id.row_new_order_product_unit);

                                    product.setText(object.getString("product_name"));
                                    montuNimi.setText(object.getString("MonttuNimi"));
                                    unit.setText(object.getString("travels_mass_type"));
                                    amount.setText(String.format("%.2f", object.getDouble("travels_dropped_mass_f")));
                                    linearLayoutTravels.addView(rowTable);

                                    totalDeliveriesEditor.putFloat(product.getText().toString() + ";" + unit.getText().toString(), totalDeliveries.getFloat(product.getText().toString() + ";" + unit.getText().toString(), 0) + (float) object.getDouble("travels_dropped_mass_f"));
                                    totalDeliveriesEditor.commit();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                lastRow.setBackgroundResource(R.drawable.textarea_travels);
                                // The row is tagged with its travel id and added even after a
                                // partial failure above.
                                lastRow.setTag(object.getString("travels_generated_id"));
                                travelsTable.addView(lastRow);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // Same hours and minutes split as for each travel. For example, 5430 + 1800 = 7230
                // s gives h = 2, s = 30 and m = 0, shown as "02:00".
                int h, m, s;
                h = (int)totalDuration / 3600;
                s = (int)(totalDuration - (h * 3600));
                m = s / 60;
                durationTotalText.setText(String.format("%02d", h) + ":" + String.format("%02d", m));

                distanceTotalText.setText(String.format("%.1f", totalDistance));

                // Reads back every committed per-product sum. The same map is later captured by
                // the print listener.
                Map<String, ?> totals = totalDeliveries.getAll();
                for (Map.Entry<String, ?> entry : totals.entrySet())
                {
                    // A newline goes before every entry except the first.
                    if (!productsTotalText.getText().toString().equals(""))
                        productsTotalText.setText(productsTotalText.getText().toString() + "\n");
                    // For example, the key "Sand;tn" with 15.0 is shown as "Sand   15.00tn".
                    productsTotalText.setText(productsTotalText.getText().toString() + entry.getKey().split(";")[0] + "   " + String.format("%.2f", entry.getValue()) + entry.getKey().split(";", -1)[1]);
                }

                Log.wtf("testiii", "travels result: " + result.toString());


                // These final copies let the anonymous listener use the totals as they stood when
                // loading finished.
                final int finalTrips = trips;
                final float finalTotalDistance = totalDistance;
                final long finalTotalDuration = totalDuration;
                // Each successful load replaces the previous listener.
                printButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try
                        {
                            // Double height, width and strike are switched on before the header is
                            // sent. They are turned off again only after the header, so only the
                            // title prints large.
                            ReceiptFormatter header = new MTP40ReceiptFormatter();
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                            header.load("TOSITE");
                            // A failure sending the header is only logged, and the body is still
                            // built and sent.
                            try {
                                header.sendToPrinter(AppGlobals.Printer);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            ReceiptFormatter formatter = new MTP40ReceiptFormatter();
                            formatter.feed(1);
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
                            // The receipt is stamped with the printing time, not a time from the
                            // cargobook.
                            formatter.printL(ApeFormat.dateTimeFormat().format(new Date()));
                            formatter.feed(1);

                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                            formatter.printL(getString(R.string.customer));
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                            formatter.printL(customerName);
                            formatter.feed(1);

                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                            formatter.printL(getString(R.string.worksite));
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                            formatter.printL(worksiteName);
                            formatter.feed(1);

                            formatter.printLR(getString(R.string.car), AppGlobals.Comm.getSessionInfo().CarRegNumber);
                            // The beginning and ending extras come from the launching intent. The
                            // ending goes on a second line with an empty label.
                            formatter.printLR(getString(R.string.time_interval), getIntent().getStringExtra("beginning"));
                            formatter.printLR("", getIntent().getStringExtra("ending"));
                            // One trip a travel, however many product rows it has.
                            formatter.printLR(getString(R.string.number_of_trips), String.valueOf(finalTrips));
                            // The printed kilometers use a decimal comma, so 12.3 becomes "12,3
                            // km".
                            formatter.printLR(getString(R.string.kilometers), String.format("%.1f", finalTotalDistance).replace(".", ",") + " km");
                            // Total seconds are formatted through TimeSpan for the receipt, unlike
                            // the hours:minutes text on screen.
                            formatter.printLR(getString(R.string.driving_time), TimeSpan.FromSeconds(finalTotalDuration).toStringDisplay());
                            formatter.feed(1);

                            for (Map.Entry<String, ?> entry : totals.entrySet()) {
                                // Each product name is trimmed and printed on the left, with the
                                // amount followed by its unit on the right.
                                formatter.printLRLongLeft(entry.getKey().split(";")[0].trim(), String.format("%.2f", entry.getValue()) + entry.getKey().split(";", -1)[1]);
                            }

                            formatter.feed(1);
                            // A labelled underline is left for a signature, followed by three
                            // blank lines.
                            formatter.printL("Kuittaus");
                            formatter.printUnderline();
                            formatter.feed(3);

                            // The body is sent only after every line is formatted.
                            formatter.sendToPrinter(AppGlobals.Printer);
                        } catch (Exception e) {
                            log.error("Printer error: " + e.getMessage());
                            e.printStackTrace();
                            ApeAndroid.showDialogOk(KPNClosedCargobookActivity.this.getString(R.string.error_title), KPNClosedCargobookActivity.this.getString(R.string.printer_not_attached), KPNClosedCargobookActivity.this);
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                // On failure the spinner is cancelled. The customer and worksite names stay shown
                // with an empty travel table, and the print button gets no listener.
                progress.cancel();
                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.error_retrieving_data), KPNClosedCargobookActivity.this);
                log.debug("Getting closed cargobook travels error: " + error.toString());
            }
        }, this, id);
    }



    @Override
    public void onBackPressed()
    {
        // Back does the same as the home arrow and just finishes.
        close(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // After a cargobook edit, the result replaces apeCargobook and renames the selected
            // tab. The tab is then clicked again so its click handling runs with the new data.
            case ACTIVITYRESULT_EDIT_CARGOBOOK:
                if(resultCode == RESULT_OK)
                {
                    apeCargobook = (ApeCargobook)data.getSerializableExtra("cargobook");
                    if(selectedTabId != -1)
                    {
                        Button selectedTab = table.findViewById(selectedTabId);
                        selectedTab.setText(data.getStringExtra("customerName"));
                        selectedTab.performClick();
                    }
                }
                break;
        }
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. Code calls it with null.
     */
    public void close(View view)
    {
        finish();
    }

    /**
     * Returns date2 minus date1 in the given unit, so the result is negative when date2 is
     * earlier. The conversion truncates: 90000 ms in minutes gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit)
    {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Relies on Float.parseFloat, which also accepts surrounding whitespace, exponents, a trailing
     * f or d, "NaN" and "Infinity". A null argument throws NullPointerException, which is not
     * caught here.
     */
    public static boolean isNumeric(String str)
    {
        try{ Float.parseFloat(str); }
        catch(NumberFormatException e){ return false; }

        return true;
    }

    /**
     * Unit codes are 0 for tn, 1 for kg and 2 for m3. Any other code returns an empty string.
     */
    public String intToUnit(int unit)
    {
        String str = "";
        switch (unit)
        {
            case 0:
                str = "tn";
                break;

            case 1:
                str = "kg";
                break;

            case 2:
                str = "m3";
                break;
        }
        return str;
    }

    /**
     * The reverse of intToUnit. An unknown unit returns 0, the same as "tn", and a null unit
     * throws from the string switch.
     */
    public int unitToInt(String unit)
    {
        int no = 0;
        switch (unit)
        {
            case "tn":
                no = 0;
                break;

            case "kg":
                no = 1;
                break;

            case "m3":
                no = 2;
                break;
        }
        return no;
    }
}
