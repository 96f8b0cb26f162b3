/*
 * Holds one exercise parsed from a program's JSON, with its sets sorted by sort order. Group id
 * and progress position are not in the JSON; they are filled in later through setGroupId and
 * setProgress. Instances order themselves by sort order when sorted.
 */
package nz.co.alvono.getfita.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFExercise implements Comparable {
	
	private int 	_id;
	private int 	_groupId;
	private int 	_exerciseDefinitionId;
	private int		_sortOrder;
	private String 	_type;
	/**
	 * Seconds or other units are as given by rest_between_sets; this is the only field that cannot
	 * change after construction.
	 */
	private final int _rest;
	private String 	_notes;
	private int		_index;
	private int		_ofTotal;
	
	private List<GFExerciseSet> _sets = new ArrayList<GFExerciseSet>();
	
	public GFExercise(JSONObject json) throws JSONException
	{
		_id 					= json.getInt("id"); 
		_exerciseDefinitionId 	= json.getInt("exercise_definition_id"); 
		_sortOrder 				= json.getInt("sort_order"); 
		_type 					= json.getString("type_of_sets"); 
		_rest					= json.getInt("rest_between_sets");
		_notes 					= json.getString("notes");
		
		JSONArray sets = json.getJSONArray("exercise_sets");
		for (int i = 0; i < sets.length(); i++)
			_sets.add(new GFExerciseSet(sets.getJSONObject(i)));
		
		// Uses GFExerciseSet.compareTo, so sets end up in ascending sort_order.
		Collections.sort(_sets);
	}
	
	public int getIndex() {
		return _index;
	}
	
	public int getOfTotal() {
		return _ofTotal;
	}
	
	/**
	 * Stores a display position such as 2 of 5; the values are not checked against anything.
	 */
	public void setProgress(int index, int ofTotal) {
		_index = index;
		_ofTotal = ofTotal;
	}
	
	public int getRest() {
		return _rest;
	}
	
	public int getId() {
		return _id;
	}
	
	public int getExerciseDefinitionId() {
		return _exerciseDefinitionId;
	}
	
	public int getSortOrder() {
		return _sortOrder;
	}
	
	public String getType() {
		return _type;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public String toString() {
		return "" + _id;
	}
	
	/**
	 * Returns the live list, so changes made by callers affect this exercise.
	 */
	public List<GFExerciseSet> getSets() {
		return _sets;
	}
	
	/**
	 * Compares by sort order only; passing anything other than a GFExercise throws
	 * ClassCastException.
	 */
	public int compareTo(Object arg0) {
		Integer myOrder = new Integer(_sortOrder);
		Integer hisOrder = new Integer(((GFExercise) arg0)._sortOrder);
		return myOrder.compareTo(hisOrder);
	}

	public void setGroupId(int groupId) {
		_groupId = groupId;
	}

	public int getGroupId() {
		return _groupId;
	}

}
