/*
 * Builds and runs a report dialog with several actions. The user can request a driver report for a
 * date range and PIN, show the current shift figures, print the last report, browse closed
 * cargobooks fetched from the server, and email cargobooks for a range of up to 30 days. show()
 * creates the dialog and wires every listener. The driver report comes back asynchronously through
 * the handler that show() registers on AppGlobals.Comm. That handler formats the report into rf on
 * the UI thread, and the Print button reuses that same formatter. Each date field keeps its
 * selected Date in its view tag; DatePickActionAdapter updates the tag and the day-report button
 * reads it.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.kpn.KPNClosedCargobookActivity;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftStateKPN;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.volley.VolleyRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class AccountViewerDialogKPN {
    private Context mCtx;
    private Dialog dlg;
    /**
     * Shared by all four date fields, including those in the email dialog; each click replaces it
     * with a new picker.
     */
    private DatePickerDialog datePicker = null;
    /**
     * Stays null until the first XML report arrives after show(), so Print does nothing before
     * that.
     */
    private MTP40ReceiptFormatter rf = null;
    /**
     * Used both for the initial field text and by DatePickActionAdapter, so every field written
     * here reads as day.month.year.
     */
    private SimpleDateFormat sdfDisp;
    private TextView tvOutput;
    private EditText etPin;
    /**
     * The text shows the date; the view tag holds the matching Date object read by the day-report
     * request.
     */
    private TextView etEDate;
    private TextView etSDate;
    private Button btnDayReport;
    private Button btnShiftReport;
    private Button btnEmailCargobooks;
    private Button btnClosedCargobooks;
    private ProgressDialog progress;

    /**
     * The spinner is built once and reused by every closed-cargobooks request in this instance.
     */
    public AccountViewerDialogKPN(Activity mCtx) {
        this.mCtx = mCtx;
        sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
        progress = new ProgressDialog(this.mCtx);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(this.mCtx.getString(R.string.wait_a_moment));
    }

    public void show() {
        // Captured once per show(), so every date picker opened from this dialog starts on this
        // day, not on the field's current value.
        final GregorianCalendar today = new GregorianCalendar();

        dlg = new Dialog(mCtx);
        dlg.setContentView(R.layout.dialog_accountreport);
        dlg.setTitle(R.string.account_viewer);

        tvOutput = (TextView) dlg.findViewById(R.id.accountviewer_tv_output);
        btnDayReport = (Button) dlg.findViewById(R.id.accountviewer_getdayreport);
        btnShiftReport = (Button) dlg.findViewById(R.id.accountviewer_shiftreport);
        etSDate = (TextView) dlg.findViewById(R.id.accountviewer_startdate);
        etEDate = (TextView) dlg.findViewById(R.id.accountviewer_enddate);
        etPin = (EditText) dlg.findViewById(R.id.accountviewer_userpin);

        etSDate.setText(sdfDisp.format(today.getTime()));
        etEDate.setText(sdfDisp.format(today.getTime()));
        // The initial tags carry the current time of day, while dates picked later carry midnight
        // of the chosen day.
        etSDate.setTag(today.getTime());
        etEDate.setTag(today.getTime());

        btnClosedCargobooks = (Button) dlg.findViewById(R.id.accountviewer_closed_cargobooks);
        btnClosedCargobooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays up until the request finishes: it is dismissed on success and
                // cancelled on error.
                progress.show();
                VolleyRequests.getClosedCargobooks(new VolleyRequests.VolleyCallback() {
                    @Override
                    public void onSuccess(JSONArray result) {
                        progress.dismiss();

                        final Dialog closedCargobooksDialog = new Dialog(mCtx);
                        closedCargobooksDialog.setCancelable(true);
                        closedCargobooksDialog.setTitle(mCtx.getString(R.string.closed_cargobooks));
                        closedCargobooksDialog.setContentView(R.layout.dialog_closed_cargobooks);

                        ListView lvClosed = (ListView) closedCargobooksDialog.findViewById(R.id.closed_orders_listview);

                        // Rows come straight from the server's JSON array; the adapter supplies
                        // the tag that the click handler below splits.
                        ClosedCargobooksAdapter adapter = new ClosedCargobooksAdapter(mCtx, result);
                        lvClosed.setAdapter(adapter);
                        lvClosed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                closedCargobooksDialog.dismiss();

                                Intent intent = new Intent(mCtx, KPNClosedCargobookActivity.class);
                                // The row tag is read as a semicolon-separated string, and its
                                // first five fields become the extras in this order. A tag with
                                // fewer than five fields throws ArrayIndexOutOfBoundsException
                                // here.
                                String viewData = String.valueOf(view.getTag());
                                String[] split = viewData.split(";");
                                String cargobookId, customerName, worksiteName, beginningStr, endingStr;
                                cargobookId = split[0];
                                customerName = split[1];
                                worksiteName = split[2];
                                beginningStr = split[3];
                                endingStr = split[4];

                                intent.putExtra("cargobookId", cargobookId);
                                intent.putExtra("customerName", customerName);
                                intent.putExtra("worksiteName", worksiteName);
                                intent.putExtra("beginning", beginningStr);
                                intent.putExtra("ending", endingStr);

                                mCtx.startActivity(intent);
                            }
                        });

                        // The report dialog is closed before the list opens, so leaving the list
                        // does not return to it.
                        dlg.dismiss();
                        closedCargobooksDialog.show();
                    }

                    @Override
                    public void onError(VolleyError result) {
                        progress.cancel();
                        ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title), "Virhe tietoja haettaessa!", mCtx);
                    }
                }, mCtx);
            }
        });

        // This is a single handler slot on the shared comm object, so each show() replaces the
        // previous dialog's handler.
        AppGlobals.Comm.setXmlReportHandler(new IApeCommHandler() {
            @Override
            public void handleXmlReport(final Element xmlReportElement) {
                // Posting through tvOutput runs the update on that view's UI thread, whichever
                // thread delivered the report.
                tvOutput.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each report gets a fresh formatter, so Print always sends the most
                        // recently received report.
                        rf = new MTP40ReceiptFormatter();
                        rf.loadLineXml(xmlReportElement);
                        tvOutput.setText(rf.toString());
                        hideKeyboard(etPin);
                    }
                });
            }
        });

        btnDayReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A missing PIN is raised as an exception whose message is the user_pin
                    // string. The catch below then shows it as a toast, so validation and request
                    // failures share one path.
                    if (etPin.getText().length() == 0)
                        throw new Exception(mCtx.getString(R.string.user_pin));
                    Log.d("AccountViewer", "Fetch driverreport between " + etSDate.getTag() + " - " + etEDate.getTag());
                    // The tags are cast to Date and the request only starts the fetch. Its result
                    // arrives later through the XML report handler and fills tvOutput.
                    AppGlobals.Comm.GetDriverReport((Date) etSDate.getTag(), (Date) etEDate.getTag(),
                            AppGlobals.Conf.getString("carReg"), etPin.getText().toString());
                } catch (Exception ex) {
                    Log.e("AccountViewer", "Getting driverreport", ex);
                    Toast.makeText(mCtx, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnShiftReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pattern omits the year, so only day, month and clock time appear in the
                // receipt text.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
                ShiftStateKPN sts = ShiftStatisticsKPN.getInstance(mCtx).getShiftInfo();
                Date now = new Date();
                // The duration is the elapsed milliseconds turned into seconds. For example, a
                // start two and a half hours ago gives 9,000,000 ms, which becomes 9000 s. This
                // line needs shiftStartTime to be set.
                TimeSpan shiftDuration = new TimeSpan((now.getTime() - sts.shiftStartTime.getTime()) / 1000f);
                tvOutput.setText(mCtx.getString(R.string.shiftreport_receipt_kpn,
                        sdf.format(sts.shiftStartTime),
                        sdf.format(now),
                        shiftDuration.toStringDisplay(),
                        TimeSpan.FromSeconds(sts.totalBreakTime),
                        TimeSpan.FromSeconds(sts.totalWait)));
            }
        });

        etSDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker writes back into etSDate only; cancelling is disabled, so the user
                // must pick a date to close it.
                datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etSDate),
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_start_date);
                datePicker.show();
            }
        });

        etEDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etEDate),
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_end_date);
                datePicker.show();
            }
        });

        // Any exception from sending is reported as printer_not_attached, whatever its real cause.
        Button btnPrint = (Button) dlg.findViewById(R.id.accountviewer_printbtn);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (rf != null)
                        rf.sendToPrinter(AppGlobals.Printer);
                } catch (Exception ex) {
                    Toast.makeText(mCtx, R.string.printer_not_attached, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnDismiss = (Button) dlg.findViewById(R.id.accountviewer_dismiss);
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        btnEmailCargobooks = (Button) dlg.findViewById(R.id.accountviewer_cargobooks_email);
        btnEmailCargobooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local dlg shadows the field, so the email dialog is separate and the report
                // dialog stays open beneath it.
                final Dialog dlg = new Dialog(mCtx);
                dlg.setContentView(R.layout.dialog_send_cargobooks_email);
                dlg.setTitle(mCtx.getString(R.string.send_cargobooks_by_email));
                dlg.setCancelable(true);

                final TextView startDate = (TextView) dlg.findViewById(R.id.textView3);
                final TextView endDate = (TextView) dlg.findViewById(R.id.textView6);
                Button btnCancel = (Button) dlg.findViewById(R.id.button);
                Button btnMail = (Button) dlg.findViewById(R.id.button2);
                final EditText email = (EditText) dlg.findViewById(R.id.editText);

                // Prefilled from the address saved on the last successful validation below; an
                // empty string if none was saved.
                email.setText(AppGlobals.appPrefs.getString("email", ""));
                // Both fields start as today's date in ApeFormat.dateFormat. The send handler
                // reads the text back, not the view tag.
                startDate.setText(ApeFormat.dateFormat().format(new Date()));
                endDate.setText(ApeFormat.dateFormat().format(new Date()));

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();
                    }
                });

                startDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same picker setup as the report dialog, but the target is the email
                        // dialog's own start field.
                        datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(startDate),
                                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        datePicker.setCancelable(false);
                        datePicker.setTitle(R.string.choose_start_date);
                        datePicker.show();
                    }
                });

                endDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(endDate),
                                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        datePicker.setCancelable(false);
                        datePicker.setTitle(R.string.choose_end_date);
                        datePicker.show();
                    }
                });

                btnMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The email dialog is dismissed before validation, so any error below
                            // closes it and the user must reopen it to retry.
                            dlg.dismiss();

                            Date sDate = ApeFormat.dateFormat().parse(startDate.getText().toString());
                            Date eDate = ApeFormat.dateFormat().parse(endDate.getText().toString());

                            // Only a start strictly later than the end is rejected; equal dates
                            // pass as a one-day range.
                            if (sDate.getTime() > eDate.getTime()) {
                                ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title), mCtx.getString(R.string.start_date_greater_than_end), mCtx);
                                return;
                            } else if ((eDate.getTime() - sDate.getTime()) / (1000 * 60 * 60 * 24) > 30) {
                                ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title), mCtx.getString(R.string.max_interval_30_days), mCtx);
                                return;
                            } else {
                                if (email.getText().toString().trim().isEmpty()) {
                                    ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title), mCtx.getString(R.string.set_email), mCtx);
                                    return;
                                } else {
                                    // The address is saved before the request is sent, so it is
                                    // kept even if sending fails.
                                    AppGlobals.appPrefs.edit().putString("email", email.getText().toString()).apply();

                                    VolleyRequests.VolleyCallback callback = new VolleyRequests.VolleyCallback() {
                                        @Override
                                        public void onSuccess(JSONArray result) {
                                            if (result != null) {
                                                try {
                                                    // The server's reply is read from the first object's
                                                    // count. An empty array throws JSONException here,
                                                    // which is only printed, so no dialog appears.
                                                    JSONObject obj = result.getJSONObject(0);
                                                    // optInt returns 0 when count is absent, which falls
                                                    // through to the nothing-to-send message.
                                                    if (obj.optInt("count") > 0) {
                                                        ApeAndroid.showDialogOk(mCtx.getString(R.string.send_cargobooks_by_email),
                                                                mCtx.getString(R.string.cargobooks_sent), mCtx);
                                                    } else {
                                                        ApeAndroid.showDialogOk(mCtx.getString(R.string.send_cargobooks_by_email),
                                                                mCtx.getString(R.string.no_cargobooks_to_be_sent), mCtx);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title),
                                                        mCtx.getString(R.string.error_sending_email), mCtx);
                                                Log.wtf("testiii", "result null!");
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError e) {
                                            ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title),
                                                    mCtx.getString(R.string.error_sending_email), mCtx);
                                            Log.wtf("testiii", "error: " + e.toString());
                                        }
                                    };
                                    // The display dates are parsed again and reformatted with
                                    // sqlDateFormat for the request parameters.
                                    VolleyRequests.sendCargobooksEmail(callback, mCtx, email.getText().toString(),
                                            ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(startDate.getText().toString())),
                                            ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(endDate.getText().toString())));
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dlg.show();

                // Runs after show() so the email field's window token is available to close the
                // keyboard.
                hideKeyboard(email);
            }
        });

        dlg.show();
    }

    /**
     * Uses the given view's window token, so the view must be attached to a shown window for the
     * call to have an effect.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Connects one picker to one target field. When a date is chosen it writes both the display
     * text and the tag Date, so the two stay consistent.
     */
    public class DatePickActionAdapter implements DatePickerDialog.OnDateSetListener {
        private TextView tvTarget;

        public DatePickActionAdapter(TextView tvTarget) {
            this.tvTarget = tvTarget;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker's month is zero-based like Calendar.MONTH. A monthOfYear of 0 builds
            // midnight of a January day in the default time zone, shown as 01 in the text.
            GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            tvTarget.setText(sdfDisp.format(cal.getTime()));
            tvTarget.setTag(cal.getTime());
        }
    }
}
