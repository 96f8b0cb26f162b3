/*
 * Holds one set's targets: repetitions, time, weight and distance with their units. It can be
 * parsed from JSON or built empty and filled through setters. Group, type, rests, done and
 * exercise definition are never read from JSON, and only part of the fields is written back by
 * toJSONObject. Sets order themselves by sort order.
 */
package nz.co.alvono.getfita.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GFExerciseSet implements Comparable {
	
	/**
	 * Stays -1 until setExerciseDef is called.
	 */
	private int 	_exerciseDef = -1;
	private int 	_id;
	private int		_sortOrder;
	private int 	_repetitions;
	private int 	_time;
	private double 	_weight;
	private String 	_weightUnit;
	private double 	_distance;
	private String 	_distanceUnit;
	private int		_group;
	private boolean _done;
	private String	_type;
	private int		_rests;
	private String _notes;
	
	/**
	 * Leaves every field at its default, apart from the exercise definition, which stays -1.
	 */
	public GFExerciseSet() {
	}
	
	/**
	 * Throws JSONException if any listed key is missing.
	 */
	public GFExerciseSet(JSONObject json) throws JSONException {
		_id 					= json.getInt("id"); 
		_sortOrder 				= json.getInt("sort_order"); 
		_repetitions 			= json.getInt("repetitions"); 
		_time 					= json.getInt("time"); 
		_weight 				= json.getDouble("weight");
		_weightUnit 			= json.getString("weight_unit");
		_distance 				= json.getDouble("distance"); 
		_distanceUnit 			= json.getString("distance_unit"); 
		_notes					= json.getString("notes"); 
	}

	/**
	 * Writes only the fields sent on submission; sort order, notes, group, type, rests and done
	 * are left out.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", _id);
		json.put("repetitions", _repetitions);
		json.put("time", _time);
		json.put("weight", _weight);
		json.put("weight_unit", _weightUnit);
		json.put("distance", _distance);
		json.put("distance_unit", _distanceUnit);
		return json;
	}
	
	public int getId() {
		return _id;
	}
	
	public int getSortOrder() {
		return _sortOrder;
	}
	
	public int getRepetitions() {
		return _repetitions;
	}
	
	public int getTime() {
		return _time;
	}
	
	public double getWeight() {
		return _weight;
	}
	
	public String getWeightUnit() {
		return _weightUnit;
	}
	
	public double getDistance() {
		return _distance;
	}
	
	public String getDistanceUnit() {
		return _distanceUnit;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setSortOrder(int sortOrder) {
		_sortOrder = sortOrder;
	}

	public void setRepetitions(int repetitions) {
		_repetitions = repetitions;
	}

	public void setTime(int time) {
		_time = time;
	}

	public void setWeight(double weight) {
		_weight = weight;
	}

	public void setWeightUnit(String weightUnit) {
		_weightUnit = weightUnit;
	}

	public void setDistance(double distance) {
		_distance = distance;
	}

	public void setDistanceUnit(String distanceUnit) {
		_distanceUnit = distanceUnit;
	}
	
	public void setNotes(String notes) {
		_notes = notes;
	}

	public String getNotes() {
		return _notes;
	}

	/**
	 * Ascending by sort order; a non-GFExerciseSet argument throws ClassCastException.
	 */
	public int compareTo(Object arg0) {
		Integer myOrder = new Integer(_sortOrder);
		Integer hisOrder = new Integer(((GFExerciseSet) arg0)._sortOrder);
		return myOrder.compareTo(hisOrder);
	}

	public void setExerciseDef(int exerciseDef) {
		_exerciseDef = exerciseDef;
	}

	public int getExerciseDef() {
		return _exerciseDef;
	}

	public void setGroup(int group) {
		_group = group;
	}

	public int getGroup() {
		return _group;
	}
	public void setDone(boolean done) {
		_done = done;
	}
	
	public boolean isDone() {
		return _done;
	}
	
	/**
	 * Looks like JSON but leaves the units unquoted and prints numbers with %f, for example
	 * 20.000000, so it does not match toJSONObject.
	 */
	public String toString() {
		return String.format("{\n  \"id\": %d,\n  \"time\":%d,\n  \"weight\":%f,\n  \"weight_unit\":%s,\n  \"distance\":%f,\n  \"distance_unit\":%s,\n  \"repetitions\":%d\n}", _id, _time, _weight, _weightUnit, _distance, _distanceUnit, _repetitions);
	}
	
	public void setType(String type) {
		_type = type;
	}
	
	public String getType() {
		return _type;
	}

	public void setRests(int rests) {
		_rests = rests;
	}
	
	public int getRests() {
		return _rests;
	}

}
