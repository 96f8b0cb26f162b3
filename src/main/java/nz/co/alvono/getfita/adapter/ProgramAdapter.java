/*
 * Lists training programs, each with its name, a pie chart of progress, a tick and strike-through
 * when done. The constructor copies the programs and works out a progress percentage for each
 * program id from Store up front. The percentage is 0 when the program has not started or its
 * progression fails to load, so getView only reads the map. A program is also struck through when
 * Store marks its id complete, even if its progress is below the threshold.
 */
package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.drawable.PieProgressDrawable;
import nz.co.alvono.getfita.models.GFExerciseSet;
import nz.co.alvono.getfita.models.GFProgram;

/**
 * This class is responsible for the display in the program view.
 * 
 */
public class ProgramAdapter extends BaseAdapter {

	private final List<GFProgram> _data;
	private final Activity _activity;
	/**
	 * Has an entry for every program id in _data, so getView's lookup and unboxing of percent
	 * finds a value.
	 */
	private final Map<Integer, Float> _progressMap;

	public ProgramAdapter(Activity activity, List<GFProgram> data) {

		// A new list, so later changes to the caller's list do not change the rows.
		_data = new ArrayList<GFProgram>();
		_progressMap = new HashMap<Integer, Float>();

		_activity = activity;
		_data.addAll(data);

		for (GFProgram p : _data) {

			if (p.started()) {

				try {

					List<List<GFExerciseSet>> progression = Store.progression(p.getId());

					_progressMap.put(p.getId(),
							Store.getOverallProgress(progression));

				} catch (IOException e) {
					
					_progressMap.put(p.getId(), 0f);
					
				}

			} else {
				_progressMap.put(p.getId(), 0f);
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
	public View getView(int position, View convertView, ViewGroup parent) {

		View ret = convertView;

		if (ret == null) {

			LayoutInflater inflater = (LayoutInflater) _activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ret = inflater.inflate(R.layout.program_list_item, parent, false);

		}

		TextView nameTxt = (TextView) ret.findViewById(R.id.programText);

		GFProgram p = _data.get(position);

		nameTxt.setText(p.getName());

		boolean complete = p.completed();

		int paintFlags;

		// Started programs that are still in progress keep the layout's text colour.
		if (!p.started() || complete) {
			nameTxt.setTextColor(Color.BLACK);
		}

		ImageView disclosure = (ImageView) ret.findViewById(R.id.disclosureImg);
		// Completed programs hide the disclosure arrow.
		disclosure.setVisibility(complete ? View.INVISIBLE : View.VISIBLE);

		PieProgressDrawable pieDrawable = new PieProgressDrawable();

		Float percent = _progressMap.get(p.getId());

		View tickImg = ret.findViewById(R.id.tickImg);

		// Treated as done above 99.9 to allow for float rounding. A reused row loses the
		// strike-through of the program it showed before.
		if (percent > 99.9) {
			paintFlags = nameTxt.getPaintFlags();
			nameTxt.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);

			tickImg.setVisibility(View.VISIBLE);

		} else {
			nameTxt.setPaintFlags(nameTxt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			tickImg.setVisibility(View.INVISIBLE);
		}

		// Store's own completion flag strikes the name through even when percent is at or below
		// 99.9.
		if (Store.isComplete(p.getId())) {
			paintFlags = nameTxt.getPaintFlags();
			nameTxt.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Uses the same 0 to 100 scale as the threshold above.
		pieDrawable.setValue(percent);

		ImageView pieImg = (ImageView) ret.findViewById(R.id.pieImg);
		pieImg.setImageDrawable(pieDrawable);

		return ret;
	}
}
