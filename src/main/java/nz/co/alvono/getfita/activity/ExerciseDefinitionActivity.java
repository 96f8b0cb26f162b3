/*
 * Shows one exercise definition: its name, every step's notes and an optional video button.
 * onCreate reads the exercise id from the launching intent. onResume repeats the lookup in the
 * app's definition cache on every resume, retrying with the true flag if the first lookup throws.
 * The video button shows only for a valid url, and tapping it hands that url to VideoActivity.
 */
package nz.co.alvono.getfita.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.GFExerciseStep;

/**
 * Displays an exercise definition screen.
 */
public class ExerciseDefinitionActivity extends ScreenOnActivity {
	private int _exerciseId;
	private String _url = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.exercise_definition);
	    // The launching intent must carry extras; getInt gives 0 when EXERCISE_ID is absent.
	    _exerciseId = getIntent().getExtras().getInt(Extras.EXERCISE_ID);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TextView title = (TextView)findViewById(R.id.exerciseNameTxt);
		GFExerciseDefinition def = null;
		try {
			def = GetFita.instance().exerciseDefinitionCache(false).get(_exerciseId);
		} catch (Exception e) {
			def = GetFita.instance().exerciseDefinitionCache(true).get(_exerciseId);
		}
		if (def != null) {
			title.setText(def.getName());
		} else {
			title.setText("Exercise not found: " + _exerciseId);
		}
		View videoBtn = findViewById(R.id.videoImage);
		try {
			// A null def throws here and the catch hides the button; for example a url ending
			// "/12345" shows it, while one ending "/abc" hides it.
			_url = def.getVideoUrl();
			Log.d("GetFita", "url is " + _url);
			// Only show the video button when the url ends in a numeric id
			String[] parts = _url.split("/");
			Long.parseLong(parts[parts.length-1]);
			videoBtn.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			videoBtn.setVisibility(View.GONE);
		}
		StringBuilder sb = new StringBuilder();
		if (def != null) {
			// Each step's notes are followed by a blank line, so steps read as separate
			// paragraphs.
			for (GFExerciseStep step : def.getExerciseSteps()) {
				sb.append(step.getNotes()).append("\n\n");
			}
		}
		EditText textArea = (EditText)findViewById(R.id.detailTxt);
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(), "SourceSansPro-ExtraLight.otf");
			textArea.setTypeface(tf);
		} catch (Exception e) {
			Log.d("GetFita","Can't load custom font, defaulting");
		}
		textArea.setText(sb.toString());
		videoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExerciseDefinitionActivity.this, VideoActivity.class);
				intent.putExtra("url", _url);
				startActivity(intent);
			}
			
		});
	}
}
