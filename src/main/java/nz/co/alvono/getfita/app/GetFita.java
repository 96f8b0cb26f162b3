/*
 * Application subclass that records itself in a static field when constructed, so static helpers
 * such as FileAccess and Store can reach the context without it being passed in. onCreate
 * initialises Parse with an application id and client key, resets the on-screen timer and saves
 * the current installation in the background. It also holds two lazily created shared objects:
 * exercise definitions by id, read through Store, and one Jackson ObjectMapper used for the JSON
 * files.
 */
package nz.co.alvono.getfita.app;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.OnScreenTimer;

public class GetFita extends Application {

	private static GetFita _instance;
	public static final String GF = "GetFita";
	public static final SimpleDateFormat UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public GetFita() {
		super();
		// Set at construction, before onCreate, so context() and instance() return null until the
		// Application object exists.
		_instance = this;
	}

	public static Context context() {
		return _instance;
	}

	public static GetFita instance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(GF, "Starting Fita Application");

		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		OnScreenTimer.reset();
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}

	private Map<Integer, GFExerciseDefinition> _exerciseCache;
	private ObjectMapper _mapper;

	/**
	 * Builds the map on first use or whenever reread is true, replacing the old map; an id
	 * repeated in the definitions keeps the last one, and a missing or unparsable sync file gives
	 * an empty map.
	 */
	public Map<Integer, GFExerciseDefinition> exerciseDefinitionCache(boolean reread) {
		if (_exerciseCache == null || reread) {
			_exerciseCache = new HashMap<Integer, GFExerciseDefinition>();
			List<GFExerciseDefinition> definitions = Store.exerciseDefinitions();
			for (GFExerciseDefinition def : definitions) {
				_exerciseCache.put(def.getId(), def);
			}
		}
		return _exerciseCache;
	}

	public ObjectMapper getMapper() {
		if(_mapper == null) {
			_mapper = new ObjectMapper();
		}
		return _mapper;
	}
}
