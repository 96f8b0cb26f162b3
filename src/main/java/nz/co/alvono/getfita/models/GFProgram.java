/*
 * Represents a program parsed from JSON. Exercise groups are read only when fullProgram is true,
 * so a summary parse leaves the group list empty. Whether the program was started or completed is
 * not stored here but looked up in Store on each call. Programs sort by name.
 */
package nz.co.alvono.getfita.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.datastore.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFProgram implements Comparable {
	
	private int					_id;
	/**
	 * Never read from JSON; it stays 0 until setDefinitionId is called.
	 */
	private int					_definitionId;
	private String 				_name;
	private String 				_notes;
	private List<GFExerciseGroup> _exerciseGroups = new ArrayList<GFExerciseGroup>();
	
	public GFProgram(JSONObject json, boolean fullProgram) throws JSONException
	{
		_name 					= json.getString("name"); 
		_notes 					= json.getString("notes"); 
		_id						= json.getInt("id");
		
		if (fullProgram) {
			JSONArray groups = json.getJSONArray("exercise_groups");
			for (int i = 0; i < groups.length(); i++)
				_exerciseGroups.add(new GFExerciseGroup(groups.getJSONObject(i)));
		}
	}
	
	public boolean started() {
		return Store.programStarted(_id);
	}
	
	/**
	 * Counts as completed only once submitted_at is recorded, which GFAPIClient does after a
	 * successful submission; completed_at alone is not enough.
	 */
	public boolean completed() {
		Map<String,String> map = Store.getProgramDates(_id);
		return map.get("submitted_at") != null;
	}

	public String getNotes() {
		return _notes;
	}

	public String getName() {
		return _name;
	}

	public void setId(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}
	
	public int getDefinitionId() {
		return _definitionId;
	}
	
	public void setDefinitionId(int definitionId) {
		_definitionId = definitionId;
	}

	public List<GFExerciseGroup> getExerciseGroups() {
		return _exerciseGroups;
	}
	
	public String toString() {
		return _name;
	}

	/**
	 * Case-sensitive name order, so "Zumba" sorts before "abs".
	 */
	@Override
	public int compareTo(Object arg0) {
		GFProgram oP = (GFProgram) arg0;
		return getName().compareTo(oP.getName());
	}

}
