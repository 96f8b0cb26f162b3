/*
 * Builds model objects from the synced document in sync.json and keeps per-program state in other
 * JSON files: dates in times.json, a started program's set list in progression<id>.json and
 * messages in messages.json. Program definitions are cached in a static map by id that only
 * programs() fills, through reloadDefinitions; program() and getJsonProgram read that map, so
 * programs() must have run since the last purgeCache. A program's id is its assignment id from a
 * trainer's programs list, while its definition id is the definition's own id. startProgram writes
 * the interleaved progression and then the start date.
 */
package nz.co.alvono.getfita.datastore;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.models.GFExercise;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.GFExerciseGroup;
import nz.co.alvono.getfita.models.GFExerciseSet;
import nz.co.alvono.getfita.models.GFProgram;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	private static Map<Integer, JSONObject> _definitionMap;
	/**
	 * The offset is a literal "+0000" and the formatter's zone is UTC, so output looks like
	 * "2020-01-31T09:30:00+0000" for any device zone.
	 */
	public static SimpleDateFormat UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
	static {
		UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Recreates the formatter only if the public field has been set to null.
	 */
	public static SimpleDateFormat getUTC() {
		if(UTC == null) {
			UTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+0000'");
			UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return UTC;
	}
	
	/**
	 * Each assignment is built from its cached definition, then the ids are swapped so the
	 * definition id holds the definition's id and the id holds the assignment id. Any error is
	 * logged and the programs collected so far are returned.
	 */
	public static List<GFProgram> programs() {

		List<GFProgram> res = new ArrayList<GFProgram>();
		try {
			String sync = FileAccess.read("sync.json");
			JSONObject doc = new JSONObject(sync);
			reloadDefinitions(doc);
			JSONArray trainers = doc.getJSONArray("trainers");
			for (int t = 0; t < trainers.length(); t++) {
				JSONObject trainer = trainers.getJSONObject(t);
				if(trainer.has("programs")) {
					JSONArray programs = trainer.getJSONArray("programs");
					for (int p = 0; p < programs.length(); p++) {
						JSONObject program = programs.getJSONObject(p);
						JSONObject programDef = _definitionMap.get(program.getInt("program_definition_id"));
						GFProgram gfProgram = new GFProgram(programDef, false);
						gfProgram.setDefinitionId(gfProgram.getId());
						gfProgram.setId(program.getInt("id"));
						res.add(gfProgram);
					}
				}
			}
		} catch (Exception e) {
			Log.d(GetFita.GF, "Parser disaster", e);
		}
		return res;
	}
	
	/**
	 * Maps trainer id to first name; a parse error returns the entries read before it.
	 */
	public static Map<Integer, String> trainers() {

		Map<Integer, String> res = new HashMap<Integer, String>();
		try {
			String sync = FileAccess.read("sync.json");
			JSONArray trainers = new JSONObject(sync).getJSONArray("trainers");
			for (int t = 0; t < trainers.length(); t++) {
				JSONObject trainer = trainers.getJSONObject(t);
				res.put(trainer.getInt("id"), trainer.getString("first_name"));
			}
		} catch (JSONException e) {
		}
		return res;
	}

	/**
	 * The next programs() call rebuilds the definition map from the current file.
	 */
	public static void purgeCache() {
		_definitionMap = null;
	}
	
	/**
	 * Uses the same id swap as programs(); returns null when no assignment has this id or the JSON
	 * cannot be read.
	 */
	public static GFProgram program(int id, boolean full) {

		try {
			JSONObject jsonProgram = getJsonProgram(id);
			if(jsonProgram!=null) {
				GFProgram program = new GFProgram(jsonProgram, full);
				program.setDefinitionId(program.getId());
				program.setId(id);
				return program;
			}
		} catch (JSONException e) {
		}
		return null;
	}
	
	private static void reloadDefinitions(JSONObject doc) throws JSONException {
		// Does nothing while the map exists, so a changed sync.json is only reflected after
		// purgeCache.
		if (_definitionMap == null) {
			_definitionMap = new HashMap<Integer, JSONObject>();
			JSONArray programDefs = doc.getJSONArray("program_definitions");
			for (int i = 0; i < programDefs.length(); i++) {
				JSONObject programDef = programDefs.getJSONObject(i);
				_definitionMap.put(programDef.getInt("id"), programDef);
			}
		}
	}
	/**
	 * The break leaves only the inner loop, so a later trainer with the same assignment id
	 * overrides def; if none matches, def stays -1 and the lookup is made with -1.
	 */
	private static JSONObject getJsonProgram(int id) throws JSONException {
		String sync = FileAccess.read("sync.json");
		JSONArray trainers = new JSONObject(sync).getJSONArray("trainers");

		int def = -1;
		for (int t = 0; t < trainers.length(); t++) {
			JSONObject trainer = trainers.getJSONObject(t);
			if (!trainer.has("programs")) {
				continue;
			}
			JSONArray programs = trainer.getJSONArray("programs");
			for (int p = 0; p < programs.length(); p++) {
				JSONObject program = programs.getJSONObject(p);
				if (program.getInt("id") == id) {
					def = program.getInt("program_definition_id");
					break;
				}
			}
		}
		return _definitionMap.get(def);
	}

	public static void startProgram(int programId) throws IOException {
		saveProgression(programId, generateProgression(programId));
		saveStartDate(programId);
	}

	private static void saveStartDate(int programId) throws IOException {
		saveDate(programId, "started_at", getUTC().format(new Date()));
	}
	
	public static void saveEndDate(int programId) throws IOException {
		saveDate(programId, "completed_at", getUTC().format(new Date()));
	}

	public static void saveSubmitDate(int programId) throws IOException {
		saveDate(programId, "submitted_at", getUTC().format(new Date()));
	}

	/**
	 * Returns an empty map when times.json is empty, unreadable or has no entry for this id.
	 */
	public static Map<String, String> getProgramDates(int id) {
		Map<String, String> res = new HashMap<String, String>();
		try {
			String times = FileAccess.read("times.json");
			if(times.trim().length()>0) {
				Map<Integer, Map<String, String>> stored = GetFita.instance().getMapper().readValue(times, new TypeReference<Map<Integer,Map<String,String>>>(){});
				res.putAll(stored.get(id));
			}
		} catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Reads, updates and rewrites all of times.json, so other programs' dates and this program's
	 * other keys are kept and only this key is replaced.
	 */
	private static void saveDate(int programId, String key, String date) throws IOException {
		String times = FileAccess.read("times.json");
		Map<Integer, Map<String, String>> timeMap = new HashMap<Integer, Map<String,String>>();
		if(times.trim().length()>0) {
			Map<Integer, Map<String, String>> stored = GetFita.instance().getMapper().readValue(times, new TypeReference<Map<Integer,Map<String,String>>>(){});
			timeMap.putAll(stored);
		}
		Map<String, String> val = timeMap.get(programId);
		if(val==null) {
			val = new HashMap<String, String>();
			timeMap.put(programId, val);
		}
		val.put(key, date);
		FileAccess.write("times.json", GetFita.instance().getMapper().writeValueAsString(timeMap));
	}

	/**
	 * Parse errors, including on an empty or missing file, propagate as IOException.
	 */
	public static List<List<GFExerciseSet>> progression(int programId) throws IOException {
		String json = FileAccess.read(String.format("progression%d.json", programId));
		return GetFita.instance().getMapper().readValue(json, new TypeReference<List<List<GFExerciseSet>>>() {
		});
	}

	public static void saveProgression(int programId, List<List<GFExerciseSet>> progression) throws JsonProcessingException {
		String json = GetFita.instance().getMapper().writeValueAsString(progression);
		FileAccess.write(String.format("progression%d.json", programId), json);
	}

	/**
	 * Loads the full program and removes sets from its exercises as it goes, tagging each with the
	 * exercise's definition, notes, type, rest and group and marking it not done. For a group with
	 * exercise A sets [a1, a2] and B sets [b1], the group's list becomes [a1, b1, a2].
	 */
	public static List<List<GFExerciseSet>> generateProgression(int programId) {
		List<List<GFExerciseSet>> progression = new ArrayList<List<GFExerciseSet>>();
		GFProgram program = program(programId, true);
		List<GFExerciseGroup> groups = program.getExerciseGroups();
		for (GFExerciseGroup g : groups) {
			List<GFExercise> exercises = g.getExercises();
			// Interleave the group's sets: one set from each exercise per round
			List<GFExerciseSet> exerciseSets = new ArrayList<GFExerciseSet>();
			progression.add(exerciseSets);
			boolean allDone;
			do {
				allDone = true;
				for (GFExercise e : exercises) {
					List<GFExerciseSet> sets = e.getSets();
					if (!sets.isEmpty()) {
						GFExerciseSet exerciseSet = sets.remove(0);
						exerciseSet.setExerciseDef(e.getExerciseDefinitionId());
						exerciseSet.setNotes(e.getNotes());
						exerciseSet.setType(e.getType());
						exerciseSet.setRests(e.getRest());
						exerciseSet.setGroup(g.getId());
						exerciseSet.setDone(false);
						exerciseSets.add(exerciseSet);
						allDone = false;
					}
				}
			} while (!allDone);
		}
		return progression;
	}

	public static boolean programStarted(int id) {
		return FileAccess.exists(String.format("progression%d.json", id));
	}

	public static List<GFExerciseDefinition> exerciseDefinitions() {

		List<GFExerciseDefinition> res = new ArrayList<GFExerciseDefinition>();
		try {
			String sync = FileAccess.read("sync.json");
			JSONArray definitions = new JSONObject(sync).getJSONArray("exercise_definitions");
			for (int i = 0; i < definitions.length(); i++) {
				JSONObject definition = definitions.getJSONObject(i);
				res.add(new GFExerciseDefinition(definition));
			}
		} catch (JSONException e) {
		}
		return res;
	}

	/**
	 * Percentage of done sets from 0 to 100; 3 done of 12 gives 25.0. The count check returns 0
	 * when nothing is done, including when there are no sets.
	 */
	public static float getOverallProgress(List<List<GFExerciseSet>> progression) {
		float res = 0;
		if(progression!=null) {
			int count = 0;
			int of = 0;
			for (List<GFExerciseSet> sets : progression) {
				for (GFExerciseSet set : sets) {
					of++;
					if(set.isDone()) {
						count++;
					}
				}
			}
			if(count>0) {
				res = ((float)100*count)/of;
			}			
		}
		return res;
	}
	
	/**
	 * A program counts as complete once a completed_at date is stored for it.
	 */
	public static boolean isComplete(int id) {
		return getProgramDates(id).get("completed_at")!=null;
	}
	
	/**
	 * Stores only the "messages" array; invalid JSON leaves the existing file untouched.
	 */
	public static void updateMessages(String newMessages) {
		try {
			FileAccess.write("messages.json", new JSONObject(newMessages).getJSONArray("messages").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static List<JSONObject> getMessages() {
		List<JSONObject> res = new ArrayList<JSONObject>();
		try {
			String msgStr = FileAccess.read("messages.json");
			// An empty file, which includes a missing one, gives an empty list.
			JSONArray messages = msgStr.isEmpty() ? new JSONArray() : new JSONArray(msgStr);
			for (int i = 0; i < messages.length(); i++) {
				res.add(messages.getJSONObject(i));
			}
		} catch (JSONException e) {
			Log.d(GetFita.GF,"Failed to read saved messages",e);
		}
		return res;
	}
}
