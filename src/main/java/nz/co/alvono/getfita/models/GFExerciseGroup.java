/*
 * Groups exercises parsed from JSON under an id and sort order. Groups order themselves by sort
 * order; the exercises inside keep the order the JSON gave.
 */
package nz.co.alvono.getfita.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFExerciseGroup implements Comparable {
	
	private int _id;
	private int _sortOrder;
	private List<GFExercise> _exercises = new ArrayList<GFExercise>();
	
	public GFExerciseGroup(JSONObject json) throws JSONException
	{
		_id 					= json.getInt("id"); 
		_sortOrder 				= json.getInt("sort_order"); 
		
		JSONArray exercises = json.getJSONArray("exercises");
		for (int i = 0; i < exercises.length(); i++)
			_exercises.add(new GFExercise(exercises.getJSONObject(i)));
	}

	/**
	 * A group with two or more exercises counts as a circuit; one exercise, or none, does not.
	 */
	public boolean isCircuit() {
		return _exercises.size() > 1;
	}
	
	public int getId() {
		return _id;
	}
	
	public int getSortOrder() {
		return _sortOrder;
	}
	
	public List<GFExercise> getExercises() {
		return _exercises;
	}
	
	public int compareTo(Object arg0) {
		Integer myOrder = new Integer(_sortOrder);
		Integer hisOrder = new Integer(((GFExerciseGroup) arg0)._sortOrder);
		return myOrder.compareTo(hisOrder);
	}

}
