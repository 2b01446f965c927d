/*
 * Holds the app's shared objects in static fields and builds them in initialize, in this order:
 * database, crash-logging handler, client.conf merged with bundled defaults, region and price
 * list, server communication, optional Bluetooth printer, and TDS. The later steps read Conf, so
 * when configuration loading fails they fail inside their own try blocks and are logged instead of
 * stopping startup. initializeDoneHandle marks a finished run; deinitialize and forceReinitialize
 * clear it so the next initialize runs in full.
 */
package fi.dallatra.ape;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import fi.dallatra.ape.afs.ApeFS;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.tds.TDS;
import fi.dallatra.ape.util.ApeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;

public class AppGlobals extends Application {
	public static DatabaseHandler Database;
	public static TDS TDS;
	public static JSONObject Conf = null;
	public static SharedPreferences appPrefs;
	public static SharedPreferences.Editor prefsEditor;
	private static Thread.UncaughtExceptionHandler androidDefaultUEH;
	public static final String PREFS_NAME = "appPrefs";
	public static final String PREFS_MAIN_OV_ADDED = "ovAdded";
	public static final String PREFS_MAIN_OV_TIME = "ovTime";
	public static final String PREFS_METER_TOGGLE_TIME = "meterToggleTime";
	public static final String PREFS_METER_TOGGLE_KM = "meterToggleKm";
	/**
	 * Non-null only after initialize reaches its final line, so a run cut short by an exception
	 * leaves it null and the next call starts over.
	 */
	public static Object initializeDoneHandle;

	/**
	 * Default location, replaced by the internal files directory in initialize.
	 */
	public static String AppDataRoot = Environment.getExternalStorageDirectory().getPath() +
			File.separator + "ape";
	public static String LogFileRoot = Environment.getExternalStorageDirectory().getPath() +
			File.separator + "ape";

	public static ApeComm Comm;
	public static BluetoothService Printer;

	public static Mailbox Mailbox = null;
	public static ApeFS AFS = null;
	public static TravelPaymentManager TPM = null;

	public static PriceCalculator PriceCalc = null;

	public static boolean EMOD_METER = false;
	public static boolean EMOD_TDS = false;
	public static boolean EMOD_IMSG = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.w("AppGlobals", "****** ONCREATE CALLED already " + initializeDoneHandle + " ******");

