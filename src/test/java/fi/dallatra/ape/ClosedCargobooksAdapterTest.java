/*
 * A single test feeds one closed-cargobook JSON row to ClosedCargobooksAdapter and checks the
 * rendered row. The begin and end times are reformatted to day.month.year hour:minute and joined
 * by " - ". The customer and worksite names are joined by " / ". The row carries a
 * semicolon-separated tag whose field 0 is the cargobook id and field 4 the formatted end time.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClosedCargobooksAdapterTest {

	@Test
	public void rowsShowTimesAndNamesWithTheTagThatTheDialogSplits() throws Exception {
		JSONArray rows = new JSONArray().put(new JSONObject()
				.put("cargobook_id", "M12-345")
				.put("beginning", "2024-05-31 07:05:00")
				.put("ending", "2024-05-31 15:40:00")
				.put("customer_name", "Rakennus Oy")
				.put("worksite_name", "Keskusta"));
		ClosedCargobooksAdapter adapter = new ClosedCargobooksAdapter(RuntimeEnvironment.getApplication(), rows);
		assertEquals(1, adapter.getCount());
		// With convertView null the adapter has to build a fresh row rather than reuse one.
		View row = adapter.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("31.05.2024 07:05 - 31.05.2024 15:40", ((TextView) row.findViewById(R.id.grid_item_times)).getText().toString());
		assertEquals("Rakennus Oy / Keskusta", ((TextView) row.findViewById(R.id.grid_item_label)).getText().toString());
		// The tag is split here the same way the dialog splits it, so index 4 must keep holding
		// the end time in display format.
		String[] tag = row.getTag().toString().split(";");
		assertEquals("M12-345", tag[0]);
		assertEquals("31.05.2024 15:40", tag[4]);
	}
}
