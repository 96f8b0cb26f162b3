/*
 * Flattens a program's exercise groups into one list with a row per exercise. The constructor
 * copies the exercises of every group in order and stamps each with its group's id, and getView
 * later compares those ids between neighbouring rows to find where a group starts. Each row shows
 * the exercise definition's name from the application-wide definition cache, one line per set, any
 * notes and the rest time. Set lines depend on the exercise's type string and use Units for unit
 * names and decodeTime for durations.
 */
package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.models.GFExercise;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.GFExerciseGroup;
import nz.co.alvono.getfita.models.GFExerciseSet;
import nz.co.alvono.getfita.models.GFProgram;

public class SummaryAdapter extends BaseAdapter {
	
	private final GFProgram _program;
	private final Activity _activity;
	/**
	 * Exercises in group order; a row's position here is also its item id.
	 */
	private final List<GFExercise> _exercises = new ArrayList<GFExercise>();

	/**
	 * Sets the group id on the program's own exercise objects, not on copies, so the change is
	 * visible to anything else holding this program.
	 */
	public SummaryAdapter(Activity activity, GFProgram program) {
		super();
		_program = program;
		_activity = activity;
		List<GFExerciseGroup> exerciseGroups = program.getExerciseGroups();
		for (GFExerciseGroup group : exerciseGroups) {
			List<GFExercise> exercises = group.getExercises();
			_exercises.addAll(exercises);
			for (GFExercise e : exercises) {
				e.setGroupId(group.getId());
			}
		}
	}
	
	@Override
	public int getCount() {
		return _exercises.size();
	}

	@Override
	public Object getItem(int i) {
		return _exercises.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int row, View view, ViewGroup viewGroup) {

		// Inflates only when the list passes no recycled view; attachToRoot is false because the
		// list adds the row itself.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)_activity.getSystemService (Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate (R.layout.summary_cell, viewGroup, false);
		}

		TextView name = (TextView) view.findViewById(R.id.exerciseName);
		
		GFExercise gfExercise = _exercises.get(row);
		GFExerciseDefinition definition;
		// The cache is tried as it is first; if the lookup throws or finds nothing, it is rebuilt
		// from the sync file and the lookup is retried once.
		try {
			definition = GetFita.instance().exerciseDefinitionCache(false).get(gfExercise.getExerciseDefinitionId());
			name.setText(definition.getName());
		} catch (Exception e) {
			definition = GetFita.instance().exerciseDefinitionCache(true).get(gfExercise.getExerciseDefinitionId());
			name.setText(definition.getName());
		}
		
		TextView setText = (TextView) view.findViewById(R.id.exerciseSetsTxt);
		List<GFExerciseSet> sets = gfExercise.getSets();
		StringBuilder b = new StringBuilder();
		// For example, two "repetitions" sets with 10 and 0 reps give "Set 1: 10 Reps" and "Set 2:
		// Maximum Reps" on separate lines.
		for (int i = 0; i < sets.size(); i++) {
			if(i > 0) {
				b.append("\n");
			}
			b.append ("Set ").append(i+1).append(": ");
			b.append (buildDescription(sets.get(i), gfExercise.getType()));
		}
		if (!gfExercise.getNotes().isEmpty()) {
			b.append("\n\n").append(gfExercise.getNotes());
		}
		
		// Without notes an extra newline is added, so Rest is still separated from the sets by a
		// blank line, as notes are.
		if(gfExercise.getRest() > 0) {
			if(gfExercise.getNotes().isEmpty()) {
				b.append("\n");
			}
			b.append("\nRest: ").append(decodeTime(gfExercise.getRest()));
		}
		
		setText.setText(b.toString());
		
		// The top bar marks the first exercise of each group
		View topBar = view.findViewById(R.id.topBar);
		// Visible on the first row or when the previous row's group id differs.
		topBar.setVisibility(row==0||_exercises.get(row-1).getGroupId()!=gfExercise.getGroupId()?View.VISIBLE:View.GONE);
		
		View bottomBar = view.findViewById(R.id.bottomBar);
		// The bottom bar closes the list and is shown only on the last row.
		bottomBar.setVisibility(row==_exercises.size()-1?View.VISIBLE:View.GONE);
		
		return view;	
	}
	
	/**
	 * An unknown type matches no branch and yields an empty string; trim removes any edge
	 * whitespace.
	 */
	private String buildDescription(GFExerciseSet gfExerciseSet,String type) {

		StringBuilder b = new StringBuilder();
		if ("repetitions".equals(type)) {
			b.append(repetitionsText(gfExerciseSet)).append(" Reps");
		} else if ("weight+repetitions".equals(type)) {
			b.append(repetitionsText(gfExerciseSet)).append(" Reps x ");
			b.append(gfExerciseSet.getWeight()).append(" ").append(Units.unit(gfExerciseSet.getWeight(), gfExerciseSet.getWeightUnit()));
		} else if ("distance".equals(type)) {
			b.append(gfExerciseSet.getDistance()).append(" ").append(Units.unit(gfExerciseSet.getDistance(),gfExerciseSet.getDistanceUnit()));
		} else if ("time+distance".equals(type)) {
			b.append(gfExerciseSet.getDistance()).append(" ").append(Units.unit(gfExerciseSet.getDistance(),gfExerciseSet.getDistanceUnit())).append(", ");
			b.append(decodeTime(gfExerciseSet.getTime()));
		} else if ("time+repetitions".equals(type)) {
			b.append(repetitionsText(gfExerciseSet)).append(" Reps, ");
			b.append(decodeTime(gfExerciseSet.getTime()));
		} else if ("weight+time+repetitions".equals(type)) {
			b.append(repetitionsText(gfExerciseSet)).append(" Reps, ");
			b.append(decodeTime(gfExerciseSet.getTime())).append(", ");
			b.append(gfExerciseSet.getWeight()).append(" ").append(Units.unit(gfExerciseSet.getWeight(), gfExerciseSet.getWeightUnit()));
		} else if ("time".equals(type)) {
			b.append(decodeTime(gfExerciseSet.getTime()));
		}
		
		return b.toString().trim();
	}

	private String repetitionsText(GFExerciseSet gfExerciseSet) {
		// Zero repetitions is shown as "Maximum".
		return gfExerciseSet.getRepetitions() == 0 ? "Maximum" : Integer.toString(gfExerciseSet.getRepetitions());
	}

	/**
	 * Splits seconds into parts: 3725 gives 1 hour, (3725-3600)/60 = 2 minutes and 5 seconds, "1
	 * Hour 2 Minutes 5 Seconds"; 3605 gives "1 Hour 0 Minutes 5 Seconds" because minutes are kept
	 * when hours and seconds are both set; 0 gives "".
	 */
	private String decodeTime(int time) {

		StringBuilder b = new StringBuilder();
		int hours = time / 3600;
		int mins = (time - hours * 3600) / 60;
		int secs = time % 60;
		
		if(hours==1) {
			b.append("1 Hour ");
		} else if (hours > 1) {
			b.append(hours).append(" Hours ");
		}
		
		if(mins==1) {
			b.append("1 Minute ");
		} else if(mins>0||(secs>0&&hours>0)) {
			b.append(mins).append(" Minutes ");
		}
		
		if(secs>0) {
			b.append(secs).append(" Seconds");
		}
		
		return b.toString().trim();
	}
}
