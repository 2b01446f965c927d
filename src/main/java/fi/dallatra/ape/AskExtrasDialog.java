/*
 * Shows a dialog where the user enters extra kilometres, work minutes and an optional amount of
 * one priced extra from the current price list, then validates them and passes them to the
 * listener. The spinner lists the price list's extras after filtering, and choosing one shows its
 * unit and resets the amount. OK checks the amount against the extra's maximum, treats blank km
 * and minutes as zero, calls the listener and closes the dialog only when all of this succeeds;
 * otherwise it shows a toast and stays open.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class AskExtrasDialog {
    private Context mCtx;
    private Dialog dlg;
    private EditText etOtherAmt;
    private EditText etKm;
    private EditText etHourWork;
    private Button btnOk;
    private Spinner spOtherType;
    private TextView tvOtherUnit;
    private ArrayList<String> extraLabels = new ArrayList<>();
    /**
     * Extras offered in the spinner; OK writes the entered amount into the chosen entry's
     * AddedCount.
     */
    private ArrayList<PriceList.ExtraPriceEntry> extraEpes = new ArrayList<>();
    private IOnSetExtrasListener listener = null;
    private Logger log;

    public interface IOnSetExtrasListener {
        /**
         * extra is null when the entered amount is 0 or less.
         */
        void handleSetExtras(int km, int min, @Nullable PriceList.ExtraPriceEntry extra);
    }

    private String[] displayedMinutes = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55",
            "1h 0", "1h 5", "1h 10", "1h 15", "1h 20", "1h 25", "1h 30", "1h 35", "1h 40", "1h 45", "1h 50", "1h 55",
            "2h 0"};

    public AskExtrasDialog(Activity ctx) {
        mCtx = ctx;
        log = Logger.getLogger("AskExtrasDialog");
    }

    public void setListener(IOnSetExtrasListener l) {
        listener = l;
    }

    /**
     * setListener must be called first, because OK calls the listener without checking it.
     */
    public void show() {
        dlg = new Dialog(mCtx);
        dlg.setContentView(R.layout.dialog_askextras);
        dlg.setTitle(R.string.account_viewer);
        etOtherAmt = dlg.findViewById(R.id.dlg_extras_other);
        etKm = dlg.findViewById(R.id.dlg_extras_km);
        etHourWork = dlg.findViewById(R.id.dlg_extras_worktime);

        btnOk = dlg.findViewById(R.id.dlg_extras_btn_ok);
        spOtherType = dlg.findViewById(R.id.dlg_extras_other_type_sp);
        tvOtherUnit = dlg.findViewById(R.id.dlg_extras_other_unit);
        tvOtherUnit.setText(" ");
        etOtherAmt.setText("0");

        try {
            PriceList pl = PriceCalculator.getInstance().PriceList();
            for (PriceList.ExtraPriceEntry epe : pl.GetExtras()) {
                // Entries with an id shorter than two characters and the two meter-toggle extras
                // are never offered.
                if (epe.Id.length() < 2) continue;
                if (epe.ExtraField.equals("MeterToggleTime") || epe.ExtraField.equals("MeterToggleKm")) continue;
                extraEpes.add(epe);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ArrayAdapter shows each entry through its toString.
        spOtherType.setAdapter(new ArrayAdapter<>(mCtx, android.R.layout.simple_list_item_1,
                android.R.id.text1, extraEpes));
        spOtherType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                tvOtherUnit.setText(extraEpes.get(i).Unit);
                // Resetting to 0 keeps an amount typed for one extra from being applied to
                // another.
                etOtherAmt.setText("0");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Ok
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PriceList.ExtraPriceEntry epe = null;
                try {
                    // An empty or non-numeric field throws NumberFormatException and shows a
                    // toast.
                    int amt = Integer.parseInt(etOtherAmt.getText().toString());
                    if(amt > 0) {
                        epe = extraEpes.get(spOtherType.getSelectedItemPosition());
                        // Example: MaxAmount 5 and amount 6 show the message as a toast and leave
                        // the dialog open.
                        if(amt > epe.MaxAmount)
                            throw new Exception("Lisän määrä liian suuri!");
                        epe.AddedCount = amt;
                    }
                } catch (NumberFormatException nfe) {
                    Toast.makeText(mCtx, "Virheellinen lukumääräarvo!", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception ex) {
                    Toast.makeText(mCtx, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // A blank field is treated as 0 and written back into the field.
                    if (etKm.getText().length() == 0) etKm.setText("0");
                    if (etHourWork.getText().length() == 0) etHourWork.setText("0");
                    int km = Integer.parseInt(etKm.getText().toString());
                    int mi = Integer.parseInt(etHourWork.getText().toString());

                    listener.handleSetExtras(km, mi, epe);
                } catch (NumberFormatException ex) {
                    log.error("onSetStdExtras", ex);
                    Toast.makeText(mCtx, "Numeroarvon muoto virheellinen", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Reached only when the listener call returned without a parse error.
                dlg.dismiss();
            }
        });

        dlg.show();
    }
}
