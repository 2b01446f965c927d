/*
 * Creates a manual cargobook. The user picks a company, customer, worksite, quality (laatu) and
 * pit (monttu) from database-backed lists and chooses a cargo unit. Each chosen id is kept in the
 * tag of its TextView. The customer list drives the worksite list, and the monttu and laatu lists
 * each filter the other. An optional "cargobook" extra pre-fills every field. Saving sends a new
 * cargobook through AppGlobals.Comm, inserts it into kpn_saved_cargobooks and returns the new row
 * id with RESULT_OK.
 */
package fi.dallatra.ape.kpn;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import org.apache.log4j.Logger;

public class KPNSaveCargobookActivity extends SQLiteSelectBaseActivity {

	private TextView spCustomer, spWorksite, spCompany, spLaatu, spMonttu;
	private EditText commentField;
	private TextView cargoUnitText;

	/**
	 * cargoUnit is the unit shown now and defaults to tn. cargoUnits caches the enum values so the
	 * click handler can step through them by index.
	 */
	private ApeCargobook.CargoUnit cargoUnit = ApeCargobook.CargoUnit.tn;
	private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
	/**
	 * This is null when no extra is passed, and then the pre-fill step is skipped.
	 */
	private ApeCargobook cargobook = null;

	private int lastInsertedId;

