/*
 * Keeps the signed-in user's email, unit of measure and access token in the app's private
 * preferences and reads them back through static methods.
 */
package nz.co.alvono.getfita.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import nz.co.alvono.getfita.app.GetFita;

import org.json.JSONException;
import org.json.JSONObject;

public class GFUser {

	/**
	 * All puts go into the editor before commit. If a key such as token is missing, JSONException
	 * is thrown and nothing is saved.
	 */
	public static void set(String jsonUser) throws JSONException {
		JSONObject json = new JSONObject(jsonUser);
		SharedPreferences.Editor prefs = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).edit();
		JSONObject client = json.getJSONObject("client");
		prefs.putString("email", client.getString("email"));
		prefs.putString("unitOfMeasure", client.getString("unit_of_measure"));
		prefs.putString("token", json.getString("token"));
		prefs.commit();
	}
	
	/**
	 * Removes the unit and token but keeps the email, so email() still returns the last user.
	 */
	public static void reset() {
		Log.d("GetFita", "=========== USER RESET ============");
		SharedPreferences.Editor prefs = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).edit();
		prefs.remove("unitOfMeasure");
		prefs.remove("token");
		prefs.commit();
	}
	
	/**
	 * Returns an empty string when nothing is stored, as do the other getters.
	 */
	public static String email() {
		return GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getString("email", "");
	}
	
	public static String unitOfMeasure() {
		return GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getString("unitOfMeasure", "");
	}
	
	public static String token() {
		return GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getString("token", "");
	}
	
}
