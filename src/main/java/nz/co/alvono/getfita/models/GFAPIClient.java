/*
 * Talks to the fitness server through one shared AsyncHTTP client fixed to the production base
 * address. Each outcome is reported through a Completion whose result is null on success, and
 * otherwise a status code, a raw response body or error text. The client's header set is shared
 * state: signIn clears it and refills it from GFUser after a successful login. Every other request
 * calls addHeaders, which copies the stored token and email only when the set is empty. Downloaded
 * data goes to FileAccess and Store, and program submissions are built from Store.
 */
package nz.co.alvono.getfita.models;

import android.util.Log;

import com.parse.ParseInstallation;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.FileAccess;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.http.AsyncHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum GFAPIClient {

    /**
     * Single enum constant, so every caller shares one client and one header set.
     */
    instance;

    public static final int SERVER_TYPE_STAGING 	= 0;
	public static final int SERVER_TYPE_PRODUCTION	= 1;
	private static final String SERVER_TYPE			= "serverType";
	
	public int serverType()
	{
		return SERVER_TYPE_PRODUCTION;                  
	}
	
	public String baseStringForServerType(int serverType)
	{
	    return (serverType == SERVER_TYPE_PRODUCTION) ? "https://app.fitness-service.example" : "https://staging.fitness-service.example";
	}
	
	/**
	 * Built during enum initialisation, so serverType() is read once and the base address cannot
	 * change afterwards.
	 */
	private final AsyncHTTP _asyncHTTP = new AsyncHTTP(baseStringForServerType(serverType()));
	
	public void signOut(final Completion completion) {
		
		addHeaders();
		_asyncHTTP.delete("/api/v1/sessions.json", new AsyncHTTP.User() {

			public void response(int status, String result) {
				Log.d("GetFita", "Logout result: " + status + " " + result);
				// Passes null on 200; any other status is passed as an Integer.
				if (completion != null) completion.invoke(status == 200 ? null : status);
			}
			
		});
	}
	
	/**
	 * Filling headers only when the set is empty means a token change is picked up only after
	 * signIn's resetHeaders. Before any login, GFUser returns empty strings, so empty header
	 * values are sent.
	 */
	private void addHeaders() {
		if (_asyncHTTP.getHeaders().isEmpty()) {
			_asyncHTTP.addHeader("X-GetFita-Access-token", GFUser.token());
			_asyncHTTP.addHeader("X-GetFita-Email", GFUser.email());
		}
	}
	
	public void signIn(String email, String password, final Completion completion) {
		
		// The Parse installation id is sent with the credentials in the session request body.
		String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("email", email);
		data.put("password", password);
		data.put("installation_id", installationId);
		JSONObject json = new JSONObject(data);
	
		// Clears the old token and email headers so the login request carries none.
		_asyncHTTP.resetHeaders();
		_asyncHTTP.post("/api/v1/sessions.json", json.toString(), new AsyncHTTP.User() {
	
			public void response(int status, String result) {
				try {
					if (status == 200) {
						// GFUser.set throws JSONException when the body lacks client or token, and
						// the catch below then reports the raw body.
						GFUser.set(result);
						_asyncHTTP.addHeader("X-GetFita-Access-token", GFUser.token());
						_asyncHTTP.addHeader("X-GetFita-Email", GFUser.email());
						if (completion != null) completion.invoke(null);
					}
					else {
						GFUser.reset();
						if (completion != null) completion.invoke(result);
					}
				}
				catch (JSONException e) {
					// When the body is null, a synthetic error text with the exception message is
					// sent instead.
					if (completion != null) completion.invoke(result == null ? "{status:'error', message:'" + e.toString() + "'}" : result);
				}
			}
			
		});
		
	}
	
	public void sync(final Completion completion) {
		
		addHeaders();
		_asyncHTTP.get("/api/v1/sync.json", new AsyncHTTP.User() {
			public void response(int status, String result) {
				try {
					// noError throws when a 200 body is not JSON or has no status, and that lands
					// in the catch, which reports the raw body.
					if (noError(status, result)) {
						Log.d("GetFita", "status: " + status + " result: " + result);
						
						// Local files and the Store cache are cleared before the new sync.json is
						// written, so no stale data survives a successful sync.
						FileAccess.clean();
						Store.purgeCache();
						FileAccess.write("sync.json", result);
						completion.invoke(null);
					}
					else {
						completion.invoke(result);
					}
				}
				catch (Exception e) {
					if (completion != null) completion.invoke(result == null ? "{status:'error', message:'" + e.toString() + "'}" : result);
				}
			}
			
		});
	
	}
	
	public void submitProgram(final int id, final Completion completion) {
		
		addHeaders();
		String json = buildEncodedProgram(id);
		Log.d("GetFita", json);
		_asyncHTTP.post("/api/v1/complete.json", json, new AsyncHTTP.User() {
			public void response(int status, String result) {
				if (status == 200) {
					try {
						// A failure to save the submit date is ignored, so the caller still
						// receives success.
						Store.saveSubmitDate(id);
					}
					catch (IOException e) {
					}
					if (completion != null) {
						completion.invoke(null);
					}
				}
				else {
					completion.invoke("Submit failed");
				}
			}
			
		});
		
	}
	
	public void syncMessages(final Completion completion) {
		
		addHeaders();
		_asyncHTTP.get("/api/v1/messages.json", new AsyncHTTP.User() {

			public void response(int status, String result) {
				// Success needs the exact text "status":"ok" in the body, with no whitespace
				// around the colon.
				if (status == 200 && result.contains("\"status\":\"ok\"")) {
					Log.d("GetFita", result);
					Store.updateMessages(result);
					completion.invoke(null);
				}
				else {
					completion.invoke("error getting new messages");
				}
			}
			
		});
		
	}
	
	/**
	 * Builds {"program": {<dates>, "id": id, "exercise_sets": [...]}}. Because the text is
	 * appended only after every step succeeds, any exception yields an empty string rather than
	 * partial JSON.
	 */
	private String buildEncodedProgram(int id) {
		
	    StringBuilder buffer = new StringBuilder();

		Map<String,String> dates = Store.getProgramDates(id);
		// A missing completion date is stored now and then re-read. If storing fails, the current
		// UTC time is put into the map so the request still carries it.
		if (dates.get("completed_at") == null) {
			try {
				Store.saveEndDate(id);
				dates = Store.getProgramDates(id);
			}
			catch (IOException e) {
				dates.put("completed_at", Store.getUTC().format(new Date()));
			}
		}
		
		try {
			
			List<List<GFExerciseSet>> exerciseSetsNested = Store.progression(id);
			// Store.progression returns a list of lists, and flattening turns it into one sequence
			// of sets in their original order.
			List<GFExerciseSet> exerciseSets = flattenList((List) exerciseSetsNested);
			JSONArray setsArray = new JSONArray();
			for (GFExerciseSet exerciseSet : exerciseSets) {
				setsArray.put(exerciseSet.toJSONObject());
			}
	
			JSONObject json = new JSONObject(dates);
			json.put("id", id);
			json.put("exercise_sets", setsArray);
			
			JSONObject main = new JSONObject();
			main.put("program", json);
			buffer.append(main.toString());
		}
		catch (Exception e) {
			Log.d("GetFita", "build failed", e);
		}
		
		return buffer.toString();

	}
	
	/**
	 * True only for status 200 whose JSON body has a status field other than "error".
	 */
	private boolean noError(int status, String result) throws JSONException {
		if (status != 200) {
			return false;
		}
		else {
			JSONObject json = new JSONObject(result);
			String resultStatus = json.getString("status");
			return !resultStatus.equals("error");
		}
	}
	
	/**
	 * Flattens recursively in order: [[a, b], [c, [d]]] becomes [a, b, c, d]. Elements that are
	 * not lists are kept as they are.
	 */
	public static List flattenList(List<Object> inList) {
	    List<Object> newList = new LinkedList<Object>();
	    Iterator<Object> li = inList.iterator();
	    while (li.hasNext()) {
	        Object o = li.next();
	        if (!(o instanceof List)) {
	            newList.add(o);
	        }
	        else {
	            newList.addAll(flattenList((List)o));
	        }
	    }
	    return newList;
	}

	public void sendNewMessage(int to, int parent, String text, final Completion completion) {
		
		try	{
			JSONObject json = new JSONObject();
			// A parent below zero (for example -1) omits parent_message_id.
			if (parent > -1) json.put("parent_message_id", parent);
			// Builds a one-element array: to = 42 gives [42].
			json.put("recipient_ids", new JSONArray("[" +to + "]"));
			json.put("created_at", GetFita.UTC.format(new Date()));
			json.put("content", text);
			JSONObject main = new JSONObject();
			main.put("message", json);
			
			addHeaders();
			_asyncHTTP.post("/api/v1/messages.json", main.toString(), new AsyncHTTP.User() {
				@Override
				public void response(int status, String result) {
					completion.invoke(status == 200 ? null : status);
				}
				
			});
		}
		catch (Exception e) {
			// A JSON building failure is reported as "error" and no request is sent.
			completion.invoke("error");
		}
	
	}

}