	private Logger log;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpn_savecargobook);

		ActionBar ab = getActionBar();
		// The up arrow is handled in onOptionsItemSelected as a cancel.
		ab.setDisplayHomeAsUpEnabled(true);

		log = Logger.getLogger("KPNSaveCargobook");

		Intent intent = getIntent();
		cargobook = (ApeCargobook)intent.getSerializableExtra("cargobook");
		spCustomer = (TextView)findViewById(R.id.kpn_cargobook_customer_value);
		spWorksite = (TextView)findViewById(R.id.kpn_cargobook_worksite_value);
		spLaatu = (TextView)findViewById(R.id.kpn_cargobook_laatu);
		spMonttu = (TextView)findViewById(R.id.kpn_cargobook_monttu);
		spCompany = (TextView)findViewById(R.id.kpn_cargobook_company_value);
		
		commentField = (EditText)findViewById(R.id.kpn_cargobook_comment);
		
		cargoUnitText = (TextView)findViewById(R.id.kpn_cargobook_laatu_unit);
		cargoUnitText.setText(String.valueOf(cargoUnit));
		// tapping the unit cycles through the available cargo units
		cargoUnitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps to the next unit and wraps around. With n units, the last one's ordinal
				// n-1 gives (n-1+1)%n = 0, which is the first unit.
				int nextIndex = (cargoUnit.ordinal() + 1) % cargoUnits.length;
				cargoUnit = cargoUnits[nextIndex];
				cargoUnitText.setText(String.valueOf(cargoUnit));
			}
		});

		populateSelectionLists();
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home maps to close, which returns RESULT_CANCELED. Returning false for other items
		// leaves them to default handling.
		int itemId = item.getItemId();

		switch(itemId){
			case android.R.id.home:
				close(null);
				return true;
			default:
				return false;
		}
	}

	protected void populateSelectionLists(){
		// The company listener adds nothing. onSaveClicked only checks that spCompany's tag is
		// non-null and does not copy it into the cargobook.
		bindCompanyListView(spCompany, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String name) {
			}
		});
		bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String name) {
				//list selection changed:
				//1. update dependent list of worksites
				spWorksite.setTag(null);
				spWorksite.setText("");
				bindWorksiteListView(spWorksite, id);
			}
		});
		// Both lists start unfiltered. Choosing a monttu clears the laatu and limits it to that
		// monttu, and choosing a laatu does the same to the monttu.
		bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String name) {
				spLaatu.setTag(null);
				spLaatu.setText("");				
				bindLaatuListView(spLaatu, id);
			}
		});
		bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String name) {
				spMonttu.setTag(null);
				spMonttu.setText("");				
				bindMontutListView(spMonttu, id);
			}
		});
		
		//pre-fill query if order-info
		if(cargobook != null){
			String customerName = "";
			String monttuName = "";
			
			// Looks up the customer's name by id. If no row matches, the name stays an empty
			// string.
			Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT nimi FROM kpn_omatAsiakkaat WHERE id=?", new String[] {cargobook.customerId});
			if(c.getCount() > 0){
				c.moveToFirst();
				customerName = c.getString(0);
			}
			c.close();

			c = AppGlobals.Database.getDatabase().rawQuery("SELECT monttu_nimi FROM western_montut WHERE monttu_id=?", new String[]{String.valueOf(cargobook.monttuId)});

			if(c.getCount() > 0){
				c.moveToFirst();
				monttuName = c.getString(0);
			}

			c.close();
			spCustomer.setTag(cargobook.customerId);
			spCustomer.setText(customerName);
			spWorksite.setTag(cargobook.tyonumeroId);
			spWorksite.setText(cargobook.tyomaaNimi);
			spLaatu.setTag(cargobook.materiaaliId);
			spLaatu.setText(cargobook.materiaaliNimi);
			spMonttu.setTag(cargobook.monttuId);
			spMonttu.setText(monttuName);
			// The label shows the stored type as it is. The loop then sets cargoUnit to the enum
			// with that exact name so that cycling continues from it. If no name matches,
			// cargoUnit keeps its earlier value while the label still shows the stored text.
			cargoUnitText.setText(cargobook.cargomassType);
			for (ApeCargobook.CargoUnit u : cargoUnits) if (u.name().equals(cargobook.cargomassType)) cargoUnit = u;
			commentField.setText(cargobook.commentDriver);
		}
	}

	public void onSaveClicked(View v) {
		// All five tags must be non-null, otherwise an error dialog is shown and nothing is saved.
		if(spCustomer.getTag() != null && spLaatu.getTag() != null && spCompany.getTag() != null && spWorksite.getTag() != null && spMonttu.getTag() != null) {
			// This local variable hides the field, so a pre-filled cargobook is never changed. A
			// new one is built from the session's car id and registration.
			ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm.getSessionInfo().CarId, AppGlobals.Comm.getSessionInfo().CarRegNumber);
			cargobook.orderId = "0"; // = manual
			cargobook.customerId = String.valueOf(spCustomer.getTag());
			cargobook.cargoAmountFront = 0;
			cargobook.cargoAmountRear = 0;
			// The tag is parsed with Integer.valueOf, so it must be numeric text.
			cargobook.tyonumeroId = (spWorksite.getTag() == null ? -1 : Integer.valueOf(String.valueOf(spWorksite.getTag())));
			cargobook.materiaaliId = String.valueOf(spLaatu.getTag());
			cargobook.materiaaliNimi = spLaatu.getText().toString();
			// The unit is taken from the label text, so a pre-filled type that is not an enum name
			// is kept.
			cargobook.cargomassType = cargoUnitText.getText().toString();
			cargobook.kuormakirja = 1;
			cargobook.commentDriver = commentField.getText().toString();
			cargobook.monttuId = (spMonttu.getTag() == null ? "-1" : String.valueOf(spMonttu.getTag()));

			log.info("Saving cargobook - customerId: "+ cargobook.customerId + ", worksiteId: " + cargobook.tyonumeroId + ", massId: "+ cargobook.materiaaliId);
			// The cargobook is sent to the server before the local insert.
			AppGlobals.Comm.KPNsendCargoBookManually(cargobook);

			SQLiteStatement statement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO " +
					"kpn_saved_cargobooks(" +
					"order_id, " +
					"customer_id, " +
					"customer_name, " +
					"worksite_id, " +
					"worksite_name, " +
					"mass_id, " +
					"mass_name, " +
					"comment_driver, " +
					"cargobook_id, " +
					"mass_unit, " +
					"monttu_id, " +
					"comment, " +
					"car_reg)" +
					"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// The order id "0" is stored as the number 0.
			statement.bindLong(1, Integer.valueOf(cargobook.orderId));
			statement.bindLong(2, Integer.valueOf(String.valueOf(spCustomer.getTag())));
			statement.bindString(3, spCustomer.getText().toString());
			statement.bindLong(4, cargobook.tyonumeroId);
			if(spWorksite.getText().toString() == null) statement.bindNull(5); else statement.bindString(5, spWorksite.getText().toString());
			statement.bindLong(6, Integer.valueOf(String.valueOf(spLaatu.getTag())));
			statement.bindString(7, spLaatu.getText().toString());
			statement.bindString(8, commentField.getText().toString());
			statement.bindString(9, cargobook.cargobookId);
			statement.bindString(10, cargoUnitText.getText().toString());
			// Parses the monttu tag into a long. If the tag is null, -1 is stored instead.
			if(spMonttu.getTag() == null) statement.bindLong(11, -1L); else statement.bindLong(11, Integer.valueOf(String.valueOf(spMonttu.getTag())));
			statement.bindString(12, cargobook.comment);
			statement.bindString(13, AppGlobals.Comm.getSessionInfo().CarRegNumber);

			statement.execute();
			statement.close();

			// Takes the largest id in the table as the new row's id, which holds only while ids
			// grow with each insert.
			Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT id FROM kpn_saved_cargobooks ORDER BY id DESC LIMIT 1", null);
			c.moveToFirst();

			lastInsertedId = c.getInt(c.getColumnIndex("id"));

			Log.d("testiii", "last inserted id: " + lastInsertedId);
			c.close();

			// The caller receives the local row id and the new cargobook.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("id", lastInsertedId);
			returnIntent.putExtra("cargobook", cargobook);
			setResult(RESULT_OK, returnIntent);
			finish();
		} else {
            ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.fill_all_info_needed), this);
		}
    }
	
	/**
	 * Leaves without saving or sending anything.
	 */
	public void close(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
