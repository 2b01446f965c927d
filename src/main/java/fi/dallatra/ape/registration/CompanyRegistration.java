/*
 * An Android screen with two linked spinners: choosing a region reloads the department spinner
 * from RegionalManager. Each option text starts with a code before its first space, and only that
 * code is stored. Saving checks both choices, writes them to AppGlobals.Conf, saves and
 * reinitialises the globals, sets a preference flag, and then replaces this screen with
 * LoginActivity.
 */
package fi.dallatra.ape.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.RegionalManager;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * First run: the company's region and department (the department is the price routine,
 * contractPriceCalcType). They go to client.conf, and the login screen opens.
 */
public class CompanyRegistration extends Activity {

	private final Logger log = Logger.getLogger("CompanyReg");
	private Spinner spRegion, spDepartment;
	/**
	 * Starts empty, so a failed region lookup leaves an empty spinner instead of a null array.
	 */
	private String[] regions = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_company_registration);
		setTitle(R.string.companyreg_title);
		// The globals are initialised before Conf is used in onSaveClicked.
		AppGlobals.initialize(getApplicationContext());

		spRegion = (Spinner) findViewById(R.id.companyreg_region);
		spDepartment = (Spinner) findViewById(R.id.companyreg_department);
		try {
			regions = RegionalManager.getRegionOptions(this);
		} catch (Exception e) {
			log.error("Regions", e);
		}
		spRegion.setAdapter(adapter(Arrays.asList(regions)));
		spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// position indexes regions directly because the adapter was built from that same
				// array.
				showDepartments(code(regions[position]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fills the departments for the first region at once, so that spinner is not empty before
		// any selection.
		if (regions.length > 0) showDepartments(code(regions[0]));
	}

	private ArrayAdapter<String> adapter(List<String> items) {
		ArrayAdapter<String> a = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return a;
	}

	private static String code(String option) {
		// Example: "12 North" gives "12"; a text with no space is returned whole.
		return option.split(" ")[0];
	}

	/** The region's departments after an empty first choice, so that one has to be picked. */
	void showDepartments(String region) {
		List<String> options = new ArrayList<String>();
		// The blank first entry is the default selection, and onSaveClicked rejects it.
		options.add("");
		try {
			// On failure only the blank entry is shown, so saving stays blocked.
			options.addAll(Arrays.asList(RegionalManager.getSubRegionOptions(this, region)));
		} catch (Exception e) {
			log.error("Departments of " + region, e);
		}
		spDepartment.setAdapter(adapter(options));
	}

	public void onSaveClicked(View v) {
		String department = (String) spDepartment.getSelectedItem();
		if (spRegion.getSelectedItem() == null || department == null || department.isEmpty()) {
			Toast.makeText(this, R.string.companyreg_error_pleasefill, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			AppGlobals.Conf.put("region", code((String) spRegion.getSelectedItem()));
			// The department code must parse as an integer; if it does not, the exception is
			// logged, nothing is saved, the flag stays unset and the screen stays open.
			AppGlobals.Conf.put("contractPriceCalcType", Integer.parseInt(code(department)));
			AppGlobals.saveClientConf();
			AppGlobals.forceReinitialize(getApplicationContext());
		} catch (Exception e) {
			log.error("Saving the company registration", e);
			return;
		}
		// The flag is written only after the conf was saved; commit writes synchronously before
		// the next screen starts.
		getSharedPreferences("", MODE_PRIVATE).edit().putBoolean("companyRegistered", true).commit();
		startActivity(new Intent(this, LoginActivity.class));
		// finish removes this screen, so going back from the login screen does not return here.
		finish();
	}
}
