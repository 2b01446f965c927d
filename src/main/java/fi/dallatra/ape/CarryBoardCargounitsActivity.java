/*
 * Lets the user build the list of cargo units (Kone objects) to put on board, and hands that list
 * back to the caller. The caller passes the units already on board as an array extra, and these
 * seed BoardedListAdapter. Tapping an entry in the types list, which is read from the raw JSON
 * cargo-unit resource, appends a unit with an empty ID. Each row's ID field writes straight into
 * its Kone through KoneIdTextWatcher. OK checks that every ID is filled, stores the list in
 * SharedPreferences for onLoadPreviousClicked, and returns it; cancel and home return
 * RESULT_CANCELED.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.util.ApeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Kyytiin laitettavien koneiden valinta.
 * Tälle annetaan etukäteen lista kyydissä jo olevista koneista, ja valinta
 * palautetaan kutsujalle.
 */
public class CarryBoardCargounitsActivity extends Activity {

	/**
	 * Input and output use the same key string, so a returned array can be passed back in
	 * unchanged as the next input.
	 */
	public static final String EXTRA_CARGOUNITS_ARRAY_IN = "BCU.Units"; // activity input
	public static final String RESULT_CARGOUNITS_ARRAY = "BCU.Units";   // activity output

	private ListView lvTypes, lvBoardedUnits;
	private Logger log;
    private SharedPreferences prefs;
	/**
	 * Parsed cargo-unit types; the types list shows entry i's "id" at position i, so a click at
	 * pos maps straight to jsonTypes entry pos.
	 */
	private JSONArray jsonTypes;
	private BoardedListAdapter boardedListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApeUtil.onActivityCreateSetTheme(this);
		setContentView(R.layout.activity_carry_board_cargounits);
		log = Logger.getLogger("CarryBoardCargounits");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		lvTypes = (ListView)findViewById(R.id.carry_boardunits_typeslist);
		lvBoardedUnits = (ListView)findViewById(R.id.carry_boardunits_addedlist);

		// Stays empty if the resource can't be read or parsed, leaving the types list blank
		// instead of failing onCreate.
		String []typearray = new String[]{};
		try {
			InputStream raw = getResources().openRawResource(R.raw.cargounits);
			jsonTypes = new JSONArray(ApeUtil.streamReadToEnd(raw));
			raw.close();
			log.debug(jsonTypes.length() + " cargounits to choose from.");
			typearray = new String[jsonTypes.length()];

			for(int i=0; i<jsonTypes.length(); i++) {
				typearray[i] = jsonTypes.getJSONObject(i).getString("id");
			}
		} catch (Exception e) {

			log.error("Error loading cargounits list resource", e);
		}

