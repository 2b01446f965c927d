/*
 * Hosts the mailbox screen, where a ViewPager fed by MailboxTabsPagerAdapter is kept in step with
 * action-bar tabs. A page swipe selects the matching tab, and selecting a tab moves the pager.
 * While the activity is resumed, a Handler runnable redraws the connection and GPS action-bar
 * icons once a second from AppGlobals.Comm and ApeLocationService; onCreateOptionsMenu must have
 * stored the menu and gps item before updateIcons reads them. The options menu opens status
 * dialogs, toggles automatic display of new messages, requests a manual data update and edits the
 * chauffeur settings kept in AppGlobals.Conf. Opening and destroying the screen both reset the
 * global new-message count.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.MailboxTabsPagerAdapter;

import org.apache.log4j.Logger;

public class MailboxActivity extends FragmentActivity implements ActionBar.TabListener
{
    /**
     * Tag for android.util.Log calls; the log4j logger in log is named separately from the class
     * name.
     */
    private final String TAG = "MailboxActivity";
    private Menu menu = null;
    private MenuItem gps;

    private ExpandableListView listview;
    private Logger log;

    private ViewPager viewPager;
    private MailboxTabsPagerAdapter adapter;
    /**
     * One action-bar tab is added per entry in this order, so a tab's position is the index passed
     * to viewPager.setCurrentItem in onTabSelected.
     */
    private String[] tabs = {"Saapuneet", "Viestin lähetys"};
    /**
     * True between onStart and onStop.
     */
    private boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it applies to the activity is in place when the
        // layout is inflated.
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_mailbox);
        // Initialized here, before any AppGlobals member is touched further down.
        AppGlobals.initialize(getApplicationContext());

        log = Logger.getLogger(getLocalClassName());

        // Opening the mailbox clears the unread counter; onDestroy clears it again on exit.
        AppGlobals.Mailbox.setNewMessageCount(0);



        viewPager = (ViewPager) findViewById(R.id.activity_mailbox_viewpager);
        adapter = new MailboxTabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Tab navigation mode makes the tabs added below appear in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        /**
         * on swiping the viewpager make respective tab selected
         * */
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Pager-to-tab half of the sync; onTabSelected handles tab-to-pager.
            @Override
            public void onPageSelected(int position) {
                // on changing the page
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Adding the first tab makes it the selected one, which calls onTabSelected with position
        // 0 and shows page 0.
        for (String tab_name : tabs) {
            actionBar.addTab(actionBar.newTab().setText(tab_name)
                    .setTabListener(this));
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction("CLOSE_ALL");

        // Only creates the handler and runnable; nothing is posted until onResume.
        createBgHandler();
    }


    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }


    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }


    private void setOnClickListener() {
        listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.d(TAG, "onChildClick: " + groupPosition +
                        " id=" + id +
                        " " + v);


                // Returning false leaves the click unhandled, so the list's default child-click
                // handling still runs after the log line.
                return false;
            }
        });
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        // The new intent is only logged and not passed to setIntent, so getIntent keeps returning
        // the one that started the activity.
        Log.d(TAG, "MailboxActivity reopened (NewIntent)");

    }

    /*
     * This handler periodically refreshes the action bar icons.
     */
    private Handler bgHandler;

    /**
     * The runnable reposts itself every 1000 ms on the thread that created the handler. The
     * chain started from onResume keeps going until onPause removes the callbacks.
     */
    private void createBgHandler()
    {
        // A Handler made with no Looper argument binds to the creating thread's looper, here the
        // main thread of onCreate, so updateIcons runs on the UI thread.
        bgHandler = new Handler();
        bgRunnable = new Runnable() {
            @Override
            public void run()
            {
                updateIcons();
                // Reposting after the work gives one second between the end of one run and the
                // start of the next.
                bgHandler.postDelayed(this, 1000);
            }
        };
    }

    private Runnable bgRunnable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // Kept for updateIcons and for the new-messages toggle in onOptionsItemSelected.
        this.menu = menu;

        // Find the gps icon
        gps = menu.findItem(R.id.action_gps);

        // Hide some menu items in the Mailbox
        MenuItem imsg = menu.findItem(R.id.action_imsg);
        imsg.setVisible(false);

        // Paints the icons at once instead of waiting for the first one-second tick.
        updateIcons();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            // Settings is consumed with no further action.
            return true;
        }
        else if (id == R.id.action_mainactivity_icon_internet)
        {
            // Defaults to the not-connected message and switches only when connected.
            int whichMsg = R.string.gprs_connection_notok;

            if (AppGlobals.Comm.isConnected())
                whichMsg = R.string.gprs_connection_ok;

            // The two strings take different format arguments: the connected one gets the server
            // address and the unsent-file count, the other only the count.
            ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(whichMsg, AppGlobals.Comm.isConnected()
                    ? new Object[]{AppGlobals.Comm.getConnectedServerAddr(), AppGlobals.Comm.getNumberOfUnsentFiles()}
                    : new Object[]{AppGlobals.Comm.getNumberOfUnsentFiles()}), this);
            return true;
        }
        else if(id == R.id.action_mailbox_newmessages)
        {
            MenuItem newMessagesItem = menu.findItem(R.id.action_mailbox_newmessages);
            // The item's own checked state holds the current setting; it is flipped, shown and
            // written to AppGlobals.Mailbox.
            boolean autoShow = newMessagesItem.isChecked();

            autoShow = !autoShow;
            Log.d(TAG, "set autoShowNewMessages: " + autoShow);
            newMessagesItem.setChecked(autoShow);

            AppGlobals.Mailbox.setAutoShowNewMessage(autoShow);

            if(autoShow) {
                Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
            }else {
                Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
            }

            return true;
        }


        else if (id == R.id.action_imsg) {
            AppGlobals.Mailbox.showMailbox();

            return true;
        }

        /************ Chauffeur settings ****************/
        else if (id == R.id.action_chauffeursettings) {
            showChauffeurSettingsDialog();
            return true;
        }
        else if (id == R.id.action_gps) {
            // This branch has no return, so after the dialog the item also reaches
            // super.onOptionsItemSelected; the theme and manual-update branches end the same way.
            if (ApeLocationService.hasGPSFix)
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), this);
            else
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), this);
        }
        else if (id == R.id.action_theme) {
            // Theme switching is left to the default handling
        }
        else if(id == R.id.action_sessioninfo) {
            try {
                // Any exception from the TDS calls is only logged, and no dialog appears.
                ApeAndroid.showDialogOk("Data info", "Alueet ladattu: " + (AppGlobals.TDS.isLocationsReady() ? "kyllä" : "ei") +
                        "\nAluetietokanta: " + AppGlobals.TDS.getLocationsVersion(), this);
            }
            catch (Exception e) {
                log.error("Datainfo show: ", e);
            }
            return true;
        }
        else if(id == R.id.action_manualsqliteupdate) {
            try {
                log.info("** Manual SQLiteUpdate invoked **");
                // If sending the request throws, an error dialog is shown instead of the exception
                // reaching the menu framework.
                AppGlobals.Comm.GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
            }
            catch (Exception e) {
                log.error("action_manualsqliteupdate", e);
                ApeAndroid.showDialogOk("Virhe", "Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", this);

            }
        }
        else if (id == android.R.id.home)
        {
            // Up closes this activity rather than starting a parent activity.
            finish();
            return true;
        }

        // Items not handled above, and the branches without a return, end here.
        return super.onOptionsItemSelected(item);
    }

	
	/* Open a Dialog Box for the Chauffeur Settings */
	public void showChauffeurSettingsDialog () {
            // A new dialog is built on each call. Its fields are filled from AppGlobals.Conf and
            // the TPM ids, and values are written back only from the OK handler.
            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dialog_chauffeursettings);
            dlg.setTitle("Liikennöitsijä-asetukset");
            final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
            final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
            final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
            final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
            final TextView etTPID = (TextView) dlg.findViewById(R.id.chauffeur_travelpaymentid);

            final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

            etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
            etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
            etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
            // Shown as text; the OK handler parses it back to an int.
            etDiscount.setText(String.valueOf(AppGlobals.Conf.optInt("meterDiscount")));
            // Display-only text built from the next payment and travel ids; nothing from this view
            // is saved.
            etTPID.setText(getString(R.string.csettings_tpid, AppGlobals.TPM.peekNextPaymentId(), AppGlobals.TPM.peekNextTravelId()));

            etEMail.setText(AppGlobals.Conf.optString("cEmail"));

            Button btn = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        log.info("CHAUFFEUR SETTINGS MODIFIED:");

                        log.debug("My discount-%: " + etDiscount.getText());
                        // The discount is parsed before any other key is written. Empty, non-numeric
                        // or input outside 0-100 throws NumberFormatException, so in that case no
                        // field changes and the dialog stays open.
                        int discount = Integer.valueOf(etDiscount.getText().toString());
                        if (discount < 0 || discount > 100) throw new NumberFormatException("discount " + discount);
                        AppGlobals.Conf.put("meterDiscount", discount);

                        AppGlobals.Conf.put("cCompanyName", etCName.getText());
                        AppGlobals.Conf.put("cCompanyId", etCId.getText());
                        AppGlobals.Conf.put("cPhone", etCPhone.getText());

                        AppGlobals.Conf.put("cEmail", etEMail.getText());

                        // Saving runs after all keys are put, so if it throws, the generic catch
                        // runs with the in-memory Conf already changed.
                        AppGlobals.saveClientConf();

                        Toast.makeText(getApplicationContext(), "Asetukset tallennettu onnistuneesti!", Toast.LENGTH_SHORT).show();

                        // The dialog is dismissed only on full success; both catches keep it open
                        // with the user's input.
                        dlg.dismiss();
                    } catch (NumberFormatException nfe) {
                        // Reached from Integer.valueOf on bad text and from the 0–100 range check.
                        log.error("saveChauffeurSettings NFE", nfe);
                        Toast.makeText(getApplicationContext(), "Alennus-% on väärässä muodossa! Syötä numeroarvo väliltä 0-100!", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        log.error("saveChauffeurSettings", ex);
                        Toast.makeText(getApplicationContext(), "Odottamaton virhe tallennuksessa!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            Button btnCancel = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel discards the edits; Conf is left as it was.
                    dlg.dismiss();
                }
            });

            dlg.show();
	}

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        // The first tick comes after one second; the first paint comes from onCreateOptionsMenu.
        bgHandler.postDelayed(bgRunnable, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends this visit's polling chain; onResume starts a new one.
        bgHandler.removeCallbacks(bgRunnable);
    }


    /**
     * Update icons in the action bar (menu)
     */
    private void updateIcons()
    {
        // Reads the menu and gps fields stored by onCreateOptionsMenu.
        MenuItem item = menu.findItem(R.id.action_mainactivity_icon_internet);

        if(AppGlobals.Comm.isConnected())
        {
            item.setIcon(getResources().getDrawable(R.drawable.gprs_green));
        }
        else
        {
            item.setIcon(getResources().getDrawable(R.drawable.gprs_red));
        }

        if(ApeLocationService.hasGPSFix)
        {
            gps.setIcon(getResources().getDrawable(R.drawable.gps_green));
        }
        else
        {
            gps.setIcon(getResources().getDrawable(R.drawable.gps_red));
        }
    }


    public void OnCloseClick(View v)
    {
        Log.d("Mailbox", "OnClose");
        // Cleared before finish. onDestroy clears it again, so leaving by other routes resets it
        // too.
        AppGlobals.Mailbox.IsCurrentlyOpen = false;
        finish();
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Repeats onPause's removal, so no tick is left queued after destruction.
        bgHandler.removeCallbacks(bgRunnable);
        AppGlobals.Mailbox.setNewMessageCount(0);
        AppGlobals.Mailbox.IsCurrentlyOpen = false;
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition(), false);

    }


}
