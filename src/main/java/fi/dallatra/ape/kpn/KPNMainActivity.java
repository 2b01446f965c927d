/*
 * Runs the main screen of the KPN driver client: it starts the location service, registers the
 * server message handlers for orders, product inserts, data updates, price lists and file
 * requests, and manages break status, hour work and logout. onCreate wires everything in a fixed
 * order, beginning with AppGlobals.initialize, because every later step reads AppGlobals. Once per
 * fix or missed fix, the location service calls update or updateNoFix; these add up break and wait
 * time, refresh the views and throttle waypoint sends. Hour work moves from beginHourWork through
 * updateCargobookState to endHourWork. The hourWorkPrefs keys, the hour-work file and
 * hourWorkTripData carry its state between these calls and across restarts.
 */
package fi.dallatra.ape.kpn;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.AccountViewerDialogKPN;
import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.DiagnosticsListAdapter;
import fi.dallatra.ape.Mailbox;
import fi.dallatra.ape.ProductInfo;
import fi.dallatra.ape.R;
import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;
import fi.dallatra.ape.order.Kuljetustapahtuma;
import fi.dallatra.ape.order.NapapiiriOrdersActivity;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.order.ProductInsert;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Main screen of the KPN client.
 */

public class KPNMainActivity extends BaseActivity implements ApeLocationService.Listener {

	/** DEBUG */
	private static final String TAG = "MainActivity";
	/**
	 * Log4j logger; it is assigned in onCreate only after the hour-work setup, so the code before
	 * that point logs through android.util.Log instead.
	 */
	private Logger log;
	private Button cargobooksButton;
	private Button orderListButton;
	private Button hourWorkBeginButton;
	private Button hourWorkEndButton;
	private TextView hourWorkInfo;

	private TextView pauseTimeTV;
	/**
	 * Built in onCreate and started or ended by updateViews so that the TDS location text blinks
	 * while the car is not taking orders.
	 */
	private ObjectAnimator colorAnim = null;

	//last time the shift times were calculated
	private long lastUpdate = System.currentTimeMillis();

	/**
	 * Set when onCreate starts the location service and cleared in logOut after stopService, so
	 * the same intent is the one used to stop it.
	 */
	private Intent locationIntent = null;

	/**
	 * Request codes for activity results; nothing in this class reads them.
	 */
	private final int ACTIVITYRESULT_PAVEMENT_TRIP_PREFILL = 10;
	private final int ACTIVITYRESULT_TRIP_END = 11;
	private final int ACTIVITYRESULT_CARRY_TRIP_PREFILL = 12;
	private final int ACTIVITYRESULT_OT_TRIP_PREFILL = 14;
	private final int ACTIVITYRESULT_RETURNCARGO_PREFILL = 15;
	private final int ACTIVITYRESULT_CONTRACT_TRIP_KPN = 20;

	/**
	 * Zero means no waypoint has been sent yet, so the first update sees a very large elapsed time
	 * and always sends one.
	 */
	private long lastWaypointSendTime = 0;
	/**
	 * Records the speed seen at the last update call; nothing else in this class reads it.
	 */
	private float lastWaypointSpeed = 0;

