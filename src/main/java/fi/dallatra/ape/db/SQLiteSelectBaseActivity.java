/*
 * Provides an abstract activity base that turns a TextView into a database-backed picker: clicking
 * the view opens a dialog that lists the rows of a SQL query and has a search box. Picking a row
 * stores the row's first column in the view's tag and its text in the view, then calls an optional
 * listener. The database handle is fetched once by ensureInit, which runs from onCreate, and every
 * query method here uses it. Deprecated helpers fill Spinners with a PATSCursorAdapter, and the
 * rebind variants later swap the cursor on an adapter that must already be set. The inner
 * ExListAdapter copies every query row into memory and filters that copy by text.
 */
package fi.dallatra.ape.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.PATSCursorAdapter;

import java.util.ArrayList;

/**
 * Subclasses must let onCreate (or ensureInit) run before any bind or query method is used,
 * because db starts out null.
 */
public abstract class SQLiteSelectBaseActivity extends BaseActivity {
    private static final String TAG = "SQLiteBaseSelect";

    /**
     * This one handle is used by every query in this class and its adapters; it stays null until
     * ensureInit runs.
     */
    protected SQLiteDatabase db;

    // ref clickiin ja valuee asetetaan tagiin, nayttotekstin tana hetkena
    private Dialog _curDlg;
    /**
     * _curDlg, _curLV and _curAda hold the dialog opened most recently, and each click replaces
     * all three. The item-click and search listeners read _curAda and _curDlg through these
     * fields, not through captured locals.
     */
    private ListView _curLV;
    private ExListAdapter _curAda;

    /**
     * Called after a row is chosen, with the target view, the row's first-column id and its
     * second-column text.
     */
    public interface ISQLiteSelectionListener {
        void itemSelected(TextView v, String id, String value);
    }

    public SQLiteSelectBaseActivity() {
        super();
        db = null;
        _curDlg = null;
        _curLV = null;
        _curAda = null;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureInit();
    }
    /**
     * Fetches the shared database only while db is null, so repeated calls keep the handle already
     * held.
     */
    protected void ensureInit() {
        if (db == null) {
            db = AppGlobals.Database.getDatabase();
        }
    }

    //
    // extendedlistview unified methods:
    //
    public void clearSelectedListViewItem(TextView v) {
        // Clearing the tag drops the stored id, which undoes how a selection stores its id in the
        // tag and its text as the shown text.
        v.setTag(null);
        v.setText("");
    }

