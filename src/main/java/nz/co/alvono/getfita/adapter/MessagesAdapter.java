package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.app.GetFita;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for the display in the message view.
 * 
 */
public class MessagesAdapter extends BaseAdapter {

	private final List<JSONObject> _messagesToMe;

	private final Activity _activity;
	private final Map<Integer, String> _trainers;

	public MessagesAdapter(Activity activity, List<JSONObject> data,
			Map<Integer, String> trainers) {

		_messagesToMe = new ArrayList<JSONObject>();

		Map<Integer, Long> msgSortMap = new HashMap<Integer, Long>();
		Map<Integer, JSONObject> msgMap = new HashMap<Integer, JSONObject>();

		for (JSONObject json : data) {

			long date = extractDate(json);

			Log.d("GetFita", date + " .. " + json.toString());

			// A message whose thread_id is present but null starts a thread; only these are
			// listed, keyed by their own id.
			if (json.has("thread_id") && json.isNull("thread_id")) {

				try {
					int id = json.getInt("id");

					msgMap.put(id, json);

					// Each thread sorts by its newest date, taken from its starter or any reply.
					if (msgSortMap.get(id) == null
							|| msgSortMap.get(id) < date) {

						msgSortMap.put(id, date);

					}

				} catch (JSONException e1) {
				}

			} else {

				try {
					// A reply only moves its thread's date forward. A thread whose starter is not
					// in data gets a key but no message, so it is not listed below.
					int id = json.getInt("thread_id");

					if (msgSortMap.get(id) == null || msgSortMap.get(id) < date) {

						msgSortMap.put(id, date);

					}

				} catch (JSONException e1) {
					// to nobody
				}
			}

		}

		// Newest first: the comparator compares o2 with o1, giving descending values.
		Map<Integer, Long> sortedMap = sortByValue(msgSortMap);

		for (int i : sortedMap.keySet()) {
			if (msgMap.get(i) != null) {
				_messagesToMe.add(msgMap.get(i));
			}
		}

		Log.d("GetFita", sortedMap.toString());

		_activity = activity;
		_trainers = trainers;

	}

	/**
	 * Sort a map by the values
	 * 
	 * @param unSortMap
	 *            the map
	 * @return the sorted map
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map sortByValue(Map unSortMap) {

		// 1. Convert Map to List of Map
		List list = new LinkedList(unSortMap.entrySet());

		// 2. Sort list with Collections.sort(), provide a custom Comparator
		// Try switch the o1 o2 position for a different order
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o2)).getValue())
						.compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		// 3. Loop the sorted list and put it into a new insertion order Map
		// LinkedHashMap
		Map sortedMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

	/**
	 * Extract created at date from message
	 * 
	 * @param json
	 *            the JSON object containing the message
	 * @return the millisecond time stamp
	 */
	private long extractDate(JSONObject json) {

		// Stays 0 when created_at is missing or does not parse, so such messages sort last.
		long date = 0l;
		try {
			Date d = GetFita.UTC.parse(json.getString("created_at"));
			date = d.getTime();
		} catch (Exception e) {
		}

		return date;

	}

	@Override
	public int getCount() {
		return _messagesToMe.size();
	}

	@Override
	public Object getItem(int position) {
		return _messagesToMe.get(position);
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

			ret = inflater.inflate(R.layout.message_cell, parent, false);

		}

		JSONObject message = _messagesToMe.get(position);

		TextView body = (TextView) ret.findViewById(R.id.msgBody);
		TextView date = (TextView) ret.findViewById(R.id.dateTxt);

		try {
			body.setText(Elip.ellipsize(message.getString("content"), 100));

			// Reads only the leading date, e.g. "2014-03-05..." becomes "Mar 5, 2014". On a parse
			// failure no date is shown.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, yyy");

			try {

				Date sentDate = inputFormat
						.parse(message.getString("created_at"));

				date.setText(displayFormat.format(sentDate));
			} catch (ParseException e) {
				// bad or no date
				date.setText("");
			}

		} catch (JSONException e) {
			// Falls back to the raw JSON when there is no content.
			body.setText(message.toString());
			date.setText("");
		}

		return ret;
	}

	/**
	 * Try to find the name of a trainer otherwise say "Your Trainer"
	 * 
	 * @param s
	 *            the id string of the trainer
	 * @return the name of the trainer or alias
	 */
	@SuppressWarnings("unused")
	private String getTrainer(String s) {

		// s must be a decimal integer string, or parseInt throws.
		String ret = _trainers.get(Integer.parseInt(s));

		if (ret == null) {
			ret = "Your Trainer";
		}

		return ret;
	}
}
