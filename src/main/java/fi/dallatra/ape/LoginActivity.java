/*
 * Drives the login screen, which first sends the user to company registration until a registration
 * flag is stored and then holds all further setup until three runtime permissions are granted.
 * Once the permissions hold, it initializes shared globals, stores a device identifier in the
 * client configuration and wires the login and car-identification buttons. A login passes user and
 * car credentials to the shared communication object and waits for a one-shot connection callback.
 * On success that callback builds the travel/payment id manager, sets price calculator parameters
 * and opens the main activity, whose return means logout. Menu actions cover version info, factory
 * reset, an offline toggle, theme, printer pairing and a store link, and onResume runs an update
 * check.
 */
package fi.dallatra.ape;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IConnectionHandler;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.registration.CompanyRegistration;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends Activity {

	private Logger log;
	private SharedPreferences prefs;
	/**
	 * Shared by the checkbox listener, login, onDestroy and the factory reset; every change is
	 * followed by commit().
	 */
	SharedPreferences.Editor editor;
	private CheckBox rememberMe;
	/**
	 * Activity-level lock against starting a second login; set in OnLoginClick and cleared by the
	 * connection callback or by cancelling the progress dialog.
	 */
	private boolean loginInProgress;
	private static final String TAG = "LoginActivity";
	/**
	 * Request code checked in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_ALL = 1;

    /**
     * All three must be granted; hasPermissions fails on the first entry that is not granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A launcher start that lands on a task this activity is not the root of finishes at once,
		// so a second login screen is not stacked on the running task.
		if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
		    finish();
		    return;
		}

		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_login);

        // The empty-database button is always hidden on this screen.
        Button btn = (Button) findViewById(R.id.login_empty_database);
        btn.setVisibility(View.GONE);

		rememberMe = (CheckBox) findViewById(R.id.login_remember_me);

		log = Logger.getLogger(TAG);
		try {
			setTitle("v"+ProductInfo.getApeVersionName(getApplicationContext()));
			
			log.debug("LoginActivity onCreate");
						
			//default settings
	        prefs = getSharedPreferences("", MODE_PRIVATE);
	        // The checkbox is restored before its listener is attached, so restoring the saved
	        // state does not trigger a write.
	        editor = prefs.edit();
	        rememberMe.setChecked(prefs.getBoolean("rememberMe", false));
	        rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
	        	
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					// The new state is saved with commit() right away, so it persists even if
					// login never happens.
					if (isChecked) {
						editor.putBoolean("rememberMe", true);
					} else {
						editor.putBoolean("rememberMe", false);
					}
					editor.commit();
				}
	        });
	        // Until a company is registered, login is skipped: registration opens and this
	        // activity finishes, and the return also skips the permission prompt and setup below.
	        if (!prefs.getBoolean("companyRegistered", false)) {
	    		startActivity(new Intent(getApplicationContext(),CompanyRegistration.class));
	    		finish();
	    		return;
	        }
		} catch (Exception e) {
			// Failures here are only logged and execution goes on to the permission check, which
			// is why onResume and onDestroy check prefs and editor for null.
			log.error("LoginActivity onCreate", e);
		}

        // When any permission is missing, an explanation dialog comes first and only its button
        // makes the system request; the answer arrives in onRequestPermissionsResult.
        if (!hasPermissions(this, PERMISSIONS)){
            ApeAndroid.showDialogOk(getString(R.string.permissions_title),
                    getString(R.string.permissions_message),LoginActivity.this, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);
                        }
                    });
        }
        else {
            permsOK_Continue();
        }
		
	}

    /**
     * Helper method to check that all the given runtime permissions have been granted.
     * User can deny these permissions at any time through Android Settings.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or array, this returns true without checking, since
        // older platforms grant permissions at install time; otherwise one denied entry out of
        // three is enough to return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reached only once every permission is granted, from onCreate or from the permission result;
     * permsOK lets onResume start the version check. Logging and globals are set up before
     * anything reads AppGlobals.Conf.
     */
    private void permsOK_Continue() {
        permsOK = true;

        ConfigureLog4J.configure();
        AppGlobals.initialize(getApplicationContext());

        // The car registration is shown as a button label; optString avoids an exception when the
        // key is absent.
        Button carRegBtn = (Button) findViewById(R.id.editTextCarReg);
        carRegBtn.setText(AppGlobals.Conf.optString("carReg"));

        //store the device id in the client conf
        String deviceID=ProductInfo.getDeviceIMEI(getApplicationContext());
        log.info("DEVICE IMEI: "+deviceID);
        // When no IMEI can be read, a unique device id is used instead, so tmcpIMEI always gets a
        // value from one of the two sources.
        if (deviceID==null) {
            deviceID=ProductInfo.getUniqueDeviceId(getContentResolver());
            log.warn("DEVICE IMEI COULDN'T LOAD, TRYING UNIQUEID: "+deviceID);
        }
        // The identifier and a fixed port are written and saved on each pass; a failure is only
        // printed and the buttons are still wired.
        try {
            AppGlobals.Conf.put("tmcpIMEI",deviceID);
            AppGlobals.Conf.put("tmcpPort",6666);
            AppGlobals.saveClientConf();
            // confForLog drops carPIN before the configuration reaches the log.
            log.debug("conf from CompanyRegistration: "+confForLog());
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // These listeners replace the re-prompt listeners set by permsNotOK when the permissions
        // are granted later.
        Button btnLoginOK = (Button) findViewById(R.id.btnLoginOK);
        btnLoginOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                OnLoginClick(v);
            }
        });
        Button carIdentification = (Button) findViewById(R.id.editTextCarReg);
        carIdentification.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                OnCarRegClick(v);
            }
        });
    }

    /** User responded to the runtime permission prompt **/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case (PERMISSION_ALL): {
                // An empty result array means the request ended without an answer, so it is
                // treated like a denial.
                if (grantResults.length > 0) {
                    // The count is only logged; the decision re-checks every permission. For
                    // example, 2 of 3 granted logs "2 out of 3", hasPermissions returns false, and
                    // permsNotOK runs.
                    int grantedCount=0;
                    for (int i=0;i<grantResults.length;i++)
                        if (grantResults[i]==PackageManager.PERMISSION_GRANTED) grantedCount++;
                    log.debug("User granted "+grantedCount+" permissions out of "+grantResults.length);
                    if (hasPermissions(this,PERMISSIONS))
                        permsOK_Continue();
                    else
                        /**
                         * We have to prevent user from using this app, because we need all the
                         * permissions to function properly.
                         **/
                        permsNotOK();
                }
                else {
                    log.debug("User denied some permission. Can't continue.");
                    permsNotOK();
                }
            }
        }
    }

    /**
     * The activity is not closed; both buttons instead reopen the explanation and repeat the
     * request, so login cannot be reached until every permission is granted.
     */
    private void permsNotOK() {
        Button btnLoginOK = (Button) findViewById(R.id.btnLoginOK);
        btnLoginOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ApeAndroid.showDialogOk(getString(R.string.permissions_title),
                        getString(R.string.permissions_message),LoginActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);
                            }
                        });
            }
        });
        Button carIdentification = (Button) findViewById(R.id.editTextCarReg);
        carIdentification.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                ApeAndroid.showDialogOk(getString(R.string.permissions_title),
                        getString(R.string.permissions_message),LoginActivity.this, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(LoginActivity.this, PERMISSIONS, PERMISSION_ALL);
                            }
                        });
            }
        });
    }

	/**
	 * Requires a registered car: getBoolean and getString throw JSONException when a key is
	 * missing, which is logged and ends the attempt.
	 */
	public void OnLoginClick(View view) {
        String carReg, carPin;
        try {
            if (!AppGlobals.Conf.getBoolean("carReady")) {
                Toast.makeText(getApplicationContext(), R.string.login_carnotregistered, Toast.LENGTH_LONG).show();
                return;
            }
            carReg = AppGlobals.Conf.getString("carReg");
            carPin = AppGlobals.Conf.getString("carPIN");
        } catch (JSONException e2) {
            log.error("config.json", e2);
            return;
        }
		final String userId = ((EditText) findViewById(R.id.editTextUserId)).getText().toString();		
		final String userPin = ((EditText) findViewById(R.id.editTextUserPIN)).getText().toString();
		// Both fields must be non-blank after trimming; otherwise only a toast is shown.
		if (!(userId.trim().isEmpty()) && !userPin.trim().isEmpty()) {
			
			//activity level lock.
			if (loginInProgress) {
				log.warn("login in progress already!!");
				return;
			}
			// Set before any asynchronous work starts; both the cancel path and the connection
			// callback reset it so the user can retry.
			loginInProgress=true;
			
	        final ProgressDialog progress = new ProgressDialog (this);
	        progress.setMessage(getString(R.string.login_pleasewait));
	        // Back cancels the dialog: the handler is detached first so a late event cannot reach
	        // this screen, the lock is released and the session is stopped with zero kilometres.
	        progress.setCancelable(true);
	        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					log.warn("Login CANCELED with backbutton");
					AppGlobals.Comm.setConnHandler(null);
					loginInProgress=false;
					AppGlobals.Comm.stop(0);
				}
			});
	        progress.show();
	        
			log.info("Sisäänkirjautuminen tunnuksella: " + userId);
			editor.commit();

			// One-shot handler: it detaches itself and releases the lock on the first event,
			// success or failure.
			AppGlobals.Comm.setConnHandler(new IConnectionHandler() {
				
				@Override
				public void connectionEvent(final boolean success, final String errorMsg) {
					AppGlobals.Comm.setConnHandler(null);
					loginInProgress=false;
					// Dismissing the dialog, showing dialogs and starting activities are posted to
					// the UI thread, whatever thread delivers the event.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							log.debug("connectionEvent: "+errorMsg);
							progress.dismiss();						
							
							if (success) {								
								ApeComm.SessionInfo si = AppGlobals.Comm.getSessionInfo();
								// Reset so that logout reports only the kilometres the main
								// activity records during this session.
								si.logOutKilometers = 0;								
								 Context appcontext = getApplicationContext();
							     // Ids continue from the server's base plus the files found at
							     // startup; a TravelBaseID of 100 with 3 travel files gives 103.
							     int lastTravelId = si.TravelBaseID+AppGlobals.AFS.getNumOfTravelFilesAtStartup();
							     int lastPaymentId = si.ReceiptBaseID+AppGlobals.AFS.getNumOfPaymentFilesAtStartup();
							     AppGlobals.TPM = new TravelPaymentManager(appcontext, si.CarId, lastTravelId, lastPaymentId, si.YID);
							     
							     // A failure setting price parameters is logged, but the login
							     // still proceeds.
							     try {
							    	 PriceCalculator.getInstance().SetParameters(si.MinimumCargoWeight, si.AxleCount, si.MinimumCargoWeightKasetti, si.MaxFrontWeight, si.MaxRearWeight);							    	 
							    	 PriceCalculator.getInstance().SetMurskeAlennus(si.MurskeAlePros);
							    	 
							    	 log.debug("PCalc parameters set: "+PriceCalculator.getInstance());
							     } catch (Exception e) {
							    	 log.error("Error setting pricecalc params", e);
							     }																
								// Started for a result so that its return reaches onActivityResult
								// with ACTIVITYRESULT_LOGOUT and ends the session.
								Intent intent = new Intent(appcontext, KPNMainActivity.class); //always use KPN
								//special case, use result to tell the Login from KPNMainActivity that we need to logout from APE
								startActivityForResult(intent, ACTIVITYRESULT_LOGOUT);
								log.info("MainActivity started. IDS: "+AppGlobals.TPM.nextTravelId().FullId
										+" "+AppGlobals.TPM.nextPaymentId().FullId);
							} else {								
								// Known error keys map to localized strings; any other key keeps
								// this default text.
								String errorText = "Tuntematon virhe";
								if (errorMsg.equals("apecomm_unknownhost"))
									errorText =getString(R.string.apecomm_unknownhost);
								else if (errorMsg.equals("apecomm_socketerr"))
									errorText =getString(R.string.apecomm_socketerr);
								else if (errorMsg.equals("apecomm_unknown"))
									errorText =getString(R.string.apecomm_unknown);
								else if (errorMsg.equals("apecomm_conntimeout"))
									errorText =getString(R.string.apecomm_conntimeout);	
								else if (errorMsg.equals("apecomm_auth"))
									errorText =getString(R.string.apecomm_auth);		
								
								log.error("CONNECTION FAILED. reason: "+errorMsg);
								ApeAndroid.showDialogOk("Virhe sisäänkirjautumisessa", errorText, LoginActivity.this);
								// The failed session is stopped so that a new attempt starts from
								// a clean state.
								AppGlobals.Comm.stop(0);
							}
						}
					});
				}
			});
			AppGlobals.TDS.start();	        
			// Car credentials come from the configuration and the device identifier comes from the
			// value stored in permsOK_Continue.
			AppGlobals.Comm.start(userId, carReg, carPin, 0, userPin, AppGlobals.Conf.optString("tmcpIMEI"));
			// Credentials are saved only when rememberMe is checked; otherwise they are
			// overwritten with empty strings so onResume has nothing to fill in.
			if (rememberMe.isChecked()) {
		        editor.putString("defaultUserId", userId);
		        editor.putString("defaultUserPIN", userPin);
		        editor.commit();
			} else {
				editor.putString("defaultUserId", "");
		        editor.putString("defaultUserPIN", "");
		        editor.commit();
			}
			
		} else {
            Toast.makeText(getApplicationContext(), "Täytä kaikki kohdat", Toast.LENGTH_SHORT).show();		     
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// editor is null when onCreate finished early or failed before loading prefs; rememberMe
		// is always set before editor is.
		if (editor!=null) {
			//Jos rememberMe ei pois halutaan, pyyhitään sen peruna käyttäjän nimi ja salasana olemtussa oletuksissa
			if (!rememberMe.isChecked()) {
				editor.putString("defaultUserId", "");
				editor.putString("defaultUserPIN", "");
				editor.commit();
			}
		}
	}

	/**
	 * Request codes that tell onActivityResult which child activity returned.
	 */
	static final int ACTIVITYRESULT_LOGOUT=1;
	static final int ACTIVITYRESULT_BLUETOOTH=2;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked here: any return from the main activity stops the session
		// with its recorded kilometres, clears the fields and drops the mailbox.
		if (requestCode == ACTIVITYRESULT_LOGOUT) {
			//LOGOUT REQUEST!!
			log.info("Logout from APE");
			AppGlobals.Comm.stop(AppGlobals.Comm.getSessionInfo().logOutKilometers);
			//Palataan sisäänkirjautumisikkunaan				
			((EditText) findViewById(R.id.editTextUserPIN)).setText("");
			((EditText) findViewById(R.id.editTextUserId)).setText("");	
			AppGlobals.Mailbox = null;			
		} else if (requestCode == ACTIVITYRESULT_BLUETOOTH) { 		    
		    log.info("ACTIVITYRESULT_BLUETOOTH: "+resultCode);
		    // Only a confirmed pick is handled; the old printer is closed before being replaced,
		    // and the address is saved even when empty.
		    if (resultCode == Activity.RESULT_OK) {
		    	String btAddr = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");
		    	log.debug("Selected BTdev address: "+btAddr);
                if (AppGlobals.Printer!=null) AppGlobals.Printer.close();
                //save to client.conf, for later use
                try {
                    AppGlobals.Conf.put("BT.Printer",btAddr);
                    AppGlobals.saveClientConf();
                } catch (Exception e) {
                    log.error("Error saving BT address: "+e.getMessage());
                }

                AppGlobals.Printer = new BluetoothService("Printer");
		    	// An empty address means printing was turned off: a service is created but never
		    	// started.
		    	if (!btAddr.equals("")) {
	                AppGlobals.Printer.start(btAddr);
	                try {
	                	// A test line confirms the connection; UTF-8 is always supported, so the
	                	// catch never runs in practice.
	                	AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
	                } catch (UnsupportedEncodingException e) {
	                }
	            } else {
	            	//user disabled printer
	            	log.debug("BT Printer: user disabled printer.");
	            }
		    }
		} 
	}
	
	/**
	 * Tears down the shared globals before closing, so they must be initialized again on the next
	 * start.
	 */
	public void OnCloseClick(View view) {
		log.info("*** APE app suljettu ***");
		AppGlobals.deinitialize();
		finish();
	}
	
	private Menu menu; //Toolbar
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.menu_login2, menu);
	     // Kept so the offline toggle can find and update its own menu item.
	     this.menu = menu;
	     return true;
	 }
	
	 /**
	  * Toggled only from the menu and starts false on each new activity instance.
	  */
	 private boolean allowOfflineLogins = false;
	 /**
	  * Set by permsOK_Continue and read by onResume to start the version check.
	  */
	 private boolean permsOK=false;
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle action bar item clicks here.
	     int id = item.getItemId();
	
	     //noinspection SimplifiableIfStatement
	     if (id == R.id.action_versioninfo) {
         	String carReg = getString(R.string.productinfo_notreg);
         	try {
         		// optBoolean gives false when the key is missing, so an unregistered car shows the
         		// not-registered text.
         		if (AppGlobals.Conf.optBoolean("carReady")) {
         			carReg = AppGlobals.Conf.getString("carReg");
         		}
         		ApeAndroid.showDialogOk(getString(R.string.productinfo_title), getString(R.string.productinfo_sw)+"Android/WesternAPE\n"+getString(R.string.productinfo_version)+ProductInfo.getApeVersion(getApplicationContext())+"\n"+getString(R.string.productinfo_car)+carReg, this);			         		 
	         } catch (Exception e) {
	         	log.error("versionInfo", e);
	         }
	         return true;
	     } else if (id == R.id.action_login_deleteclientconf) {
	    	 ApeAndroid.showDialog2Input("Palauta tehdasasetukset", "Oletko aivan varma, että haluat palauttaa tehdasasetukset?", this, new DialogInterface.OnClickListener() {					
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				log.error("RESET TO FACTORY DEFAULTS");
	    				// The reset runs only from the dialog's listener, not on the path that
	    				// returns from this method.
	    				deleteAllFiles();
	    			}	    				    			
	         });
	    	 log.debug("return from action_login_deleteclientconf dialog");
	    	 return true;
	 	} else if (id == R.id.action_login_allowoffline) {
	 		MenuItem offlineItem = menu.findItem(R.id.action_login_allowoffline);
	 		// The menu does not toggle checkable items by itself, so the state is flipped and
	 		// written back here.
	 		if (!offlineItem.isChecked()) allowOfflineLogins = true;
	 		else allowOfflineLogins = false;

	 		offlineItem.setChecked(allowOfflineLogins);
	 		log.info("Offline-logins allowed: "+allowOfflineLogins);
	 		return true;
	 	} else if (id == R.id.action_theme) {
            ApeUtil.changeTheme(this);
            return true;
		} else if (id == R.id.action_bluetooth) {
	        	Intent i = new Intent(getApplicationContext(), BluetoothActivity.class);
	        	// The extra tells the picker what the device is for; the choice comes back under
	        	// ACTIVITYRESULT_BLUETOOTH.
	        	i.putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE",getString(R.string.bluetooth_device_purpose_printer));
		 		startActivityForResult(i, ACTIVITYRESULT_BLUETOOTH);
			return true;
		} else if (id == R.id.action_googleplay) {
			googlePlay();
			return true;
		}

	     return super.onOptionsItemSelected(item);
	 }
	
	public void OnCarRegClick(View view) {
        // The dialog opens with the current registration from the button label and an empty PIN.
        CarRegPinFragment regPinDialog = CarRegPinFragment.newInstance(((Button) findViewById(R.id.editTextCarReg)).getText().toString(), "");
        regPinDialog.setListener(new CarRegPinFragment.OnFragmentInteractionListener() {			
			@Override
			public void onFragmentInteraction(String carReg, String carPin) {
				log.info("CAR IDENTIFICATION CHANGE: "+carReg);
				// A blank registration or PIN stops here, so no request is sent.
				if (carReg.length()==0 || carPin.length()==0) {
					Toast.makeText(getApplicationContext(), R.string.companyreg_error_pleasefill, Toast.LENGTH_LONG).show();
					return;
				}
				Button carIdentification = (Button) findViewById(R.id.editTextCarReg);
		        carIdentification.setText(carReg);
				// The label is updated before the server confirms; the configuration changes only
				// when the reply reports success.
				registrationInfoSet(carReg, carPin, AppGlobals.Conf.optString("tmcpIMEI"));
			}
		});
        regPinDialog.show(getFragmentManager(),"login_carRegPin_dialog");
    }
	
	public void registrationInfoSet(String carReg, String carPin, String IMEI) {
		log.info("IMEI: "+IMEI);
		
    	
		AppGlobals.Comm.sendACAR(carReg, carPin, IMEI, new IApeCommHandler() {
							
			@Override
			public void handleTmcp(final String msgId, final String[] allParams) {
				log.info("ACARREP received to LoginActivity!!");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {						
						// A null message id means the request got no reply and is shown as a
						// connection error.
						if (msgId==null) {
							ApeAndroid.showDialogOk(getString(R.string.login_reg_connerror_title), 
									getString(R.string.login_reg_connerror), LoginActivity.this);
						} else if (msgId.equals("ACARREP")) {
							// A status of "1" means success, with PIN, id, registration and YID at
							// positions 2 to 5; "0" means refused, and any other value shows
							// nothing.
							if (allParams[1].equals("1")) {
								try {
									String carPIN = allParams[2];
									String carID = allParams[3];
									String carReg2 = allParams[4];
									String YID = allParams[5];
									AppGlobals.Conf.put("carPIN",carPIN);
									AppGlobals.Conf.put("carId", carID);
									AppGlobals.Conf.put("carReg", carReg2);
									AppGlobals.Conf.put("YID", YID);

									// carReady is set last, after the other values, and is what
									// OnLoginClick checks before it allows a login.
									AppGlobals.Conf.put("carReady", true);
									
									log.debug("NEW REG CONF: "+confForLog());
									AppGlobals.saveClientConf();									
									log.info("New client.conf saved");
									ApeAndroid.showDialogOk(getString(R.string.login_reg_success_title), 
											getString(R.string.login_reg_success), LoginActivity.this);
								} catch (Exception e) {
									log.error("ACARREP handler",e);
									ApeAndroid.showDialogOk(getString(R.string.login_reg_failed_title),
											getString(R.string.login_reg_failed_unknownerror)+e.getMessage(), LoginActivity.this);
								}
							} else if (allParams[1].equals("0")) {
								ApeAndroid.showDialogOk(getString(R.string.login_reg_failed_title), 
										getString(R.string.login_reg_failed), LoginActivity.this);
							}
						}
					}
					
				});
			}
		});
	}
	
	/**
	 * Parsing the string form builds a separate object, so removing carPIN leaves the live
	 * configuration untouched; the output is indented by one space.
	 */
	private String confForLog() throws JSONException {
		JSONObject copy = new JSONObject(AppGlobals.Conf.toString());
		copy.remove("carPIN");
		return copy.toString(1);
	}

	/**
	 * Factory reset: deletes every private file, reloads the default configuration from the raw
	 * resource, clears both preference stores, empties and closes the database and inflates the
	 * layout again.
	 */
	public void deleteAllFiles() {
		try {
			String[] files = fileList();
			
			for (int i=0;i<files.length;i++) {
				log.debug("Del: "+files[i]);
				deleteFile(files[i]);
			}			
			//client.conf included in apk only, use default conf
			InputStream client = getResources().openRawResource(R.raw.client);
			String clientConfStr = ApeUtil.streamReadToEnd(client);
			client.close();
			// The configuration is reloaded after the deletes, so the global stops referring to
			// values from the deleted files.
			AppGlobals.Conf = (JSONObject)new JSONTokener(clientConfStr).nextValue();
			//clear ui storage memory
			editor.clear();
			editor.commit();
			AppGlobals.prefsEditor.clear();
			AppGlobals.prefsEditor.commit();
			
			//clear database
			AppGlobals.Database.emptyDatabase();
			AppGlobals.Database.finalCloseDatabase();
			
			setContentView(R.layout.activity_login);
			
			ApeAndroid.showDialogOk("Palauta tehdasasetukset", "Tehdasasetukset palautettu onnistuneesti. Sammuta ja käynnistä sovellus uudelleen tarvittaessa.", this);
		} catch (Exception e) {
			log.error("FactoryReset failed", e);
			ApeAndroid.showDialogOk("Palauta tehdasasetukset", "Tietojen poistaminen epäonnistui! Poista sovellus laitteesi sovellusten poistotoiminnon (uninstall) kautta ja tarvittaessa asenna uudelleen.", this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// prefs is null when onCreate failed before loading it; the fields are refilled from
		// stored defaults, which are emptied when rememberMe is off.
		if (prefs!=null) {
			rememberMe.setChecked(prefs.getBoolean("rememberMe", false));
			((EditText) findViewById(R.id.editTextUserId)).setText(prefs.getString("defaultUserId", ""));
			((EditText) findViewById(R.id.editTextUserPIN)).setText(prefs.getString("defaultUserPIN", ""));
		}
        // Runs on every resume, but only after permissions are granted and globals set up.
        if (permsOK) {
            getVersionNumber();
        }
	}

	private void googlePlay() {
		try {
			// The market link is tried first; if no app can open it, the web address is used.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + "com.example.orderapp")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/" + "com.example.orderapp")));
		}
	}

	private void getVersionNumber() {
		VolleyRequests.getVersionNumber(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {
				try {
					// The server's first entry is compared as an integer; server 42 against
					// installed 40 shows the dialog, an equal or lower version does not, and a
					// missing field reads as 0.
					int version = result.getJSONObject(0).optInt("current_version");
					int apeVersion = ProductInfo.getApeVersion(LoginActivity.this);
					log.info("Current version number from server: " + version);
					log.info("Ohjelmiston versionumero: " + apeVersion);
					if (version > apeVersion ) {
						showUpdateDialog(String.valueOf(apeVersion),String.valueOf(version),result.getJSONObject(0).optString("download_url"),result.getJSONObject(0).optString("download_url_play"));
					}
				} catch (Exception e) {
					log.error("Error retrieving version number: " + e);
				}
			}

			@Override
			public void onError(VolleyError error) {
				log.error("Error retrieving version number: " + error);
			}
		}, this);
	}

	private void showUpdateDialog(String currentVersion, String newVersion, final String downloadUrl, final String downloadUrlPlay) {
		log.info("Show version update dialog");
		ApeAndroid.showDialog2Input(getString(R.string.new_version_available_title), getString(R.string.new_version_available_message,currentVersion,newVersion), this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The store link is tried first, and the direct download address is used when
					// no app can open it.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrlPlay)));
				} catch (ActivityNotFoundException anfe) {
					log.info("Google Play not found!");
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
				}
			}
		});
	}

}
