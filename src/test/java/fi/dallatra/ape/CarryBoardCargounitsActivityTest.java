/*
 * Robolectric tests for the screen that edits which cargo units (Kone objects) are carried aboard.
 * start() passes the units already on board as the serializable array extra "BCU.Units" and runs
 * the full create-start-resume setup. list() then lays out a ListView so its rows exist as
 * children. The first test checks that a chosen type plus a typed id comes back in the result
 * intent and is remembered for a later "load previous". The second checks that a blank id is
 * refused and that units already on board disable that button.
 */
package fi.dallatra.ape;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import fi.dallatra.ape.pricecalc.Kone;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarryBoardCargounitsActivityTest {

	static ActivityController<CarryBoardCargounitsActivity> start(Kone[] onBoard) {
		Intent i = new Intent(Intent.ACTION_VIEW).setClassName("fi.dallatra.ape", CarryBoardCargounitsActivity.class.getName());
		// The cast to Serializable picks the serializable putExtra overload. An empty array means
		// nothing is aboard.
		i.putExtra("BCU.Units", (Serializable) onBoard);
		return Robolectric.buildActivity(CarryBoardCargounitsActivity.class, i).setup();
	}

	static ListView list(Activity a, int id) {
		ListView lv = (ListView) a.findViewById(id);
		// A ListView creates its child rows only after measure and layout, so without these calls
		// getChildAt(0) would return null. The 480 by 2000 box is tall enough for every row these
		// tests use.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	@Test
	public void addTypeIdThenOkReturnsAndRemembersTheUnits() {
		CarryBoardCargounitsActivity a = start(new Kone[]{}).get();
		ListView types = list(a, R.id.carry_boardunits_typeslist);
		// Clicking position 1 of the types list is what puts an editable row into the added list,
		// filled in below.
		types.performItemClick(null, 1, 1);

		ListView added = list(a, R.id.carry_boardunits_addedlist);
		((EditText) added.getChildAt(0).findViewById(R.id.cargounit_row_id)).setText("PK 12");
		a.findViewById(R.id.carry_boardunits_ok).performClick();

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Object[] units = (Object[]) shadowOf(a).getResultIntent().getSerializableExtra("BCU.Units");
		assertEquals("PK 12 Pyöräkuormaaja", units[0].toString());

		// A fresh activity with nothing aboard shows that the units confirmed above were stored
		// beyond the life of the first instance.
		CarryBoardCargounitsActivity again = start(new Kone[]{}).get();
		again.findViewById(R.id.carry_boardunits_loadprevious).performClick();
		ListView restored = list(again, R.id.carry_boardunits_addedlist);
		assertEquals(1, restored.getAdapter().getCount());
		assertEquals(new Kone("PK 12", "Pyöräkuormaaja"), restored.getAdapter().getItem(0));
	}

	@Test
	public void blankIdIsRefusedAndUnitsOnBoardDisablePrevious() {
		// An id of a single space counts as blank, so OK is refused even though this unit is
		// already aboard.
		Kone onBoard = new Kone(" ", "Jyrä");
		CarryBoardCargounitsActivity a = start(new Kone[]{onBoard}).get();
		assertFalse(a.findViewById(R.id.carry_boardunits_loadprevious).isEnabled());
		a.findViewById(R.id.carry_boardunits_ok).performClick();
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.carry_board_cargounits_fill_error), ShadowToast.getTextOfLatestToast());
	}
}
