/*
 * Lists open orders in an expandable list backed by NapapiiriOrderListAdapter, keeping at most one
 * group expanded. When the comm layer reports a changed order id, the adapter is rebuilt and the
 * last expanded group is opened again. The menu deletes stale undelivered orders from the local
 * database after confirmation and then reloads the list. The closed-orders screen is opened for a
 * result: a returned order is passed to NewOrderActivity, and any return from NewOrderActivity
 * reloads the list.
 */
package fi.dallatra.ape.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Calendar;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NapapiiriOrdersActivity extends SQLiteSelectBaseActivity {

	private static final int ACTIVITYRESULT_NEW_ORDER = 1;
	private static final int ACTIVITYRESULT_CLOSED_ORDERS = 2;

	private NapapiiriOrderListAdapter adapter;
	private ExpandableListView listview;
	/**
	 * Position of the open group, or -1 before any group has been expanded; collapsing a group
	 * does not reset it.
	 */
	private int lastExpandedPosition = -1;
	private Logger log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_western_orders);

		log = LogManager.getLogger("OrdersActivity");

		listview = (ExpandableListView) findViewById(R.id.orderlist_listview);

		adapter = new NapapiiriOrderListAdapter(this, listview);
		AppGlobals.Comm.setUpdateOrderIdHandler(new IApeCommHandler() {
			@Override
			public void handleUpdateOrderId(String oldOrderId, String newOrderId) {
				// The rebuild is posted with runOnUiThread so the list is touched on the UI thread
				// whichever thread calls the handler. A new adapter replaces the old one, and the
				// remembered group is expanded again.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = new NapapiiriOrderListAdapter(NapapiiriOrdersActivity.this, listview);
						listview.setAdapter(adapter);

						if (lastExpandedPosition >= 0) {
							listview.expandGroup(lastExpandedPosition);
						}
					}
				});
			}
		});

		listview.setAdapter(adapter);

		// Keep only one group expanded at a time
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Expanding the group that is already open does not collapse it.
				if (lastExpandedPosition != -1
						&& groupPosition != lastExpandedPosition) {
					listview.collapseGroup(lastExpandedPosition);
				}
				lastExpandedPosition = groupPosition;
			}
		});

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_orderlist, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The global comm object would otherwise keep this screen and its views.
		AppGlobals.Comm.setUpdateOrderIdHandler(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.action_deleteorders:
			// Delete undelivered orders whose delivery time is more than 24 hours ago.
			Calendar c = Calendar.getInstance();
			// Rows qualify when rowOrderId is above 10000000, status is "N" and the delivery time
			// is before now minus 24 hours, formatted with the SQL date-time format.
			c.add(Calendar.HOUR, -24);
			final Cursor cursor = AppGlobals.Database.getDatabase().
					rawQuery("SELECT * FROM orderrow WHERE rowOrderId > ? AND rowDeliveryTime < ? AND rowStatus = ?",
							new String[] {
									"10000000",
									ApeFormat.sqlDateTimeFormat().format(c.getTime()),
									"N"
							});
			// The cursor stays open on its first row until a dialog button is pressed; each
			// button's handler closes it.
			cursor.moveToFirst();
			if (cursor.getCount() == 0) {
				ApeAndroid.showDialogOk(this.getString(R.string.delete_undelivered_orders),
						this.getString(R.string.undelivered_orders_not_found), this);
				cursor.close();
			} else {
				ApeAndroid.showDialog2Input(this.getString(R.string.delete_undelivered_orders),
						this.getString(R.string.found_undelivered_orders,
								cursor.getCount()), this,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Deletes each order's row and its products by the same id, then
								// closes the cursor and reloads the adapter on the UI thread.
								while (!cursor.isAfterLast()) {
									AppGlobals.Database.getDatabase().execSQL("DELETE FROM orderrow WHERE rowOrderId=?",
											new String[] {
													cursor.getString(cursor.getColumnIndex("rowOrderId"))
											});
									AppGlobals.Database.getDatabase().execSQL("DELETE FROM orderproducts WHERE orderId=?",
											new String[] {
													cursor.getString(cursor.getColumnIndex("rowOrderId"))
											});
									cursor.moveToNext();
								}
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cursor.close();
										adapter.loadData();
									}
								});
							}
						}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								cursor.close();
							}
						});
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void close(View v){
		finish();
	}

	public void showClosedOrders(View v){
		Intent i = new Intent(this, NapapiiriClosedOrdersActivity.class);
		startActivityForResult(i, ACTIVITYRESULT_CLOSED_ORDERS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the new-order screen, saved or cancelled, reloads the list.
		if (requestCode == ACTIVITYRESULT_NEW_ORDER) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.loadData();
				}
			});
		} else if (requestCode == ACTIVITYRESULT_CLOSED_ORDERS){
			// A returned "order" extra is a closed order chosen for copying. It is opened in
			// NewOrderActivity under the same request code, so its return reloads the list.
			if (resultCode == RESULT_OK){
				if (data != null){
					if (data.getSerializableExtra("order") != null) {
						OrderRow order = (OrderRow) data.getSerializableExtra("order");
						Intent i = new Intent(this, NewOrderActivity.class);
						i.putExtra("order", order);
						startActivityForResult(i, ACTIVITYRESULT_NEW_ORDER);
					}
				} else {
					Toast.makeText(this, "data null!", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "canceled", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void launchNewOrder(View v){
		Intent i = new Intent(NapapiiriOrdersActivity.this, NewOrderActivity.class);
		startActivityForResult(i, ACTIVITYRESULT_NEW_ORDER);
	}

}
