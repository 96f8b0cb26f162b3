/*
 * Shows one program's detail list: position 0 is the GFProgram header and every later position is
 * a GFExercise row. The constructor loads the program's progression from Store once, and only if
 * the program has started. Header and exercise rows both read their pie values from that
 * progression. Exercise rows also show the set count, whether the exercise is complete, and group
 * bars based on the exercise's index within its group. The info button passes the row's exercise
 * to the InfoButtonUser.
 */
package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.drawable.PieProgressDrawable;
import nz.co.alvono.getfita.models.GFExercise;
import nz.co.alvono.getfita.models.GFExerciseDefinition;
import nz.co.alvono.getfita.models.GFExerciseSet;
import nz.co.alvono.getfita.models.GFProgram;

/**
 * This class is responsible for the display in the program detail view.
 * 
 */
public class ProgramDetailAdapter extends BaseAdapter {

	/**
	 * Index 0 must hold a GFProgram and the rest GFExercise, because getView casts by position.
	 */
	private final List _data;
	private final Activity _activity;
	private final InfoButtonUser _user;

	/**
	 * Groups of sets for the program; null when the program has not started or loading failed.
	 */
	private List<List<GFExerciseSet>> _progression = null;

	private boolean _programStarted = false;

	public ProgramDetailAdapter(Activity activity, List data, InfoButtonUser user) {

		_data = new ArrayList();

		_activity = activity;
		_data.addAll(data);

		_user = user;

		// An empty list throws IndexOutOfBoundsException, and a non-program first element throws
		// ClassCastException.
		GFProgram program = (GFProgram) _data.get(0);

		_programStarted = program.started();

		if (_programStarted) {

			try {
				_progression = Store.progression(program.getId());
			} catch (IOException e) {
				Log.d("GetFita", "Failed to load progression", e);
			}

		}

	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types keep a recycled header from being rebound as an exercise row and the
		// other way round.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View ret = convertView;

		if (ret == null) {

			LayoutInflater inflater = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (getItemViewType(position) == 0) {
				ret = inflater.inflate(R.layout.program_header_item, parent,
						false);
			} else {
				ret = inflater.inflate(R.layout.program_detail_item, parent,
						false);
			}

		}

		ImageView pieImg = (ImageView) ret.findViewById(R.id.pieImg);
		View tickImg = ret.findViewById(R.id.tickImg);

		if (getItemViewType(position) == 0) {

			GFProgram p = (GFProgram) _data.get(position);

			TextView nameTxt = (TextView) ret.findViewById(R.id.programName);
			nameTxt.setText(p.getName());

			TextView notesTxt = (TextView) ret.findViewById(R.id.programNotes);
			notesTxt.setText(p.getNotes());

			PieProgressDrawable pieDrawable = new PieProgressDrawable();

			// The computed value is shown only for a started program; otherwise the pie shows 0.
			float percent = Store.getOverallProgress(_progression);

			pieDrawable.setValue(_programStarted ? percent : 0.0f);

			pieImg.setImageDrawable(pieDrawable);

			boolean complete = false;
			// 99.9 rather than 100 allows for float rounding in the percentage.
			if (_programStarted && percent > 99.9f) {
				complete = true;
			}

			tickImg.setVisibility(complete ? View.VISIBLE : View.INVISIBLE);
			nameTxt.setTextColor(complete ? Color.parseColor("#479e84")
					: Color.BLACK);

		} else {

			GFExercise e = (GFExercise) _data.get(position);

			TextView nameTxt = (TextView) ret.findViewById(R.id.exerciseName);

			GFExerciseDefinition def;

			try {
				// Looks the definition up in the cache with false. On any exception, including a
				// missing entry failing at getName, it looks again with true, and a failure there
				// propagates.
				def = GetFita.instance().exerciseDefinitionCache(false)
						.get(e.getExerciseDefinitionId());

				nameTxt.setText(def.getName());

			} catch (Exception e1) {

				def = GetFita.instance().exerciseDefinitionCache(true)
						.get(e.getExerciseDefinitionId());

				nameTxt.setText(def.getName());

			}

			PieProgressDrawable pieDrawable = new PieProgressDrawable();

			// Draw progress; a progression that failed to load shows none.
			float percent = 0.0f;
			if (_programStarted && _progression != null) {
				percent = getExerciseProgress(e);
			}

			pieDrawable.setValue(percent);

			pieImg.setImageDrawable(pieDrawable);

			TextView detailTxt = (TextView) ret.findViewById(R.id.exerciseDetail);

			int sets = e.getSets().size();

			String setString = sets == 1 ? "1 Set" : sets + " Sets";

			// Counts whole sets done. For example, 4 sets at 50% gives 2, shown below as "3 of 4
			// Sets". A program that has not started gives 0, shown as "4 Sets". An exercise with
			// no sets gives 0 == 0, shown as "Complete".
			int completeSets = (int) (sets * percent / 100.0f);

			if (sets == completeSets) {

				detailTxt.setText("Complete");

				tickImg.setVisibility(View.VISIBLE);

				// Uses detailTxt's paint flags as the base, so any other flags on nameTxt are
				// replaced.
				nameTxt.setPaintFlags(detailTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			} else {

				tickImg.setVisibility(View.INVISIBLE);

				// Shows the number of the next set to do, one past those completed.
				String progressString = _programStarted ? (completeSets + 1)
						+ " of " : "";

				progressString += setString;

				detailTxt.setText(progressString);

				nameTxt.setPaintFlags(detailTxt.getPaintFlags());
			}

			ImageButton infoBtn = (ImageButton) ret.findViewById(R.id.infoBtn);
			// The listener reads the exercise from the tag, so a reused row reports its current
			// exercise.
			infoBtn.setTag(e);
			infoBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (_user != null) {
						_user.infoButtonPressed((GFExercise) view.getTag());
					}

				}
			});

