/*
 * Lists the bonded Bluetooth devices below a "no device" row and returns the chosen address as the
 * activity result. The names and addresses lists are filled in the same order, so a clicked
 * position picks the matching address. Leaving without a choice sets no result, so the caller
 * receives the platform's default cancelled result.
 */
package fi.dallatra.ape.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a paired Bluetooth device, or none. The purpose comes in the extra
 * "BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE"; the result is RESULT_OK with the device's address,
 * or "" for none, in "BluetoothActivity.RESULT_DEVICE_ADDRESS".
 */
public class BluetoothActivity extends Activity {

	/**
	 * This list runs parallel to the shown names; index 0 is "", the "no device" choice.
	 */
	private final List<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_bluetooth);
		String purpose = getIntent().getStringExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE");
		// Without the extra, the activity keeps its default title.
		if (purpose != null) setTitle(purpose);

		List<String> names = new ArrayList<String>();
		// The "no device" row is always first, so the list is never empty.
		names.add(getString(R.string.bluetooth_no_device));
		addresses.add("");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without a Bluetooth adapter, only the "no device" row is offered.
		if (adapter != null) {
			for (BluetoothDevice d : adapter.getBondedDevices()) {
				// Each row shows the name above the address; two devices with the same name differ
				// by address.
				names.add(d.getName() + "\n" + d.getAddress());
				addresses.add(d.getAddress());
			}
		}
		ListView list = (ListView) findViewById(R.id.bluetooth_devices);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes the addresses list directly; position 0 returns "".
				setResult(RESULT_OK, new Intent().putExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS", addresses.get(position)));
				finish();
			}
		});
	}
}
