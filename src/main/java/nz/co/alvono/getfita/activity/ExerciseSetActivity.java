/*
 * Walks the user through a saved progression one set at a time. The progression is a list of
 * groups, each a list of sets. onCreate loads it from the Store, starts at the first group whose
 * first set matches the requested group and shows the first unfinished set. Each doNext from the
 * adapter marks the set done, saves, then shows the next set or, when all are done, finishes with
 * "over" true. Back saves and finishes with "over" false, and pause and resume are forwarded to
 * the adapter.
 */
package nz.co.alvono.getfita.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.ExerciseActionAdapter;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.drawable.PieProgressDrawable;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.GFExerciseSet;

public class ExerciseSetActivity extends ScreenOnActivity implements ExerciseActionAdapter.ActionUser {
	
	/**
	 * Program id, used as the Store key for both loading and saving.
	 */
	private int _id;
	/**
	 * Position (1-based) of the current set among sets in its group sharing its exercise
	 * definition; _of is that count.
	 */
	private int _number;
	private int _of;
	/**
	 * Index of the current group; stays -1 when no group matches, and then no set is selected or
	 * shown.
	 */
	private int _setIndex = -1;
	private ListView _listView;
	private List<List<GFExerciseSet>> _progression = null;
	private GFExerciseSet _currentExercise;
	private PieProgressDrawable _progressDrawable = new PieProgressDrawable();
	private ExerciseActionAdapter _exerciseActionAdapter;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.exercise);
	    _listView = (ListView)findViewById(R.id.actionList);
	    
	    // Get passed in stuff
	    Bundle extras = getIntent().getExtras();
	    _id = extras.getInt(Extras.PROGRAM_ID);
	    int group = extras.getInt(Extras.GROUP_INDEX);
	    
	    // Set up the pie chart
	    ImageView pie = (ImageView)findViewById(R.id.pieImg);
	    pie.setImageDrawable(_progressDrawable);
	    
	    try {
			_progression = Store.progression(_id);
			findInitialProgressionIndex(group);
			
			if (_setIndex >= 0) {
				selectNextExercise();
				populateView();
			}

		} catch (IOException e) {
			Log.d("GetFita", "Failed to load progression", e);
		}
	    
	    ImageButton help = (ImageButton)findViewById(R.id.helpBtn);
	    help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// _currentExercise is null if no set matched the group; then there is nothing to show.
				if (_currentExercise == null) {
					return;
				}
				Intent intent = new Intent(ExerciseSetActivity.this, ExerciseDefinitionActivity.class);
				intent.putExtra(Extras.EXERCISE_ID, _currentExercise.getExerciseDef());
				startActivity(intent);
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
	    });
	    
	}
	
	
	private void showRestActivity(int rests) {
		Intent intent = new Intent(ExerciseSetActivity.this, RestActivity.class);
		intent.putExtra(Extras.REST_SECONDS, rests);
		startActivity(intent);
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}


	@Override
	protected void onActivityResult(int request, int result, Intent resultIntent) {
		// Request code 1 carries the new timer length in the "seconds" extra, defaulting to 0.
		if (request == 1) {
			// Timer stuff result
			long newTime = resultIntent.getLongExtra("seconds", 0);
			_exerciseActionAdapter.setNewTime(newTime);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		allDone(false);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		Log.d("GetFita","Resuming timers");
		if (_exerciseActionAdapter != null)
			_exerciseActionAdapter.resume();
	}
		
	
	@Override
	protected void onPause() {
		super.onPause();
		
		Log.d("GetFita","Pausing timers");
		if (_exerciseActionAdapter != null)
			_exerciseActionAdapter.pause();
	}
	
	/**
	 * Save failures are only logged, so the screen still closes.
	 */
	private void allDone(boolean finished) {
		if (_exerciseActionAdapter != null)
			_exerciseActionAdapter.invalidate();
		
		// Save, then go back
		try {
			Store.saveProgression(_id,_progression);
		} catch (JsonProcessingException e) {
			Log.d("GetFita", "Could not save progress", e);
		}
		
		Intent data = new Intent();
		// The flag travels as the string "true" or "false", not as a boolean extra.
		data.putExtra("over", "" + finished);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	
	/**
	 * Only each group's first set is checked and the first match wins; for example, first-set
	 * groups [0, 2, 5] with group 2 give _setIndex 1.
	 */
	private void findInitialProgressionIndex(int group) {
		int i = 0;
		for (List<GFExerciseSet> p : _progression) {
			GFExerciseSet es = p.get(0);
			if (es.getGroup() == group) {
				Log.d("GetFita",p.toString());
				_setIndex = i;
				break;
			}
			i++;
		}
	}
	

	@Override
	public void doNext() {
		doDoubleTapAction();
	}
	
	
	private void doDoubleTapAction() {
		// Mark current as done, save the progress and move on to next exercise.
		int rests = _currentExercise.getRests();
		_currentExercise.setDone(true);
		try {
			Store.saveProgression(_id,_progression);
			
			// The progression is saved before moving on, so a finished set stays recorded even if
			// the next step fails.
			if (selectNextExercise()) {
				populateView();
				// The rest screen opens after the next set is populated, so returning from it
				// shows that set.
				if (rests > 0)
					showRestActivity(rests);
			}
			else {
				allDone(true);
			}
			
		} catch (Exception e) {
			Log.d("GetFita", "Failed to save progression", e);
		}
		
	}
	
	
	private void populateView() {
		TextView name = (TextView)findViewById(R.id.exerciseTxt);
		GFExerciseDefinition def = null;
		try {
			def = GetFita.instance().exerciseDefinitionCache(false).get(_currentExercise.getExerciseDef());
			name.setText(def.getName());
		} catch (Exception e) {
			def = GetFita.instance().exerciseDefinitionCache(true).get(_currentExercise.getExerciseDef());
			name.setText(def.getName());
		}
		TextView count = (TextView)findViewById(R.id.repsTxt);
		count.setText("Set " + _number + " of " + _of);
		// Share already completed before this set, e.g. set 3 of 4 gives (3 - 1) * 100 / 4 = 50.
		float value = (_number - 1) * 100.0F / _of;
		Typeface tf = null;
		try {
			tf = Typeface.createFromAsset(getAssets(), "SourceSansPro-ExtraLight.otf");
		} catch (Exception e) {
			// Carry on
			Log.d("GetFita","Can't load custom font, defaulting");
		}
		// A fresh adapter replaces the previous one for each set; tf may be null when the font
		// failed to load.
		_exerciseActionAdapter = new ExerciseActionAdapter(this, _currentExercise, tf, this);
		_listView.setAdapter(_exerciseActionAdapter);
		_progressDrawable.setValue(value);
		_progressDrawable.invalidateSelf();
	}
	
	
	/**
	 * Scans groups from the current one, wrapping with the modulo for at most one full cycle, and
	 * picks the first unfinished set. For example, group [A done, B done, A, B] selects the second
	 * A with _of 2 and _number 2. Returns false only when every set in every group is done,
	 * leaving _setIndex where it began.
	 */
	private boolean selectNextExercise() {
		int startIndex = _setIndex;
		
		do {
			List<GFExerciseSet> set = _progression.get(_setIndex);
			for (GFExerciseSet e : set) {
				if (!e.isDone()) {
					_currentExercise = e;
					_number = 1;
					_of = 0;
					for (GFExerciseSet oe : set) {
						if (e.getExerciseDef() == oe.getExerciseDef()) {
							_of++;
							if (oe.isDone())
								_number++;
						}
					}
					return true;
				}
			}
			
			_setIndex = (_setIndex+1) % _progression.size();
			
		} while (_setIndex != startIndex);
		
		return false;
	}
}
