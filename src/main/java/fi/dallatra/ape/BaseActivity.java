/*
 * Base Android activity that other screens extend, giving them a shared action-bar menu, a
 * once-per-second status timer and dialogs for new orders, product lists, printer selection and
 * region choice. onCreate loads the hour-work preferences and builds the timer, onResume posts it
 * and onPause removes it, so it ticks only while the activity is in the foreground. Each tick,
 * menu creation and resume call updateIcons, which reads global state in AppGlobals and
 * ApeLocationService to recolour the connection, GPS and mailbox icons and show the running
 * hour-work time. The order accept flow reports status codes to the server through AppGlobals.Comm
 * and saves accepted orders with OrderManager, while acceptProcess marks that a decision is
 * pending.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	
	// Finishing codes for child activities.
	public static final int RESULT_CONTINUE = 1;
	/**
	 * Values start at 1, so none of them equals Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	public static final int RESULT_END = 2;
	public static final int RESULT_ABORTED = 3;
	
	
	/**
	 * Created in onCreate from the runtime subclass's local class name, so each subclass logs
	 * under its own name; it is null until onCreate has run.
	 */
	private Logger log;
		
	// Amount of time in seconds to wait between every order fetch
	private static final int ORDER_FETCH_INTERVAL = 30;
	/**
	 * Counts down once per timer tick and is reset to ORDER_FETCH_INTERVAL on reaching zero, so at
	 * one tick per second it wraps every 30 ticks.
	 */
	private int orderFetchCounter;

	/**
	 * True from the start of showOrderAccept until the order is accepted, declined or the dialog
	 * setup throws; read through isInAcceptProcess.
	 */
	private boolean acceptProcess = false;
	
	protected static final String HOURWORK_PREFS_NAME = "hourworkPrefs";
	protected static final String HOURWORK_RUNNING = "hourworkRunning";
	protected static final String HOURWORK_STARTTIME = "hourworkStartTime";
	/**
	 * HOURWORK_RUNNING is read as a boolean, HOURWORK_STARTTIME as epoch milliseconds (passed to
	 * new Date) and HOURWORK_ORDER_INFO as text shown in the hour-work dialog.
	 */
	protected static final String HOURWORK_ORDER_ID = "hourworkOrderId";
	protected static final String HOURWORK_ORDER_INFO = "hourworkOrderInfo";
	/**
	 * Opened in onCreate; onOptionsItemSelected and updateIcons read it, so both depend on
	 * onCreate having run first.
	 */
	protected SharedPreferences hourWorkPrefs;
	
	// Handler and runnable for the background timer.
	private Handler bgHandler;
	/**
	 * Created in baseBackgroundTimer on the calling thread, which is the UI thread when called
	 * from onCreate, so the runnable may touch views.
	 */
	private Runnable bgRunnable;

	// Menu reference, shared with child activities
	protected Menu menu = null;
	/**
	 * Set only when AppGlobals.Mailbox exists at menu creation; while it stays null updateIcons
	 * leaves the mailbox icon alone.
	 */
	private MenuItem mailboxMenuItem;
	private MenuItem hourworkItem;

	// Activity result constants
	private static final int ACTIVITYRESULT_BLUETOOTH = 101;
	
		/**
		 * Set to true by the timer tick the first time it sees a next order awaiting.
		 */
		private boolean processingOrder = false;

	private Date lastUpdateTimeStamp;
	/**
	 * Both are refreshed on every tick as a baseline for elapsed time and distance since the last
	 * tick.
	 */
	private float lastUpdateDistance;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is Context.MODE_PRIVATE.
		hourWorkPrefs = getSharedPreferences(HOURWORK_PREFS_NAME, 0);
		
		// Initialize variables
		lastUpdateTimeStamp = new Date();
		// Starting from the current total makes the first distance delta zero.
		lastUpdateDistance = ApeLocationService.totalDistance;
		orderFetchCounter = ORDER_FETCH_INTERVAL;
		
		
		// The theme must be applied before setContentView so the layout inflates with it.
		ApeUtil.onActivityCreateSetTheme(this);
		
		setContentView(R.layout.activity_base);
		log = Logger.getLogger(getLocalClassName());

		// Only builds the handler and runnable; nothing ticks until onResume posts it.
		baseBackgroundTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending callback breaks the self-rescheduling chain; without it the timer
		// would keep running in the background and the next onResume would start a second chain.
		bgHandler.removeCallbacks(bgRunnable);		
	}
	

	/**
	 * Must run before onResume, because onResume posts and onPause removes whatever runnable is
	 * held in bgRunnable at that moment.
	 */
	protected void baseBackgroundTimer() {
		// Run a once-per-second timer that updates icons and state
		// on the UI thread.
		bgHandler = new Handler();
		bgRunnable = new Runnable() {
				@Override 
				public void run() {					
					// For example, starting at 30, the counter reaches 0 on the 30th tick and is
					// immediately set back to 30.
					orderFetchCounter--;
					if(orderFetchCounter <= 0) {
						orderFetchCounter = ORDER_FETCH_INTERVAL;
					}
					updateIcons();
				
					
				// The flag check ensures only the first tick that sees an awaiting order sets
				// processingOrder.
				if(AppGlobals.Comm.nextOrderIsAwaiting() && !processingOrder) {
						processingOrder = true;
					
					}


					// Update timestamps that are used for distance & time calculation 
					lastUpdateTimeStamp = new Date();
					lastUpdateDistance = ApeLocationService.totalDistance;
					// Rescheduling at the end places the next tick about 1000 ms after this one
					// finishes.
					bgHandler.postDelayed(this, 1000);
				}
		};			
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_base, menu);
		// updateIcons and onResume use this reference, so they do nothing with the menu until this
		// method has run.
		this.menu = menu;
		// Do null check to avoid problems while updating
		if(AppGlobals.Mailbox!=null) {
			MenuItem autoShowNewMessagesItem = menu
					.findItem(R.id.action_mailbox_newmessages);
			autoShowNewMessagesItem.setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
			mailboxMenuItem = menu.findItem(R.id.action_imsg);
		}
		hourworkItem = menu.findItem(R.id.action_hourwork);
		// Refreshing here shows correct icons at once instead of after the next tick.
		updateIcons();		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Action bar actions
		if (id == R.id.action_settings) {
			// Consumed without further action.
			return true;
		} else if (id == R.id.action_mainactivity_icon_internet) {
			try{
				// A ping is sent before the connection state is read; if any of these calls
				// throws, the catch shows the broken-connection dialog, which again asks for the
				// unsent file count.
				AppGlobals.Comm.sendPING();

				if(AppGlobals.Comm.isConnected()){
				ApeAndroid.showDialogOk(getString(R.string.gprs_connection),
						getString(R.string.gprs_connection_ok,AppGlobals.Comm.getConnectedServerAddr(),AppGlobals.Comm.getNumberOfUnsentFiles()),
							this);
				}
				else 
				ApeAndroid.showDialogOk(getString(R.string.gprs_connection),
						getString(R.string.gprs_connection_notok,AppGlobals.Comm.getNumberOfUnsentFiles()),
						this);

				
			}
			
			catch(Exception e3){
				ApeAndroid.showDialogOk(getString(R.string.gprs_connection),
						getString(R.string.gprs_connection_broke,AppGlobals.Comm.getNumberOfUnsentFiles()),
							this);
				}
			return true;
		// Mailbox actions
		} else if (id == R.id.action_mailbox_newmessages) {
			MenuItem item_newMsgAuto = menu.findItem(R.id.action_mailbox_newmessages);
			// The new state is the inverse of the menu check mark, and the mailbox setting is set
			// to match it.
			boolean newValue = !item_newMsgAuto.isChecked();
			Log.d(TAG, "set autoShowNewMessages: " + newValue);
			item_newMsgAuto.setChecked(newValue);
			AppGlobals.Mailbox.setAutoShowNewMessage(newValue);
			if(newValue)
				Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
			
			return true;
		} else if (id == R.id.action_imsg) {
			AppGlobals.Mailbox.showMailbox();
			return true;
		}  else if (id == R.id.action_gps) {
			// This branch has no return, so its result comes from super.onOptionsItemSelected.
			if(ApeLocationService.hasGPSFix) {
				ApeAndroid.showDialogOk(getString(R.string.gps_connection),
						getString(R.string.gps_ok),
							this);
			}
			else {
				ApeAndroid.showDialogOk(getString(R.string.gps_connection),
						getString(R.string.gps_not_ok),
							this);
			}						
		} else if (id == R.id.action_theme) {
			// Nothing to do here, passed on to the superclass
		} else if (id == R.id.action_sessioninfo){
			try{
				ApeAndroid.showDialogOk(getString(R.string.sessioninfo_title),
						getString(R.string.sessioninfo_str,AppGlobals.TDS.isLocationsReady(),AppGlobals.TDS.getLocationsVersion()),
					this);
			} catch(Exception e) {
				log.error("Datainfo show: ",e);
			}
			return true;
		} else if(id == R.id.action_manualsqliteupdate) {
			try {
				log.info("** Manual SQLiteUpdate invoked **");
				
				// Delete local KPN location & product data
				AppGlobals.Database.deleteKPNData();
				// Local data is deleted first, then a full update is requested from a fixed early
				// timestamp so everything since then is fetched again; on failure an error dialog
				// is shown.
				AppGlobals.Comm.GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
				
			} catch(Exception e) {
				log.error("action_manualsqliteupdate", e);
				ApeAndroid.showDialogOk("Virhe","Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", this);
			}
		} else if (id == android.R.id.home) {
			// ActionBar Home button
			finish();
			return true;
		} else if (id == R.id.action_versioninfo){
			// Used when carReady is false; if reading the configuration throws, the error is only
			// logged and no dialog appears.
			String regNum = getString(R.string.productinfo_notreg);
			try{
				if(AppGlobals.Conf.getBoolean("carReady")) {
					regNum = AppGlobals.Conf.getString("carReg");
				}
					ApeAndroid.showDialogOk(getString(R.string.productinfo_title),
							getString(R.string.productinfo_sw)+"Android/WesternAPE\n" +
							getString(R.string.productinfo_version)+ProductInfo.getApeVersion(getApplicationContext())+"\n"+
									getString(R.string.productinfo_car)+regNum,this);				
			} catch(Exception e) {
				log.error("versionInfo",e);
			}
			return true;
		}
		
		else if(id == R.id.action_bluetooth) {
			Intent intentBTSelector = new Intent(getApplicationContext(),BluetoothActivity.class);
			intentBTSelector.putExtra( "BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer) );
			// The chosen device comes back in onActivityResult under ACTIVITYRESULT_BLUETOOTH.
			startActivityForResult(intentBTSelector, ACTIVITYRESULT_BLUETOOTH);
			return true;
		} else if(id == R.id.action_hourwork) {
			// The dialog appears only while hour work is running, showing the stored order info
			// and the start time.
			if(hourWorkPrefs.getBoolean(HOURWORK_RUNNING, false)) {
				ApeAndroid.showDialogOk(getString(R.string.hourwork_work), hourWorkPrefs.getString(HOURWORK_ORDER_INFO,"")+"\nAloitettu " + ApeFormat.dateTimeFormat().format(new Date(hourWorkPrefs.getLong(HOURWORK_STARTTIME, 0))), this);
			}
		}
		// Ids not handled above, and branches without their own return, end up here.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void logOut(View view) {
		Log.d("testi", getLocalClassName() + " logOut");
	}
	@Override
	public void  onResume() {
			// Posted before super.onResume, so the first tick fires about one second after
			// resuming; onPause removes it again.
			bgHandler.postDelayed(bgRunnable, 1000);
			super.onResume();		
			updateIcons();
		// The menu is null until onCreateOptionsMenu has run; a null Mailbox makes this throw, and
		// the exception is ignored.
		if(menu!=null) {
			try {
				MenuItem autoShowNewMessagesItem = menu
						.findItem(R.id.action_mailbox_newmessages);
				autoShowNewMessagesItem.setChecked(AppGlobals.Mailbox
						.isAutoShowNewMessage());
			} catch(Exception e) {
			}
		}
		}
	
		// Update all icons at once: mailbox, hour work, connection and GPS fix.
	protected void updateIcons() {

		// Runs on every tick, on menu creation and on resume; only NullPointerException is caught,
		// so a missing menu item or mailbox is logged instead of crashing the timer.
		try {
			if (mailboxMenuItem!=null && AppGlobals.Mailbox!=null) {
				if(AppGlobals.Mailbox.getNewMessageCount() > 0) {
					mailboxMenuItem.setIcon(getResources().getDrawable(
							R.drawable.new_email_1));
				} else {
					mailboxMenuItem.setIcon(getResources().getDrawable(
							R.drawable.email_1));
				}
			}
			// Updates menu icons 
			if (menu!=null) {
				MenuItem menuItem = menu.findItem(R.id.action_mainactivity_icon_internet);
				MenuItem menuItemGPS = menu.findItem(R.id.action_gps);				
		
			if(hourWorkPrefs.getBoolean(HOURWORK_RUNNING, false)) {
				// Example: started at 10:00:00 and now 11:30:00 gives 5,400,000 ms, divided by
				// 1000f to 5400 seconds, which secondsToHHMM formats.
				hourworkItem.setTitle("Tuntityö " + ApeFormat.secondsToHHMM((new Date().getTime() - hourWorkPrefs.getLong(HOURWORK_STARTTIME, 0)) / 1000f));
			} else {
				// An empty title hides the hour-work label when no work is running.
				hourworkItem.setTitle("");
			}

			//Change internet status icon
				if(AppGlobals.Comm.isConnected())
				menuItem.setIcon(getResources().getDrawable(R.drawable.gprs_green));
				else menuItem.setIcon(getResources().getDrawable(R.drawable.gprs_red));
			
			// GPS status
			if(ApeLocationService.hasGPSFix)
				menuItemGPS.setIcon(getResources().getDrawable(R.drawable.gps_green));
			else menuItemGPS.setIcon(getResources().getDrawable(R.drawable.gps_red));
			
		
			}
		} catch(NullPointerException e) {
			log.error("NPE at updateIcons",e);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		Log.d(TAG,
				"onActivityResult: " + requestCode + " " + resultCode);

		// Result of BT device selection
		if(requestCode==ACTIVITYRESULT_BLUETOOTH) {
			log.info("ACTIVITYRESULT_BLUETOOTH: " + resultCode);

			if( resultCode == RESULT_OK ) {
				// The device address returned by BluetoothActivity; an empty string means the user
				// disabled the printer.
				String address = intent.getStringExtra( "BluetoothActivity.RESULT_DEVICE_ADDRESS" );
				log.debug("Selected BTdev address: " + address);

				// Close if running already
				if (AppGlobals.Printer != null)
					AppGlobals.Printer.close();

				// store address setting
				try {
					// The address is saved even when empty; a save failure is only logged and the
					// service is still created.
					AppGlobals.Conf.put("BT.Printer", address);
					AppGlobals.saveClientConf();
				} catch(Exception e) {
					log.error("Error saving BT address: " + e.getMessage());
				}
				
				// Start BT service, empty address means user disabled printer
				AppGlobals.Printer = new BluetoothService("Printer");
				if( ! address.equals("") ) {
					AppGlobals.Printer.start(address);
					try {
						// A test line is sent right after starting; UnsupportedEncodingException
						// cannot occur here because every Java runtime supports UTF-8.
						AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e1) { } 					
				} else {
					log.debug("BT Printer: user disabled printer.");
				}
			}
		}
	}

	protected void changeRegionDialog() {
		String[] subRegionList = null;
		
		// Sub-region options for the configured region
		try {
			// On any error or an empty option list, the message is toasted and the method returns
			// before building the dialog.
			subRegionList = RegionalManager.getSubRegionOptions(getApplicationContext(), AppGlobals.Conf.getString("region"));
			// An empty list is turned into an exception so it takes the same toast path as a
			// lookup failure.
			if( subRegionList.length == 0 )
				throw new Exception(getString(R.string.unknown_country, AppGlobals.Conf.getString("region")));
		} catch( Exception e ) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		
		final Dialog dlg = new Dialog(this);
		dlg.setTitle("Valitse paikkakunta");
		dlg.setContentView(R.layout.dialog_changeregion);
		Button b = (Button)dlg.findViewById(R.id.changereg_save_button);
		final Spinner spDepa = (Spinner)dlg.findViewById(R.id.companyreg_department);// spinner listing the sub-region names
		final String[] sregions = new String[subRegionList.length];		
		final String[] sregionsNumbers = new String[subRegionList.length];
		
		// Falls back to the first option when no number matches.
		int selectedPositionIdx = 0;
		// Holds the current contractPriceCalcType as text, defaulting to "0", used to preselect
		// the matching option.
		String sCountryCode =  AppGlobals.Conf.optString("contractPriceCalcType","0");
		
		try {
			TextView txtPricelist = (TextView)dlg.findViewById(R.id.changereg_pricelist);
			
			// A failure reading the price list description is only printed; the dialog is still
			// shown.
			txtPricelist.setText(PriceCalculator.getInstance().PriceList().DescriptionField());
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// Each option is "<number> <name>"
		for(int i = 0;i<subRegionList.length;i++) {
			Log.d("CompanyReg","processing " + subRegionList[i]);
			// Split at the first space only. For example, "12 New Town" gives number "12" and
			// name "New Town".
			String[] sregRow = subRegionList[i].split(" ", 2);
			sregionsNumbers[i] = sregRow[0];
			// Each option must contain a space; without one the split returns a single element and
			// this index is out of bounds.
			sregions[i] = sregRow[1];
			// If several options share the number, the last one is preselected.
			if( sregionsNumbers[i].equals(sCountryCode) )
				selectedPositionIdx = i;
		}

		ArrayAdapter<String> subRegionArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sregions);  
		subRegionArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		spDepa.setAdapter(subRegionArrayAdapter);
		spDepa.setSelection(selectedPositionIdx);
		
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				try {
					int selIdx = spDepa.getSelectedItemPosition();
					// A non-numeric option number throws NumberFormatException, which is logged,
					// and the dialog is still dismissed.
					int pricing = Integer.parseInt(sregionsNumbers[selIdx]);
					AppGlobals.Conf.put("contractPriceCalcType", pricing);			
					
					// Returns the region name shown in the confirmation dialog.
					String selRegion = RegionalManager.getInstance().setRegion(AppGlobals.Conf.getString("region"), pricing);					
					
					// Configuration is saved only after the region has been set, so a failure in
					// setRegion leaves the stored value unsaved.
					AppGlobals.saveClientConf();
					
					// Force price calculator to update pricing model
					PriceCalculator.getInstance().ChangePriceCalcType(pricing);
					
					// Notify region has been changed
					ApeAndroid.showDialogOk(getString(R.string.regional_changed_title), getString(R.string.regional_changed_to,selRegion), BaseActivity.this);
					
				} catch(Exception e) {
					log.error("ChangeRegion",e);
				}
				// Dismissed whether or not the change succeeded.
				dlg.dismiss();
			
			}
		});
			
		dlg.show();

	}

	protected void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
		// Uses the view's window token, so the view must be attached to a window.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);  
	}

	/*************************
	 * ORDER ACCEPT METHODS
	 * 
	 * With auto accept the order is just added to db and reply sent
	 * to server, otherwise the accept screen is shown.
	 * ***********************/
	
	public void showOrderAccept(final OrderRow row, boolean autoAccept) {
		// Set before any server call so isInAcceptProcess reports true for the whole flow.
		acceptProcess = true;
		// Status "W" is sent first in both paths; "A" follows on acceptance and "Z" on decline.
		AppGlobals.Comm.updateOrderStatus(String.valueOf(row.getRoworderid()), "W", "");
		if(autoAccept){
			
			// Auto accept saves and reports "A" straight away without showing a dialog.
			new OrderManager(BaseActivity.this).saveOrderToDB(row);
			AppGlobals.Comm.updateOrderStatus(String.valueOf(row.getRoworderid()), "A", "");
			acceptProcess = false;
		} else
		
		try {
			Log.wtf("testiii", "order: "+ row.toString());
			Log.wtf("testiii", "order: "+ row.getRowProducts().toString());
			final OrderManager orderManager = new OrderManager(BaseActivity.this);

			log.debug("Showing order: " + row.toString());

			final Dialog dialog = new Dialog(BaseActivity.this,R.style.AppTheme);
			dialog.setContentView(R.layout.dialog_orderaccept);
			// Not cancelable, so only the two buttons close it, and each of them resets
			// acceptProcess.
			dialog.setCancelable(false);
			dialog.setTitle(getString(R.string.new_order));
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			Button acceptButton = (Button) dialog.findViewById(R.id.button_accept);
			Button declineButton = (Button) dialog.findViewById(R.id.button_decline);

			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// send ID as string
					orderManager.saveOrderToDB(row);
					AppGlobals.Comm.updateOrderStatus(String.valueOf(row.getRoworderid()), "A", "");
					dialog.dismiss();
					acceptProcess = false;
				}
			});

			declineButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Send declined status code to server
					AppGlobals.Comm.updateOrderStatus(String.valueOf(row.getRoworderid()), "Z", "");
					dialog.dismiss();
					acceptProcess = false;
				}
			});
			((TextView)dialog.findViewById(R.id.orderaccept_time)).setText(ApeFormat.dateTimeFormat().format(row.getRowDeliveryTime()));

		((TextView)dialog.findViewById(R.id.orderaccept_customer)).setText(row.getRowcustomername());
		((TextView)dialog.findViewById(R.id.orderaccept_worksite)).setText(row.getRowworksitename());
		((TextView)dialog.findViewById(R.id.orderchild_target)).setText(row.getRowdeliveryaddress() + "\n"+ row.getRowdeliveryaddress2());		
		fillProductInsertTableNewOrder((LinearLayout)dialog.findViewById(R.id.Product_insert_new_order),row.getRowProducts());
		// Uses the first product's pile id, so an empty product list throws here; the catch below
		// resets acceptProcess and the dialog is never shown.
		Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[] {row.getRowProducts().get(0).getOrderPileId()});

		cursor.moveToFirst();
		if(cursor.getCount() > 0) {
			cursor.getString(cursor.getColumnIndex("KasaNimi"));
		}
		cursor.close();
		// Adding infoText here as it is separate database field
		((TextView)dialog.findViewById(R.id.orderaccept_comment)).setText(row.getRowinfo());
		// Shown only after every field has been filled.
		dialog.show();

	} catch (Exception e) {
		log.error("showCargobookAccept", e);
		// Resetting here keeps a failed setup from leaving acceptProcess true, although status "W"
		// has already been sent.
		acceptProcess = false;
	}
		
	}
	
	/**
	 * Returns a boxed Boolean that is never null.
	 */
	public Boolean isInAcceptProcess(){
		if(acceptProcess){
			return true;
		}
		return false;
	}

	//Shows popup with product information 
	public void showProductInsert(final ArrayList<OrderProduct> rowProducts) {
		Log.wtf("hey", rowProducts.toString());
		try {
			// Cancelable, so the back button closes it as well as the accept button.
			final Dialog dialog = new Dialog(BaseActivity.this);
			dialog.setContentView(R.layout.dialog_add_product);
			dialog.setCancelable(true);
			dialog.setTitle("Toutteita Lisätty Tilaukseen");
			
			LinearLayout itemsContainer = (LinearLayout)dialog.findViewById(R.id.Product_insert_layout);
			fillProductInsertTable(itemsContainer, rowProducts);
			
			((Button)dialog.findViewById(R.id.button_accept)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.show();

		} catch (Exception e) {
		// Any setup error is logged at info level and no dialog appears.
		log.info(e);
		}		
	}
	
	/**
	 * Inflates one labelled row per product into listContainer; an empty list adds nothing.
	 */
	private void fillProductInsertTable(LinearLayout listContainer, ArrayList<OrderProduct> orderProducts){
		for(final OrderProduct item : orderProducts){

			LinearLayout itemLayout = (LinearLayout)View.inflate(BaseActivity.this, R.layout.product_insert_listview, null);
			TextView headerText = (TextView)itemLayout.findViewById(R.id.Product_header_list);
			TextView productName = (TextView)itemLayout.findViewById(R.id.Product_name);
			TextView productAmount = (TextView)itemLayout.findViewById(R.id.Product_amount);
			TextView plocation = (TextView)itemLayout.findViewById(R.id.product_orderTakingArea);
			headerText.setText("Tilausnumero : " + item.getOrderKey());
			productName.setText("Toutenimi : " + item.getOrderProductName());
			productAmount.setText("Tilattu määrä : " + item.getOrderAmount()+ " " + item.getOrderUnit());
			plocation.setText("Nouto : " + item.getOrderTakingArea());
			listContainer.addView(itemLayout);
		}
	}
	
	/**
	 * Same as fillProductInsertTable but without the header and with bare values, for the order
	 * accept dialog.
	 */
	private void fillProductInsertTableNewOrder(LinearLayout listContainer, ArrayList<OrderProduct> orderProducts){
		for(final OrderProduct item : orderProducts){

			LinearLayout itemLayout = (LinearLayout)View.inflate(BaseActivity.this, R.layout.product_insert_new_order, null);
			TextView productName = (TextView)itemLayout.findViewById(R.id.Product_name);
			TextView productAmount = (TextView)itemLayout.findViewById(R.id.Product_amount);
			TextView plocation = (TextView)itemLayout.findViewById(R.id.product_orderTakingArea);
			productName.setText(item.getOrderProductName());
			productAmount.setText(item.getOrderAmount()+ " " + item.getOrderUnit());
			plocation.setText(item.getOrderTakingArea());
			listContainer.addView(itemLayout);
		}
	}

	private void setCountsToButtonTexts(){
		// Counts are filtered by the session's car registration number, and the buttons are looked
		// up in this activity's own content view.
		Cursor cursor = AppGlobals.Database.getDatabase()
				.rawQuery("SELECT COUNT(*) FROM kpn_saved_cargobooks WHERE state=0 AND car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
		cursor.moveToFirst();
		try{
			// COUNT(*) always returns one row; a count of 0 shows the plain title, otherwise for
			// example 3 appends " (3)".
			if(cursor.getInt(0) > 0)
			((Button)findViewById(R.id.main_cargobooks)).setText(getString(R.string.title_activity_kpn_cargobooks)+" ("+cursor.getInt(0)+")");
			else 
				((Button)findViewById(R.id.main_cargobooks)).setText(getString(R.string.title_activity_kpn_cargobooks));
			cursor = AppGlobals.Database.getDatabase()
					.rawQuery("SELECT COUNT(*) FROM orders WHERE order_closed=0 AND order_car_reg=?", new String[]{AppGlobals.Comm.getSessionInfo().CarRegNumber});
			cursor.moveToFirst();
			if(cursor.getInt(0) > 0)
			((Button)findViewById(R.id.main_orderlist)).setText(getString(R.string.orders)+" ("+cursor.getInt(0)+")");
			else
			((Button)findViewById(R.id.main_orderlist)).setText(getString(R.string.orders));
		} catch(Exception e){};
		cursor.close();	
	}
		
}