			View topBar = ret.findViewById(R.id.topBar);
			View disclosure = ret.findViewById(R.id.disclosureImg);

			disclosure.setVisibility(View.INVISIBLE);

			// The first exercise of a group gets the top bar, and gets the disclosure arrow only
			// once the program has started. Later exercises in the group hide both.
			if (e.getIndex() == 1 && e.getOfTotal() == 1) {

				topBar.setVisibility(View.VISIBLE);

				disclosure
						.setVisibility(_programStarted ? View.VISIBLE
								: View.INVISIBLE);

			} else if (e.getIndex() == 1) {

				topBar.setVisibility(View.VISIBLE);

				disclosure
						.setVisibility(_programStarted ? View.VISIBLE
								: View.INVISIBLE);

			} else if (e.getIndex() == e.getOfTotal()) {

				topBar.setVisibility(View.GONE);

				disclosure.setVisibility(View.INVISIBLE);

			} else {

				topBar.setVisibility(View.GONE);

				disclosure.setVisibility(View.INVISIBLE);
			}

			// A finished exercise never shows the disclosure arrow.
			if (tickImg.getVisibility() == View.VISIBLE) {
				disclosure.setVisibility(View.INVISIBLE);
			}

			View bottomBar = ret.findViewById(R.id.bottomBar);

			// Only the last row of the list shows the bottom bar.
			bottomBar.setVisibility(position == _data.size() - 1 ? View.VISIBLE
					: View.GONE);

		}

		return ret;
	}

	/**
	 * Gets the current progress of a given exercise
	 * 
	 * @param e
	 *            The exercise
	 * @return the progress of the exercise as a percentage
	 */
	private float getExerciseProgress(GFExercise e) {

		// Uses the first group whose first set matches the exercise's group id; each group must be
		// non-empty. In that group it counts the sets for this exercise's definition, so 3 done
		// out of 4 returns 75.
		for (List<GFExerciseSet> set : _progression) {

			if (set.get(0).getGroup() != e.getGroupId()) {
				continue;
			}

			int total = 0;
			int count = 0;

			for (GFExerciseSet i : set) {
				if (e.getExerciseDefinitionId() == i.getExerciseDef()) {
					total++;
					if (i.isDone()) {
						count++;
					}
				}
			}

			if (total > 0) {
				return 100.0f * count / total;
			}

			// Stops at the first matching group even if it has no sets for this definition, and
			// then returns 0.
			break;
		}

		return 0.0f;
	}

	public interface InfoButtonUser {
		public void infoButtonPressed(GFExercise exercise);
	}

}
