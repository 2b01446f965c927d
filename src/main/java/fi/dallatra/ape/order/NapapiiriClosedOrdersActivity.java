/*
 * Shows closed orders in an expandable list backed by NapapiiriClosedOrdersListAdapter. It reuses
 * the western orders layout and hides that layout's closed-orders and new-order buttons. Only one
 * group stays expanded at a time, and the action bar menu can delete all western_orders rows and
 * then close the screen.
 */
package fi.dallatra.ape.order;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NapapiiriClosedOrdersActivity extends SQLiteSelectBaseActivity {

	private Logger log;

	private ExpandableListView listview;
	private NapapiiriClosedOrdersListAdapter adapter;
	/**
	 * A value of -1 means no group has been expanded yet, so the first expansion collapses
	 * nothing.
	 */
	private int lastExpandedPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_western_orders);
		log = LogManager.getLogger("OrdersActivity");

		listview = (ExpandableListView) findViewById(R.id.orderlist_listview);
		adapter = new NapapiiriClosedOrdersListAdapter(NapapiiriClosedOrdersActivity.this, listview);
		listview.setAdapter(adapter);

		View show_closed_orders_btn = findViewById(R.id.orderlist_closed_orders_button);
		show_closed_orders_btn.setVisibility(View.INVISIBLE);
		View new_orders_btn = findViewById(R.id.orderlist_new_order_button);
		new_orders_btn.setVisibility(View.INVISIBLE);

		// Keep only one group expanded at a time
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// Expanding group 5 while group 2 is recorded collapses group 2 and then records
				// 5. Expanding the recorded group again collapses nothing. The position is not
				// cleared when the user collapses a group, so the next collapseGroup call may
				// target a group that is already closed.
				if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
					listview.collapseGroup(lastExpandedPosition);

				}
				lastExpandedPosition = groupPosition;
			}
		});

		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_orderlist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_deleteorders) {

			// Deletes every row of western_orders, with no WHERE clause, then leaves through
			// close. Null is passed as the view because close does not use it.
			AppGlobals.Database.getDatabase().execSQL("DELETE FROM western_orders");
			close(null);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes a View so a layout onClick attribute can call it. The result is RESULT_CANCELED in
	 * every case, including after the delete.
	 */
	public void close(View v) {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	public void showClosedOrders(View v) {

	}

	public void launchOrderLists(View v) {

	}

}
