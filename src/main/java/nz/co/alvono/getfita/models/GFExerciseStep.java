/*
 * Holds one instruction step of an exercise definition, with notes and two image addresses, parsed
 * from JSON. Steps order themselves by sort order so the definition can list them in sequence.
 */
package nz.co.alvono.getfita.models;

import org.json.JSONException;
import org.json.JSONObject;

public class GFExerciseStep implements Comparable {
	
	private int 	_id;
	private int		_sortOrder;
	private String 	_notes;
	private String _mainImageUrl;
	private String _secondaryImageUrl;
	
	public GFExerciseStep(JSONObject json) throws JSONException
	{
		_id 					= json.getInt("id"); 
		_sortOrder 				= json.getInt("sort_order");
		_notes 					= json.getString("notes");
		_mainImageUrl = json.getString("main_image_url");
		_secondaryImageUrl = json.getString("secondary_image_url");
	}

	public int getId() {
		return _id;
	}
	
	public int getSortOrder() {
		return _sortOrder;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public String getMainImageUrl() {
		return _mainImageUrl;
	}
	
	public String getSecondaryImageUrl() {
		return _secondaryImageUrl;
	}
	
	/**
	 * Ascending by sort order; casting fails for any other type.
	 */
	public int compareTo(Object arg0) {
		Integer myOrder = new Integer(_sortOrder);
		Integer hisOrder = new Integer(((GFExerciseStep) arg0)._sortOrder);
		return myOrder.compareTo(hisOrder);
	}

}
