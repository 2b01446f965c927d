/*
 * Collects the details of a cargo drive before it starts and sends them as one or two cargobooks.
 * The details are customer, worksite, material, pile, amount and unit for a front load and, on car
 * types allowing two loads, a rear load. onCreate finds the views and attaches the listeners and
 * manual-entry watchers, populateSelectionLists binds the pick lists from the base class, and
 * onBeginTrip checks the form, stores typed values locally under id -1, saves every field to
 * shared preferences and builds the cargobooks and trip data. A pick-list view keeps its chosen id
 * in its tag, and a null tag means nothing is chosen. loadPrevInfo restores what onBeginTrip
 * saved, and the dialogs add customers or worksites or change the car type.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class KPNPreFillActivity extends SQLiteSelectBaseActivity {

    /**
     * Set only when the starting intent carries a "cargobook" extra, and then reused by
     * onBeginTrip in the single-load path. Otherwise it stays null until that path creates one.
     */
    private  ApeCargobook cargoBook = null;

    /**
     * One preference file is shared by onCreate, onBeginTrip, loadPrevInfo and the car type
     * dialog.
     */
    public static final String PREFS_NAME = "KPNPrefillPrefs";
    /**
     * The default car type is written by both onBeginTrip and the car type dialog and read in
     * onCreate. The previous car type is written only by onBeginTrip and read only by
     * loadPrevInfo.
     */
    public static final String PREFS_DEFAULT_CARTYPE = "defaultCarType";
    private static final String PREFS_PREV_CARTYPE = "prevCartype";
    /**
     * Plain keys hold a view's tag as text and the _TEXT keys its label. String.valueOf stores a
     * null tag as the string "null", which loadPrevInfo turns back into null.
     */
    private static final String PREFS_PREV_CUSTOMER = "prevCustomer";
    private static final String PREFS_PREV_CUSTOMER_TEXT = "prevCustomerText";
    private static final String PREFS_PREV_CUSTOMER_REAR = "prevCustomerRear";
    private static final String PREFS_PREV_CUSTOMER_TEXT_REAR = "prevCustomerTextRear";
    private static final String PREFS_PREV_WORKSITE = "prevWorksite";
    private static final String PREFS_PREV_WORKSITE_TEXT = "prevWorksiteText";
    private static final String PREFS_PREV_WORKSITE_REAR = "prevWorksiteRear";
    private static final String PREFS_PREV_WORKSITE_TEXT_REAR = "prevWorksiteTextRear";
    private static final String PREFS_PREV_LAATU_FRONT = "prevLaatuFront";
    private static final String PREFS_PREV_LAATU_FRONT_TEXT = "prevLaatuFrontText";
    private static final String PREFS_PREV_LAATU_REAR = "prevLaatuRear";
    private static final String PREFS_PREV_LAATU_REAR_TEXT = "prevLaatuRearText";
    private static final String PREFS_PREV_MONTTU_FRONT = "prevMonttuFront";
    private static final String PREFS_PREV_MONTTU_FRONT_TEXT = "prevMonttuFrontText";
    private static final String PREFS_PREV_MONTTU_REAR = "prevMonttuRear";
    private static final String PREFS_PREV_MONTTU_REAR_TEXT = "prevMonttuRearText";

    /**
     * Amounts, comment and units are saved as raw field text, so loadPrevInfo restores them
     * exactly as typed, even when not a valid number.
     */
    private static final String PREFS_PREV_AMOUNT_FRONT = "prevAmountFront";
    private static final String PREFS_PREV_AMOUNT_REAR = "prevAmountRear";
    private static final String PREFS_PREV_COMMENT = "prevComment";
    private static final String PREFS_PREV_CARGOUNIT_FRONT = "prevCargoUnitFront";
    private static final String PREFS_PREV_CARGOUNIT_REAR = "prevCargoUnitRear";


    /**
     * Current unit of each load. onCreate resets both to the first constant, and taps on the unit
     * labels cycle them.
     */
    private ApeCargobook.CargoUnit cargoUnitFront = ApeCargobook.CargoUnit.tn;
    private ApeCargobook.CargoUnit cargoUnitRear = ApeCargobook.CargoUnit.tn;

    /**
     * Indexed by ordinal, since values() lists constants in ordinal order. The cycling listeners
     * rely on that to step from one unit to the next.
     */
    private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
    private TextView cargoUnitTVFront;
    private TextView cargoUnitTVRear;
    private EditText customerManual;
    private EditText worksiteManual;
    private EditText laatuManual;
    /**
     * Guard for the three manual-entry watchers: while false they ignore text changes, so code can
     * clear the manual fields without the watchers undoing a picked value.
     */
    private boolean update = true;

    private ScrollView frontTable;
    private ScrollView rearTable;
    private TextView frontLabel;
    private TextView rearLabel;
    private TextView frontAmountLabel;
    private TextView rearAmountLabel;
    private RadioButton frontRB;
    private RadioButton rearRB;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private Logger log;

    /**
     * Indexed by the ordinal stored in preferences and by the button ids in the car type dialog.
     */
    private CarType[] carTypes;
    /**
     * The chosen car type decides whether a rear load is possible and which image and name are
     * shown.
     */
    private CarType carType;
    private ImageButton carTypeButton;
    private TextView carTypeName;
    private TextView spCustomer;
    private TextView spCustomerRear;
    private TextView spWorksite;
    private TextView spWorksiteRear;
    private TextView spLaatuRear;
    private TextView spLaatuFront;
    private TextView spMonttu;
    private TextView spMonttuRear;
    private EditText cargoAmountFront;
    private EditText cargoAmountRear;
    private EditText commentField;
    /**
     * Captured in onCreate; onBeginTrip subtracts these from the current time and distance to get
     * the loading duration and kilometers.
     */
    private Date tripStartTime;
    private float tripStartKilometers;
    private LinearLayout carTypeLayout;



    /**
     * The views must be found before the listeners and setCarTypeLayout use them. spWorksite is
     * assigned after the customer watcher is attached, which works because the watcher reads it
     * only when text later changes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpnpre_fill);

        log = Logger.getLogger("KPNPreFill");

        // Mode 0 is Context.MODE_PRIVATE. One editor is kept for the activity's life and reused
        // for every commit.
        prefs = getSharedPreferences(PREFS_NAME, 0);
        editor = prefs.edit();
        // Taken when the form opens, so the loading figures computed in onBeginTrip include the
        // time spent filling the form.
        tripStartTime = new Date();
        tripStartKilometers = ApeLocationService.totalDistance;

        // Front cargounit textview listener:
        cargoUnitTVFront = (TextView) findViewById(R.id.kpn_prefill_unit_front);
        cargoUnitTVFront.setText(String.valueOf(cargoUnits[0]));
        cargoUnitFront = cargoUnits[0];
        cargoUnitTVFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps to the next unit and wraps: with three units, ordinal 2 gives (2 + 1) % 3
                // = 0, back to the first.
                int index = (cargoUnitFront.ordinal() + 1) % cargoUnits.length;
                cargoUnitFront = cargoUnits[index];
                cargoUnitTVFront.setText(String.valueOf(cargoUnitFront));
            }
        });

        // Rear cargounit textview listener & init default values
        cargoUnitTVRear = (TextView) findViewById(R.id.kpn_prefill_unit_rear);
        cargoUnitTVRear.setText(String.valueOf(cargoUnits[0]));
        cargoUnitRear = cargoUnits[0];
        cargoUnitTVRear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (cargoUnitRear.ordinal() + 1) % cargoUnits.length;
                cargoUnitRear = cargoUnits[index];
                cargoUnitTVRear.setText(String.valueOf(cargoUnitRear));
            }
        });

        carTypes = CarType.values();
        // The stored default ordinal picks the car type; with nothing stored it is the first
        // constant.
        carType = carTypes[prefs.getInt(PREFS_DEFAULT_CARTYPE, 0)];

        carTypeButton = (ImageButton) findViewById(R.id.kpn_prefill_cartype_button);
        carTypeName = (TextView) findViewById(R.id.kpn_prefill_cartype_name);
        spCustomer = (TextView) findViewById(R.id.kpn_prefill_customer_value);
        spCustomerRear = (TextView) findViewById(R.id.kpn_prefill_customer_value_rear);
        spMonttu = (TextView) findViewById(R.id.kpn_prefill_monttu);
        spMonttuRear = (TextView) findViewById(R.id.kpn_prefill_monttu_rear);

        customerManual = (EditText) findViewById(R.id.kpn_prefill_customer_manual);
        customerManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    // Any non-blank text makes the typed name the customer, with tag "-1". Blank
                    // or whitespace-only text clears the customer and the worksite and makes the
                    // worksite view unclickable, so no worksite stays chosen without a customer.
                    if (!s.toString().trim().isEmpty()) {
                        spCustomer.setText(s.toString());
                        spCustomer.setTag("-1");
                        // Rebinds the worksite list for the typed customer, which has none in
                        // the master data.
                        bindWorksiteListView(spWorksite, "-1");
                    } else {
                        spCustomer.setTag(null);
                        spCustomer.setText("");
                        spWorksite.setTag(null);
                        spWorksite.setText("");
                        spWorksite.setClickable(false);
                    }
                }
            }
        });

        spWorksite = (TextView) findViewById(R.id.kpn_prefill_worksite_value);
        spWorksiteRear = (TextView) findViewById(R.id.kpn_prefill_worksite_value_rear);
        worksiteManual = (EditText) findViewById(R.id.kpn_prefill_worksite_manual);
        worksiteManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    // A typed worksite gets tag "-1" and blank text clears it. The customer is
                    // left unchanged.
                    if (!s.toString().trim().isEmpty()) {
                        spWorksite.setText(s.toString());
                        spWorksite.setTag("-1");
                    } else {
                        spWorksite.setTag(null);
                        spWorksite.setText("");
                    }
                }
            }
        });

        spLaatuFront = (TextView) findViewById(R.id.kpn_prefill_laatu_front);

        laatuManual = (EditText) findViewById(R.id.kpn_prefill_laatu_front_manual);
        laatuManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (update) {
                    // A typed material gets tag "-1", which onBeginTrip stores in kpn_omatTuotteet
                    // and kpn_product_tprice. Only the front material has a manual field.
                    if (!s.toString().trim().isEmpty()) {
                        spLaatuFront.setText(s.toString());
                        spLaatuFront.setTag("-1");
                    } else {
                        spLaatuFront.setTag(null);
                        spLaatuFront.setText("");
                    }
                }
            }
        });

        spLaatuRear = (TextView) findViewById(R.id.kpn_prefill_laatu_rear);

        cargoAmountFront = (EditText) findViewById(R.id.kpn_prefill_amount_front);
        cargoAmountRear = (EditText) findViewById(R.id.kpn_prefill_amount_rear);

        commentField = (EditText) findViewById(R.id.kpn_prefill_comment);

        frontRB = (RadioButton) findViewById(R.id.kpn_prefill_front_rb);
        rearRB = (RadioButton) findViewById(R.id.kpn_prefill_rear_rb);

        frontTable = (ScrollView) findViewById(R.id.kpn_drive_form);
        rearTable = (ScrollView) findViewById(R.id.kpn_drive_form_rear);

        carTypeLayout = (LinearLayout) findViewById(R.id.kpn_prefill_cartype_layout);

        // Only the checked event acts; the other button's checked event does the reverse switch.
        // The car type row is shown with the front form and hidden with the rear form.
        frontRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frontTable.setVisibility(View.VISIBLE);
                    rearTable.setVisibility(View.GONE);
                    carTypeLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        rearRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    frontTable.setVisibility(View.GONE);
                    rearTable.setVisibility(View.VISIBLE);
                    carTypeLayout.setVisibility(View.GONE);
                }
            }
        });

        // setCarTypeLayout needs carType, set above, and populateSelectionLists needs every
        // pick-list view already found.
        setCarTypeLayout();
        populateSelectionLists();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // A failure here is only printed, and the form still opens.
        try {
            AppGlobals.Comm.setClientStatus(2);
        } catch (ApeCommException e) {
            e.printStackTrace();
        }

        // A passed-in cargobook fills the front side of the form and is reused by onBeginTrip when
        // only one load is complete.
        if (getIntent().getSerializableExtra("cargobook") != null) {
            cargoBook = (ApeCargobook) getIntent().getSerializableExtra("cargobook");
            Log.d("testiii", cargoBook.toXml());
            loadCargobookToForm();
        }
    }


    /**
     * Fills only comment, customer, worksite, front material and front amount. Pile and rear
     * fields keep their values. Customer and worksite names are read from the local tables by id.
     * An id with no row shows "?", but the tag still holds the id, so the form check in
     * onBeginTrip accepts it.
     */
    private void loadCargobookToForm(){
        commentField.setText(cargoBook.comment);
        spCustomer.setTag(cargoBook.customerId);
        Cursor csCustomerName = AppGlobals.Database.getDatabase().rawQuery("SELECT nimi FROM kpn_omatAsiakkaat WHERE id=?", new String[] {String.valueOf(cargoBook.customerId)});
        // moveToFirst fails on an empty result, and the getCount check then keeps the code from
        // reading a column of no row.
        csCustomerName.moveToFirst();
        if (csCustomerName.getCount() == 0) spCustomer.setText("?"); else spCustomer.setText(csCustomerName.getString(0));
        csCustomerName.close();
        spWorksite.setTag(Long.valueOf(cargoBook.tyonumeroId));
        Cursor csWorksiteName = AppGlobals.Database.getDatabase().rawQuery("SELECT nimi FROM kpn_tyonumerot WHERE id=?", new String[] {String.valueOf(cargoBook.tyonumeroId)});
        csWorksiteName.moveToFirst();
        if (csWorksiteName.getCount() == 0) spWorksite.setText("?"); else spWorksite.setText(csWorksiteName.getString(0));
        csWorksiteName.close();
        spLaatuFront.setTag(cargoBook.materiaaliId);
        spLaatuFront.setText(cargoBook.materiaaliNimi);
        cargoAmountFront.setText(String.valueOf(cargoBook.cargoAmountFront));
    }

    /**
     * The rear radio button is enabled only when maxKuormat is exactly 2. The image is looked up
     * by name among drawables, and getIdentifier returns 0 when no drawable has that name.
     */
    private void setCarTypeLayout() {
        if (carType.maxKuormat == 2) {
            rearRB.setEnabled(true);
        } else {
            rearRB.setEnabled(false);
        }
        carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
        carTypeName.setText(carType.displayName);
    }

    /**
     * Runs from onCreate and again after a new customer or worksite is created, so the lists are
     * rebound after the data update request. The rear customer has no manual field or watcher, so
     * its selection only resets and rebinds the rear worksite list.
     */
    protected void populateSelectionLists(){
        bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String text, String id) {
                Log.d("testiii", text);
                // The two setText calls would each run their watcher's blank branch. The customer
                // one would null spCustomer's tag and text and clear the worksite, which would
                // undo this selection, so update is false around them.
                update = false;
                customerManual.setText("");
                worksiteManual.setText("");
                update = true;
                // Any worksite shown belongs to the earlier customer, so it is cleared before the
                // list is rebound.
                spWorksite.setTag(null);
                spWorksite.setText("");
                // The worksite list offers the picked customer's sites, as in the other forms.
                bindWorksiteListView(spWorksite, text);
            }
        });
        bindCustomerListView(spCustomerRear, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String text, String id) {
                spWorksiteRear.setTag(null);
                spWorksiteRear.setText("");
                bindWorksiteListView(spWorksiteRear, text);
            }
        });
        bindPileAndMaterial(spMonttu, spLaatuFront);
        bindPileAndMaterial(spMonttuRear, spLaatuRear);
    }

    /**
     * A pile limits the materials to those of the pile, and a material limits the piles to those
     * that hold it, as in the other forms.
     */
    private void bindPileAndMaterial(final TextView pile, final TextView material) {
        bindMontutListViewAll(pile, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String id, String value) {
                bindLaatuListView(material, id, null);
            }
        });
        bindLaatuListViewAll(material, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String id, String value) {
                bindMontutListView(pile, id);
            }
        });
    }

    /**
     * Works in three stages: decide which loads are complete, check their amounts, then save and
     * send. A load is complete only when its customer, worksite, material and pile tags are all
     * set. The rear load also needs a car type with at least two loads, so a one-load car with
     * both forms filled sends only the front load. Two complete loads send two cargobooks and one
     * complete load sends one.
     */
    public void onBeginTrip(View view) {
        boolean frontTripOK = false;
        boolean rearTripOK = false;

        if (spCustomer.getTag() != null && spWorksite.getTag() != null && spLaatuFront.getTag() != null && spMonttu.getTag() != null) {
            frontTripOK = true;
        }
        if (carType.maxKuormat < 2) {
            rearTripOK = false;
        } else if (spCustomerRear.getTag() != null && spWorksiteRear.getTag() != null && spLaatuRear.getTag() != null && spMonttuRear.getTag() != null) {
            rearTripOK = true;
        }

            // Only complete loads have their amounts checked, so a half-filled rear form is
            // neither checked nor sent.
            if (! frontTripOK && ! rearTripOK) {
                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), KPNPreFillActivity.this);
                return;
            }
            if (frontTripOK) {
                // The amount must be a number above 0.01. A value of exactly 0.01, blank or other
                // text is rejected.
                float front;
                // Example: "12.5" parses to 12.5 and passes, while "0,5" throws, becomes 0 and is
                // rejected.
                try { front = Float.valueOf(cargoAmountFront.getText().toString()); } catch (NumberFormatException e) { front = 0; }
                if (cargoAmountFront.getText().toString().trim().isEmpty() || front <= 0.01){
                    ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error), KPNPreFillActivity.this);
                    return;
                }
            }
            if (rearTripOK) {
                float rear;
                // Same rule as the front amount, with its own error text.
                try { rear = Float.valueOf(cargoAmountRear.getText().toString()); } catch (NumberFormatException e) { rear = 0; }
                if (cargoAmountRear.getText().toString().trim().isEmpty() || rear <= 0.01){
                    ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error_rear), KPNPreFillActivity.this);
                    return;
                }
            }

            // Store manually entered values locally with id -1
            if (frontTripOK) {
                // Only front values are written, since only the front side has manual fields. The
                // rows use the same -1 that the watchers put in the tags, so the ids copied into
                // the cargobooks below equal these row ids.
                if (String.valueOf(spCustomer.getTag()).equals("-1")) {
                    log.info("Manually inserted customer: " + spCustomer.getText().toString());
                    SQLiteStatement stmt = AppGlobals.Database.getDatabase().compileStatement("REPLACE INTO kpn_omatAsiakkaat VALUES (?, ?, '', '', '', '', ?)");
                    stmt.bindString(1, "-1");
                    stmt.bindString(2, spCustomer.getText().toString());
                    stmt.bindString(3, "I");
                    stmt.execute();
                }

                if (String.valueOf(spWorksite.getTag()).equals("-1")) {
                    log.info("Manually inserted worksite: " + spWorksite.getText().toString());
                    // Deleting first leaves exactly one worksite row with id -1. The last value
                    // bound is the current customer tag, which is "-1" when the customer was typed
                    // too.
                    AppGlobals.Database.getDatabase().execSQL("DELETE FROM kpn_tyonumerot WHERE id=?", new String[]{"-1"});
                    SQLiteStatement stmt = AppGlobals.Database.getDatabase().compileStatement("REPLACE INTO kpn_tyonumerot VALUES (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)");
                    stmt.bindString(1, "-1");
                    stmt.bindString(2, "-1");
                    stmt.bindString(3, spWorksite.getText().toString());
                    stmt.bindString(4, "I");
                    stmt.bindString(5, String.valueOf(spCustomer.getTag()));
                    stmt.execute();
                }

                if (String.valueOf(spLaatuFront.getTag()).equals("-1")) {
                    log.info("Manually inserted mass: " + spLaatuFront.getText().toString());
                    SQLiteStatement stmt = AppGlobals.Database.getDatabase().compileStatement("REPLACE INTO kpn_omatTuotteet VALUES (?, ?, ?)");
                    stmt.bindString(1, "-1");
                    stmt.bindString(2, spLaatuFront.getText().toString());
                    stmt.bindString(3, "I");
                    stmt.execute();

                    // Likewise the price rows for product -1 are deleted before one is written,
                    // and the new row records the current worksite tag.
                    AppGlobals.Database.getDatabase().execSQL("DELETE FROM kpn_product_tprice WHERE product_id=?", new String[]{"-1"});
                    SQLiteStatement stmtTP = AppGlobals.Database.getDatabase().compileStatement("REPLACE INTO kpn_product_tprice VALUES (?, ?, ?, ?, '')");
                    stmtTP.bindString(1, "1");
                    stmtTP.bindString(2, String.valueOf(spWorksite.getTag()));
                    stmtTP.bindString(3, "-1");
                    stmtTP.bindString(4, "I");
                    stmtTP.execute();
                }
            }

            // Every field is saved, whether complete or not, before anything is sent, so
            // loadPrevInfo can restore the form even if sending fails. commit writes
            // synchronously.
            editor.putInt(PREFS_PREV_CARTYPE, carType.ordinal());
            editor.putInt(PREFS_DEFAULT_CARTYPE, carType.ordinal());

            editor.putString(PREFS_PREV_CUSTOMER, String.valueOf(spCustomer.getTag()));
            editor.putString(PREFS_PREV_CUSTOMER_TEXT, spCustomer.getText().toString());
            editor.putString(PREFS_PREV_CUSTOMER_REAR, String.valueOf(spCustomerRear.getTag()));
            editor.putString(PREFS_PREV_CUSTOMER_TEXT_REAR, spCustomerRear.getText().toString());

            editor.putString(PREFS_PREV_WORKSITE, String.valueOf(spWorksite.getTag()));
            editor.putString(PREFS_PREV_WORKSITE_TEXT, spWorksite.getText().toString());
            editor.putString(PREFS_PREV_WORKSITE_REAR, String.valueOf(spWorksiteRear.getTag()));
            editor.putString(PREFS_PREV_WORKSITE_TEXT_REAR, spWorksiteRear.getText().toString());

            editor.putString(PREFS_PREV_LAATU_FRONT, String.valueOf(spLaatuFront.getTag()));
            editor.putString(PREFS_PREV_LAATU_FRONT_TEXT, spLaatuFront.getText().toString());
            editor.putString(PREFS_PREV_LAATU_REAR, String.valueOf(spLaatuRear.getTag()));
            editor.putString(PREFS_PREV_LAATU_REAR_TEXT, spLaatuRear.getText().toString());

            editor.putString(PREFS_PREV_AMOUNT_FRONT, cargoAmountFront.getText().toString());
            editor.putString(PREFS_PREV_AMOUNT_REAR, cargoAmountRear.getText().toString());

            editor.putString(PREFS_PREV_COMMENT, ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString());

            editor.putString(PREFS_PREV_CARGOUNIT_FRONT, cargoUnitTVFront.getText().toString());
            editor.putString(PREFS_PREV_CARGOUNIT_REAR, cargoUnitTVRear.getText().toString());

            editor.putString(PREFS_PREV_MONTTU_FRONT, String.valueOf(spMonttu.getTag()));
            editor.putString(PREFS_PREV_MONTTU_REAR, String.valueOf(spMonttuRear.getTag()));
            editor.putString(PREFS_PREV_MONTTU_FRONT_TEXT, String.valueOf(spMonttu.getText().toString()));
            editor.putString(PREFS_PREV_MONTTU_REAR_TEXT, String.valueOf(spMonttuRear.getText().toString()));
            editor.commit();


        // Two separate cargobooks are created and sent, one per load. The trip data gets both ids
        // and the front one's accept time. Any exception here, such as a failed number parse or a
        // send error, shows the amount error dialog and keeps the activity open.
        if (frontTripOK && rearTripOK) {
            try {
                ApeCargobook cargoBookFront = new ApeCargobook(
                        AppGlobals.Comm.getSessionInfo().CarId,
                        AppGlobals.Comm.getSessionInfo().CarRegNumber
                );
                ApeCargobook cargoBookRear = new ApeCargobook(
                        AppGlobals.Comm.getSessionInfo().CarId,
                        AppGlobals.Comm.getSessionInfo().CarRegNumber);
                ApeTripData td = new ApeTripData(
                        cargoBookFront.cargobookId,
                        cargoBookRear.cargobookId,
                        cargoBookFront.cargobookAcceptTime,
                        ApeLocationService.totalDistance,
                        AppGlobals.Comm.getSessionInfo().CarId,
                        AppGlobals.Comm.getSessionInfo().ShortUserId,
                        Integer.valueOf(AppGlobals.Comm.getSessionInfo().YID),
                        getIntent().getIntExtra("travelType", 1));
                td.tripStartTime = this.tripStartTime;
                td.tripStartKilometers = this.tripStartKilometers;

                // Each cargobook carries only its own side's amount, with the other set to 0.0.
                // Integer.valueOf turns a typed worksite's tag "-1" into -1.
                cargoBookFront.customerId = String.valueOf(String.valueOf(spCustomer.getTag()));
                cargoBookFront.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
                cargoBookFront.cargoAmountRear = 0.0;
                cargoBookFront.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
                cargoBookFront.materiaaliId = String.valueOf(spLaatuFront.getTag());
                cargoBookFront.materiaaliNimi = spLaatuFront.getText().toString();
                cargoBookFront.cargomassType = cargoUnitTVFront.getText().toString();
                cargoBookFront.monttuId = String.valueOf(spMonttu.getTag());
                cargoBookRear.customerId = String.valueOf(String.valueOf(spCustomerRear.getTag()));
                cargoBookRear.cargoAmountFront = 0.0;
                cargoBookRear.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
                cargoBookRear.tyonumeroId = Integer.valueOf(String.valueOf(spWorksiteRear.getTag()));
                cargoBookRear.materiaaliId = String.valueOf(spLaatuRear.getTag());
                cargoBookRear.materiaaliNimi = spLaatuRear.getText().toString();
                cargoBookRear.cargomassType = cargoUnitTVRear.getText().toString();
                cargoBookRear.monttuId = String.valueOf(spMonttuRear.getTag());

                // The cargobooks are sent before the trip data is filled. If the second send
                // throws, the first has already been sent.
                AppGlobals.Comm.KPNsendCargoBookManually(cargoBookFront);
                AppGlobals.Comm.KPNsendCargoBookManually(cargoBookRear);

                td.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();

                td.customerId = String.valueOf(spCustomer.getTag());
                td.customerName = spCustomer.getText().toString();
                td.customerIdRear = String.valueOf(spCustomerRear.getTag());
                td.customerNameRear = spCustomerRear.getText().toString();

                td.carType = carType;
                td.cargomassType = cargoBookFront.cargomassType;
                td.cargomassTypeRear = cargoUnitTVRear.getText().toString();
                td.massAmountFront = cargoBookFront.cargoAmountFront;
                td.massAmountRear = cargoBookRear.cargoAmountRear;
                td.materiaaliId = cargoBookFront.materiaaliId;
                td.materiaaliIdVaunu = cargoBookRear.materiaaliId;
                td.tyonumeroId = cargoBookFront.tyonumeroId;
                td.tyonumeroName = spWorksite.getText().toString();
                td.tyonumeroIdRear = cargoBookRear.tyonumeroId;
                td.tyonumeroNameRear = spWorksiteRear.getText().toString();
                // Whole seconds since onCreate, truncated: 90500 ms gives 90.
                td.loadingDuration = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - td.tripStartTime.getTime());
                // Distance covered since the form was opened.
                td.loadingKilometers = ApeLocationService.totalDistance - td.tripStartKilometers;
                td.materialNameFront = cargoBookFront.materiaaliNimi;
                td.materialNameRear = cargoBookRear.materiaaliNimi;
                td.frontCargo = frontTripOK;
                td.rearCargo = rearTripOK;
                // Set to 2.0 here and to 1.0 in the single-load path.
                td.kuormamaara = 2.0;
                td.monttuId = cargoBookFront.monttuId;
                td.monttuIdRear = cargoBookRear.monttuId;
                td.monttuName = spMonttu.getText().toString();
                td.monttuNameRear = spMonttuRear.getText().toString();

                log.debug("Started cargo drive");
                log.debug(td.toString());
                finish();
            } catch (Exception e) {
                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error), KPNPreFillActivity.this);
            }
        } else {
        try {

            // Exactly one load is complete here. A cargobook from the intent is reused, keeping
            // its id and accept time; otherwise a new one is made.
            if(cargoBook == null) {
                cargoBook = new ApeCargobook(
                        AppGlobals.Comm.getSessionInfo().CarId,
                        AppGlobals.Comm.getSessionInfo().CarRegNumber
                );
                Log.d("testiii", "created new cargobook");
            }
            else {
                Log.d("testiii", "using sent cargobook");
            }

                // The cargobook id goes to the complete side and null to the other.
                ApeTripData td = new ApeTripData(
                        frontTripOK ? cargoBook.cargobookId : null,
                        rearTripOK ? cargoBook.cargobookId : null,
                    cargoBook.cargobookAcceptTime,
                    ApeLocationService.totalDistance,
                    AppGlobals.Comm.getSessionInfo().CarId,
                    AppGlobals.Comm.getSessionInfo().ShortUserId,
                    Integer.valueOf(AppGlobals.Comm.getSessionInfo().YID),
                    getIntent().getIntExtra("travelType", 1));
                td.tripStartTime = this.tripStartTime;
                td.tripStartKilometers = this.tripStartKilometers;

                // Fills the cargobook from whichever side is complete, with the other side's
                // amount 0.0.
                if (frontTripOK) {
                    cargoBook.customerId = String.valueOf(String.valueOf(spCustomer.getTag()));
                    cargoBook.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
                    cargoBook.cargoAmountRear = 0.0;
                    cargoBook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksite.getTag()));
                    cargoBook.materiaaliId = String.valueOf(spLaatuFront.getTag());
                    cargoBook.materiaaliNimi = spLaatuFront.getText().toString();
                    cargoBook.cargomassType = cargoUnitTVFront.getText().toString();
                    cargoBook.monttuId = String.valueOf(spMonttu.getTag());

                }
                else {
                    cargoBook.customerId = String.valueOf(String.valueOf(spCustomerRear.getTag()));
                    cargoBook.cargoAmountFront = 0.0;
                    cargoBook.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
                    cargoBook.tyonumeroId = Integer.valueOf(String.valueOf(spWorksiteRear.getTag()));
                    cargoBook.materiaaliId = String.valueOf(spLaatuRear.getTag());
                    cargoBook.materiaaliNimi = spLaatuRear.getText().toString();
                    cargoBook.cargomassType = cargoUnitTVRear.getText().toString();
                    cargoBook.monttuId = String.valueOf(spMonttuRear.getTag());
                }

                // Sent before the trip data is filled, so a later exception leaves it sent. The
                // catch shows the exception's own message, not the amount error.
                AppGlobals.Comm.KPNsendCargoBookManually(cargoBook);

                // The unused side gets "0" for its ids, 0 for the worksite id, 0.0 for the amount
                // and empty names.
                if (frontTripOK) {
                    td.customerName = spCustomer.getText().toString();
                    td.customerNameRear = "";
                    td.customerId = cargoBook.customerId;
                    td.customerIdRear = "0";
                    td.massAmountFront = cargoBook.cargoAmountFront;
                    td.massAmountRear = 0.0;
                    td.materiaaliId = cargoBook.materiaaliId;
                    td.materiaaliIdVaunu = "0";
                    td.materialNameFront = cargoBook.materiaaliNimi;
                    td.materialNameRear = "";
                    td.tyonumeroId = cargoBook.tyonumeroId;
                    td.tyonumeroIdRear = 0;
                    td.cargomassType = cargoBook.cargomassType;
                    td.cargomassTypeRear = "";
                    td.tyonumeroName = spWorksite.getText().toString();
                    td.tyonumeroNameRear = "";
                    td.monttuId = cargoBook.monttuId;
                    td.monttuIdRear = "0";
                    td.monttuName = spMonttu.getText().toString();
                    td.monttuNameRear = "";
                }
                else {
                    td.customerNameRear = spCustomerRear.getText().toString();
                    td.customerName = "";
                    td.customerIdRear = cargoBook.customerId;
                    td.customerId = "0";
                    td.massAmountRear = cargoBook.cargoAmountRear;
                    td.massAmountFront = 0.0;
                    td.materiaaliIdVaunu = cargoBook.materiaaliId;
                    td.materiaaliId = "0";
                    td.materialNameRear = cargoBook.materiaaliNimi;
                    td.materialNameFront = "";
                    td.tyonumeroIdRear = cargoBook.tyonumeroId;
                    td.tyonumeroId = 0;
                    td.cargomassTypeRear = cargoBook.cargomassType;
                    td.cargomassType = "";
                    td.tyonumeroNameRear = spWorksiteRear.getText().toString();
                    td.tyonumeroName = "";
                    td.monttuIdRear = cargoBook.monttuId;
                    td.monttuName = "";
                    td.monttuNameRear = spMonttuRear.getText().toString();
                    td.monttuId = "0";
                }

                td.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();

                td.carType = carType;
                td.loadingDuration = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - td.tripStartTime.getTime());
                td.loadingKilometers = ApeLocationService.totalDistance - td.tripStartKilometers;
                td.kuormamaara = 1.0;
                td.frontCargo = frontTripOK;
                td.rearCargo = rearTripOK;

                // Copied from the cargobook, whether reused from the intent or new. The
                // two-cargobook path sets no order id.
                td.orderId = cargoBook.orderId;

                log.debug("Started cargo drive");
                log.debug(td.toString());
                finish();
            } catch (Exception e) {
                ApeAndroid.showDialogOk(getString(R.string.error_title), e.getMessage(), KPNPreFillActivity.this);
            }
        }
    }

    /**
     * Adds a customer through the comm layer. The result handler is registered before the request,
     * so a reply that comes at once is still handled. Replies are moved to the UI thread: "0"
     * means failure, "1" success, and any other value is ignored.
     */
    public void onNewCustomerClicked(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.add_new_customer);
        dialog.setContentView(R.layout.kpn_dialog_new_customer);

        final EditText customerName = (EditText) dialog.findViewById(R.id.kpn_new_customer_name_value);

        dialog.findViewById(R.id.kpn_new_customer_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.kpn_new_customer_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobals.Comm.setKPNNewCustomerHandler(new IApeCommHandler() {
                    @Override
                    public void handleKPNNewCustomer(final String result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result.equals("0")) {
                                    ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_error), KPNPreFillActivity.this);
                                    log.debug("Error creating new customer.");
                                } else if (result.equals("1")) {
                                    ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_success), KPNPreFillActivity.this);
                                    log.debug("New customer created");
                                    try {
                                        // Requests data changed since the last update timestamp,
                                        // then rebinds the pick lists.
                                        AppGlobals.Comm.GetPatsDataUpdateCSV(false, AppGlobals.Database.getLastUpdateTimestamp());
                                    } catch (ApeCommException e) {
                                        e.printStackTrace();
                                    }
                                    populateSelectionLists();
                                }
                            }
                        });
                    }
                });
                try {
                    // The dialog closes only when the request call returns; on ApeCommException it
                    // stays open for another try. The name is sent as typed, even if blank.
                    AppGlobals.Comm.addNewCustomer(customerName.getText().toString());
                    dialog.dismiss();
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Same flow as onNewCustomerClicked, except that the customer is picked inside the dialog and
     * a worksite name is required. The number field is sent as typed.
     */
    public void onNewWorksiteClicked(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.add_new_worksite);
        dialog.setContentView(R.layout.kpn_dialog_new_worksite);

        final TextView spCustomerName = (TextView) dialog.findViewById(R.id.kpn_new_worksite_customername_value);
        final EditText worksiteName = (EditText) dialog.findViewById(R.id.kpn_new_worksite_name_value);
        final EditText worksiteNumber = (EditText) dialog.findViewById(R.id.kpn_new_worksite_number_value);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The listener does nothing on selection. The OK handler only checks that this view's tag
        // is no longer null.
        bindCustomerListView(spCustomerName, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView view, String text, String id) {
            }
        });

        dialog.findViewById(R.id.kpn_new_worksite_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.kpn_new_worksite_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A customer tag and a non-blank name are needed before any request is made. Each
                // failed check shows an error and keeps the dialog open.
                if (spCustomerName.getTag() == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk(getString(R.string.error_title), "Aseta asiakas!", KPNPreFillActivity.this);
                        }
                    });
                } else if (worksiteName.getText().toString().trim().isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.new_worksite_name_empty), KPNPreFillActivity.this);
                        }
                    });
                } else {
                    AppGlobals.Comm.setKPNNewWorksiteHandler(new IApeCommHandler() {
                        @Override
                        public void handleKPNNewWorksite(final String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.equals("0")) {
                                        ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_error), KPNPreFillActivity.this);
                                        log.debug("Error creating new worksite.");
                                    } else if (result.equals("1")) {
                                        ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_success), KPNPreFillActivity.this);
                                        log.debug("New worksite created.");
                                        try {
                                            AppGlobals.Comm.GetPatsDataUpdateCSV(false, AppGlobals.Database.getLastUpdateTimestamp());
                                        } catch (ApeCommException e) {
                                            e.printStackTrace();
                                        }
                                        populateSelectionLists();
                                    }
                                }
                            });
                        }
                    });
                    try {
                        AppGlobals.Comm.addNewWorksite(worksiteName.getText().toString(), worksiteNumber.getText().toString(), String.valueOf(spCustomerName.getTag()));
                        dialog.dismiss();
                    } catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds one row per car type. Each button's view id is set to its index, so the shared click
     * code can tell which type was tapped. A choice updates the layout and is saved as the default
     * at once, without waiting for onBeginTrip.
     */
    public void showCarTypeDialog(View view){
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.car_type));
        dialog.setContentView(R.layout.kpn_cartype_dialog);
        TableLayout tblLayout = (TableLayout) dialog.findViewById(R.id.kpn_cartype_dialog_table);

        for (int i = 0; i < carTypes.length; i++) {
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_cartype_table_row, null);
            final ImageButton carTypeImageButton = (ImageButton) row.findViewById(R.id.kpn_cartype_row_image);
            // The view id holds the car type index
            carTypeImageButton.setId(i);
            carTypeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    carType = carTypes[carTypeImageButton.getId()];
                    setCarTypeLayout();
                    editor.putInt(PREFS_DEFAULT_CARTYPE, carTypeImageButton.getId());
                    editor.commit();
                    dialog.dismiss();
                }
            });
            TextView name = (TextView) row.findViewById(R.id.kpn_cartype_row_text);
            carTypeImageButton.setImageResource(getApplicationContext().getResources().getIdentifier(carTypes[i].imageResource, "drawable", getApplicationContext().getPackageName()));
            name.setText(carTypes[i].displayName);
            tblLayout.addView(row);
        }
        dialog.show();
    }

    /**
     * Leaves without saving or sending anything.
     */
    public void close(View view) {
        finish();
    }

    /**
     * Restores the form from what onBeginTrip saved. A tag saved from null comes back as the
     * string "null" and is reset to null, so the check in onBeginTrip still treats that field as
     * unset. Any exception is logged, and the fields already set stay filled.
     */
    public void loadPrevInfo(View view) {
        try {
            carType = carTypes[prefs.getInt(PREFS_PREV_CARTYPE, 0)];
            setCarTypeLayout();

            spCustomer.setTag(prefs.getString(PREFS_PREV_CUSTOMER, null));
            if (String.valueOf(spCustomer.getTag()).equals("null")) spCustomer.setTag(null);
            spCustomer.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT, ""));

            spCustomerRear.setTag(prefs.getString(PREFS_PREV_CUSTOMER_REAR, null));
            if (String.valueOf(spCustomerRear.getTag()).equals("null")) spCustomerRear.setTag(null);
            spCustomerRear.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT_REAR, ""));

            spWorksite.setTag(prefs.getString(PREFS_PREV_WORKSITE, null));
            if (String.valueOf(spWorksite.getTag()).equals("null")) spWorksite.setTag(null);
            spWorksite.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT, ""));

            spWorksiteRear.setTag(prefs.getString(PREFS_PREV_WORKSITE_REAR, null));
            if (String.valueOf(spWorksiteRear.getTag()).equals("null")) spWorksiteRear.setTag(null);
            spWorksiteRear.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT_REAR, ""));

            spLaatuFront.setTag(prefs.getString(PREFS_PREV_LAATU_FRONT, null));
            spLaatuFront.setText(prefs.getString(PREFS_PREV_LAATU_FRONT_TEXT, ""));

            spLaatuRear.setTag(prefs.getString(PREFS_PREV_LAATU_REAR, null));
            if (String.valueOf(spLaatuFront.getTag()).equals("null")) spLaatuFront.setTag(null);
            if (String.valueOf(spLaatuRear.getTag()).equals("null")) spLaatuRear.setTag(null);
            spLaatuRear.setText(prefs.getString(PREFS_PREV_LAATU_REAR_TEXT, ""));

            // Amounts come back as the saved text, and onBeginTrip checks them again.
            cargoAmountFront.setText(prefs.getString(PREFS_PREV_AMOUNT_FRONT, ""));
            cargoAmountRear.setText(prefs.getString(PREFS_PREV_AMOUNT_REAR, ""));

            commentField.setText(prefs.getString(PREFS_PREV_COMMENT, ""));

            // Only the unit labels are restored; cargoUnitFront and cargoUnitRear keep their
            // values, so the next tap steps on from those. onBeginTrip reads the labels, so the
            // restored units are the ones sent.
            cargoUnitTVFront.setText(prefs.getString(PREFS_PREV_CARGOUNIT_FRONT, "tn"));
            cargoUnitTVRear.setText(prefs.getString(PREFS_PREV_CARGOUNIT_REAR, "tn"));

            spMonttu.setTag(prefs.getString(PREFS_PREV_MONTTU_FRONT, null));
            spMonttu.setText(prefs.getString(PREFS_PREV_MONTTU_FRONT_TEXT, ""));
            if (String.valueOf(spMonttu.getTag()).equals("null")) spMonttu.setTag(null);

            spMonttuRear.setTag(prefs.getString(PREFS_PREV_MONTTU_REAR, null));
            spMonttuRear.setText(prefs.getString(PREFS_PREV_MONTTU_REAR_TEXT, ""));
            if (String.valueOf(spMonttuRear.getTag()).equals("null")) spMonttuRear.setTag(null);
        }
        catch (Exception e) {
            this.log.error("Error setting prev data: " + e.getMessage());
        }
    }

}
