/*
 * Shows one message thread as a list, with a row for each JSON message and then a final tap row
 * that opens a reply dialog. Each message row is inflated once and cached in _views by position,
 * so _views must stay the same length as _thread. A sent reply uses the id of the first message as
 * its thread id. When the client reports a null result, the reply is added locally as from "me"
 * with created_at "now", and that row's date shows as "Now".
 */
package nz.co.alvono.getfita.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for the display in the message view.
 * 
 */
public class MessageAdapter extends BaseAdapter {

	/**
	 * Reads only the leading date, so "2014-03-05T10:00:00" parses to 5 March 2014 and is shown as
	 * "Mar 5, 2014".
	 */
	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat displayFormat = new SimpleDateFormat("MMM d, yyy");

	private final List<JSONObject> _thread;
	/**
	 * Holds one cached row per message at the same index as _thread; an entry is null until that
	 * position is first shown.
	 */
	private List<View> _views;
	private Activity _activity;
	private int _trainerId;
	/**
	 * The single trailing tap row, inflated on first use and returned for the last position from
	 * then on.
	 */
	private View _tap;
	private OnTouchListener _onTouchListener;

	public MessageAdapter(Activity activity, List<JSONObject> thread,
			int trainerId) {
		_activity = activity;
		_thread = thread;
		_trainerId = trainerId;
		_views = new ArrayList<View>();
		// Fills the list with nulls so that set(position) in getView has a slot to write to.
		for (int i = 0; i < thread.size(); i++) {
			_views.add(null);
		}
	}

	@Override
	public int getCount() {
		// Adds one position for the tap row after the messages.
		return _thread.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;

		// Positions 0 to size-1 are messages; position size is the tap row.
		if (position < _thread.size()) {

			JSONObject json = _thread.get(position);

			try {
				Log.d("GetFita", position + ": " + json.toString(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// convertView is not used; each position keeps its own row, and later calls only
			// rebind its text.
			if (_views.get(position) == null) {

				LayoutInflater inflater = (LayoutInflater) _activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				_views.set(position, inflater.inflate(R.layout.message_cell, parent,
						false));

				v = _views.get(position);

				View disclosure = v.findViewById(R.id.disclosureImg);
				disclosure.setVisibility(View.GONE);

			} else {
				v = _views.get(position);
			}

			TextView msgBody = (TextView) v.findViewById(R.id.msgBody);
			TextView fromTxt = (TextView) v.findViewById(R.id.fromTxt);
			TextView dateTxt = (TextView) v.findViewById(R.id.dateTxt);

			try {

				msgBody.setText(json.getString("content"));

				// Without sender_name, fromTxt keeps whatever text the row already had.
				if (json.has("sender_name"))
					fromTxt.setText(json.getString("sender_name"));

				try {

					// A created_at that is not a date, such as the local "now", throws
					// ParseException and shows "Now". A missing created_at throws JSONException,
					// which blanks the body and date below.
					Date sentDate = inputFormat.parse(json
							.getString("created_at"));

					dateTxt.setText(displayFormat.format(sentDate));
				} catch (ParseException e) {
					dateTxt.setText("Now");
				}

			} catch (JSONException e) {
				msgBody.setText("");
				dateTxt.setText("");
			}

		} else {

			if (_tap == null) {

				LayoutInflater inflater = (LayoutInflater) _activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				_tap = inflater.inflate(R.layout.tap_cell, parent, false);

				final View tapHere = _tap.findViewById(R.id.tapTxt);

				// The listener is attached only when the tap row is first inflated.
				if (_onTouchListener == null) {

					_onTouchListener = new OnTouchListener() {

						@Override
						public boolean onTouch(View view, MotionEvent event) {

							// Returning true for every event consumes the initial down event,
							// which is needed for this view to receive the later ACTION_UP that
							// opens the dialog.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								showMessageDialog();
							}

							return true;
						}
					};

					tapHere.setOnTouchListener(_onTouchListener);

				}

			}

			v = _tap;

		}

		return v;
	}

	/**
	 * Display dialog to allow user to reply to trainer
	 */
	private void showMessageDialog() {

		final View dialogView = LayoutInflater.from(_activity).inflate(
				R.layout.reply_dialog, null);

		final AlertDialog dialog = new AlertDialog.Builder(_activity,
				android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
				.create();

		dialogView.findViewById(R.id.toLayout).setVisibility(View.GONE);

		// The dialog can only be closed through the yes and no buttons.
		dialog.setCancelable(false);
		dialog.setView(dialogView);
		// Gives the window a transparent background so only the inflated layout shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		dialogView.findViewById(R.id.yes).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();

						EditText edit = (EditText) dialogView
								.findViewById(R.id.msgEdit);

						final String text = edit.getText().toString();

						try {
							// The reply goes to the thread of the first message; an empty thread
							// has none, so the reply is not sent.
							JSONObject json = _thread.get(0);

							int thread = json.getInt("id");

							GFAPIClient.instance.sendNewMessage(_trainerId,
									thread, text, new Completion() {

										@Override
										public void done(Object res) {

											// A send the server refused adds no copy.
											if (res != null) {
												return;
											}

											try {

												JSONObject json = new JSONObject();

												json.put("sender_name", "me");
												json.put("content", text);
												json.put("created_at", "now");

												// The null placeholder keeps _views aligned with
												// _thread, so the new message gets its own row.
												_thread.add(json);
												_views.add(null);

												// The new message then appears just above the tap
												// row.
												MessageAdapter.this
														.notifyDataSetChanged();

											} catch (JSONException e) {
												Log.d("GetFita", "fail", e);
											}
										}

									});
						} catch (JSONException | IndexOutOfBoundsException e) {
							// Catches a first message without an id and an empty thread; in both
							// cases nothing is sent.
							Log.d("GetFita", "fail", e);
						}

					}
				});

		dialogView.findViewById(R.id.no).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dialog.dismiss();

					}
				});

		dialog.show();

	}

}
