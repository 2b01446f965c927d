/*
 * Turns a JSON array of closed cargobooks into ClosedCargobook beans once, in the constructor, and
 * shows them in a list or grid. Each row displays the time range from beginning to ending and
 * "customer / worksite". Each row also carries a ';'-joined tag of id, customer, worksite and both
 * times for code that reads the view. Later changes to the JSON array are not shown, since only
 * the copied list is displayed.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class for closed cargobook list view
 */
public class ClosedCargobooksAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<ClosedCargobook> cargobooks;
    JSONArray cargobooksArray;

    ClosedCargobooksAdapter(Context context, JSONArray cargobooksArray) {

        mContext = context;
        cargobooks = new ArrayList<ClosedCargobook>();
        this.cargobooksArray = cargobooksArray;

        // Copy values from cargobooksArray to a list, parsing the dates
        for (int i = 0; i < this.cargobooksArray.length(); i++)
        {
            try {
                JSONObject r = this.cargobooksArray.getJSONObject(i);
                ClosedCargobook closedCargobook = new ClosedCargobook();
                // If a date fails to parse, that field keeps the bean's default, the time the bean
                // was created; a parsed beginning is kept when only ending fails.
                try {
                    closedCargobook.beginning = ApeFormat.sqlDateTimeFormat().parse(r.getString("beginning"));
                    closedCargobook.ending = ApeFormat.sqlDateTimeFormat().parse(r.getString("ending"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A missing cargobook_id throws JSONException, so the whole entry is skipped and
                // the list ends up shorter than the array.
                closedCargobook.cargobookId = r.getString("cargobook_id");
                // optString covers a missing key, and the isEmpty checks below cover a key that is
                // present with an empty value; both cases end as "-".
                closedCargobook.customerName = r.optString("customer_name","-");
                closedCargobook.worksiteName = r.optString("worksite_name","-");
                // Show "-" for empty customer/worksite names
                if (closedCargobook.customerName.isEmpty()) { closedCargobook.customerName = "-"; }
                if (closedCargobook.worksiteName.isEmpty()) { closedCargobook.worksiteName = "-"; }
                cargobooks.add(closedCargobook);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return cargobooks.size();
    }

    @Override
    public Object getItem(int position) {
        return cargobooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // get a View that displays the data at the specified position
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with parent and false applies the parent's layout params without attaching
            // the row, which the list view does itself.
            gridView = inflater.inflate(R.layout.item_closed_cargobook, parent, false);
        } else {
            gridView = convertView;
        }
        // Display uses dateTimeFormat rather than the SQL format used for parsing, and the tag
        // below uses the same display format, so tag times are not in the input form.
        TextView timesTextView = (TextView) gridView
                .findViewById(R.id.grid_item_times);
        TextView labelTextView = (TextView) gridView
                .findViewById(R.id.grid_item_label);
        // Show beginning and ending time

        timesTextView.setText(ApeFormat.dateTimeFormat().format(cargobooks.get(position).beginning)
                + " - " + ApeFormat.dateTimeFormat().format(cargobooks.get(position).ending));
        // Show customer name and worksite name instead on cargobook id
        labelTextView.setText(cargobooks.get(position).customerName + " / " +
                cargobooks.get(position).worksiteName);

        // Set cargobook id, customer name, worksite name and times to View tag
        gridView.setTag(cargobooks.get(position).cargobookId + ";" +
                cargobooks.get(position).customerName + ";" +
                cargobooks.get(position).worksiteName + ";" +
                ApeFormat.dateTimeFormat().format(cargobooks.get(position).beginning) + ";" +
                ApeFormat.dateTimeFormat().format(cargobooks.get(position).ending)
        );

        // The tag is rebuilt on every bind, so a recycled view never keeps the previous row's
        // data.
        return gridView;
    }
}
