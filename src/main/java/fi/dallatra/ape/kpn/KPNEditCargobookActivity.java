/*
 * Lets the driver change the customer, worksite and driver comment of an existing cargobook
 * received in the "cargobook" extra. The change is sent to the server through AppGlobals.Comm and
 * copied into kpn_saved_cargobooks and any matching orderRow rows. The chosen ids travel as tags
 * on the customer and worksite TextViews. onCreate seeds those tags from the cargobook, the
 * customer listener clears and rebinds the worksite, and onSaveClicked reads them back. A
 * successful save returns the updated cargobook with RESULT_OK, and close returns RESULT_CANCELED.
 */
package fi.dallatra.ape.kpn;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import org.apache.log4j.Logger;

public class KPNEditCargobookActivity extends SQLiteSelectBaseActivity {
	
	private TextView spCustomer, spWorksite;
	private TextView commentField;
	private EditText commentDriver;
	
	private ProgressDialog progress;
	/**
	 * The cargobook from the intent extra. onSaveClicked changes it in place and then sends it
	 * back in the result intent.
	 */
	private ApeCargobook cargobook;
	private Logger log;
	
	private SQLiteStatement statement, statementOrder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpn_editcargobook);
		Intent incoming = getIntent();
		
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
			
		// These extras only fill the visible names; the ids come from the cargobook's fields.
		String customerName = incoming.getStringExtra("e1");
		String worksiteName = incoming.getStringExtra("e2");
				
		cargobook = (ApeCargobook)incoming.getSerializableExtra("cargobook");
		log = Logger.getLogger("KPNEditCargobook");
		spCustomer = (TextView)findViewById(R.id.kpn_cargobook_customer_value);
		spWorksite = (TextView)findViewById(R.id.kpn_cargobook_worksite_value);
		
		commentField = (TextView)findViewById(R.id.kpn_cargobook_comment);
		commentDriver = (EditText) findViewById(R.id.kpn_cargobook_comment_driver);
				
		spCustomer.setText(customerName);
		spWorksite.setText(worksiteName);
		
		// The tags hold the selected ids, and onSaveClicked refuses to save unless both are
		// non-null.
		spCustomer.setTag(cargobook.customerId);
		spWorksite.setTag(cargobook.tyonumeroId);
	
		commentField.setText(cargobook.comment);
		commentDriver.setText(cargobook.commentDriver);
		
		// This must run after the tags are set, because the worksite list is bound with the
		// cargobook's customer id.
		populateSelectionLists();
		
		// The comment field is read-only here, so tapping it only shows a toast.
		commentField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(KPNEditCargobookActivity.this, getString(R.string.comment_field_not_editable), Toast.LENGTH_SHORT).show();
			}
		});
		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
	}
	
	protected void populateSelectionLists(){
		bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
			@Override
			public void itemSelected(TextView view, String id, String name) {
				Log.d("testiii", "id: " + id);
				//list selection changed: 
				//1. update dependent list of worksites				
				spWorksite.setTag(null);
				spWorksite.setText("");
				bindWorksiteListView(spWorksite, id);
			}
		});
		bindWorksiteListView(spWorksite, cargobook.customerId);
	}

	public void onSaveClicked(View v) {
		if(spCustomer.getTag() != null && spWorksite.getTag() != null) {

			cargobook.customerId = String.valueOf(spCustomer.getTag());
			// The tag is turned into a string and then parsed, so a non-numeric tag throws
			// NumberFormatException.
			cargobook.tyonumeroId = Long.valueOf(String.valueOf(spWorksite.getTag()));
			cargobook.commentDriver = commentDriver.getText().toString();
			cargobook.tyomaaNimi = spWorksite.getText().toString();

			log.info("Saving cargobook - customerId: "+ cargobook.customerId + ", worksiteId: " + cargobook.tyonumeroId + ", massId: "+ cargobook.materiaaliId +
					", mONTTU: " + cargobook.monttuId + " " + cargobook.materiaaliNimi + " " + cargobook.carRegNumber);

			// The server update runs before the local tables are touched.
			AppGlobals.Comm.updateCargobook(cargobook);

			log.info("Saving cargobook - customerId: "+ cargobook.customerId + ", worksiteId: " + cargobook.tyonumeroId + ", massId: "+ cargobook.materiaaliId);

			//update cargobook in database
			statement = AppGlobals.Database.getDatabase().compileStatement("UPDATE kpn_saved_cargobooks " +
					"SET customer_id = ?, " +
					"customer_name = ?, " +
					"worksite_id = ?, " +
					"worksite_name = ?, " +
					"comment_driver = ? WHERE cargobook_id = ?");
			// All six parameters are bound as strings. The update matches rows by the cargobook's
			// cargobookId, so an id with no row changes nothing.
			statement.bindString(1, spCustomer.getTag().toString());
			statement.bindString(2, spCustomer.getText().toString());
			statement.bindString(3, spWorksite.getTag().toString());
			statement.bindString(4,spWorksite.getText().toString());
			statement.bindString(5, commentDriver.getText().toString());
			statement.bindString(6, cargobook.cargobookId);

			statement.execute();
			statement.close();

			//update works order
			Cursor c = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId = ?", new String[]{cargobook.orderId});

			// The order row is updated only when the query finds at least one row with this order
			// id. The UPDATE then rewrites every such row.
			if(c.getCount() > 0){
				statementOrder = AppGlobals.Database.getDatabase().compileStatement("UPDATE orderRow " +
						"SET rowWorksiteId=?, " +
						"rowWorksiteName=?, " +
						"rowNote=?, " +
						"rowCustomer=?, " +
						"rowCustomerName=? " +
						"WHERE rowOrderId=?");
				statementOrder.bindString(1, spWorksite.getTag().toString());
				statementOrder.bindString(2, spWorksite.getText().toString());
				statementOrder.bindString(3, commentField.getText().toString());
				statementOrder.bindString(4, spCustomer.getTag().toString());
				statementOrder.bindString(5, spCustomer.getText().toString());
				statementOrder.bindString(6, cargobook.orderId);
				statementOrder.execute();
				statementOrder.close();
			}

			c.close();


			// The order update goes to the server whether or not a local orderRow existed.
			AppGlobals.Comm.updateOrder(cargobook.orderId, String.valueOf(spCustomer.getTag()), String.valueOf(spWorksite.getTag()), cargobook.commentDriver);

			// The result is set and the activity finishes only when the user presses OK on the
			// confirmation dialog.
			ApeAndroid.showDialogOk("Kuormakirjan päivitys", "Päivitys onnistui.", this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				 	Intent returnIntent = new Intent();
				 	returnIntent.putExtra("customerName", spCustomer.getText().toString());
				 	returnIntent.putExtra("cargobook", cargobook);
				 	setResult(RESULT_OK, returnIntent);
				 	finish();
				}
			});

		} else {
            ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), this);
		}
    }
	
	/**
	 * Discards the edits, since the cargobook is changed only in onSaveClicked.
	 */
	public void close(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