	/**
	 * on create
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// Reset before anything else so the hour-work and waypoint logic measure distance from the
		// start of this activity; the log line below therefore always prints zero.
		ApeLocationService.totalDistance = 0;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_activity_kpn);

		pauseTimeTV = findViewById(R.id.main_pausetime);
		cargobooksButton = findViewById(R.id.main_cargobooks);
		orderListButton = findViewById(R.id.main_orderlist);
		hourWorkBeginButton = findViewById(R.id.main_begin_hourwork);
		hourWorkEndButton = findViewById(R.id.main_end_hourwork);
		hourWorkInfo = findViewById(R.id.main_hourwork_info);

		// Set up first: in a new process the file store exists only after this.
		AppGlobals.initialize(getApplicationContext());
		// The hour-work file decides whether an hour work is running, and the HOURWORK_RUNNING
		// preference is rewritten from it on every create, so a stale preference is corrected
		// after a restart.
		hourWorkTripData = AppGlobals.AFS.loadHourWorkFile(this);
		SharedPreferences.Editor prefEditor = hourWorkPrefs.edit();

		Log.wtf("hourwork", "total dist: " + ApeLocationService.totalDistance);
		// With a file present the end button is shown and the saved order info reused; without one
		// the begin button is shown and the info cleared.
		if (hourWorkTripData != null){
			Log.wtf("hourwork", "hourwork file found.");
			prefEditor.putBoolean(HOURWORK_RUNNING, true);
			hourWorkBeginButton.setVisibility(View.GONE);
			hourWorkEndButton.setVisibility(View.VISIBLE);
			hourWorkInfo.setText(hourWorkPrefs.getString(HOURWORK_ORDER_INFO, ""));
		}
		else {
			Log.wtf("hourwork", "hourwork file not found.");
			prefEditor.putBoolean(HOURWORK_RUNNING, false);
			hourWorkBeginButton.setVisibility(View.VISIBLE);
			hourWorkEndButton.setVisibility(View.GONE);
			hourWorkInfo.setText("");
		}
		// commit writes synchronously, so the logOut check of HOURWORK_RUNNING sees this value.
		prefEditor.commit();

		// official way to retrieve current task is via activitymanager, but now
		// easier
		boolean restoringFromDestruction = false;
		// The "resume" flag and car fields are the ones written by onSaveInstanceState; a restored
		// activity skips getUpdates further down.
		if (savedInstanceState != null) {
			restoringFromDestruction = savedInstanceState.getBoolean("resume",
					false);
			my_regNum = savedInstanceState.getString("my_regNum", "");
			my_carId = savedInstanceState.getInt("my_carId", 0);
			my_carType = savedInstanceState.getInt("my_carType", 0);
		}

		log = Logger.getLogger("KPNMainActivity");
		log.info("MainActivity onCreate");
		// Debuggable builds only; this flag decides whether the change-region menu item is
		// visible.
		isDebug = (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// Zero means no car was restored from the saved state, so the car id and registration
		// number come from the current session.
		if (my_carId == 0) {
			my_carId = AppGlobals.Comm.getSessionInfo().CarId;
			my_regNum = AppGlobals.Comm.getSessionInfo().CarRegNumber;
		}

		//blinks the text color between gray and red
		colorAnim = ObjectAnimator.ofInt(
				(TextView) findViewById(R.id.main_tdslocation), "textColor",
				new int[] {Color.GRAY, Color.RED });

		// One-second fade between the two colours, reversed and repeated forever until updateViews
		// calls end.
		colorAnim.setDuration(1000);
		colorAnim.setEvaluator(new ArgbEvaluator());
		colorAnim.setRepeatCount(ObjectAnimator.INFINITE);
		colorAnim.setRepeatMode(ObjectAnimator.REVERSE);

		// On API 26 and newer a background app must use startForegroundService, and the service is
		// then expected to enter the foreground itself.
		if (locationIntent == null) {
			locationIntent = new Intent(this, ApeLocationService.class);
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(locationIntent);
			} else {
				startService(locationIntent);
			}
		}

		//if GPS provider is disabled, offer a link to the location settings
		final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		// Only the GPS provider is checked; when it is off, the user is offered a link to the
		// location settings.
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}

		// Resets the shared non-profit distance counter that updateViews shows beside the speed.
		ApeLocationService.nonProfitDistance = 0; //driving non profit

		//create my mailbox
		if (AppGlobals.Mailbox == null) {
			// The mailbox is global and is only created when missing, so a recreated activity
			// keeps the existing one.
			log.debug("Mailbox created");
			AppGlobals.Mailbox = new Mailbox(this);
		}

		// The file handler and TDS setup always run; only the update requests depend on whether
		// the activity is being restored.
		initTDSModule(savedInstanceState);
		fileGetHandler();

		// On restore, the version, CSV and price-list requests are skipped, and with them the
		// deleteKPNData call.
		if (!restoringFromDestruction) {
			getUpdates();
		} else {
			log.debug("Omitting getUpdates.");
		}

		// Shown after the handlers are set up, so errors found by DiagnosticsListAdapter appear
		// once the screen is wired.
		showNotifications();
		//this starts listening to position update events
		ApeLocationService.addListener(this);

		// shift statistics startup
		ShiftStatisticsKPN.getInstance(getApplicationContext()).startShift();


		// Registers the order and product-insert callbacks; onCreate calls it after the location
		// listener and shift start.
		getOrdersHandler();

		AppGlobals.Comm.getSessionInfo();
		((Button)findViewById(R.id.main_debug_copydb)).setVisibility(View.INVISIBLE);


		// Must run after the session is available because it stamps the session's registration
		// number onto cargobooks.
		updateDBData();
	}

	/**
	 * Installs two server callbacks: one for incoming orders, which prompts the driver per row,
	 * and one for product inserts, which waits until no order acceptance is in progress.
	 */
	private void getOrdersHandler(){
		AppGlobals.Comm.setGetWesternOrderHandler(new IApeCommHandler(){
			@Override
			public void handleGetWesternOrders(String xml) {
				try{
					// Parses the XML text into a DOM and builds OrderRow objects from it; any
					// exception from parsing or the database is printed and the whole batch is
					// dropped.
					Document doc = AppGlobals.AFS.readXmlDocument(xml);
					OrderRow[] rows = new OrderManager(KPNMainActivity.this).createFromXML(doc);
					int counter=0;
					for(int i=0;i<rows.length;i++){
						final OrderRow row = rows[i];
						// Looks the order up by its order id in the local orderRow table.
						Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(row.getRoworderid())});
						// The flag is true when a row with this order id already exists locally,
						// and showOrderAccept receives it as its second argument.
						final boolean newOrderRow = c.moveToFirst();
						c.close();
						// Counts every parsed row, so the message below reports rows.length; for
						// example three rows give the plural message with 3.
						counter++;

						// Dialogs must be shown on the UI thread, so each row is posted there with
						// its own final copy of the row and flag.
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showOrderAccept(row, newOrderRow);
							}
						});
					}
					// No message is created for an empty batch; exactly one row uses the singular
					// text, and any other count uses the plural text with the number.
					if(counter>0){
						if(counter==1) AppGlobals.Mailbox.createMessage("1 uusi tilaus lisätty.", false);
						else AppGlobals.Mailbox.createMessage(counter + " uutta tilausta lisätty.", false);
					}
				}catch(Exception e){e.printStackTrace();}
			}
		});

		// Product inserts are applied only after no order acceptance is in progress, so they don't
		// change orders that are still waiting for the driver's answer.
		AppGlobals.Comm.setProductInsertHandler(new IApeCommHandler(){
			@Override
			public void handleProductInsert(String xml) {

				try {
					// Polls once a second; an interrupt ends the wait early and the insert goes
					// ahead anyway.
					while (isInAcceptProcess())
						Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				try{

					// saveProductsToDB returns only the rows that were actually added; an empty
					// result is logged, and nothing is shown to the driver.
					Document doc = AppGlobals.AFS.readXmlDocument(xml);
					ProductInsert pi = new ProductInsert(KPNMainActivity.this);
					ArrayList productInserts = pi.createFromXML(doc);
					//if product were inserted need to get their info for toast
					final ArrayList productInserted = pi.saveProductsToDB(productInserts);
					// When rows were added, they are shown on the UI thread.
					if(productInserted.isEmpty()){

						log.info("Nothing has been added to order for product_row : " + productInserts.toString());

					}	else {
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								showProductInsert(productInserted);
							}
						});

					}

				} catch(Exception e){
					e.printStackTrace();
				}
				// The inherited handler is called on every path, including after a parse or save
				// failure.
				super.handleProductInsert(xml);
			}
		});
	}
	/**
	 * This is simply to augment menu showing "change region" when debugging.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Kept in a field for later menu updates.
		this.menu = menu;

		// The change-region item stays in the menu resource but is hidden unless the build is
		// debuggable.
		if (!isDebug) {
			menu.findItem(R.id.action_change_region).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// The test-activity item is consumed without any action; unknown items fall through to
		// BaseActivity.
		if (id == R.id.action_chauffeursettings) {
			showChauffeurSettingsDialog();
			return true;
		}
		else if (id == R.id.action_test_activity) {
			return true;
		}else if (id == R.id.action_change_region) {
			changeRegionDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Show (blocking) dialog box with warnings and infos to user.
	 */
	protected void showNotifications() {
		// Every diagnostics entry becomes one line starting with an asterisk, and the dialog is
		// shown only when at least one entry exists.
		String[] list = new DiagnosticsListAdapter(this).checkErrors();
		if (list.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < list.length; ++i) {
				sb.append("*");
				sb.append(list[i]);
				sb.append("\n");
			}

			ApeAndroid.showDialogOk(getString(R.string.diag_errors_title),
					sb.toString(), this);
		}
	}
	/**
	 * Car identity of this screen; a car id of 0 means unknown, and onCreate then fills these from
	 * the session. They are saved and restored through the instance state bundle.
	 */
	private int my_carId = 0;
	private String my_regNum = "";
	private int my_carType = 0;
	private boolean isDebug = false;

	/**
	 * Edits the operator settings stored in AppGlobals.Conf; the payment and travel ids are shown
	 * read-only from the next values in AppGlobals.TPM.
	 */
	public void showChauffeurSettingsDialog(){
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dialog_chauffeursettings);
		dlg.setTitle("Liikennöitsijä-asetukset");

		final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
		final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
		final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
		final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
		final TextView tpidView = (TextView) dlg.findViewById(R.id.chauffeur_travelpaymentid);
		final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

		etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
		etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
		etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
		etDiscount.setText(String.valueOf(AppGlobals.Conf.optInt("meterDiscount")));
		// The peek calls only read the next ids and do not consume them.
		tpidView.setText(getString(R.string.csettings_tpid, AppGlobals.TPM.peekNextPaymentId(), AppGlobals.TPM.peekNextTravelId()));
		etEMail.setText(AppGlobals.Conf.optString("cEmail"));

		Button okBtn = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					log.info("CHAUFFEUR SETTINGS MODIFIED:");
					log.debug("My discount-%: "+etDiscount.getText());

					// A non-numeric entry throws NumberFormatException here, before any value is
					// written, so a bad discount leaves all settings unchanged.
					int discount = Integer.valueOf(etDiscount.getText().toString());
					// Out-of-range values such as 150 or -5 are turned into the same exception so
					// that they get the same error toast as non-numeric text; 0 and 100 are
					// accepted.
					if (discount < 0 || discount > 100) throw new NumberFormatException("discount " + discount);
					// The discount goes in first; an exception from the later puts or the save
					// lands in the generic handler, the toast reports an unexpected error and the
					// dialog stays open.
					AppGlobals.Conf.put("meterDiscount", discount);

					AppGlobals.Conf.put("cCompanyName", etCName.getText());
					AppGlobals.Conf.put("cCompanyId", etCId.getText());
					AppGlobals.Conf.put("cPhone", etCPhone.getText());
					AppGlobals.Conf.put("cEmail", etEMail.getText());

					// Writes the whole configuration after all fields are set; only then is the
					// success toast shown and the dialog dismissed.
					AppGlobals.saveClientConf();

					Toast.makeText(getApplicationContext(), "Asetukset tallennettu onnistuneesti!", Toast.LENGTH_SHORT).show();
					dlg.dismiss();
				}catch(NumberFormatException nfe){
					log.error("saveChauffeurSettings NFE",nfe);
					Toast.makeText(getApplicationContext(), "Alennus-% on väärässä muodossa! Syötä numeroarvo väliltä 0-100!", Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					log.error("saveChauffeurSettings",e);
					Toast.makeText(getApplicationContext(), "Odottamaton virhe tallennuksessa!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button cancelBtn = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();

	}


	/**
	 * Saves the state needed to restore the activity after it is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Logged at warn level because the platform calls this when it may destroy the activity.
		log.warn("MainActivity onSaveInstanceState called. Abrupt termination detected? car "
				+ my_carId);
		super.onSaveInstanceState(outState);
		// These keys must match those read in onCreate and initTDSModule; "resume" is what makes a
		// recreated activity skip getUpdates.
		outState.putBoolean("resume", true);
		outState.putString("my_regNum", my_regNum);
		outState.putInt("my_carId", my_carId);
		outState.putInt("my_carType", my_carType);
		// The TDS accepting state is saved so that initTDSModule can restore it instead of
		// defaulting to true.
		outState.putBoolean("tdsAcceptOrders", AppGlobals.TDS.isAcceptingOrders());
	}

	// TDS & street light
	private void initTDSModule(Bundle savedInstanceState) {
		// The toggle maps directly to the client status: unchecked sends status 6 and stops TDS
		// orders, checked sends status 1 and accepts them.
		final ToggleButton breakBtn = findViewById(R.id.main_accepttds);
		// The listener is installed before any programmatic setChecked, so the sync in updateViews
		// also sends the matching status to the server.
		breakBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean onoff) {
				try {
					ToggleButton tb = (ToggleButton) compoundButton;
					Log.d(TAG, "Switch state: " + tb.isChecked());
					// A communication failure is only logged, and then the TDS flag is not changed
					// either, because the status call comes first.
					if (tb.isChecked() == false) {
						// disable TDS
						AppGlobals.Comm.setClientStatus(6); //occupied, not available
						AppGlobals.TDS.setAcceptingOrders(false);

					} else {
						// enable TDS
						AppGlobals.Comm.setClientStatus(1); //temporarily not occupied, available
						AppGlobals.TDS.setAcceptingOrders(true);
					}
				} catch (ApeCommException ace) {
					log.error("onBreakClicked:" + ace.getMessage());
				}
			}
		});

		log.debug("TDS Init: " + AppGlobals.EMOD_TDS);
		// The TDS state is set only when that module is enabled; a restored activity reuses the
		// saved flag, a fresh start defaults to accepting.
		if (AppGlobals.EMOD_TDS) {
			if (savedInstanceState != null) {
				AppGlobals.TDS.setAcceptingOrders(savedInstanceState.getBoolean("tdsAcceptOrders"));
				log.debug("TDS Init state from memory");
			} else {
				AppGlobals.TDS.setAcceptingOrders(true);
				log.debug("TDS Init state to true");
			}
		}
	}

	/**
	 * Registers handlers for the version update, database CSV and price-list messages, and then
	 * sends the requests that trigger them; onCreate calls it only on a fresh start.
	 */
	private void getUpdates(){
		// Server-driven version check; on confirmation the download URL is opened in a browser,
		// and a failure to launch is only logged.
		AppGlobals.Comm.setAppVersionUpdateHandler(new IApeCommHandler() {

			@Override
			public void handleAppVersionUpdate(final int newVersion,
											   final String downloadUrl) {
				Log.d(TAG, "Version update: " + newVersion + " @ " + downloadUrl);

				// The callback posts its dialog to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ApeAndroid.showDialog2Input(
								getString(R.string.dlg_app_update_title),
								getString(R.string.dlg_app_update_brief, newVersion),
								KPNMainActivity.this,
								new DialogInterface.OnClickListener() {
									// ok clicked - launch browser
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
											startActivity(browserIntent);
										} catch (Exception e) {
											log.error("appUpdate", e);
										}
									}
								});
					}
				});
			}
		});

		// update sqlite database		
		AppGlobals.Comm.setSqliteUpdateCSVHandler(new IApeCommHandler(){

			@Override
			public void handleSQLiteUpdateCSV(String uid) {
				// Taken before the import so that the acknowledgement carries the time the import
				// started.
				Date importDate = new Date();
				FileInputStream in = null;

				try {
					Log.d(TAG,"CSV-import: "+uid);
					// A copy of the received file is kept in external storage under a prefixed
					// name before it is imported.
					ApeFS.copyInternalToExternal(uid, "rahtiape_"+uid);

					in = openFileInput(uid);
					// The CSV is read as UTF-8 from the app's internal file named by uid.
					AppGlobals.Database.importCSV(new InputStreamReader(in,"UTF-8"));
					// Recorded only after a successful import; updateViews uses this timestamp for
					// its incremental requests.
					AppGlobals.Database.setLastUpdateTimestamp();

					// The internal file is deleted only on success; on failure it stays in place.
					deleteFile(uid);
					// A positive ack is sent after the delete; on any failure a negative ack
					// carries the exception message instead, and an error sending that ack is
					// ignored.
					AppGlobals.Comm.SendPatsDataUpdateAck(importDate, true, "OK");

					runOnUiThread(new Runnable(){

						public void run() {
							Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_success, Toast.LENGTH_SHORT).show();
						}
					});

				} catch (Exception e) {
					log.error("CSV-import",e);
					try {
						AppGlobals.Comm.SendPatsDataUpdateAck(importDate, false, e.getMessage());
					}catch(Exception e2){}

					runOnUiThread(new Runnable(){

						public void run() {
							Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT).show();
						}
					});

				} finally {
					// Always runs; any exception from close is ignored.
					try{
						in.close();
					}catch(Exception e){}
				}
			} // csv handle
		});

		// when client receives a pricelist update
		AppGlobals.Comm.setPricelistUpdateHandler(new IXmlFileHandler() {

			// Loads the received price-list XML and installs it in the PriceCalculator singleton,
			// so later price calculations use it; failures are logged and the previous prices
			// stay.
			@Override
			public void handle(String uid) {
				FileInputStream fis  = null;
				try {
					fis = openFileInput(uid);
					log.info("** Updated pricelist received: "+ uid);
					PriceList pl = new PriceList();
					pl.Load(AppGlobals.AFS.readXmlDocument(fis));

					PriceCalculator.getInstance().loadPrices(pl);
					log.info("Pricelist successfully activated for: "+ pl.DescriptionField());
				} catch (Exception e) {
					log.error("load updated pricelist", e);
				}finally{
					// The stream is closed only if it was opened.
					if(fis!=null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// The version check, the data wipe and both data requests run in this order inside one
		// try, so an exception stops the rest.
		try {
			AppGlobals.Comm.getAppVersionUpdate(ProductInfo.getApeVersion(getApplicationContext()), "alpha");
			// Local KPN data is deleted before the full data request, so the reply rebuilds it
			// from scratch.
			AppGlobals.Database.deleteKPNData();
			// The first argument is true here and false in updateViews, and a fixed timestamp
			// string is passed; later refreshes use the stored last-update timestamp.
			AppGlobals.Comm.GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");//get all missing StartupData from server
			AppGlobals.Comm.GetPricelistXml("2000-01-01");//get all missing Pricelists from server
		} catch (Exception e) {
			log.error("getUpdates", e);
		}
	}

	/**
	 * Answers server file requests: the name "ls" returns the file listing, any other name returns
	 * that file's bytes, first from internal storage and then from the log directory.
	 */
	private void fileGetHandler(){
		// when client receives a request for file listing or file download
		AppGlobals.Comm.setFileGetHandler(new IApeCommHandler() {

			@Override
			public void handleFILE_GET(String filename) {
				FileInputStream fis = null;

				try {
					try {
						// The listing is sent and the method returns; the finally block still
						// runs.
						if (filename.equals("ls")) {
							AppGlobals.Comm.SendSqlMessageResponse(filename, AppGlobals.AFS.listFiles(), 0);
							return;
						}

						log.debug("Trying " + filename);
						// The whole file is read into memory and sent under its own name.
						fis = openFileInput(filename);
						byte[] b = ApeUtil.streamReadToEndBytes(fis);
						AppGlobals.Comm.SendSqlMessageResponse(filename, b, 0);
					} catch (FileNotFoundException fnf) {
						// not an internal file, try the log directory
						String logFilename = AppGlobals.LogFileRoot + File.separator + filename;
						// A missing internal file falls back to the same name under
						// AppGlobals.LogFileRoot.
						log.debug("FNF: trying " + logFilename);
						try {
							// If the log file also fails, the server gets an "ERROR" response
							// carrying the exception message.
							fis = new FileInputStream(logFilename);
							byte[] b = ApeUtil.streamReadToEndBytes(fis);
							AppGlobals.Comm.SendSqlMessageResponse(filename, b, 0);
						} catch (Exception ne) {
							try {
								// A failure in sending the error response is only written to the
								// Android log.
								AppGlobals.Comm.SendSqlMessageResponse("ERROR", ne.getMessage(), 0);
							} catch (Exception ef) {
								Log.e(TAG, "Allfail!", ef);
							}
						}
					} catch (Exception e2) {
						// Any other failure gets the same "ERROR" response through log4j logging.
						log.error("FILE_GET error: " + e2.getMessage());
						try {
							AppGlobals.Comm.SendSqlMessageResponse("ERROR", e2.getMessage(), 0);
						} catch (Exception ef) {
							log.error("Error in error", ef);
						}
					}
				} finally {
					// The stream is closed in every case, with exceptions ignored.
					try {
						fis.close();
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * If location services are not active offer direct link to proper setting
	 * screen.
	 */
	private void buildAlertMessageNoGps() {

		// The dialog can't be cancelled, so the user must pick one of the two buttons; yes opens
		// the system location-source settings and no just closes it.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_gps_msg)
		.setCancelable(false)
		.setPositiveButton(R.string.yes_button,
				new DialogInterface.OnClickListener() {
			public void onClick(
					final DialogInterface dialog,
					final int id) {
				startActivity(new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setNegativeButton(R.string.no_button,
				new DialogInterface.OnClickListener() {
			public void onClick(
					final DialogInterface dialog,
					final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Reapplies the toggle state to the server and TDS on every resume and refreshes the counts
	 * and title.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Shows the accumulated break time that calculateTimes adds up.
		pauseTimeTV.setText(ApeFormat.secondsToHHMM(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime));

		try {
			// The same status mapping as the toggle listener; bold italic marks the break time
			// while not accepting.
			ToggleButton tgbtn= findViewById(R.id.main_accepttds);
			if (tgbtn.isChecked() == false) {
				AppGlobals.Comm.setClientStatus(6); //occupied, not available
				AppGlobals.TDS.setAcceptingOrders(false);
				pauseTimeTV.setTypeface(pauseTimeTV.getTypeface(), Typeface.BOLD_ITALIC);

			} else {
				AppGlobals.Comm.setClientStatus(1); //temporarily not occupied, available
				AppGlobals.TDS.setAcceptingOrders(true);
				pauseTimeTV.setTypeface(Typeface.DEFAULT);
			}
		} catch (ApeCommException ace) {
			log.error(ace.getMessage());
		}
		
		Log.d(TAG, "Resume MainActivity");

		// The counts can change while another screen is open, so they are recomputed on every
		// resume.
		setCountsToButtonTexts();

		// The title shows the car registration and the user's full name from the session.
		setTitle(getString(R.string.title_activity_main) + " (" + AppGlobals.Comm.getSessionInfo().CarRegNumber + " " + AppGlobals.Comm.getSessionInfo().UserFullname + ")");
	}

	/**
	 * Adds the number of unsent cargobooks and open orders for this car to the button labels; a
	 * count of 0 leaves the plain label.
	 */
	private void setCountsToButtonTexts(){
		// Counts cargobooks in state 0 for this car's registration; updateDBData stamps blank
		// registrations so that they are counted too.
		Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT COUNT(*) FROM kpn_saved_cargobooks WHERE car_reg=? AND state=0", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
		c.moveToFirst();
		if(c.getInt(0)>0)cargobooksButton.setText(getString(R.string.title_activity_kpn_cargobooks) + " ("+c.getInt(0)+")");
		else cargobooksButton.setText(getString(R.string.title_activity_kpn_cargobooks));
		c.close();

		// Counts orders assigned to this car that are not closed.
		Cursor c2 = AppGlobals.Database.getDatabase().rawQuery("SELECT COUNT(*) FROM orderRow WHERE orderCar=? AND orderClosed=0", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
		c2.moveToFirst();
		if(c2.getInt(0)>0)orderListButton.setText(getString(R.string.orders) + " ("+c2.getInt(0)+")");
		else orderListButton.setText(getString(R.string.orders));
		c2.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "MainActivity onPause");
	}

	/**
	 * Unregisters from the location service so that no update calls reach a destroyed activity.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		ApeLocationService.removeListener(this);
	}


	/** Update GUI. Updates all controls trying to skip any slow SQL etc. */
	private void updateViews() {
		// Called from both location callbacks, so it runs once per fix or missed fix.
		pauseTimeTV.setText(TimeSpan.FromSeconds(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime).toStringDisplay());
		// Bold italic marks the break time while the toggle is off, the same rule as in onResume.
		if (!((ToggleButton) findViewById(R.id.main_accepttds)).isChecked()) {
			pauseTimeTV.setTypeface(pauseTimeTV.getTypeface(), Typeface.BOLD_ITALIC);
		}else{
			pauseTimeTV.setTypeface(Typeface.DEFAULT);
		}

		// Countdown of view updates; when it reaches 0 an incremental CSV request is sent and the
		// counter resets to 300, so one request goes out per 300 calls.
		databaseUpdate--;
		if(databaseUpdate<=0){
			try {
				AppGlobals.Comm.GetPatsDataUpdateCSV(false, AppGlobals.Database.getLastUpdateTimestamp());
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
			// Reset even when the request fails, so a failure waits a full cycle before the next
			// try.
			databaseUpdate=300;
		}

		// TDS status
		if (AppGlobals.TDS != null) {
			// Three display cases: locations not loaded blinks with a fixed text, accepting stops
			// the blink and shows the location in the accepting colour, not accepting blinks with
			// the location name.
			TextView tv = findViewById(R.id.main_tdslocation);

			// The isRunning checks stop a repeat start from restarting the animation on every
			// update.
			if (! AppGlobals.TDS.isLocationsReady()) {
				if (!colorAnim.isRunning())
					colorAnim.start();

				tv.setText(R.string.tds_loc_not_loaded);
			} else if (AppGlobals.TDS.isAcceptingOrders()) {
				if (colorAnim.isRunning())
					colorAnim.end();
				// end leaves the animated colour in place, so the accepting colour is set
				// afterwards.
				tv.setText(AppGlobals.TDS.getCurrentLocationName());
				tv.setTextColor(getResources().getColor(R.color.apeTDSAccepting));
			} else {
				if (!colorAnim.isRunning()) {
					colorAnim.start();
				}
				tv.setText(AppGlobals.TDS.getCurrentLocationName());
			}

			// The toggle is forced to match the TDS flag whenever they differ.
			ToggleButton tb = findViewById(R.id.main_accepttds);

			// setChecked fires the toggle listener, so this sync also sends the matching client
			// status to the server.
			if (AppGlobals.TDS.isAcceptingOrders() != tb.isChecked()) //sometimes these are not same, due async issue
				tb.setChecked(AppGlobals.TDS.isAcceptingOrders());
		}
		
		TextView speedText = findViewById(R.id.main_indicator_speed);
		// Shows the non-profit distance and the current speed from the location service's shared
		// fields.
		speedText.setText(getString(R.string.main_speed_indicator_string, ApeLocationService.nonProfitDistance, ApeLocationService.currentSpeed));
	}

	/**
	 * Method is called when user presses "exit" button and his shift is ended.
	 */
	public void logOut(final View v) {
		// A running hour work needs a confirmation first; after confirmation the steps are the
		// same as in the else branch below.
		if(hourWorkPrefs.getBoolean(HOURWORK_RUNNING, false)){
			// The logout steps run only when the confirmation's positive button is pressed.
			ApeAndroid.showDialog2Input(getString(R.string.hourwork_running), getString(R.string.hourwork_running_logout_confirmation), this, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					// BaseActivity's logOut runs before the service, mailbox and TDS are stopped.
					KPNMainActivity.super.logOut(v);
					stopService(locationIntent);
					locationIntent = null;
					log.debug("Location service stopped.");


					if (AppGlobals.Mailbox != null)
						AppGlobals.Mailbox.stop();
					// The mailbox and TDS are global and may be null, so each is checked before
					// stop.
					if (AppGlobals.TDS != null) {
						AppGlobals.TDS.stop();
					}

					try{
						// The end time is set before the dialog so that both answers log the same
						// statistics.
						final ShiftStatisticsKPN stats = ShiftStatisticsKPN.getInstance(getApplicationContext());
						stats.setEndTime();

						// Yes sends the shift info, ends the shift and finishes; no finishes and
						// keeps the shift open.
						ApeAndroid.showDialog2Input(
								getString(R.string.shift_enddialog_title),
								getString(R.string.shift_enddialog_prompt, ApeFormat.dateTimeFormat().format(stats.getShiftInfo().shiftStartTime)),
								KPNMainActivity.this,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AppGlobals.Comm.sendShiftInfoKPN(ShiftStatisticsKPN.getInstance(getApplicationContext()));
										log.debug("Endind shift...");
										log.debug(stats.toXML());
										stats.endShift();
										finish();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										log.debug("Logging out without ending shift...");
										log.debug(stats.toXML());
										finish();
									}
								});
						// flushShiftFile is called right after showDialog2Input returns.
						stats.flushShiftFile();

					}catch(Exception e){
						log.warn("ShiftStatistics:ENDSHIFT failed: "+e.getMessage()+". APE has crashed at runtime?");
						finish();
					}
				}
			});
		}else {
			// No hour work is running, so logout proceeds at once with the same sequence as the
			// confirmed branch.
			super.logOut(v);
			stopService(locationIntent);
			locationIntent = null;
			log.debug("Location service stopped.");


			if (AppGlobals.Mailbox != null)
				AppGlobals.Mailbox.stop();
			if (AppGlobals.TDS != null) {
				AppGlobals.TDS.stop();
			}

			try {
				// Any exception in the statistics step is logged and the activity finishes without
				// asking.
				final ShiftStatisticsKPN stats = ShiftStatisticsKPN.getInstance(getApplicationContext());
				stats.setEndTime();

				ApeAndroid.showDialog2Input(
						getString(R.string.shift_enddialog_title),
						getString(R.string.shift_enddialog_prompt,
								ApeFormat.dateTimeFormat().format(stats.getShiftInfo().shiftStartTime)),
						KPNMainActivity.this,
						new DialogInterface.OnClickListener()

						{
							public void onClick(DialogInterface dialog, int which) {
								AppGlobals.Comm.sendShiftInfoKPN(ShiftStatisticsKPN.getInstance(getApplicationContext()));
								log.debug("Endind shift...");
								log.debug(stats.toXML());
								stats.endShift();
								finish();
							}
						},
						new DialogInterface.OnClickListener()

						{
							public void onClick(DialogInterface dialog, int which) {
								log.debug("Logging out without ending shift...");
								log.debug(stats.toXML());
								finish();
							}
						});
				// The same flush step as in the confirmed branch.
				stats.flushShiftFile();

			} catch (Exception e) {
				log.warn("ShiftStatistics:ENDSHIFT failed: " + e.getMessage() + ". APE has crashed at runtime?");
				finish();
			}
		}
	}

	/**
	 * Opens the reports dialog.
	 */
	public void OnReportsClick(View v){
		new AccountViewerDialogKPN(KPNMainActivity.this).show();
	}

	/**
	 * Update all ui icons.
	 */
	protected void updateIcons() {
		// Only delegates to BaseActivity.
		super.updateIcons();
	}

	/**
	 * Location listener callback with a fix: first the times and views are updated, then a
	 * waypoint is sent when enough time has passed for the current speed.
	 */
	@Override
	public void update() {
		try{
			calculateTimes();
			updateViews();
			// Elapsed whole seconds since the last waypoint; with lastWaypointSendTime still 0
			// this is very large, so the first call sends.
			long timeDif = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastWaypointSendTime);
			// the faster the car moves, the more often a waypoint is sent
			boolean sendWaypoint = false;
			// Faster driving sends more often; for example at speed 60 with 35 seconds elapsed the
			// second branch fires, while at speed 10 a waypoint waits until more than 120 seconds
			// have passed.
			if(ApeLocationService.currentSpeed > 80.0 && timeDif > 20) sendWaypoint = true;
			else if(ApeLocationService.currentSpeed > 50.0 && timeDif > 30) sendWaypoint = true;
			else if(ApeLocationService.currentSpeed > 20.0 && timeDif > 40) sendWaypoint = true;
			else if(timeDif > 120) sendWaypoint=true;

			lastWaypointSpeed = ApeLocationService.currentSpeed;

			// The send time is updated only after sendWaypoint returns, so a failed send is tried
			// again on the next update.
			if(sendWaypoint) {
				AppGlobals.Comm.sendWaypoint(
						ApeLocationService.latitude, ApeLocationService
								.longitude, 0, ApeLocationService.currentSpeed,
						ApeLocationService.bearing, 0);

				lastWaypointSendTime = System.currentTimeMillis();
				Log.d("waypoint", "waypoint sent. speed: " + ApeLocationService.currentSpeed);
			}
		} catch (ApeCommException ace) {
			log.error("ApeComm ex: " + ace.getMessage());
		} catch (Exception e) {
			log.error("backgroundThread: " + e.getMessage());
		}
	}

	/**
	 * Listener callback without a fix: time accounting and the view refresh still run, but no
	 * waypoint is sent.
	 */
	@Override
	public void updateNoFix() {
		calculateTimes();
		updateViews();
	}

	/**
	 * Adds the wall-clock time since the last call to the break or wait total, depending on the
	 * client status at this moment.
	 */
	private void calculateTimes(){
		// For example 2500 ms since the last call gives 2.5 seconds; the first call measures from
		// when the activity object was created.
		float deltaSeconds = (System.currentTimeMillis()-lastUpdate)/1000f;
		// Updated on every call, so time spent in any other status is simply dropped.
		lastUpdate = System.currentTimeMillis();

		// Status 6 is the same value that the toggle sets for a break.
		if(AppGlobals.Comm.getClientStatus()==6) { // on break
			ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalBreakTime += deltaSeconds;

		}else if(AppGlobals.Comm.getClientStatus()==3) { // waiting
			ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalWait += deltaSeconds;
		}
	}

	/**
	 * Opens the cargobook list, whose count is shown on this button.
	 */
	public void onCargobooksClicked(View v){
		startActivity(new Intent(this, KPNCargobooksActivity2.class));
	}
	/**
	 * Opens the order list, whose count is shown on this button.
	 */
	public void onOrderListClicked(View v){
		startActivity(new Intent(this, NapapiiriOrdersActivity.class));
	}

	/**
	 * Copies the SQLite database file to external storage as ape.db3; its button is hidden in
	 * onCreate.
	 */
	public void copyDB(View v){
		String inFileName = AppGlobals.Database.getDatabase().getPath();

		try {
			File sd = Environment.getExternalStorageDirectory();

			// A non-writable external directory is logged and shows a failure toast without
			// copying.
			if (sd.canWrite()) {
				File currentDB = new File(inFileName);
				File backupDB = new File(sd, "ape.db3");

				log.info("Trying to backup: "+currentDB.toString() + " -> "+backupDB.toString());

				// An older backup is deleted first, so the copy writes a fresh file.
				if(backupDB.exists()) backupDB.delete();

				// Both channels are closed in the finally block even if the transfer fails; dst is
				// checked because it may never be opened.
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = null;
				try {
					dst = new FileOutputStream(backupDB).getChannel();
					// Transfers the whole file from position 0.
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null) dst.close();
				}
				log.info("ape.db3 backuped successfully to: "+backupDB.toString());
				Toast.makeText(getApplicationContext(), "Kopiointi onnistui", Toast.LENGTH_SHORT).show();
			}else{
				log.error("ape.db3 backup: "+sd.toString()+" not writable!");
				Toast.makeText(getApplicationContext(), "Kopiointi epäonnistui!!!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e){
			log.error("copyDatabase", e);
		}
	}
	/**
	 * Countdown for incremental database refreshes; updateViews decrements it.
	 */
	private int databaseUpdate = 300;

	/**
	 * Cargobooks saved with a blank registration are given this car's registration, so that
	 * car-filtered queries such as the button count include them.
	 */
	private void updateDBData(){
		AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET car_reg=? WHERE car_reg=''", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});

	}

	/**
	 * The hour work in progress: set when a product is chosen, reloaded from the hour-work file in
	 * onCreate, and cleared at the end of endHourWork.
	 */
	private ApeTripData hourWorkTripData = null;

	/**
	 * Lets the driver choose which open hour-priced order product to start working on; one
	 * candidate ApeTripData is built per matching row before the dialog opens.
	 */
	public void beginHourWork(View v){
		final List<ApeTripData> tripDatas = new ArrayList<>();
		// Only open orders with a product in unit 'h' that also have a saved cargobook are listed;
		// because of the joins, an order appears once per matching product and cargobook pair.
		Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT o.*, op.*, ksc.* FROM orderrow o JOIN orderproducts op ON op.orderId=o.rowOrderId AND op.orderUnit='h' JOIN kpn_saved_cargobooks ksc ON ksc.order_id=o.rowOrderId WHERE o.orderClosed=0;",null);
		c.moveToFirst();
		// Walks every result row; an empty result leaves the list empty, and the dialog still
		// opens with only the cancel button.
		while(!c.isAfterLast()){
			ApeTripData td = new ApeTripData(c.getString(c.getColumnIndex("cargobook_id")),
					null,
					new Date(),
					ApeLocationService.totalDistance,
					AppGlobals.Comm.getSessionInfo().CarId,
					AppGlobals.Comm.getSessionInfo().ShortUserId,
					Integer.valueOf(AppGlobals.Comm.getSessionInfo().YID),
					1);

			td.kuormakirja = 1;
			td.orderId = c.getString(c.getColumnIndex("rowOrderId"));
			// The row id is the car id and the current milliseconds joined as text; for example
			// car 5 at 1234 ms gives "51234".
			td.rowId = String.valueOf(AppGlobals.Comm.getSessionInfo().CarId) + String.valueOf(System.currentTimeMillis());

			td.tripStartTime = new Date();
			td.tripStartKilometers = ApeLocationService.totalDistance;
			td.comment = "";
			td.customerId = c.getString(c.getColumnIndex("rowCustomer"));
			td.customerName = c.getString(c.getColumnIndex("rowCustomerName"));
			// The car type is fixed for every hour-work trip.
			td.carType = CarType.NUPPI4;
			td.cargomassType = c.getString(c.getColumnIndex("orderUnit"));
			td.materiaaliId = c.getString(c.getColumnIndex("orderProduct"));
			td.materiaaliIdVaunu = c.getString(c.getColumnIndex("orderProduct"));
			td.tyonumeroId = c.getLong(c.getColumnIndex("rowWorksiteId"));
			td.tyonumeroName = c.getString(c.getColumnIndex("rowWorksiteName"));
			td.tyonumeroNameRear = c.getString(c.getColumnIndex("rowWorksiteName"));

			td.loadingDuration = 0;
			td.loadingKilometers = 0f;
			td.unloadKilometers = 0f;
			td.hourworkDuration = 0;
			td.massAmountFront = 0;
			td.kuormamaara = 1.0;
			td.materialNameFront = c.getString(c.getColumnIndex("orderProductName"));
			td.monttuId = c.getString(c.getColumnIndex("orderPileId"));
			// The pile name defaults to empty when no montut row matches the pile id.
			String monttuName = "";
			Cursor tmpCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{td.monttuId});
			if(tmpCursor.moveToFirst() && tmpCursor.getCount()>0){
				monttuName = tmpCursor.getString(0);
			}
			tmpCursor.close();
			td.monttuName = monttuName;
			// Keeps the product row id so that endHourWork can update the delivered amount of this
			// exact product row.
			td.productRowId = c.getInt(c.getColumnIndex("orderRowId"));
			tripDatas.add(td);
			c.moveToNext();
		}
		c.close();

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_add_product_travel);
		dialog.setTitle(getString(R.string.choose_hourwork_product));
		// The dialog can't be cancelled; it closes on a row click or with the cancel button.
		dialog.setCancelable(false);
		Button cancelButton = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
		cancelButton.setText(getString(R.string.cancel_button));
		ListView lv = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// The adapter reads the prepared tripDatas list and never reloads it.
		lv.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return tripDatas.size();
			}

			@Override
			public Object getItem(int i) {
				return tripDatas.get(i);
			}

			@Override
			public long getItemId(int i) {
				return i;
			}

			@Override
			public View getView(final int position, View view, ViewGroup viewGroup) {
				// Rows are inflated only when there is no view to reuse.
				if (view == null) {
					view = (LinearLayout) LayoutInflater.from(KPNMainActivity.this).inflate(R.layout.row_new_order_product_large, null);
				}
				// A recycled row is filled again, so it shows the order that its click uses.
				{
					TextView productTV = (TextView) view.findViewById(R.id.row_new_order_product_product);
					TextView monttuTV = (TextView) view.findViewById(R.id.row_new_order_product_monttu);
					TextView amountTV = (TextView) view.findViewById(R.id.row_new_order_product_amount);
					amountTV.setVisibility(View.GONE);

					monttuTV.setText(tripDatas.get(position).materialNameFront);
					productTV.setText(tripDatas.get(position).customerName);

				}
				// The listener is attached again on every call so that it captures the current
				// position even for a reused row.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor prefEditor = hourWorkPrefs.edit();
						// The start time and order id are stored in preferences; endHourWork later
						// computes the worked hours from HOURWORK_STARTTIME.
						prefEditor.putLong(HOURWORK_STARTTIME, tripDatas.get(position).tripStartTime.getTime());
						prefEditor.putBoolean(HOURWORK_RUNNING, true);
						prefEditor.putString(HOURWORK_ORDER_ID, tripDatas.get(position).orderId);
						prefEditor.putString(HOURWORK_ORDER_INFO, tripDatas.get(position).customerName + " " + tripDatas.get(position).materialNameFront);
						prefEditor.commit();

						hourWorkBeginButton.setVisibility(View.GONE);
						hourWorkEndButton.setVisibility(View.VISIBLE);
						hourWorkInfo.setText(hourWorkPrefs.getString(HOURWORK_ORDER_INFO, ""));

						dialog.dismiss();
						// Must be set before updateCargobookState, which may write a new cargobook
						// id into it.
						hourWorkTripData = tripDatas.get(position);
						updateCargobookState(hourWorkTripData.orderId);

						try {
							// Writing the file is what lets onCreate detect the running hour work
							// after a restart; a write error is only logged.
							AppGlobals.AFS.writeHourWorkFile(KPNMainActivity.this, hourWorkTripData);
							Log.wtf("hourwork", "hourwork file written.");
						} catch(IOException e){
							Log.wtf("hourwork", "error: " + e.getMessage());
							e.printStackTrace();
						}
						// Reports the order status "L" to the server for the chosen order.
						AppGlobals.Comm.updateOrderStatus(hourWorkTripData.orderId, "L", hourWorkTripData.comment);
					}
				});
				return view;
			}
		});
		dialog.show();
	}

	/**
	 * Prepares the newest cargobook of an order for new hour work: state 2 is reset to 0, state 1
	 * makes a new cargobook that is sent to the server and saved locally, and state 0 is left as
	 * it is.
	 */
	public void updateCargobookState(String orderId){
		// Picks the highest id for the order; the caller must ensure one exists, which the join in
		// beginHourWork does.
		Cursor cargobookRowIdCursor = AppGlobals.Database.getDatabase().rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{orderId});
		cargobookRowIdCursor.moveToFirst();
		// A second query reads the state of that id.
		int cargobookRowId = cargobookRowIdCursor.getInt(cargobookRowIdCursor.getColumnIndex("id"));
		cargobookRowIdCursor.close();

		Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT state FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(cargobookRowId)});
		c.moveToFirst();
		if(c.getCount()>0) {
			if(c.getInt(0)==2){
				// The same row is reused by setting it back to state 0.
				AppGlobals.Database.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=0 WHERE id=?", new String[]{String.valueOf(cargobookRowId)});
			}else if (c.getInt(0) == 1) {
				// hourWorkTripData must already be set, because its cargobook id is replaced
				// below.
				Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(cargobookRowId)});
				ApeCargobook cb = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber);
				cursor.moveToFirst();
				cb.orderId = cursor.getString(cursor.getColumnIndex("order_id"));
				cb.customerId = String.valueOf(cursor.getInt(cursor.getColumnIndex("customer_id")));
				cb.cargoAmountFront = 0.0;
				cb.cargoAmountRear = 0.0;
				cb.tyonumeroId = cursor.getInt(cursor.getColumnIndex("worksite_id"));
				cb.materiaaliId = cursor.getString(cursor.getColumnIndex("mass_id"));
				cb.materiaaliNimi = cursor.getString(cursor.getColumnIndex("mass_name"));
				cb.cargomassType = cursor.getString(cursor.getColumnIndex("mass_unit"));
				cb.kuormakirja = 1;
				cb.comment = cursor.getString(cursor.getColumnIndex("comment"));
				cb.monttuId = cursor.getString(cursor.getColumnIndex("monttu_id"));
				if (cursor.getString(cursor.getColumnIndex("comment_driver")) != null)
					cb.commentDriver = cursor.getString(cursor.getColumnIndex("comment_driver"));
				else cb.commentDriver = "";
				log.info("Saving cargobook - customerId: " + cb.customerId + ", worksiteId: " + cb.tyonumeroId + ", massId: " + cb.materiaaliId);
				// cb.cargobookId is read after this send, and both the trip data and the new local
				// row use it.
				AppGlobals.Comm.KPNsendCargoBookManually(cb);
				// The hour work is filed under the new cargobook.
				hourWorkTripData.cargobookID = cb.cargobookId;
				// The new local row copies the source row's names and ids and uses this car's
				// registration.
				SQLiteStatement statement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO kpn_saved_cargobooks(order_id, customer_id, customer_name, worksite_id, worksite_name, mass_id, mass_name, comment, cargobook_id, mass_unit, monttu_id, comment_driver, car_reg, state)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				statement.bindString(1, cb.orderId);
				statement.bindString(2, cb.customerId);
				statement.bindString(3, cursor.getString(cursor.getColumnIndex("customer_name")));
				statement.bindLong(4, cb.tyonumeroId);
				statement.bindString(5, cursor.getString(cursor.getColumnIndex("worksite_name")));
				statement.bindString(6, cb.materiaaliId);
				statement.bindString(7, cb.materiaaliNimi);
				statement.bindString(8, cb.comment);
				statement.bindString(9, cb.cargobookId);
				statement.bindString(10, cb.cargomassType);
				statement.bindString(11, cb.monttuId);
				statement.bindString(12, cb.commentDriver);
				statement.bindString(13, AppGlobals.Comm.getSessionInfo().CarRegNumber);
				// State 0 is the unsent state that setCountsToButtonTexts counts.
				statement.bindLong(14, 0);

				statement.execute();
				statement.close();
				cursor.close();
			}
		}
		c.close();
	}

	/**
	 * Closes the running hour work after confirmation: the worked hours become the front amount, a
	 * travel row is saved and sent, the order's delivered amount is raised, and all hour-work
	 * state is cleared.
	 */
	public void endHourWork(View v){

		ApeAndroid.showDialog2Input(getString(R.string.end_hourwork), getString(R.string.end_hourwork_confirmation), this, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Loading and hour-work durations are stored as 0; the worked time is carried in
				// the amount instead.
				hourWorkTripData.loadingDuration = 0;
				hourWorkTripData.hourworkDuration = 0;
				hourWorkTripData.tripEndTime = new Date();
				// worked hours since the hour work was started
				float massAmountFront = ((new Date().getTime() - hourWorkPrefs.getLong(HOURWORK_STARTTIME, 0)) / 3600000f);
				// Hours since the stored start time; for example 5,400,000 ms (90 minutes) gives
				// 1.5.
				hourWorkTripData.massAmountFront = massAmountFront;
				hourWorkTripData.drivingKilometers = 0;
				// Driving duration in whole seconds from the trip's own start and end dates.
				hourWorkTripData.drivingDuration = (hourWorkTripData.tripEndTime.getTime() - hourWorkTripData.tripStartTime.getTime()) / 1000;

				// Twenty columns bound in order; slots 15 and 16 take the loading and hour-work
				// durations, both set to 0 above.
				SQLiteStatement statement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO kpn_saved_travels(cargobook_id, start_time, end_time, duration, distance, amount_front, amount_rear, car_id, car_reg, drivers_id, drivers_name, car_type, row_id, travels_mass_type, wait_start, wait_end, product_front, product_name_front, product_monttu_id, product_monttu_name)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				statement.bindString(1, hourWorkTripData.cargobookID);
				statement.bindString(2, ApeFormat.sqlDateTimeFormat().format(hourWorkTripData.tripStartTime));
				statement.bindString(3, ApeFormat.sqlDateTimeFormat().format(hourWorkTripData.tripEndTime));
				statement.bindLong(4, hourWorkTripData.drivingDuration);
				statement.bindDouble(5, hourWorkTripData.drivingKilometers);
				statement.bindDouble(6, hourWorkTripData.massAmountFront);
				statement.bindDouble(7, hourWorkTripData.massAmountRear);
				statement.bindLong(8, Long.valueOf(AppGlobals.Comm.getSessionInfo().CarId));
				statement.bindString(9, AppGlobals.Comm.getSessionInfo().CarRegNumber);
				statement.bindLong(10, AppGlobals.Comm.getSessionInfo().ShortUserId);
				statement.bindString(11, AppGlobals.Comm.getSessionInfo().UserFullname);
				statement.bindLong(12, hourWorkTripData.carType.ordinal());
				statement.bindString(13, hourWorkTripData.rowId);
				statement.bindString(14, hourWorkTripData.cargomassType);
				statement.bindLong(15, hourWorkTripData.loadingDuration);
				statement.bindLong(16, hourWorkTripData.hourworkDuration);
				statement.bindString(17, hourWorkTripData.materiaaliId);
				statement.bindString(18, hourWorkTripData.materialNameFront);
				statement.bindString(19, hourWorkTripData.monttuId);
				statement.bindString(20, hourWorkTripData.monttuName);

				// The local travel row is saved before the event is sent to the server.
				statement.execute();


				log.info("Saving hourwork travel");
				log.info(hourWorkTripData.toString());
				AppGlobals.Comm.KPNsendTravelEvent(hourWorkTripData);

				Kuljetustapahtuma kt = new Kuljetustapahtuma();
				Cursor c2 = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? AND row_id=?", new String[]{hourWorkTripData.cargobookID, hourWorkTripData.rowId});
				c2.moveToFirst();
				c2.close();
				// The current delivered amount is read, and 0 is used when the product row is
				// missing.
				Cursor c3 = AppGlobals.Database.getDatabase().rawQuery("SELECT orderDeliveryAmount FROM orderProducts WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(hourWorkTripData.orderId), String.valueOf(hourWorkTripData.productRowId)});
				c3.moveToFirst();
				double existing = 0;
				if(c3.getCount()>0) existing = c3.getDouble(c3.getColumnIndex("orderDeliveryAmount"));
				c3.close();

				// The local total is the old amount plus the new hours; for example 2.0 plus 1.5
				// is stored as 3.5 with status "D".
				double toSet = existing + hourWorkTripData.massAmountFront;
				Log.wtf("cargobooktest", "unloading orderid: " + hourWorkTripData.orderId + ", rowId: " + hourWorkTripData.productRowId + ", amount: " + hourWorkTripData.massAmountFront);
				// Only the new hours are sent to the server, while the local table keeps the
				// running total.
				AppGlobals.Comm.updateOrderAmount(String.valueOf(hourWorkTripData.orderId), String.valueOf(hourWorkTripData.massAmountFront), String.valueOf(hourWorkTripData.productRowId), "", hourWorkTripData.drivingKilometers);
				AppGlobals.Database.getDatabase().execSQL("UPDATE orderProducts SET orderDeliveryAmount=?, orderStatus=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(toSet), "D", String.valueOf(hourWorkTripData.orderId), String.valueOf(hourWorkTripData.productRowId)});

				try{
					Cursor c4 = AppGlobals.Database.getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[]{hourWorkTripData.orderId});
					// The order id is replaced by a non-empty rowOrderKey only after all database
					// updates keyed by the original id, so the XML uses the key while the local
					// rows are unaffected.
					if(c4.moveToFirst() && c4.getString(c4.getColumnIndex("rowOrderKey"))!=null && !c4.getString(c4.getColumnIndex("rowOrderKey")).isEmpty()) hourWorkTripData.orderId = c4.getString(c4.getColumnIndex("rowOrderKey"));
					c4.close();

					// The file name gets the current milliseconds so that each send gets its own
					// name.
					AppGlobals.Comm.sendTravelsToWestern(kt.makeXML(hourWorkTripData), "kuljetustapahtuma_" + System.currentTimeMillis() + ".sav");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				// Cleared before the file is deleted and the buttons are reset, so the next
				// onCreate or beginHourWork starts fresh.
				hourWorkTripData = null;

				// With the file gone, onCreate will show the begin button again.
				AppGlobals.AFS.deleteHourWorkFile(KPNMainActivity.this);

				hourWorkBeginButton.setVisibility(View.VISIBLE);
				hourWorkEndButton.setVisibility(View.GONE);
				// The running flag is set false so that logOut no longer asks for confirmation.
				SharedPreferences.Editor prefEditor = hourWorkPrefs.edit();
				prefEditor.putBoolean(HOURWORK_RUNNING, false);
				hourWorkInfo.setText("");
				prefEditor.commit();

			}
		});
	}

	/**
	 * The back button does nothing on the main screen.
	 */
	@Override
	public void onBackPressed() {
	}

	public void testSS(View v) {
	}
	
	
}
