/*
 * A contract for types that write their whole state into an org.json object and fill themselves
 * back from one.
 */
package fi.dallatra.ape.pricecalc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that is stored as JSON and read back whole.
 */
public interface IJSONable {

	JSONObject toJSONObject() throws JSONException;

	void fromJSONObject(JSONObject json) throws JSONException;
}
