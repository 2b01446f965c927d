/*
 * Robolectric tests for LoginActivity and the flows it starts. These are company registration on
 * first run, the runtime-permission gate, and car registration with a PIN against a local
 * OfficeServer. They also cover user login that opens KPNMainActivity and logs out when it
 * returns, the options menu, and the offer of a newer app version. Each test starts the server
 * first, then afterwards stops the comm link, resets AppGlobals and stops the server, so neither
 * the connection nor global state carries into the next test. Server replies arrive on other
 * threads, so checks on dialogs, toasts or config poll with TestSupport.waitFor instead of
 * asserting at once.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.registration.CompanyRegistration;
import fi.dallatra.ape.stubs.OfficeServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * These are the three runtime permissions the login screen needs. Granting only the first two
	 * leaves it asking.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private OfficeServer server;
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A fixed ANDROID_ID lets the config written after the permissions step be checked for
		// that value as tmcpIMEI.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		server = new OfficeServer();
		server.start();
	}

	@After
	public void tearDown() {
		// Comm may be null in a test that never reached the server, and the check keeps tearDown
		// from throwing then.
		if (AppGlobals.Comm != null) AppGlobals.Comm.stop(0);
		AppGlobals.deinitialize();
		AppGlobals.Mailbox = null;
		server.stop();
	}

	/**
	 * A launcher intent aimed at LoginActivity, as the home screen would start it.
	 */
	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("fi.dallatra.ape", LoginActivity.class.getName());
	}

	LoginActivity registeredCompanyLogin() {
		// The preferences store with the empty name is the one the activity reads
		// companyRegistered and the remember-me values from. commit() writes synchronously, so the
		// flag is set before the activity is built.
		app.getSharedPreferences("", 0).edit().putBoolean("companyRegistered", true).commit();
		shadowOf(app).grantPermissions(PERMISSIONS);
		return Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
	}

	static String dialogText() {
		// This reads the message of the newest alert dialog and fails if none has been shown yet,
		// which is why the waits check for null first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		// Idling the main looper after the click lets anything the click posted run before the
		// caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Registers car ABC-123 through the dialog, as the driver does. */
	void registerCar(LoginActivity login, String reg, String pin) {
		login.findViewById(R.id.editTextCarReg).performClick();
		// The car button adds the PIN dialog fragment through a transaction. Executing pending
		// transactions makes the fragment findable by tag at once.
		login.getFragmentManager().executePendingTransactions();
		DialogFragment f = (DialogFragment) login.getFragmentManager().findFragmentByTag("login_carRegPin_dialog");
		((EditText) f.getDialog().findViewById(R.id.carregpin_reg)).setText(reg);
		((EditText) f.getDialog().findViewById(R.id.carregpin_pin)).setText(pin);
		f.getDialog().findViewById(R.id.carregpin_ok).performClick();
	}

	@Test
	public void firstRunRegistersTheCompanyAndReturnsToLogin() throws Exception {
		// Without the companyRegistered flag, login forwards straight to CompanyRegistration and
		// finishes.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CompanyRegistration.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		CompanyRegistration reg = Robolectric.buildActivity(CompanyRegistration.class, next).setup().get();
		// Saving before a department is chosen is refused with the please-fill toast.
		reg.findViewById(R.id.companyreg_save).performClick();
		assertEquals(reg.getString(R.string.companyreg_error_pleasefill), ShadowToast.getTextOfLatestToast());
		Spinner departments = (Spinner) reg.findViewById(R.id.companyreg_department);
		assertEquals("6 Kuopio", departments.getAdapter().getItem(7));
		// Position 7 holds "6 Kuopio". Saving it writes contractPriceCalcType 6 into client.conf,
		// finishes, and starts login again.
		departments.setSelection(7);
		reg.findViewById(R.id.companyreg_save).performClick();
		assertTrue(reg.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "client.conf").toPath()), "UTF-8");
		assertTrue(conf, conf.contains("\"contractPriceCalcType\": 6"));

		shadowOf(app).grantPermissions(PERMISSIONS);
		// Once the company is registered and permissions are granted, login stays open and starts
		// nothing.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void withoutPermissionsTheButtonsOnlyAskAgain() throws Exception {
		app.getSharedPreferences("", 0).edit().putBoolean("companyRegistered", true).commit();
		// WRITE_EXTERNAL_STORAGE is withheld, so the screen shows the permissions message and
		// requests again after OK.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher()).setup().get();
		assertEquals(login.getString(R.string.permissions_message), dialogText());
		ok();
		assertNotNull(shadowOf(login).getLastRequestedPermission());
		// With the third permission denied, the login button and the car button both show the same
		// message instead of acting.
		login.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, PackageManager.PERMISSION_DENIED});
		login.findViewById(R.id.btnLoginOK).performClick();
		assertEquals(login.getString(R.string.permissions_message), dialogText());
		login.findViewById(R.id.editTextCarReg).performClick();
		assertEquals(login.getString(R.string.permissions_message), dialogText());
		assertFalse(new File(app.getFilesDir(), "client.conf").exists());        // setup has not run

		shadowOf(app).grantPermissions(PERMISSIONS);
		// Once every result is granted, the deferred setup runs and client.conf appears holding
		// the ANDROID_ID from setUp.
		login.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0});
		String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "client.conf").toPath()), "UTF-8");
		assertTrue(conf, conf.contains("\"tmcpIMEI\": \"9774d56d682e549c\""));
	}

	@Test
	public void aCarIsRegisteredRefusedOrLeftUnregistered() throws Exception {
		LoginActivity login = registeredCompanyLogin();
		// An empty plate is refused locally with a toast.
		registerCar(login, "", "1234");
		assertEquals(login.getString(R.string.companyreg_error_pleasefill), ShadowToast.getTextOfLatestToast());

		// The server refuses this plate, and carReady stays false.
		registerCar(login, "ABC-999", "1234");
		TestSupport.waitFor("refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& login.getString(R.string.login_reg_failed).equals(dialogText()));
		assertFalse(AppGlobals.Conf.getBoolean("carReady"));

		// The accepted plate and PIN set carReady, car id 17 and YID in AppGlobals.Conf and show
		// the plate on the button.
		registerCar(login, "ABC-123", "1234");
		TestSupport.waitFor("registered", () -> login.getString(R.string.login_reg_success).equals(dialogText()));
		assertTrue(AppGlobals.Conf.getBoolean("carReady"));
		assertEquals("17", AppGlobals.Conf.getString("carId"));
		assertEquals("1234567", AppGlobals.Conf.getString("YID"));
		assertEquals("ABC-123", ((Button) login.findViewById(R.id.editTextCarReg)).getText().toString());

		// With the server stopped, the same registration ends in the connection-error dialog.
		server.stop();
		registerCar(login, "ABC-123", "1234");
		TestSupport.waitFor("no server", () -> login.getString(R.string.login_reg_connerror).equals(dialogText()));
	}

	@Test
	public void loginOpensTheMainScreenAndItsEndLogsOut() throws Exception {
		LoginActivity login = registeredCompanyLogin();
		// Logging in before a car is registered is refused with a toast.
		login.findViewById(R.id.btnLoginOK).performClick();
		assertEquals(login.getString(R.string.login_carnotregistered), ShadowToast.getTextOfLatestToast());
		registerCar(login, "ABC-123", "1234");
		TestSupport.waitFor("registered", () -> AppGlobals.Conf.optBoolean("carReady"));

		login.findViewById(R.id.btnLoginOK).performClick();
		// With a registered car but empty user fields, login gives the fill-all toast, checked
		// here by its literal text.
		assertEquals("Täytä kaikki kohdat", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.editTextUserId)).setText("1001");
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText("0000");
		// The server refuses PIN 0000, which shows as the auth error dialog.
		login.findViewById(R.id.btnLoginOK).performClick();
		TestSupport.waitFor("refused", () -> login.getString(R.string.apecomm_auth).equals(dialogText()));

		((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(true);
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText("4321");
		// With remember-me ticked, PIN 4321 succeeds. The main screen is started for a result, the
		// id and PIN are saved, and the price calculator is set up, its dump starting with 4
		// axles.
		login.findViewById(R.id.btnLoginOK).performClick();
		TestSupport.waitFor("main screen", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
		Intent main = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(KPNMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("1001", app.getSharedPreferences("", 0).getString("defaultUserId", ""));
		assertEquals("4321", app.getSharedPreferences("", 0).getString("defaultUserPIN", ""));
		assertTrue(PriceCalculator.getInstance().toString().startsWith("Axles: 4\n"));

		// A result from the main screen logs out. The link drops, the user id field is cleared,
		// and a LOGOUT reaches the server.
		shadowOf(login).receiveResult(main, Activity.RESULT_OK, null);
		assertFalse(AppGlobals.Comm.isConnected());
		assertEquals("", ((EditText) login.findViewById(R.id.editTextUserId)).getText().toString());
		TestSupport.waitFor("logged out", () -> server.received("LOGOUT").size() == 1);

		((CheckBox) login.findViewById(R.id.login_remember_me)).setChecked(false);
		((EditText) login.findViewById(R.id.editTextUserId)).setText("1001");
		((EditText) login.findViewById(R.id.editTextUserPIN)).setText("4321");
		login.findViewById(R.id.btnLoginOK).performClick();
		Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The default "x" would come back if the key were absent, so "" shows the key is still
		// stored but cleared rather than left at 1001.
		assertEquals("", app.getSharedPreferences("", 0).getString("defaultUserId", "x"));
	}

	@Test
	public void menuItemsAndTheCloseButton() throws Exception {
		LoginActivity login = registeredCompanyLogin();
		// For an unregistered car, the version info ends with the car label followed by the
		// not-registered text.
		shadowOf(login).clickMenuItem(R.id.action_versioninfo);
		assertTrue(dialogText().endsWith(login.getString(R.string.productinfo_car) + login.getString(R.string.productinfo_notreg)));

		// A RoboMenu filled by onCreateOptionsMenu lets the checked state of the allow-offline
		// item be read after it is selected.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		login.onOptionsItemSelected(menu.findItem(R.id.action_login_allowoffline));
		assertTrue(menu.findItem(R.id.action_login_allowoffline).isChecked());

		// The store item starts a view intent with the store address. The bluetooth item starts
		// BluetoothActivity.
		shadowOf(login).clickMenuItem(R.id.action_googleplay);
		assertEquals("http://market.android.com/details?id=com.example.orderapp", shadowOf(login).getNextStartedActivity().getData().toString());
		shadowOf(login).clickMenuItem(R.id.action_bluetooth);
		assertEquals(fi.dallatra.ape.bt.BluetoothActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// A customer row and the rememberMe flag are planted so the delete-config action can be
		// seen clearing them.
		AppGlobals.Database.getDatabase().execSQL("INSERT INTO customers (AsiakasNro, AsiakkaanNimi) VALUES (1, 'A')");
		app.getSharedPreferences("", 0).edit().putBoolean("rememberMe", true).commit();
		shadowOf(login).clickMenuItem(R.id.action_login_deleteclientconf);
		// After confirming, client.conf, rememberMe and the customer rows are gone, and login
		// treats the car as unregistered again.
		ok();
		assertEquals(0, new File(app.getFilesDir(), "client.conf").exists() ? 1 : 0);
		assertFalse(app.getSharedPreferences("", 0).contains("rememberMe"));
		assertEquals("0", TestSupport.one("SELECT COUNT(*) FROM customers"));
		login.findViewById(R.id.btnLoginOK).performClick();
		assertEquals(login.getString(R.string.login_carnotregistered), ShadowToast.getTextOfLatestToast());

		shadowOf(login).clickMenuItem(R.id.action_theme);
		assertEquals(0, fi.dallatra.ape.util.ApeUtil.getTheme());

		// The close button finishes the screen and leaves AppGlobals.initializeDoneHandle null.
		login.findViewById(R.id.login_close).performClick();
		assertTrue(login.isFinishing());
		assertNull(AppGlobals.initializeDoneHandle);
	}

	@Test
	public void aNewerVersionOffersTheDownload() throws Exception {
		// The server advertises version 5, so starting login offers an update from 1 to 5, and OK
		// starts an ACTION_VIEW intent for the download.
		server.publishAppVersion(5, "http://localhost:8088/download/ape-5.apk");
		LoginActivity login = registeredCompanyLogin();
		TestSupport.waitFor("offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& login.getString(R.string.new_version_available_message, "1", "5").equals(dialogText()));
		ok();
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
	}
}
