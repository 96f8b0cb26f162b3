/*
 * Describes one exercise definition parsed from JSON: name, notes, a video embed address and
 * instruction steps sorted by sort order. Any missing key makes the constructor throw
 * JSONException.
 */
package nz.co.alvono.getfita.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GFExerciseDefinition {

	private int		_id;
	private String	_name;
	private String	_notes;
	private String _videoUrl;

	private List<GFExerciseStep> _exerciseSteps	= new ArrayList<GFExerciseStep>();
	
	public GFExerciseDefinition(JSONObject json) throws JSONException
	{
		_id 	= json.getInt("id"); 
		_name 	= json.getString("name"); 
		_notes 	= json.getString("notes");
		_videoUrl = json.getString("video_embed_url");
		
		// create exercise steps
		JSONArray steps = json.getJSONArray("exercise_steps");
		for (int i = 0; i < steps.length(); i++)
			_exerciseSteps.add(new GFExerciseStep(steps.getJSONObject(i)));
		
		// sort them
		Collections.sort(_exerciseSteps);
	}

	public int getId() {
		return _id;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getNotes() {
		return _notes;
	}
	
	public String getVideoUrl() {
		return _videoUrl;
	}
	
	/**
	 * The list is created with the field, so this returns the live, sorted list.
	 */
	public List<GFExerciseStep> getExerciseSteps() {
		return (_exerciseSteps == null) ? new ArrayList<GFExerciseStep>() : _exerciseSteps;
	}
	
	public String toString() {
		return _name;
	}

}
