/*
 * Shows a DriveMeter's toString as debug text, refreshed every 500 ms. The meter is handed over
 * through the static setCounterToInspect, before or while the activity runs. A Handler loop
 * started in onCreate polls it until onDestroy removes the loop.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Aktiviteetti, joka näyttää moottorikellon debug-tilan.
 */

public class CounterDebug extends Activity {
	private static final String TAG = "CounterDebug";
	/**
	 * Static, so it outlives the activity and is shared by every instance; while it is null the
	 * text is left unchanged.
	 */
	private static DriveMeter counter;
	private TextView counterDebug;
	private Handler handler;
	private Runnable runnable; 
	
	public static void setCounterToInspect(DriveMeter counter) {
		CounterDebug.counter = counter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counter_debug);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		counterDebug = (TextView) findViewById(R.id.counterDebug);
	
		updateTimer() ;
	}
	
    private void updateTimer()
	{
		handler = new Handler();
	
	    runnable = new Runnable() {
	       @Override 
	       public void run() {
	    	   if(counter != null)
	    		   counterDebug.setText(counter.toString());

	           // Reposts itself even when counter is null, so polling continues until onDestroy
	           // removes it.
	           handler.postDelayed(this, 500);
	      }
   	};
	
	  handler.post(runnable);    	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Dbg handler stop");
		// Without this the loop would keep running and keep updating a destroyed activity's view.
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_counter_debug, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		else if(item.getItemId() == android.R.id.home) {  
			finish();
			return true;
	    }
		return super.onOptionsItemSelected(item);
	}
}
