/*
 * Shows one program's detail: a header row for the program, followed by every exercise of every
 * group. It also drives the start, per-group workout and submit steps. onResume rebuilds
 * _programList from Store, so row 0 is the GFProgram and later rows are GFExercise objects tagged
 * with their group id and position in the group. Before the program is started, the button asks to
 * start it, records the start and opens the first exercise's group. Once started, the button
 * offers submission, and exercise rows without a visible tick open their group. A finished set
 * activity saves the end date and shows a notice; a successful submit closes the screen, and a
 * failed one shows an error dialog.
 */
package nz.co.alvono.getfita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.ProgramDetailAdapter;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;
import nz.co.alvono.getfita.models.GFExercise;
import nz.co.alvono.getfita.models.GFExerciseGroup;
import nz.co.alvono.getfita.models.GFProgram;

public class ProgramActivity extends ScreenOnActivity {

	/**
	 * The program shown here, read from the intent once and passed to every Store and API call in
	 * this activity.
	 */
	private int _id;
	/**
	 * A raw list mixing one GFProgram at index 0 with GFExercise items after it. Its indexes match
	 * the list view's row positions.
	 */
	private List _programList;

	private ListView _listView;

	private Button _startBtn;

	private ProgressDialog _progress;

	/**
	 * Set from Store on each resume. It switches the button between start and submit and lets
	 * exercise rows be tapped.
	 */
	private boolean _started;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program);

		_id = this.getIntent().getExtras().getInt(Extras.PROGRAM_ID);


		_listView = (ListView) findViewById(R.id.exerciseList);

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// Row 0 is the program header, which opens the summary whether or not the program
				// is started.
				if(position == 0) {					
					Intent intent = new Intent(ProgramActivity.this, SummaryActivity.class);
					intent.putExtra(Extras.PROGRAM_ID, _id);
					startActivity(intent);

					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				} else if(_started) {	
					View tickImg = view.findViewById(R.id.tickImg);					
					// A visible tick marks a row as done, and a row whose layout has no tick view
					// counts as not done. Tapping an exercise opens its whole group.
					if(tickImg == null || tickImg.getVisibility() != View.VISIBLE) {
						GFExercise exercise = (GFExercise) _programList.get(position);
						startSetActivity(exercise.getGroupId());
					}
				}
			}		
		});

		_startBtn = (Button) findViewById(R.id.startBtn);
		_startBtn.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View arg0)
			{
				if(_started) {
					showSubmitDialog();
				} else {
					doStartButtonAction();
				}
			}
		});

		java.util.Map<String, String> dates = Store.getProgramDates(_id);

		// Decided once at creation. A successful submit finishes this screen rather than hiding
		// the button.
		_startBtn.setVisibility(dates.get("submitted_at") != null ? View.INVISIBLE : View.VISIBLE);

		_progress = new ProgressDialog(this);
	}

	private void showSubmitDialog() {
		// Reuses the sign-out layout and overrides its text and confirm label.
		View dialogView = LayoutInflater.from(this).inflate(R.layout.sign_out_dialog, null);

		TextView signoutTxt = (TextView) dialogView.findViewById(R.id.signoutTxt);
		signoutTxt.setText("Do you wish to submit your workout?");

		Button yes = (Button) dialogView.findViewById(R.id.yes);
		yes.setText("Submit");

		final AlertDialog dialog = new AlertDialog.Builder(ProgramActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();	
		dialog.setView(dialogView);		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View yesBtn = dialogView.findViewById(R.id.yes);
		yesBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				doSubmitButtonAction();
			}
		});

		View noBtn = dialogView.findViewById(R.id.no);
		noBtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();						
			}
		});

		dialog.show();
	}

	private void doSubmitButtonAction() {
		_progress.setMessage("Submitting");
		_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_progress.setIndeterminate(true);
		_progress.setCancelable(false);
		_progress.show();

		GFAPIClient.instance.submitProgram(_id, new Completion() {
			public void done(final Object error) {
				Handler h = new Handler();
				// The result is handled 500 ms after the API answers, so the spinner stays up at
				// least that long after the reply.
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						doSubmitResult(error);			
					}
				}, 500);
			}
		});				
	}

	private void doSubmitResult(Object error) {
		if(_progress != null && _progress.isShowing()) {
			_progress.dismiss();
		}

		// Null means success. The screen closes, and the HomeActivity beneath repopulates on
		// resume.
		if(error == null) {
			finish();
		} else {
			View dialogView = LayoutInflater.from(ProgramActivity.this).inflate(R.layout.submit_error_dialog, null);			
			final AlertDialog dialog = new AlertDialog.Builder(ProgramActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();	
			dialog.setView(dialogView);		
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

			View yesBtn = dialogView.findViewById(R.id.yes);
			yesBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});			

			dialog.show();
		}
	}

	private void doStartButtonAction() {
		View dialogView = LayoutInflater.from(ProgramActivity.this).inflate(R.layout.start_dialog, null);			
		final AlertDialog dialog = new AlertDialog.Builder(ProgramActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();	
		dialog.setView(dialogView);		
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View yesBtn = dialogView.findViewById(R.id.yes);
		yesBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// The start is recorded before the first group opens. Index 1 is the first
					// exercise row because index 0 holds the program. Any exception, such as a
					// program with no exercises, is only logged.
					Store.startProgram(_id);

					GFExercise exercise = (GFExercise) _programList.get(1);
					startSetActivity(exercise.getGroupId());
				} catch (Exception e) {
					Log.d("GetFita", "FAIL!", e);
				}
			}
		});

		View noBtn = dialogView.findViewById(R.id.no);
		noBtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				dialog.dismiss();						
			}
		});

		dialog.show();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Rebuilt on each resume, so progress recorded in a set activity shows up on return.
		_programList = new ArrayList<GFProgram>();

		GFProgram program = Store.program(_id, true);
		_programList.add(program);

		for(GFExerciseGroup group: program.getExerciseGroups()) {
			List<GFExercise> exercises = group.getExercises();

			// The counter restarts for each group. For example, a group of three exercises gets 1
			// of 3, 2 of 3 and 3 of 3.
			int index = 1;
			int ofTotal = exercises.size();
			for(GFExercise exercise: exercises) {
				exercise.setProgress(index, ofTotal);
				exercise.setGroupId(group.getId());
				_programList.add(exercise);
				index++;
			}							
		}		

		_started = Store.programStarted(_id);
		// The label only ever changes to submit; nothing in this activity sets it back.
		if(_started) {
			_startBtn.setText(R.string.submit);
		}

		ProgramDetailAdapter adapter = new ProgramDetailAdapter(this, _programList, new ProgramDetailAdapter.InfoButtonUser()
		{
			@Override
			public void infoButtonPressed(GFExercise exercise) {
				Intent intent = new Intent(ProgramActivity.this, ExerciseDefinitionActivity.class);
				intent.putExtra(Extras.EXERCISE_ID, exercise.getExerciseDefinitionId());
				startActivity(intent);		
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			}
		});

		ListView exerciseList = (ListView)findViewById(R.id.exerciseList);
		exerciseList.setAdapter(adapter);		
	}

	private void startSetActivity(int group) {
		Intent intent = new Intent(ProgramActivity.this, ExerciseSetActivity.class);
		intent.putExtra(Extras.PROGRAM_ID, _id);
		intent.putExtra(Extras.GROUP_INDEX, group);

		// onActivityResult looks for request code 1 to read the over flag.
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 1) {
			Bundle bundle = data.getExtras();
			String val = bundle.getString("over");
			// The set activity marks the whole program as finished with the string "true" under
			// "over". Any other value, or none, does nothing.
			if("true".equals(val)) {
				//notify program over
				try {
					Store.saveEndDate(_id);
				} catch (IOException e) {
					// A failed save is only logged, and the notice is still shown.
					Log.d("GetFita", "Could not save end date", e);
				}

				View dialogView = LayoutInflater.from(this).inflate(R.layout.submit_dialog, null);
				final AlertDialog noticeDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar).create();
				// The notice cannot be cancelled, so its button is the only way to close it.
				noticeDialog.setCancelable(false);
				noticeDialog.setView(dialogView);
				noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));				

				View yesBtn = dialogView.findViewById(R.id.yes);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						noticeDialog.dismiss();
					}
				});								

				noticeDialog.show();
			}
		}		
	}
}