		final ArrayAdapter<String> typesAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, android.R.id.text1, typearray);
		lvTypes.setAdapter(typesAdapter);
		lvTypes.setOnItemClickListener(new TypesSelectClickListener());
		
		try {
			// A missing extra gives null, and pretemps.length then throws into the catch below,
			// which starts with an empty list. Arrays.copyOf with Kone[].class turns the Object[]
			// into a Kone[]; an element that is not a Kone throws ArrayStoreException and lands in
			// the same catch.
			Object[] pretemps = (Object[])getIntent().getSerializableExtra(EXTRA_CARGOUNITS_ARRAY_IN);
			Kone[] preconfigured = Arrays.copyOf(pretemps, pretemps.length, Kone[].class);
			boardedListAdapter = new BoardedListAdapter(preconfigured);
			lvBoardedUnits.setAdapter(boardedListAdapter);
			log.info("Valmiiksi kyydissä olevat koneet: " + preconfigured.length);
			for(int i=0; i<preconfigured.length; i++)
				log.debug(preconfigured[i]);

			// Loading previous units is only offered when the caller passed none, so stored units
			// are not mixed into a list that already holds boarded units.
			if (preconfigured.length>0) {
				findViewById(R.id.carry_boardunits_loadprevious).setEnabled(false);
			}

		} catch(Exception e) {
			log.error("EXTRA_CARGOUNITS_ARRAY_IN array extra cannot be parsed", e);
			boardedListAdapter = new BoardedListAdapter(new Kone[] {});
			lvBoardedUnits.setAdapter(boardedListAdapter);
		}

        // preferences holding the previously boarded cargounits
        prefs = getSharedPreferences("BCU",0);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_carry_boardunits, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {   
		if(item.getItemId() == android.R.id.home) {  
			setResult(RESULT_CANCELED); // menu back
			finish();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Button callback
	 */
	public void onCancelClicked(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Button callback
	 */	
	public void onOKClicked(View v) {
		Kone[] ret = boardedListAdapter.toArray();
        Set<String> previousIds = new HashSet<String>();
		for(int i=0; i<ret.length; i++) {
			// One blank or whitespace-only ID stops the whole OK: a toast is shown, nothing is
			// stored and the activity stays open.
			if(ret[i].ID.trim().length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.carry_board_cargounits_fill_error, Toast.LENGTH_SHORT).show();
				return;
			}
			Log.d("KA", i + ") " + ret[i].ID + " " + ret[i].Type);
            // onLoadPreviousClicked splits these strings on their last space into id and type, so
            // toString() must keep that shape. Duplicate strings collapse in the set.
            previousIds.add(ret[i].toString());
		}
        // save to previous cargounits
        SharedPreferences.Editor ed=prefs.edit();
        // putStringSet replaces the stored set, so the memory holds only the units of the last
        // confirmed list.
        ed.putStringSet("PreviousCargoUnitMemory",previousIds);
        log.debug("Number of entries stored to previousCargoUnits memory: "+previousIds.size());
        // commit writes synchronously, so the set is on disk before finish.
        ed.commit();

		Intent result = new Intent();
		result.putExtra(RESULT_CARGOUNITS_ARRAY, ret);
		setResult(RESULT_OK, result);
		finish();
	}

    /**
     * Button callback
     * Load previously added cargounits to list
     */
    public void onLoadPreviousClicked(View v)
    {
        // The empty default makes the button do nothing before anything was saved; loaded units
        // are appended after the rows already listed.
        for(String litem:prefs.getStringSet("PreviousCargoUnitMemory",new HashSet<String>()))
        {
            // Split at the last space: a type has none, an ID may.
            String[] separated=litem.split(" (?=[^ ]*$)");
            boardedListAdapter.addKone(new Kone(separated[0],separated[1]));  // id, type
        }
    }

	/**
	 * Owns the ordered list behind the boarded-units view; rows edit its Kone objects in place,
	 * and add and remove notify the view to rebind.
	 */
	private class BoardedListAdapter extends BaseAdapter
	{		
		private ArrayList<Kone> list
			= new ArrayList<Kone>();

		public BoardedListAdapter(Kone[] arr) {
			
			for(int i=0; i<arr.length; i++) {
				list.add(arr[i]);
			}
		}

		/**
		 * Add element to list and indicate modification to view.
		 */
		public void addKone(Kone id) {
			list.add(id);
			notifyDataSetChanged();
		}

		/**
		 * Remove from list and indicate to view.
		 */
		public void removeKone(int i) {
			list.remove(i);
			notifyDataSetChanged();
		}

		/**
		 * Get a copy of the data.
		 */
		public Kone[] toArray() {
			// The array is new, but its elements are the same Kone objects that the ID fields
			// write into.
			Kone[] ret = new Kone[list.size()];
			return list.toArray(ret);
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int i) {

			return list.get(i);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(final int position, View recycle, ViewGroup parent) {
			if(recycle == null) {
				// The watcher is attached only when a row is inflated; recycled rows keep theirs
				// and get a new tag below, so one watcher serves whichever unit the row shows.
				recycle = getLayoutInflater().inflate(R.layout.cargounit_row, null);
				EditText id = (EditText)recycle.findViewById(R.id.cargounit_row_id);
				id.setTag(list.get(position));
				id.addTextChangedListener(new KoneIdTextWatcher(id));
			}

			EditText idt = (EditText)recycle.findViewById(R.id.cargounit_row_id);
			idt.setTag(list.get(position)); // set reference to data pojo always when modifying
			// setText fires the watcher, which writes this ID back into the tagged Kone; the tag
			// must already point at this unit, or the previous unit's ID would be overwritten.
			idt.setText(list.get(position).ID);

			TextView text = (TextView)recycle.findViewById(R.id.cargounit_row_text);
			text.setText(list.get(position).Type);

			ImageButton deleteButton = (ImageButton)recycle.findViewById(R.id.cargounit_delete);
			if(list.get(position).AddedAlready) {
				// units added already before can't be deleted
				deleteButton.setVisibility(View.INVISIBLE);
			} else {
				// show delete button
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("CBC", "Remove at: " + position);
						// position is fixed when the row is bound; notifyDataSetChanged in
						// removeKone rebinds the visible rows, giving their buttons the shifted
						// positions.
						removeKone(position);
						Log.d("CBC", "Remaining koneet: " + getCount());
					}
				});
			}
			return recycle;
		}
		
	}

	/**
	 * Listener for the selection of a machine among possible machines.
	 */
	private class TypesSelectClickListener implements AdapterView.OnItemClickListener
	{		
		public TypesSelectClickListener() {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, 
				View v, int pos, long id) 
		{
			try {
				log.debug("Add: " + jsonTypes.getJSONObject(pos));
				// New units start with an empty ID, which onOKClicked rejects until the user types
				// one.
				Kone newKone = new Kone("", jsonTypes.getJSONObject(pos).getString("id"));
				boardedListAdapter.addKone(newKone);
			} catch (JSONException e) {
				// A JSON error only prints the trace, and no unit is added.
				e.printStackTrace();
			}
		}
		
	}
	
	private class KoneIdTextWatcher implements TextWatcher
	{
		private EditText et;
		public KoneIdTextWatcher(EditText et) {
			this.et = et;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The tag is the Kone set by the latest getView for this row, so edits land on the
			// unit the row shows now.
			Kone pojo = (Kone)et.getTag();
			pojo.ID = s.toString(); // immediately save the data
			Log.d("TC", "text: " + s.toString() + " for: " + pojo.Type);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}
		
	}
}