    // yleiskayttoinen textview-listview mahdollistava metodi:
    public void bindExtendedListView(TextView eliView, String selectSql, String[] sqlParams, ISQLiteSelectionListener itemSelected) {
        // The arguments are copied into finals so the click listener can capture them. The query
        // runs again on every click, not at bind time, so the list shows the database as it is
        // when the dialog opens.
        final TextView destTextView = eliView;
        final String selectSql2 = selectSql;
        final String[] selectArgs = sqlParams;
        final ISQLiteSelectionListener positiveListener = itemSelected;        
        eliView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                internalShowExtendedListView(destTextView, selectSql2, selectArgs, positiveListener);
            }
        });        
    }
    
    // bindings:
    public void bindCustomerListView(TextView v, ISQLiteSelectionListener positiveListener) {
        // ExListAdapter reads columns by position: the first selected column becomes the stored id
        // and the second becomes the shown text.
        bindExtendedListView(v, "SELECT AsiakasNro, AsiakkaanNimi FROM customers ORDER BY AsiakkaanNimi ASC", null, positiveListener);
    }
    public void bindCompanyListView(TextView v, ISQLiteSelectionListener positiveListener) {
        // GROUP BY with COLLATE NOCASE folds names that differ only in case into one row. SQLite
        // then takes companies_id from one of the rows in that group.
        bindExtendedListView(v, "SELECT companies_id, companies_name FROM rape_companies GROUP BY companies_name COLLATE NOCASE ORDER BY companies_name ASC", null, positiveListener);
    }
    public void bindWorksiteListView(TextView v, String customerid) {
        // With no listener, a choice only updates the view's tag and text.
        bindExtendedListView(v, "SELECT TyomaaNumero, TyomaaNimi FROM worksites WHERE AsiakasNro=? ORDER BY TyomaaNimi ASC", new String[]{customerid}, null);
    }
    public void bindLaatuListView(TextView v, String kasaId) {
        // Lists only the products of this KasaTunnus; the overload that takes a listener also
        // includes products linked through montut.
        bindExtendedListView(v, "SELECT TuotteenNro2, TuotteenNimi FROM products WHERE KasaTunnus=? ORDER BY TuotteenNimi ASC", new String[]{kasaId}, null);
    }
    public void bindLaatuListView(TextView v, String kasaId, ISQLiteSelectionListener positiveListener) {
        // kasaId is bound twice, once for each placeholder in order. GROUP BY TuotteenNro2 keeps a
        // product that meets both conditions from being listed twice.
        bindExtendedListView(v, "SELECT p.TuotteenNro2, p.TuotteenNimi FROM products p WHERE p.KasaTunnus=? OR p.TuotteenNro2 IN " +
        		"(SELECT m.TuotteenNro FROM montut m WHERE m.KasaTunnus2=?) GROUP BY p.TuotteenNro2 ORDER BY p.TuotteenNimi ASC", 
        		new String[]{kasaId, kasaId}, positiveListener);
    }
    
    public void bindLaatuListViewAll(TextView v, ISQLiteSelectionListener positiveListener) {
        // GROUP BY leaves one row per product number across the whole table.
        bindExtendedListView(v, "SELECT TuotteenNro2, TuotteenNimi FROM products GROUP BY TuotteenNro2 ORDER BY TuotteenNimi ASC", null, positiveListener);
    }
    
    public void bindMontutListViewAll(TextView v, ISQLiteSelectionListener positiveListener) {
        // Lists one row per KasaTunnus2 across the whole montut table, ordered by name.
        bindExtendedListView(v, "SELECT KasaTunnus2, KasaNimi FROM montut GROUP BY KasaTunnus2 ORDER BY KasaNimi ASC", null, positiveListener);
    }
    
    public void bindMontutListView(TextView v, String masterId) {
        // Lists the montut rows whose TuotteenNro equals masterId; no listener is called.
        bindExtendedListView(v, "SELECT KasaTunnus2, KasaNimi FROM montut WHERE TuotteenNro=? ORDER BY KasaNimi ASC", new String[]{masterId}, null);
    }
    
    // internal: not the best coded methods, but works...
    private void internalShowExtendedListView(TextView v, String selectSql, String[] selectArgs, ISQLiteSelectionListener onSelection) {
        // A fresh dialog and adapter are built on every call. The adapter runs the query and reads
        // every row in its constructor, on the calling thread.
        final TextView destTextView = v;
        final ISQLiteSelectionListener positiveListener = onSelection;
        
        _curDlg = new Dialog(this);
        _curDlg.setContentView(R.layout.dialog_extendedlistview);
        _curAda = new ExListAdapter(SQLiteSelectBaseActivity.this, selectSql, selectArgs, db);
        _curLV = (ListView)_curDlg.findViewById(R.id.eli_listview);
        _curLV.setAdapter(_curAda);
        _curLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Log.d(TAG, "itemClick " + position);
                // position indexes the adapter's current, possibly filtered, items, so the id and
                // text come from the row the user saw, not from the unfiltered list.
                destTextView.setTag(_curAda.getSelectItemId(position));
                destTextView.setText(_curAda.getSelectItemText(position));
                // The dialog is dismissed before the listener runs, so the listener sees the view
                // already updated.
                _curDlg.dismiss();
                
                if (positiveListener != null) {
                    positiveListener.itemSelected(destTextView, _curAda.getSelectItemId(position), _curAda.getSelectItemText(position));
                }
            }
        });
        EditText searchtxt = (EditText)_curDlg.findViewById(R.id.eli_searchtext);
        searchtxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters the full list again; the filtering runs in the background and
                // replaces the shown items when it finishes. An empty string keeps every row,
                // because every text contains the empty string.
                _curAda.getFilter().filter(s.toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}            
        });        
        
        _curDlg.show();
    }
    
    // <SPINNING NOT RECOMMENDED ANYMORE >
    /**
     * Bind piiri spinner.
     * @deprecated Not valid.
     * @param spinner
     */
    @Deprecated
    protected void bindKoneasemaPiiriSpinner(Spinner spinner, String selectedItem) {
        // The join keeps only rows with a matching autovaakat row, and GROUP BY cuts the result to
        // one row per piirinumero. Rows whose tapahtumakoodi is 'D' are left out. The _id alias is
        // required because CursorAdapter needs a column named _id.
        Cursor c = db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit p, autovaakat v WHERE " +
                "v.autovaakapiiri=p.piirinumero " +
                "AND p.tapahtumakoodi<>'D' " +
                "GROUP BY p.piirinumero", null);            
        PATSCursorAdapter ca = new PATSCursorAdapter(this, c);
        spinner.setAdapter(ca);
        spinner.setSelection(ca.getItemPosition(selectedItem));
    }
    /**
     * Bind autovaaka spinner.
     * @deprecated Not recommended anymore.
     * @param spinner
     */
    @Deprecated
    protected void bindAutovaakaSpinner(Spinner spinner, String piiri, String selectedItem) {
        // Rows of the given piiri are bound as the only argument; rows whose tapahtumakoodi is 'D'
        // are left out, as in the other spinner queries.
        Cursor c = db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE " +
                "autovaakapiiri=? AND tapahtumakoodi<>'D'",
                new String[]{piiri});

        PATSCursorAdapter ca = new PATSCursorAdapter(this, c);
        spinner.setAdapter(ca);
        spinner.setSelection(ca.getItemPosition(selectedItem));
    }
    
    /**
     * Bind piiri spinner.
     * @deprecated Not recommended anymore.
     * @param spinner
     */
    @Deprecated
    protected void bindTilaavaPiiriSpinner(Spinner spinner, String selectedItem) {
        Cursor c = db.rawQuery("SELECT piirinumero AS _id,piirinimi FROM piirit " +
                "WHERE " +
                "tapahtumakoodi<>'D'", null); // ei vaadi autovaakoja
        PATSCursorAdapter ca = new PATSCursorAdapter(this, c);
        spinner.setAdapter(ca);
        spinner.setSelection(ca.getItemPosition(selectedItem));
    }

    /**
     * Bind työnumerot.
     * @deprecated Not recommended anymore.
     * @param spinner
     * @param piiri
     */
    @Deprecated
    protected void bindTyonumeroSpinner(Spinner spinner, String piiri, String selectedItem) {
        // The LEFT JOIN is followed by a WHERE on kausialku and kausiloppu, so rows with no
        // matching tuotantokaudet row have null bounds and drop out. DATETIME yields 'YYYY-MM-DD
        // HH:MM:SS' text, so BETWEEN compares text and orders correctly when those columns hold
        // the same format.
        Cursor c = db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn " +
        		    "LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero " +
        		    "WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' " +
        		    "AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu"
                   , new String[]{piiri});

        PATSCursorAdapter ca = new PATSCursorAdapter(this, c);
        spinner.setAdapter(ca);
        spinner.setSelection(ca.getItemPosition(selectedItem));
    }

    /**
     * Bind työnjohtaja.
     * @deprecated Not recommended anymore.
     * @param spinner spinner where to bind result
     * @param piiri
     * @param selectedItem [optional, may be null]
     */
    @Deprecated
    protected void bindTyonjohtajaSpinner(Spinner spinner, String piiri, String selectedItem) {
        // GROUP BY gives one row per tyonjohtajanumero even if the link table holds that pair more
        // than once.
        Cursor c = db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp " +
        		"WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? " +
        		"AND tj.tapahtumakoodi<>'D' " +
        		"GROUP BY tj.tyonjohtajanumero"
                      , new String[]{piiri});

        PATSCursorAdapter ca = new PATSCursorAdapter(this, c);
        spinner.setAdapter(ca);
        int ind = ca.getItemPosition(selectedItem);
        Log.d("TJS", "asetetaan tj spinner selektio: " + ind);
        spinner.setSelection(ind);
    }
    /**
     * Bind material spinner.
     * @deprecated Not recommended anymore.
     * @param spinner
     * @param osasto
     * @param params
     */
    @Deprecated
    protected void bindMaterialSpinner(Spinner spinner, String osasto, int params) {
        // params is bound as its decimal string, so 3 binds '3'. Arguments bind in order,
        // materiaaliryhma first and then osasto. Unlike the other bind methods, this one sets no
        // initial selection.
        Cursor c = db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit" +
                " WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D'" +
                " AND osasto=?" +
                " ORDER BY tunnus",
                new String[]{String.valueOf(params),osasto});

        spinner.setAdapter(new PATSCursorAdapter(this, c));
    }

    // updating data in spinnerswith db data, so no bind methods (ja must distinct between subclasses)
    // </SPINNING NOT RECOMMENDED ANYMORE >
    
    /**
     * Rebind autovaaka spinner.
     * @deprecated Not recommended.
     * @param spinner
     * @param piiri
     */
    @Deprecated
    protected void rebindAutovaakaSpinner(Spinner spinner, String piiri) {
        Cursor c = db.rawQuery("SELECT autovaakanumero AS _id,autovaakanimi FROM autovaakat WHERE " +
                "autovaakapiiri=? AND tapahtumakoodi<>'D'",
                new String[]{piiri});
        // The spinner's current adapter is cast, so it must already be a CursorAdapter, such as
        // the one set by bindAutovaakaSpinner. changeCursor closes the previous cursor.
        CursorAdapter ca = (CursorAdapter)spinner.getAdapter();
        ca.changeCursor(c);
    }
    /**
     * Rebind material spinner.
     * @deprecated Not recommended.
     * @param spinner
     * @param osasto
     * @param params
     */
    @Deprecated
    protected void rebindMaterialSpinner(Spinner spinner, String osasto, int params) {
        Cursor c = db.rawQuery("SELECT tunnus AS _id,nimi FROM vaakamateriaalit" +
                " WHERE materiaaliryhma=? AND tapahtumakoodi <> 'D'" +
                " AND osasto=?" +
                " ORDER BY tunnus",
                new String[]{String.valueOf(params),osasto});

        // As in rebindAutovaakaSpinner, the existing adapter is reused and its old cursor is
        // closed by changeCursor.
        CursorAdapter ca = (CursorAdapter)spinner.getAdapter();
        ca.changeCursor(c);
    }
    
    /**
     * Rebind työnumerot.
     * @deprecated Not recommended anymore.
     * @param spinner
     * @param piiri
     */
    @Deprecated
    protected void rebindTyonumeroSpinner(Spinner spinner, String piiri) {
        // Uses the same filter as bindTyonumeroSpinner but orders the rows by tyonumero.
        Cursor c = db.rawQuery("SELECT tyonumero AS _id,nimi FROM tyonumerot tn " +
        		"LEFT JOIN tuotantokaudet tk ON tn.tuotantokausi=tk.kausinumero " +
        		"WHERE piirinumero=? AND tn.tapahtumakoodi<>'D' " +
        		"AND DATETIME('now','localtime') BETWEEN kausialku AND kausiloppu " +
        		"ORDER BY tn.tyonumero"
        		, new String[]{piiri});

        CursorAdapter ca = (CursorAdapter)spinner.getAdapter();
        ca.changeCursor(c);
    }
    
    /**
     * Rebind työnjohtaja.
     * @deprecated Not recommended anymore.
     * @param spinner
     * @param piiri if null returns all.
     */
    @Deprecated
    protected void rebindTyonjohtajaSpinner(Spinner spinner, String piiri) {
        // A null piiri lists every tyonjohtajat row whose tapahtumakoodi is not 'D', without the
        // piiri join. Both branches order the rows by name.
        CursorAdapter ca = (CursorAdapter)spinner.getAdapter();
        if (piiri != null) {
            Cursor c = db.rawQuery("SELECT tj.tyonjohtajanumero AS _id,tj.tyonjohtajanimi FROM tyonjohtajat tj,tyonjohtajan_piirit tjp " +
            "WHERE tj.tyonjohtajanumero=tjp.tyonjohtajanumero AND tjp.piirinumero=? " +
            "AND tj.tapahtumakoodi<>'D' " +
            "GROUP BY tj.tyonjohtajanumero " +
            "ORDER BY tj.tyonjohtajanimi"
                    , new String[]{piiri});
            ca.changeCursor(c);
        } else {
            Cursor c = db.rawQuery("SELECT tyonjohtajanumero AS _id,tyonjohtajanimi FROM tyonjohtajat WHERE " +
                    "tapahtumakoodi<>'D'" +
                    " ORDER BY tyonjohtajanimi",
                    null);
            ca.changeCursor(c);
        }
    }

    /**
     * Hides keyboard based on the given view.
     * Given views linked activity is usually used.
     * @param v
     */
    @Override
    protected void hideKeyboard(View v) {
        // Flag 0 hides the keyboard however it was shown. The view must be attached to a window,
        // or it has no window token to pass.
        InputMethodManager i = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        i.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    /**
     * Attach search button to the spinner. Uses PATSCursorAdapter as inner data structure.
     * @deprecated Not valid.
     * @param v v
     * @param button button
     */
    @Deprecated
    protected void attachSearchButton(Spinner v, ImageButton button) {
        // Each click builds a new dialog from dialog_search. On OK, the typed text is looked up
        // with searchItemPosition and the spinner moves to that position with animation.
        final Spinner v2 = v;
        final Activity self = this;        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(self);
                final View fv = self.getLayoutInflater().inflate(R.layout.dialog_search, null);
                alert.setView(fv);
                alert.setTitle(R.string.searchtitle);
                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface arg0, int arg1) {                       
                       try {
                           EditText txt = (EditText)fv.findViewById(R.id.searchtext1);
                           String searchtxt = txt.getText().toString();
                           Log.d("search", searchtxt);
                           hideKeyboard(txt);
                           // The cast works only when the spinner's adapter is a
                           // PATSCursorAdapter. Any exception here is only logged, and the dialog
                           // closes as usual after its positive button is pressed.
                           PATSCursorAdapter pa = (PATSCursorAdapter)v2.getAdapter();
                           v2.setSelection(pa.searchItemPosition(searchtxt), true);
                       } catch (Exception ex) {
                           Log.d("search", "unexpected error", ex);
                       }
                   }
                });
                alert.create().show();
            }
        });
    }
    
    /*
     * ////// EXTENDED LIST //////
     */
    /**
     * Extended list adapter as used by ExtendedListView.
     */
    public class ExListAdapter extends BaseAdapter implements Filterable {
        private static final String TAG = "SQLiteBaseSelectA";
        
        /**
         * id is the value callers store, text is the value shown, and idDisplay is only searched
         * by seekItemPosition. The two-argument constructor uses the id as idDisplay.
         */
        class PairEx {
            public final String id;
            public final String idDisplay;
            public final String text;
            
            public PairEx(String _id, String _text) {
                id = _id;
                idDisplay = _id;
                text = _text;
            }
            public PairEx(String _id, String _idDisplay, String _text) {
                id = _id;
                idDisplay = _idDisplay;
                text = _text;
            }            
        }
        
        private Activity activity = null;
        private ArrayList<PairEx> items = new ArrayList<PairEx>();
        private ArrayList<PairEx> orig = new ArrayList<PairEx>();
        
        /**
         * Construct eli list adapter.
         * @param activity activity
         * @param selectSql items sql
         * @param selectArgs sql parameters
         * @param db database
         */
        public ExListAdapter(Activity activity, String selectSql, String[] selectArgs, SQLiteDatabase db) {
            this.activity = activity;
            // With three or more columns, column 2 becomes idDisplay and any columns after it are
            // ignored. All three values pass through Html.fromHtml, which strips tags and decodes
            // entities, so 'A &amp; B' becomes 'A & B'. The two-column path keeps the raw strings.
            Cursor c = db.rawQuery(selectSql, selectArgs);
            while (c.moveToNext()) {
                // three columns: id, text, display id
                if (c.getColumnCount() > 2) {
               	    PairEx ppx = new PairEx(Html.fromHtml(c.getString(0)).toString(), Html.fromHtml(c.getString(2)).toString(), Html.fromHtml(c.getString(1)).toString());
                    items.add(ppx);
                    orig.add(ppx);
              } else {
                  PairEx ppx = new PairEx(c.getString(0), c.getString(1));
                    items.add(ppx);
                    orig.add(ppx);
              }
            }
            // The cursor can be closed here because every value has already been copied into
            // PairEx objects.
            c.close();
            Log.d(TAG, selectSql);
            Log.d(TAG, "ListView items total: " + items.size());
        }
        
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Returns the position within the current filtered list, not a database id;
         * getSelectItemId gives the stored id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // convertView is reused when one is given. Theme value 1 picks spinner_keyvalue_item
            // and any other value picks the _day layout, but only for newly inflated rows.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (ApeUtil.getTheme() == 1) {
                    v = inflater.inflate(R.layout.spinner_keyvalue_item,
                        null);
                } else {
                    v = inflater.inflate(R.layout.spinner_keyvalue_item_day,
                        null);
                }
            }
            
            PairEx item = items.get(position);
            
            TextView key = (TextView) v.findViewById(R.id.item_key);
            TextView val = (TextView) v.findViewById(R.id.item_val);
            // The key column shows id, not idDisplay.
            key.setText(item.id);
            val.setText(item.text);
            return v;
        }

        /**
         * Case-insensitive substring search over idDisplay and text in the current items that
         * returns the first hit. It returns 0 for an empty search and also when nothing matches,
         * so the result can't be told apart from a hit at index 0. For example, 'ab' with text
         * 'Kabel' at index 3 returns 3.
         */
        public int seekItemPosition(String searchText) {
            if (searchText.length() == 0)
                return 0;
            String ss = searchText.toLowerCase();
            for (int i=0;i<items.size();i++) {
                if (items.get(i).idDisplay.toLowerCase().contains(ss) || 
                        items.get(i).text.toLowerCase().contains(ss)) {
                    return i;
                }
            }
            return 0;
        }
        
        /**
         * index is into the current filtered items, and an index outside them throws
         * IndexOutOfBoundsException. The same holds for the two getters below.
         */
        public String getSelectItemId(int index) {
            return items.get(index).id;
        }
        
        public String getSelectItemText(int index) {
            return items.get(index).text;
        }
        
        public String getSelectItemDisplayId(int index) {
            return items.get(index).idDisplay;
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public Filter getFilter() {
            // One filter for the adapter, so a newer search cancels an older one still running.
            if (filter == null) filter = new Filter() {
        
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread. It points items at the new list and leaves orig
                    // unchanged, so each later filter starts from the full set.
                    ExListAdapter.this.items = (ArrayList<PairEx>) results.values;
                    ExListAdapter.this.notifyDataSetChanged();
                }
        
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on a worker thread and matches only text, case-insensitively, never id
                    // or idDisplay. For example, the constraint 'sora' keeps 'Sora 0-16' and
                    // 'Kalliosora' but drops a row that matches only by its id.
                    ArrayList<PairEx> filteredArrList = new ArrayList<PairEx>();
                    FilterResults results = new FilterResults();
        
        
                    for (int i = 0; i < ExListAdapter.this.orig.size(); i++) {
                        if (ExListAdapter.this.orig.get(i).text.toLowerCase()
                            .contains(constraint.toString().toLowerCase())) {
                            filteredArrList.add(ExListAdapter.this.orig.get(i));
                        }
                    }
                    results.count = filteredArrList.size();
                    results.values = filteredArrList;
        
                    return results;
                }
            };
            return filter;
        }        

        /**
         * Created on the first getFilter call and reused after that.
         */
        private Filter filter;

        
    }
}
