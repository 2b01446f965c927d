/*
 * Loads the driver's closed orders from the server and shows them in an expandable list, where
 * each order is one group with exactly one detail child. loadData, called from the constructor,
 * empties the order list, shows a spinner and requests the orders. Its success callback folds the
 * per-product JSON elements into OrderRow objects and then notifies the list. getGroupView shows
 * the date, customer and order number. getChildView fills the detail layout, reads the latest
 * driver comment from the local database and wires the copy button, which hands the chosen order
 * back to the calling activity and finishes it.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class NapapiiriClosedOrdersListAdapter extends BaseExpandableListAdapter {

	/**
	 * Orders in the order in which each first appears in the response; every loadData call
	 * replaces it with a new empty list, and only the success callback fills it.
	 */
	private ArrayList<OrderRow> orders;
	private Activity mActivity;
	/**
	 * Spinner shown while loadData waits; it is dismissed on success and cancelled on error.
	 */
	private ProgressDialog progress;
	private SQLiteDatabase db;
	private ExpandableListView mList;
	private Logger log;
	int ajotuote = -1;

	/**
	 * The list view is stored but the adapter does not attach itself to it. Loading starts here,
	 * so the adapter reports no groups until the request returns.
	 */
	public NapapiiriClosedOrdersListAdapter(Activity c, ExpandableListView lv) {
		mActivity = c;
		mList = lv;
		log = Logger.getLogger("OrderListAdapter");

		progress = new ProgressDialog(mActivity);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setTitle(mActivity.getString(R.string.wait_a_moment));
		loadData();
	}

	/**
	 * Children carry no data objects because getChildView reads everything from the group's
	 * OrderRow, so returning null here and id 0 below is enough.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * Builds the single detail view of an order. Recycled views are refilled in full: the billing
	 * row and button visibility are reset, and the product table is cleared before rows are added,
	 * so no products from another order remain.
	 */
	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		final OrderRow row = orders.get(groupPosition);
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.orderlist_child, null);
		}

		TextView orderchild_time = (TextView) view.findViewById(R.id.orderchild_time);
		TextView orderchild_customer = (TextView) view.findViewById(R.id.orderchild_customer);
		TextView orderchild_worksite = (TextView) view.findViewById(R.id.orderchild_worksite);
		TableLayout orderchild_products_table = (TableLayout) view.findViewById(R.id.orderchild_products_table);
		TextView orderchild_target = (TextView) view.findViewById(R.id.orderchild_target);
		final TextView orderchild_comment = (TextView) view.findViewById(R.id.orderchild_comment);
		final TextView orderchild_driver_comment = (TextView) view.findViewById(R.id.orderchild_driver_comment);
		Button orderchild_begindrive_button = (Button) view.findViewById(R.id.orderchild_begindrive_button);
		Button orderchild_closeorder_button = (Button) view.findViewById(R.id.orderchild_closeorder_button);
		Button orderchild_add_product_button = (Button) view.findViewById(R.id.orderchild_add_product_button);
		final TextView orderchild_id = (TextView) view.findViewById(R.id.orderchild_id);
		TextView orderchild_reference = (TextView) view.findViewById(R.id.orderchild_reference);
		TextView orderchild_deliverytime = (TextView) view.findViewById(R.id.orderchild_deliverytime);
		Button orderchild_copy_order_button = (Button) view.findViewById(R.id.orderchild_copy_order_button);
		TableRow orderchild_billing_address_row = (TableRow) view.findViewById(R.id.orderchild_billing_address_row);
		TextView orderchild_billing_address = (TextView) view.findViewById(R.id.orderchild_billing_address);

		// The billing address row is shown only for the manual customer 9601; every other order
		// hides it, because a recycled view may still have it visible.
		if (row.getRowcustomer() == 9601){
			orderchild_billing_address_row.setVisibility(View.VISIBLE);
			orderchild_billing_address.setText(row.getRowbillingaddress());
		}else{
			orderchild_billing_address_row.setVisibility(View.GONE);
		}
		// Closed orders can only be copied, so the drive and close buttons are hidden and the copy
		// button is forced visible.
		orderchild_copy_order_button.setVisibility(View.VISIBLE);
		orderchild_begindrive_button.setVisibility(View.GONE);
		orderchild_closeorder_button.setVisibility(View.GONE);

		// Shows the moment the view is bound, not a time stored in the order.
		orderchild_time.setText(ApeFormat.dateTimeFormat().format(new Date()));
		orderchild_deliverytime.setText(ApeFormat.dateTimeFormat().format(row.getRowDeliveryTime()));
		orderchild_target.setText(row.getRowdeliveryaddress() + "\n"	+ row.getRowdeliveryaddress2());
		orderchild_customer.setText(row.getRowcustomer() + " " + row.getRowcustomername());
		orderchild_worksite.setText(row.getRowworksiteid() + " " + row.getRowworksitename());
		orderchild_reference.setText(row.getRowreferencenumber());
		orderchild_products_table.removeAllViews();

		orderchild_add_product_button.setVisibility(View.GONE);

		// Load ordered product on the list
		for (int i = 0; i < row.getRowProducts().size(); i++) {
			TableRow tr = (TableRow) View.inflate(mActivity,R.layout.row_new_order_product, null);

			TextView tvName = (TextView) tr.findViewById(R.id.row_new_order_product_product);
			TextView tvMonttu = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
			TextView tvAmount = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
			TextView tvUnit = (TextView) tr.findViewById(R.id.row_new_order_product_unit);

			tvName.setText(row.getRowProducts().get(i).getOrderProductName());
			tvMonttu.setText("");
			tvAmount.setText(String.valueOf(row.getRowProducts().get(i).getOrderAmount()));
			// Prices appear only when the line has a unit price and the session's privilege bit
			// field starts with "1". Example: amount 12.5, unit price "8,40" and unit "t" show
			// "12.5\n8,40" in the amount cell and "t\n€/t" in the unit cell.
			if (!row.getRowProducts().get(i).getOrderUnitPrice().isEmpty() && AppGlobals.Comm.getSessionInfo().PrivilegesBitField.startsWith("1")) {
				tvAmount.setText(tvAmount.getText().toString() + "\n" + row.getRowProducts().get(i).getOrderUnitPrice());
			}

			tvUnit.setText(row.getRowProducts().get(i).getOrderUnit());
			if (!row.getRowProducts().get(i).getOrderUnitPrice().isEmpty() && AppGlobals.Comm.getSessionInfo().PrivilegesBitField.startsWith("1")) {
				tvUnit.setText(tvUnit.getText().toString() + "\n" + "\u20ac" + "/" + row.getRowProducts().get(i).getOrderUnit());
			}

			orderchild_products_table.addView(tr);
		}

		// A non-empty order key takes precedence over the numeric row id; the group header uses
		// the same rule, so both show the same number.
		if (!row.getRowOrderKey().equals("")) {
			orderchild_id.setText(String.valueOf(row.getRowOrderKey()));
		} else {
			orderchild_id.setText(String.valueOf(row.getRoworderid()));
		}
		orderchild_comment.setText(row.getRowinfo());

		// The newest saved cargobook for the order (the highest id) supplies the driver comment.
		// With no row the field is set to "", so text from a recycled view is cleared.
		Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT comment_driver FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(row.getRoworderid())});
		String driverComment = cursor.getCount() > 0 && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("comment_driver")) : "";
		cursor.close();
		orderchild_driver_comment.setText(driverComment);

		// The order is looked up by position at click time rather than captured, returned with
		// RESULT_OK under the key "order", and then the activity finishes.
		orderchild_copy_order_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("order", orders.get(groupPosition));
				mActivity.setResult(Activity.RESULT_OK, i);
				mActivity.finish();
			}
		});


		return view;
	}

	/**
	 * Each order has exactly one child: its detail view.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (Object) orders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return orders.size();
	}

	/**
	 * The id is the order's row id (western_id or order_id), the same key loadData groups by, so
	 * ids are unique across groups and hasStableIds can return true.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return orders.get(groupPosition).getRoworderid();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		final OrderRow row = orders.get(groupPosition);
		View view = convertView;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.orderlist_group, null);
		}

		TextView orderlist_group_time = (TextView) view.findViewById(R.id.orderlist_group_time);
		TextView orderlist_group_info = (TextView) view.findViewById(R.id.orderlist_group_info);
		TextView orderlist_group_orderid = (TextView) view.findViewById(R.id.orderlist_group_orderid);

		// Uses the first product line's scale date. loadData creates every order together with the
		// line that created it and appends later lines after it, so the list is not empty.
		orderlist_group_time.setText(ApeFormat.dateFormat().format(row.getRowProducts().get(0).getOrderScaleDate()));
		orderlist_group_info.setText(row.getRowcustomername());
		if (!row.getRowOrderKey().equals("")) {
			orderlist_group_orderid.setText(String.valueOf(row.getRowOrderKey()));
		} else {
			orderlist_group_orderid.setText(String.valueOf(row.getRoworderid()));
		}

		// Expanded groups get the brighter background. A theme value of 1 picks the colours
		// without the _Day suffix; any other value picks the _Day set.
		if (isExpanded) {
			view.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
		} else {
			view.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Starts an asynchronous fetch. The list is emptied at once, but notifyDataSetChanged is
	 * called only after a successful response.
	 */
	public void loadData(){
		orders = new ArrayList<>();
		progress.show();
		Log.wtf("closedorders", "loading data");
		VolleyRequests.getClosedOrders(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {
				Log.wtf("closedorders", "loading data success");
				progress.dismiss();
				// The server returns one element per product line. Lines are grouped into orders
				// by the order's row id (western_id when non-zero, else order_id) with a linear
				// search, so an order's products need not arrive next to each other.
				for (int i = 0; i < result.length(); i++) {
					try {
						OrderRow order = null;
						OrderProduct orderproduct;
						boolean foundrow = false;
						ArrayList<OrderProduct> orderproducts = new ArrayList<>();

						JSONObject o = result.getJSONObject(i);

						// Is order already created?
						for (int k = 0; k < orders.size(); k++) {
							// optInt gives 0 for a missing or non-numeric western_id, so such
							// lines fall back to order_id. Example: lines with ids 5, 7, 5 give
							// two orders, and order 5 holds two products.
							if (orders.get(k).getRoworderid() == o.optInt(o.optInt("western_id") == 0 ? "order_id" : "western_id")) {
								foundrow = true;
								order = orders.get(k);
								break;
							}
						}

						// This is the first line seen for the order. Its product is built first,
						// then the OrderRow is built from the same element, so order-level fields
						// come from this line only.
						if (!foundrow) {
							orderproduct = new OrderProduct();
							orderproduct.setOrderId(o.optInt("order_id"));
							orderproduct.setOrderKey(o.isNull("order_key") ? "" : o.optString("order_key"));
							orderproduct.setOrderRowId(o.optInt("order_row_id"));
							orderproduct.setOrderType(o.optString("order_type"));
							orderproduct.setOrderDrivingProduct(o.optInt("order_driving_product"));
							orderproduct.setOrderProduct(o.optString("order_product"));
							orderproduct.setOrderUnit(o.optString("order_unit"));
							orderproduct.setOrderAmount(o.optDouble("order_amount"));
							orderproduct.setOrderDeliveryAmount(o.optDouble("order_delivery_amount"));
							orderproduct.setOrderPileId(o.optString("order_pile_id"));
							orderproduct.setOrderStatus(o.optString("order_status"));
							orderproduct.setOrderProductName(o.optString("order_product_name"));
							orderproduct.setOrderTakingArea(o.optString("order_taking_area"));
							orderproduct.setOrderReceipt(o.optString("order_receipt"));
							// One failed parse resets all three times to the current time,
							// including any that had already parsed.
							try {
								orderproduct.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(o.optString("order_scale_date")));
								orderproduct.setOrderStartTime(ApeFormat.sqlDateTimeFormat().parse(o.optString("order_start_time")));
								orderproduct.setOrderEndTime(ApeFormat.sqlDateTimeFormat().parse(o.optString("order_end_time")));
							} catch (ParseException e) {
								orderproduct.setOrderScaleDate(new Date());
								orderproduct.setOrderStartTime(new Date());
								orderproduct.setOrderEndTime(new Date());
								e.printStackTrace();
							}
							orderproduct.setOrderUnitPrice(o.optString("order_unit_price"));
							orderproduct.setOrderPriceAmount(o.optInt("order_price_amount"));
							orderproduct.setOrderDiscount(o.optDouble("order_discount"));
							orderproducts.add(orderproduct);

							// For customer 9601 the name comes from order_maker instead of
							// customers_name. delivery_time is parsed outside the inner try, so a
							// bad value throws to the outer catch: the element is skipped, no
							// order is added, and a later line of the same order tries to create
							// it again.
							order = new OrderRow(o.isNull("order_key")
									? "" : o.optString("order_key"),
									o.optInt(o.optInt("western_id")
											== 0 ? "order_id" : "western_id"),
									o.optInt("customer_id"),
									o.optString(o.optInt("customer_id")
											== 9601 ? "order_maker" : "customers_name"),
									o.optString(o.optInt("customer_id") == 9601
											? "order_maker" : "customers_name"),
									o.optString("phone_number"),
									o.optString("billing_address"),
									o.optString("billing_address2"),
									o.optString("status"),
									ApeFormat.sqlDateTimeFormat().parse(o.optString("delivery_time")),
									o.optInt("worksite_id"),
									o.optString("worksite_nimi"),
									o.optString("delivery_address"),
									o.optString("delivery_address2"),
									o.optDouble("delivery_lat"),
									o.optDouble("delivery_lon"),
									o.optString("reference_number"),
									o.optString("driver_number"),
									o.optString("info"),
									o.optString("note"),
									o.optString("pickup_address"),
									o.optString("products"),
									orderproducts,
									o.optString("driver_comment"));
							orders.add(order);
						} else { // ADD ORDER PRODUCTS
							Log.wtf("testiii", "adding product only");
							// Later lines add only their product fields; any order-level fields
							// they carry are ignored.
							orderproduct = new OrderProduct();
							orderproduct.setOrderId(o.optInt("order_id"));
							orderproduct.setOrderKey(o.isNull("order_key") ? "" : o.optString("order_key"));
							orderproduct.setOrderRowId(o.optInt("order_row_id"));
							orderproduct.setOrderType(o.optString("order_type"));
							orderproduct.setOrderDrivingProduct(o.optInt("order_driving_product"));
							orderproduct.setOrderProduct(o.optString("order_product"));
							orderproduct.setOrderUnit(o.optString("order_unit"));
							orderproduct.setOrderAmount(o.optDouble("order_amount"));
							orderproduct.setOrderDeliveryAmount(o.optDouble("order_delivery_amount"));
							orderproduct.setOrderPileId(o.optString("order_pile_id"));
							orderproduct.setOrderStatus(o.optString("order_status"));
							orderproduct.setOrderProductName(o.optString("order_product_name"));
							orderproduct.setOrderTakingArea(o.optString("order_taking_area"));
							orderproduct.setOrderReceipt(o.optString("order_receipt"));
							try {
								orderproduct.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(o.optString("order_scale_date")));
								orderproduct.setOrderStartTime(ApeFormat.sqlDateTimeFormat().parse(o.optString("order_start_time")));
								orderproduct.setOrderEndTime(ApeFormat.sqlDateTimeFormat().parse(o.optString("order_end_time")));
							} catch (ParseException e) {
								orderproduct.setOrderScaleDate(new Date());
								orderproduct.setOrderStartTime(new Date());
								orderproduct.setOrderEndTime(new Date());
								e.printStackTrace();
							}
							orderproduct.setOrderUnitPrice(o.optString("order_unit_price"));
							orderproduct.setOrderPriceAmount(o.optInt("order_price_amount"));
							orderproduct.setOrderDiscount(o.optDouble("order_discount"));
							// order is the existing OrderRow found by the search above, so the
							// product is appended in arrival order.
							order.getRowProducts().add(orderproduct);
						}
					} catch (Exception e){
						// A failure on one element is logged and that element skipped, so the
						// remaining elements are still processed.
						Log.wtf("closedorders", "loading data exception" + e.getMessage());
						e.printStackTrace();
					}
				}
				// One notification after all elements are merged refreshes the whole list.
				notifyDataSetChanged();
			}

			@Override
			public void onError(VolleyError result) {
				Log.wtf("closedorders", "loading error: " + result.toString()  + " / " + result.getMessage());
				// On error only the spinner is cancelled; orders stays the empty list created when
				// loading started.
				progress.cancel();
			}
		}, mActivity);
	}
}
