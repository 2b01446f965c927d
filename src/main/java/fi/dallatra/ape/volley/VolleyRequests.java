package fi.dallatra.ape.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import fi.dallatra.ape.AppGlobals;

import org.json.JSONArray;

/**
 * The office server's HTTP API. Every call is a GET that answers a JSON array; the base address
 * is client.conf "httpApiUrl". The answer comes to the callback on the main thread.
 * <pre>
 * version                                    [{current_version, download_url, download_url_play}]
 * cargobooks/closed?car=REG                  [{cargobook_id, beginning, ending, customer_name, worksite_name}]
 * cargobooks/travels?cargobook=ID            one element a product line of a travel
 * cargobooks/email?car=REG&amp;email=&amp;start=&amp;end=   [{count}]  (dates yyyy-MM-dd)
 * orders/closed?car=REG                      one element a product line of a closed order
 * </pre>
 */
public class VolleyRequests {

	public interface VolleyCallback {
		void onSuccess(JSONArray result);

		void onError(VolleyError e);
	}

	private static RequestQueue queue;

	private static synchronized RequestQueue queue(Context context) {
		if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
		return queue;
	}

	static Uri.Builder url(String path) {
		return Uri.parse(AppGlobals.Conf.optString("httpApiUrl")).buildUpon().appendEncodedPath(path);
	}

	private static String car() {
		return AppGlobals.Conf.optString("carReg");
	}

	private static void get(Context context, Uri.Builder url, final VolleyCallback callback) {
		queue(context).add(new JsonArrayRequest(url.build().toString(), new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				callback.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onError(error);
			}
		}));
	}

	public static void getVersionNumber(VolleyCallback callback, Context context) {
		get(context, url("version"), callback);
	}

	public static void getClosedCargobooks(VolleyCallback callback, Context context) {
		get(context, url("cargobooks/closed").appendQueryParameter("car", car()), callback);
	}

	public static void getClosedOrders(VolleyCallback callback, Context context) {
		get(context, url("orders/closed").appendQueryParameter("car", car()), callback);
	}

	public static void getClosedCargobookTravels(VolleyCallback callback, Context context, String cargobookId) {
		get(context, url("cargobooks/travels").appendQueryParameter("cargobook", cargobookId), callback);
	}

	public static void sendCargobooksEmail(VolleyCallback callback, Context context, String email, String startDate, String endDate) {
		get(context, url("cargobooks/email").appendQueryParameter("car", car()).appendQueryParameter("email", email)
				.appendQueryParameter("start", startDate).appendQueryParameter("end", endDate), callback);
	}
}
