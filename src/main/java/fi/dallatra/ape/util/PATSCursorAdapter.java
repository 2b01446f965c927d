package fi.dallatra.ape.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * A spinner's rows from a cursor whose columns are _id and a name.
 */
public class PATSCursorAdapter extends CursorAdapter {

	public PATSCursorAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(1));
	}

	/** The row whose _id is id; the first row when none is. */
	public int getItemPosition(String id) {
		Cursor c = getCursor();
		for (int i = 0; id != null && c.moveToPosition(i); i++) {
			if (id.equals(c.getString(c.getColumnIndexOrThrow("_id")))) return i;
		}
		return 0;
	}

	/** The first row whose name holds the text, ignoring case; -1 when none does. */
	public int searchItemPosition(String text) {
		Cursor c = getCursor();
		for (int i = 0; c.moveToPosition(i); i++) {
			if (String.valueOf(c.getString(1)).toLowerCase().contains(text.toLowerCase())) return i;
		}
		return -1;
	}
}
