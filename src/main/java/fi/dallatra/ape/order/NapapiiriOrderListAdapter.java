/*
 * Shows the open orders assigned to the session's car as an expandable list, with one group per
 * order and a single child holding its details, products and action buttons. loadData reads the
 * local orderRow table, joined with open saved cargobooks, into OrderRow objects; getGroupView
 * draws the header and getChildView draws the detail card and wires its three buttons. Closing an
 * order sends status "E" through AppGlobals.Comm, flags the row closed locally and removes it from
 * the list. The add-product dialog inserts a row into orderProducts and sends it, sharing the
 * ajotuote field between its selection listeners and its OK handler.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class NapapiiriOrderListAdapter extends BaseExpandableListAdapter {
	private Activity mActivity;
	private ExpandableListView mList;
	/**
	 * Handle taken once in the constructor and used by loadData and the close handler's UPDATE;
	 * the other queries fetch AppGlobals.Database.getDatabase() again at the point of use.
	 */
	private SQLiteDatabase db;
	/**
	 * Group list indexed by group position: loadData replaces it and the close handler removes
	 * from it, and every getter reads positions straight from it.
	 */
	private ArrayList<OrderRow> orders;
	//Log
	private Logger log;

	/**
	 * Driving-product value of the product last picked in the add dialog, read from
	 * products.Ajotuote (0 when that column is null). It starts at -1 and is not reset when a new
	 * dialog opens, so it keeps the last selection until another product is picked.
	 */
	int ajotuote = -1;

	/**
	 * Loads the orders at once so getGroupCount is valid before the list first asks for it.
	 */
	public NapapiiriOrderListAdapter(Activity activity, ExpandableListView list) {
		super();
		mActivity = activity;
		mList = list;
		db = AppGlobals.Database.getDatabase();
		log = Logger.getLogger("OrderListAdapter");
		loadData();
	}

	/**
	 * Only rows with orderClosed=0 for the session's car registration are read. The LEFT JOIN
	 * keeps orders that have no open (state 0) cargobook, and comment_driver is then null for
	 * them.
	 */
	public void loadData() {
		orders = new ArrayList<OrderRow>();

		Cursor cur = db.rawQuery("SELECT o.*, k.comment_driver AS comment_driver FROM orderRow o " +
                "LEFT JOIN kpn_saved_cargobooks k ON k.order_id=o.rowOrderId AND k.state = 0 " +
                "WHERE o.orderClosed=0 AND o.orderCar=?",
				new String[] { AppGlobals.Comm.getSessionInfo().CarRegNumber });

		// On an empty result moveToFirst fails, isAfterLast is true and the loop body never runs,
		// leaving an empty list.
		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			// Any exception while building one row, such as an unparsable rowDeliveryTime, skips
			// only that order and is logged; the loop carries on with the next row.
			try {
				// Products are loaded for each order from the rowOrderId column read as a string,
				// and the reference slot after rowReferenceNumber is always passed as an empty
				// string.
				OrderRow row = new OrderRow(
						cur.getString(cur.getColumnIndex("rowOrderKey")),
						cur.getInt(cur.getColumnIndex("rowOrderId")),
						cur.getInt(cur.getColumnIndex("rowCustomer")),
						cur.getString(cur.getColumnIndex("rowCustomerName")),
						cur.getString(cur.getColumnIndex("rowOrderer")),
						cur.getString(cur.getColumnIndex("rowPhoneNumber")),
						cur.getString(cur.getColumnIndex("rowBillingAddress")),
						cur.getString(cur.getColumnIndex("rowBillingAddress2")),
						cur.getString(cur.getColumnIndex("rowStatus")),
						ApeFormat.sqlDateTimeFormat().parse(cur.getString(cur.getColumnIndex("rowDeliveryTime"))),
						cur.getInt(cur.getColumnIndex("rowWorksiteId")),
						cur.getString(cur.getColumnIndex("rowWorksiteName")),
						cur.getString(cur.getColumnIndex("rowDeliveryAddress")),
						cur.getString(cur.getColumnIndex("rowDeliveryAddress2")),
						cur.getDouble(cur.getColumnIndex("rowDeliveryLat")),
						cur.getDouble(cur.getColumnIndex("rowDeliveryLon")),
						cur.getString(cur.getColumnIndex("rowReferenceNumber")),
						"",
						cur.getString(cur.getColumnIndex("rowInfo")),
						cur.getString(cur.getColumnIndex("rowNote")),
						cur.getString(cur.getColumnIndex("rowPickUpAddress")),
						cur.getString(cur.getColumnIndex("rowGoods")),
						OrderProduct.loadFromDB(cur.getString(cur.getColumnIndex("rowOrderId")), true),
                        cur.getString(cur.getColumnIndex("comment_driver")));

				orders.add(row);
			} catch (Exception e) {
				Log.d("testiii", e.getMessage());
			}
			cur.moveToNext();
		}

		for (int i=0; i < orders.size(); i++) {
		}

		cur.close();
		// Tells the attached list to re-read the group count and redraw after a reload.
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Child data is not served through this method; getChildView reads the order straight from
		// the orders list.
		return null;

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	
	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The single child of a group is the whole detail card. Because convertView may be a
		// recycled card from another order, every field, table and listener below is set again on
		// each call.
		final OrderRow order = (OrderRow) orders.get(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getApplicationContext().getSystemService("layout_inflater");
			convertView = inflater.inflate(R.layout.orderlist_child, null);
		}
		
		TextView tv_time = (TextView) convertView.findViewById(R.id.orderchild_time);
		TextView tv_customer = (TextView) convertView.findViewById(R.id.orderchild_customer);
		TextView tv_worksite= (TextView) convertView.findViewById(R.id.orderchild_worksite);
		final TableLayout tl_products = (TableLayout) convertView.findViewById(R.id.orderchild_products_table);
		TextView tv_target= (TextView) convertView.findViewById(R.id.orderchild_target);
		TextView tv_comment = (TextView) convertView.findViewById(R.id.orderchild_comment);
		TextView tv_drivercomment = (TextView) convertView.findViewById(R.id.orderchild_driver_comment);
		Button button_begindrive = (Button) convertView.findViewById(R.id.orderchild_begindrive_button);
		Button button_closeorder = (Button) convertView.findViewById(R.id.orderchild_closeorder_button);
		Button btn_addprod = (Button) convertView.findViewById(R.id.orderchild_add_product_button);

		TextView tv_id = (TextView) convertView.findViewById(R.id.orderchild_id);
		TextView tv_reference = (TextView) convertView.findViewById(R.id.orderchild_reference);
		TextView tv_deliverytime = (TextView) convertView.findViewById(R.id.orderchild_deliverytime);
		TableRow tr_billing = (TableRow) convertView.findViewById(R.id.orderchild_billing_address_row);
		TextView tv_billing = (TextView) convertView.findViewById(R.id.orderchild_billing_address);
		
		// Orders whose id is above 10000000 get all three buttons disabled and "?" as their id:
		// 10000001 is locked, while 10000000 still works. Both branches set the state explicitly
		// so a recycled card does not keep the previous order's state.
		if (order.getRoworderid() > 10000000) {
			button_begindrive.setEnabled(false);
			button_closeorder.setEnabled(false);
			btn_addprod.setEnabled(false);
			tv_id.setText("?");
		} else {
			button_begindrive.setEnabled(true);
			button_closeorder.setEnabled(true);
			btn_addprod.setEnabled(true);
			// A non-empty order key is shown in preference to the numeric row id.
			if (!order.getRowOrderKey().equals(""))
				tv_id.setText(String.valueOf(order.getRowOrderKey()));
			else
				tv_id.setText(String.valueOf(order.getRoworderid()));
		}

		button_begindrive.setText(mActivity.getString(R.string.move_to_cargobooks));
		SQLiteDatabase dbs = AppGlobals.Database.getDatabase();
		// Takes the newest saved cargobook (highest id) for this order. Its id is what the drive
		// button opens; with none saved yet it is 0, which opens none.
		Cursor cargobookCursor = dbs.rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(order.getRoworderid())});
		final int cargobookId = cargobookCursor.moveToFirst() ? cargobookCursor.getInt(cargobookCursor.getColumnIndex("id")) : 0;
		cargobookCursor.close();

		// The billing address row appears only for customer number 9601, with null parts replaced
		// by empty strings, so "Street 1" plus a null second line shows "Street 1 ".
		if (order.getRowcustomer() == 9601) {
			tr_billing.setVisibility(View.VISIBLE);
			tv_billing.setText(String.format(
					"%s %s",
					(order.getRowbillingaddress() != null ? order.getRowbillingaddress()
							: ""),
                    (order.getRowbillingaddress2() != null ? order.getRowbillingaddress2()
                            : "")));
		} else {
			tr_billing.setVisibility(View.GONE);
		}

		// The cargobook id captured above is passed as the "id" extra, and this activity finishes,
		// so leaving the cargobook screen does not return to this list.
		button_begindrive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Intent i = new Intent(mActivity.getApplicationContext(), KPNCargobooksActivity2.class);
                i.putExtra("id", cargobookId);
                mActivity.startActivity(i);
                mActivity.finish();
			}
		});

		// Disable buttons for orders with id above 10000000
		if (order.getRoworderid() > 10000000) {
			button_begindrive.setEnabled(false);
			btn_addprod.setEnabled(false);
			button_closeorder.setEnabled(false);
		} else {
			button_begindrive.setEnabled(true);
			btn_addprod.setEnabled(true);
			button_closeorder.setEnabled(true);
		}


		// Closing is refused while the order still has a saved cargobook in state 0; the
		// confirmation dialog is shown only when the count is zero.
		button_closeorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Cursor openCur = AppGlobals.Database.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE order_id=? AND state=0", new String[] { String.valueOf(order.getRoworderid()) });
				int openCount = openCur.getCount();
				openCur.close();
				if (openCount > 0) {
					ApeAndroid.showDialogOk(mActivity.getString(R.string.open_cargobook), mActivity.getString(R.string.open_cargobook_exist_message), mActivity);
				} else {
					// The listener passed here holds the whole close sequence: it fetches the
					// comment, sends the status, flags the row and removes the group.
					ApeAndroid.showDialog2Input(mActivity.getString(R.string.close_order), mActivity.getString(R.string.close_order_confirmation_msg), mActivity, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							SQLiteDatabase database = AppGlobals.Database.getDatabase();
							// The comment comes from the newest cargobook of the order whatever
							// its state, and is an empty string when none exists.
							Cursor commentCursor = database.rawQuery("SELECT comment_driver FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[] { String.valueOf(order.getRoworderid()) } );
							String _commentdriver = "";
							if (commentCursor.getCount() > 0 && commentCursor.moveToFirst())
								_commentdriver = commentCursor.getString(commentCursor.getColumnIndex("comment_driver"));
							commentCursor.close();
							// The status is sent before the local flag is set. orderClosed=1 keeps
							// later loadData calls from listing the order again, since they filter
							// on orderClosed=0.
							AppGlobals.Comm.updateOrderStatus(String.valueOf(order.getRoworderid()), "E", _commentdriver);
							db.execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?",
									new String[] { String.valueOf(order.getRoworderid()) });
							log.debug("Updated order " + order.getRoworderid() + " state to closed.");
							// After the removal the later groups shift down by one position, so
							// all groups are collapsed first and no expanded state carries over to
							// a different order.
							for (int other = 0; other < getGroupCount(); other++) {
								mList.collapseGroup(other);
							}
							// groupPosition is the value captured when this card was drawn, and it
							// is used here to remove the order from the list.
							orders.remove(groupPosition);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
					});
				}

			}
		});

		// The time field shows the moment the card is drawn, not a value of the order.
		tv_time.setText(ApeFormat.dateTimeFormat().format(new Date()));
		tv_deliverytime.setText(ApeFormat.dateTimeFormat().format(order.getRowDeliveryTime()));
		tv_target.setText(order.getRowdeliveryaddress() + "\n" + order.getRowdeliveryaddress2());
		tv_customer.setText(order.getRowcustomer() + " " + order.getRowcustomername());
		tv_worksite.setText(order.getRowworksiteid() + " " + order.getRowworksitename());
		tv_reference.setText(order.getRowreferencenumber());

		// The table is cleared first because a recycled card still holds the product rows of the
		// order it last showed.
		tl_products.removeAllViews();
		
				// Each product gets one row. Its pile name is looked up in montut where
				// KasaTunnus2 equals the product's pile id, and stays empty when no pile matches.
				for (int i = 0; i < order.getRowProducts().size(); i++) {
			TableRow tr = (TableRow) View.inflate(mActivity, R.layout.row_new_order_product, null);
			TextView tv_name = (TextView) tr.findViewById(R.id.row_new_order_product_product);
			TextView tv_monttu = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
			TextView tv_amount = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
			TextView tv_unit = (TextView) tr.findViewById(R.id.row_new_order_product_unit);
			tv_name.setText(order.getRowProducts().get(i).getOrderProductName());
			String monttuName = "";
			Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{order.getRowProducts().get(i).getOrderPileId()});
			if (cursor.moveToFirst() && cursor.getCount() > 0)
				monttuName = cursor.getString(0);
			cursor.close();
			tv_monttu.setText(monttuName);
			tv_amount.setText(String.valueOf(order.getRowProducts().get(i).getOrderAmount()));

			// With a unit price set, each cell gets a second line: amount 12.0, price "5.50" and
			// unit "t" show "12.0\n5.50" and "t\n€/t".
			if (!order.getRowProducts().get(i).getOrderUnitPrice().isEmpty()) {
				tv_amount.setText(tv_amount.getText().toString() + "\n" +
						order.getRowProducts().get(i).getOrderUnitPrice());
			}

			tv_unit.setText(order.getRowProducts().get(i).getOrderUnit());
			if (!order.getRowProducts().get(i).getOrderUnitPrice().isEmpty()) {
				tv_unit.setText(tv_unit.getText().toString() + "\n" + "\u20ac/" + order.getRowProducts().get(i).getOrderUnit());
			}
			tl_products.addView(tr);
		}
		
		tv_comment.setText(order.getRowinfo());

		// Unlike the comment_driver loaded in loadData, which comes only from cargobooks in state
		// 0, this reads the newest cargobook of the order in any state.
		Cursor commentDrvCur = AppGlobals.Database.getDatabase().rawQuery("SELECT comment_driver FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(order.getRoworderid())});
		String _commentdriver = "";
		if (commentDrvCur.getCount() > 0 && commentDrvCur.moveToFirst())
			_commentdriver = commentDrvCur.getString(commentDrvCur.getColumnIndex("comment_driver"));
		commentDrvCur.close();
		tv_drivercomment.setText(_commentdriver);

		// Button listeners
		btn_addprod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The dialog cannot be dismissed with Back; only the cancel button or a successful
				// OK closes it.
				final Dialog dialog = new Dialog(mActivity);
				dialog.setContentView(R.layout.dialog_new_order_product);
				dialog.setCancelable(false);
				dialog.setTitle(mActivity.getString(R.string.add_product));
				final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
				final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
				Button cancelButton = (Button) dialog.findViewById(R.id.dialog_new_order_product_cancel);
				Button okButton = (Button) dialog.findViewById(R.id.dialog_new_order_product_ok);
				final EditText amountEditText = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
				final TextView laatuUnit = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);

				// Tags hold the ids of the chosen pile and product, and null means nothing has
				// been chosen yet; the OK check relies on this.
				spMonttu.setText("");
				spMonttu.setTag(null);
				spLaatu.setText("");
				spLaatu.setTag(null);
				amountEditText.setText("");
				laatuUnit.setText("");

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View cancelView) {
						dialog.cancel();
					}
				});

				((NapapiiriOrdersActivity)mActivity).bindMontutListViewAll(spMonttu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
					@Override
					public void itemSelected(TextView control, String id, String caption) {
						// A new pile invalidates the earlier product choice, so the product and
						// its unit are cleared before the filtered product list is bound.
						spLaatu.setTag(null);
						spLaatu.setText("");
						laatuUnit.setText("");
						((NapapiiriOrdersActivity)mActivity).bindLaatuListView(spLaatu, id, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
							@Override
							public void itemSelected(TextView control, String id, String caption) {
								Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{id});
								cursor.moveToFirst();
								if (!cursor.isNull(cursor.getColumnIndex("Yksikko")))
									laatuUnit.setText(cursor.getString(cursor.getColumnIndex("Yksikko")));
								else
									laatuUnit.setText("");

								// A null Ajotuote is stored as 0, which later makes a pile
								// mandatory in the OK check.
								if (!cursor.isNull(cursor.getColumnIndex("Ajotuote")))
									ajotuote = cursor.getInt(cursor.getColumnIndex("Ajotuote"));
								else
									ajotuote = 0;
								cursor.close();
							}
						});
					}
				});

				((NapapiiriOrdersActivity)mActivity).bindLaatuListViewAll(spLaatu,
						new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
							@Override
							public void itemSelected(TextView control, String id, String caption) {
								// A new product choice clears the pile, and the pile picker is
								// then limited to piles for the chosen product id.
								spMonttu.setTag(null);
								spMonttu.setText("");
								((NapapiiriOrdersActivity)mActivity).bindMontutListView(spMonttu, id);
								Cursor cursor = AppGlobals.Database.getDatabase().rawQuery("SELECT Yksikko, Ajotuote FROM products WHERE TuotteenNro2=?", new String[]{id});
								cursor.moveToFirst();
								if (!cursor.isNull(cursor.getColumnIndex("Yksikko")))
									laatuUnit.setText(cursor.getString(cursor.getColumnIndex("Yksikko")));
								else
									laatuUnit.setText("");

								if (!cursor.isNull(cursor.getColumnIndex("Ajotuote")))
									ajotuote = cursor.getInt(cursor.getColumnIndex("Ajotuote"));
								else
									ajotuote = 0;
								Log.d("testiii", "ajotuote: " + ajotuote);
								cursor.close();
							}
						});

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View okView) {
						// A product and a non-blank amount are always required. A pile is required
						// only when ajotuote is 0, so with ajotuote 1 and no pile the check
						// passes, while with ajotuote 0 and no pile the toast is shown.
						if ((spMonttu.getTag() == null && ajotuote == 0)
								|| spLaatu.getTag() == null || amountEditText.getText().toString().trim().isEmpty()) {
							Toast.makeText(mActivity, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
						} else {
							// The new row number is one above the order's highest orderRowId; with
							// existing rows 1 to 3 it becomes 4.
							int _counter = 0;
							Cursor cur = AppGlobals.Database.getDatabase().rawQuery("SELECT MAX(orderRowId) FROM orderProducts WHERE orderId=?",
									new String[]{String.valueOf(order.getRoworderid())});
							cur.moveToFirst(); 
							if (cur.getCount() > 0)
								_counter = cur.getInt(0) + 1;
							cur.close();

							// The new product has type "K", status "A" and the current time as its
							// dates, with zero prices and an empty unit price. A missing pile
							// becomes an empty pile id.
							OrderProduct op = new OrderProduct(
									"", order.getRoworderid(), _counter,
									"K",  String.valueOf(spLaatu.getTag()), ajotuote, laatuUnit.getText().toString(),
									(Double.valueOf(amountEditText.getText().toString())), 0d,
									(spMonttu.getTag() == null ? "" : String.valueOf(spMonttu.getTag())), new Date(),
									new Date(), "A", spLaatu.getText().toString(), "", "", new Date(),
									0d, 0, "", 0d);
							
							
							Log.wtf("xmltest", "orderproduct: " + op.toXML());
							
							// Add product to orderrow
							TableRow tr = (TableRow) View.inflate(mActivity, R.layout.row_new_order_product, null);
							TextView tv_name = (TextView) tr.findViewById(R.id.row_new_order_product_product);
							TextView tv_monttu = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
							TextView tv_amount = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
							TextView tv_unit = (TextView) tr.findViewById(R.id.row_new_order_product_unit);
							tv_name.setText(op.getOrderProductName());

							String monttuName = "";
							cur = AppGlobals.Database.getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{op.getOrderPileId()});
							if (cur.moveToFirst() && cur.getCount() > 0)
								monttuName = cur.getString(0);
							cur.close();
							tv_monttu.setText(monttuName);

							tv_amount.setText(String.valueOf(op.getOrderAmount()));
							tv_unit.setText(op.getOrderUnit());

							// The product is added to the in-memory order as well, so the next
							// redraw of this card lists it without a reload.
							order.getRowProducts().add(op);
							tl_products.addView(tr);
							
							Log.wtf("countertest", "counter: " + _counter);

							// Add to db
							SQLiteStatement newOrderProductInsertStatement = AppGlobals.Database.getDatabase().compileStatement("INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
							newOrderProductInsertStatement.bindString(1, "");
							newOrderProductInsertStatement.bindLong(2, op.getOrderId());
							newOrderProductInsertStatement.bindString(3, op.getOrderType());
							newOrderProductInsertStatement.bindString(4, op.getOrderProduct());
							newOrderProductInsertStatement.bindLong(5, op.getOrderDrivingProduct());

							newOrderProductInsertStatement.bindString(6, op.getOrderUnit());
							newOrderProductInsertStatement.bindDouble(7, op.getOrderAmount());
							newOrderProductInsertStatement.bindDouble(8, op.getOrderDeliveryAmount());
							newOrderProductInsertStatement.bindString(9, op.getOrderPileId());
							newOrderProductInsertStatement.bindString(10, op.getOrderStatus());

							newOrderProductInsertStatement.bindString(11, op.getOrderProductName());
							newOrderProductInsertStatement.bindString(12, op.getOrderTakingArea());
							newOrderProductInsertStatement.bindString(13, op.getOrderReceipt());
							newOrderProductInsertStatement.bindString(14, ApeFormat.sqlDateFormat().format(op.getOrderScaleDate()));
							newOrderProductInsertStatement.bindDouble(15, op.getOrderPrice());

							newOrderProductInsertStatement.bindDouble(16, op.getOrderPriceAmount());
							newOrderProductInsertStatement.bindString(17, op.getOrderUnitPrice());
							newOrderProductInsertStatement.bindDouble(18, op.getOrderDiscount());
							newOrderProductInsertStatement.bindLong(19, _counter);
							newOrderProductInsertStatement.execute();
							newOrderProductInsertStatement.close();
							// The product is sent after the local insert; an encoding error is
							// only logged, and the local row stays in place.
							try {
								AppGlobals.Comm.sendNewProduct(op);
							} catch (UnsupportedEncodingException e) {
								log.error("Error sending new product: " + e.getMessage());
								e.printStackTrace();
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});
							dialog.dismiss();
						}
					}
				});
				dialog.show();
				
			}
		});
		return convertView;
	}

	/**
	 * Every order has exactly one child, the detail card built in getChildView.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return orders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return orders.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final OrderRow op = (OrderRow) orders.get(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mActivity
					.getApplicationContext().getSystemService("layout_inflater");
			convertView = inflater.inflate(R.layout.orderlist_group, null);
		}

		TextView tv_time = (TextView) convertView.findViewById(R.id.orderlist_group_time);
		TextView tv_info = (TextView) convertView.findViewById(R.id.orderlist_group_info);
		TextView tv_id = (TextView) convertView.findViewById(R.id.orderlist_group_orderid);

		// The header date is the first product's scale date, so this relies on each listed order
		// having at least one product.
		tv_time.setText(ApeFormat.dateFormat().format(op.getRowProducts().get(0).getOrderScaleDate()));
		tv_info.setText(op.getRowcustomername());
		// The id follows the same rule as the child card: "?" above 10000000, otherwise the order
		// key when it is non-empty, otherwise the numeric id.
		if (op.getRoworderid() > 10000000)
			tv_id.setText("?");
		else if (!op.getRowOrderKey().equals(""))
			tv_id.setText(String.valueOf(op.getRowOrderKey()));
		else
			tv_id.setText(String.valueOf(op.getRoworderid()));

		// The background marks expansion and follows the theme: theme 1 uses the plain colours and
		// any other theme uses the _Day colours.
		if (isExpanded) {
			convertView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
		} else {
			convertView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable as list items; the buttons inside the card receive the
		// clicks.
		return false;
	}

}