		// Mode 0 makes the preferences private to the app; callers must commit or apply through
		// the shared prefsEditor.
		appPrefs = getSharedPreferences(PREFS_NAME, 0);
		prefsEditor = appPrefs.edit();
	}

    /**
     * Clears the initialization flag and initializes again,
     * re-reading the client conf and regional settings.
     *
     * @param context
     */
	public static void forceReinitialize(Context context) {
        initializeDoneHandle = null;
        initialize(context);
    }

    public static void initialize(Context context) {
		Logger fnLog = LogManager.getLogger("Globals");
		Log.wtf("permissiontest", "initializing appglobals");

		// Repeated calls return here until the flag is cleared.
		if(initializeDoneHandle != null) {
			Log.wtf("permissiontest", "initialize done already, returning");
			return;
		}

		// Must come before ApeFS is created, because ApeFS is rooted at AppDataRoot.
		AppDataRoot = context.getFilesDir().getPath();

		Database = new DatabaseHandler(context);
		Database.init();
		Database.copyDatabase();

		// The new handler logs the crash and then passes it to the handler that was in place
		// before, so the normal crash handling still happens.
		androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		final Thread.UncaughtExceptionHandler wrappedUEH = androidDefaultUEH;
		fnLog.debug("default UEH: " + androidDefaultUEH);
		Thread.UncaughtExceptionHandler ueh = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable th) {
				Logger log = LogManager.getLogger("Globals");
				log.error("UNHANDLED EXCEPTION @ thread " + thread.getName(), th);

				wrappedUEH.uncaughtException(thread, th);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(ueh);

		// Lets the catch tell a failure to read client.conf apart from a failure in the later
		// merge.
		boolean confLoaded = false;
		try {
			AFS = new ApeFS(context, AppGlobals.AppDataRoot);

			fnLog.info("loading client.conf...");
			InputStream igz = context.openFileInput("client.conf");
			String sigzc = ApeUtil.streamReadToEnd(igz);
			igz.close();
			Conf = (JSONObject) new JSONTokener(sigzc).nextValue();
			confLoaded = true;
			fnLog.info("Conf initialized.");
			EMOD_IMSG = Conf.optBoolean("EMOD_IMSG", false);
			EMOD_METER = Conf.optBoolean("EMOD_METER", false);
			EMOD_TDS = Conf.optBoolean("EMOD_TDS", false);

			// Merge the client_updates.json to Conf here also if the app is updated
			// and new updates are in client_updates.json not yet in client.conf
			igz = context.getResources().openRawResource(R.raw.client_updates);
			sigzc = ApeUtil.streamReadToEnd(igz);
			igz.close();
			JSONObject joUpdates = (JSONObject) new JSONTokener(sigzc).nextValue();
			int addcount = 0;
			// Only keys missing from Conf are added; existing values are never overwritten.
			// Example: Conf {a:1} and updates {a:2, b:3} give {a:1, b:3} with addcount 1.
			Iterator<String> upditer = joUpdates.keys();
			while(upditer.hasNext()) {
				String k = upditer.next();
				if(!Conf.has(k)) {
					Log.d("client_updates.json", "adding: " + k);
					Conf.put(k, joUpdates.get(k));
					addcount++;
				}
			}
			// client.conf is rewritten only when the merge added something.
			if(addcount > 0)
				saveClientConf();
			fnLog.debug(Conf.toString(1));
		} catch(Exception ex) {
			// A failure after client.conf loaded (a bad updates file or a failed save) keeps the
			// loaded Conf. Otherwise Conf is replaced by the bundled template, not saved here.
			if (confLoaded) fnLog.error("client_updates.json merge failed", ex);
			else try {
				fnLog.warn("client.conf config file not found <-> THIS MUST BE NEW INSTALL", ex);
				InputStream igz = context.getResources().openRawResource(R.raw.client);
				String sigzc = ApeUtil.streamReadToEnd(igz);
				igz.close();
				Conf = (JSONObject) new JSONTokener(sigzc).nextValue();

			} catch(Exception ex2) {
				fnLog.fatal("client.conf.json creation from template failed", ex2);
			}
		}

		InputStream pis = null;
		try {
			// getString and getInt throw if Conf is null or lacks a key; then the rest of this
			// block is skipped and logged.
			RegionalManager.getInstance(context)
					.setRegion(
							Conf.getString("region"),
							Conf.getInt("contractPriceCalcType")
					);
            Log.d("Region", "Cur fmt: " + RegionalManager.getInstance(context).getMonetaryFormat());
            Log.d("Region", "Cur sym: " + RegionalManager.getInstance(context).getMonetaryUnit());

			// Price calculator init
			PriceCalc = new PriceCalculator(Conf.getInt("contractPriceCalcType"));

			// A missing pricelist.xml leaves PriceCalc created but with no prices loaded.
			pis = context.openFileInput("pricelist.xml");
			Document d;
			d = AFS.readXmlDocument(pis);
			PriceList pl = new PriceList();
			pl.Load(d);
			PriceCalc.loadPrices(pl);
			fnLog.debug("PRICELIST LOADED: " + pl.DescriptionField());
		} catch (Exception e) {
			fnLog.error("Regional/PriceCalc INIT FAILED", e);
		} finally {
			// The stream is closed on both success and failure; a close error is ignored.
			if (null != pis) {
				try {
					pis.close();
				} catch (IOException e) {
				}
			}
		}

		try {
			ApeCommCertificates certs = new ApeCommCertificates(context);
			// On failure Comm keeps whatever value it held before this call.
			Comm = new ApeComm(
										Conf.getString("tmcpAddrs"),
										Conf.getInt("tmcpPort"),
										certs,
										ProductInfo.getApeVersion(context),
										context,
										"apecomm0"
			);
			fnLog.info("ApeComm initialized.");
		} catch (Exception e) {
			fnLog.fatal("Initializing Comm:", e);
		}

		try {
			// Any printer from an earlier run is closed before being replaced.
			if (Printer != null) Printer.close();
			Printer = null;
			// The printer starts only when BT.Printer is present and longer than one character.
			if(Conf.has("BT.Printer") && Conf.getString("BT.Printer").length() > 1) {
				fnLog.info("BT Receipt Printer init.");
				Printer = new BluetoothService("Printer");
				Printer.start(Conf.getString("BT.Printer"));
			} else {
				fnLog.debug("BT Receipt Printer is not enabled.");
			}
		} catch (Exception e) {
			fnLog.error("Peripherals init", e);
		}

		// TDS gets the current Comm, which may be an older instance or null if the build above
		// failed.
		TDS = new TDS(context, Comm);

		initializeDoneHandle = new Object();
	}

	public static void deinitialize()
	{
		// The database and the printer are closed in one try, so an exception from the database
		// close skips the printer close; Printer is still set to null afterwards.
		try {
			Database.finalCloseDatabase();
			if(Printer != null)
				Printer.close();
		} catch(Exception e) {
			Log.e("deinitialize", e.getMessage());
		}
		Printer = null;
		initializeDoneHandle = null;
	}

	/**
	 * Needs AFS, so it only works after initialize has created it; Conf is written with an indent
	 * of one space.
	 */
	public static void saveClientConf() throws Exception {
		AFS.saveMiscFile("client.conf", Conf.toString(1));
	}
}
