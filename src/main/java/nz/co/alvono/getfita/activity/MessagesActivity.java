/*
 * Lists all stored messages, opens a thread on tap and sends new messages to a trainer. Each
 * resume redraws the list from Store, then syncs with the server 500 ms later. The first delayed
 * sync in this activity's life shows a blocking spinner; later ones and pull-to-refresh run
 * without it. Every sync completion redraws from Store, closes the refresh indicator and dismisses
 * the spinner if it is showing. A new message is written in a dialog whose trainer picker maps the
 * chosen name back to its id, and a successful send starts another sync.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.MessagesAdapter;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;

import org.json.JSONObject;

public class MessagesActivity extends ScreenOnActivity {

	private PullToRefreshListView _listView;
	/**
	 * Maps trainer id to display name. It is loaded once in onCreate and used by both the list
	 * adapter and the send dialog.
	 */
	private Map<Integer, String> _trainers;	

	private ProgressDialog _progress;

	private Handler _handler = new Handler();

	/**
	 * True only until the first delayed sync shows the spinner. It is never reset, so later
	 * resumes sync silently.
	 */
	private boolean _show = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);

		_trainers = Store.trainers();

		_listView = (PullToRefreshListView) findViewById(R.id.messageList);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{	
				try {
					Intent intent = new Intent(MessagesActivity.this, MessageActivity.class);
					// Reads the adapter item at position + 1. Any failure, such as a missing id,
					// is caught and only logged, and the user stays on this screen.
					JSONObject message = (JSONObject)_listView.getAdapter().getItem(position+1);
					Log.d("GetFita", "message " + message.toString());
					intent.putExtra(Extras.MESSAGE_ID, message.getInt("id"));
					startActivity(intent);
					overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
				} catch(Exception e) {
					Log.d("GetFita", "Oh dear... " ,e);
				}				
			}		
		});

		_listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				syncMessages();		
			}
		});		

		_progress = new ProgressDialog(this);

		Button newMsg = (Button) findViewById(R.id.newMsgBtn);
		newMsg.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MessagesActivity.this.showMessageDialog();
			}
		});		
	}
	
	private void syncMessages() {
		GFAPIClient.instance.syncMessages(new Completion(){
			@Override
			public void done(Object object) {
				// Redraws before closing the indicator, so the new list is in place when the
				// spinner stops. The completion's argument is ignored, so a failed sync simply
				// redraws the stored messages.
				refreshMessages();
				_listView.onRefreshComplete();
				if(_progress != null && _progress.isShowing()) {
					_progress.dismiss();
				}				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshMessages();

		// The 500 ms delay lets the stored list appear first. The spinner and sync start after
		// that.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if(_show) {
					_progress.setMessage("Syncing");
					_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					_progress.setIndeterminate(true);
					_progress.setCancelable(false);
					_progress.show();

					_show = false;
				}

				syncMessages();
			}
		}, 500);
	}

	private void refreshMessages() {
		List<JSONObject> messages = Store.getMessages();
		MessagesAdapter adapter = new MessagesAdapter(this, messages, _trainers);
		_listView.setAdapter(adapter);		
	}

	private void showMessageDialog() {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.reply_dialog, null);

		final Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);

		// The spinner holds names only, in the map's value order. The id is recovered later by
		// matching the selected name.
		ArrayList<String> trainerArray = new ArrayList<String>(_trainers.values());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, trainerArray);
		dataAdapter.setDropDownViewResource(R.layout.spinner_view_dropdown);

		spinner.setAdapter(dataAdapter);                             			

		View toLayout = dialogView.findViewById(R.id.toLayout);
		// With one trainer the To row is hidden. The spinner still holds that single name, so
		// sending works the same way.
		if(_trainers.size() > 1) {
			toLayout.setVisibility(View.VISIBLE);
		} else {
			toLayout.setVisibility(View.GONE);
		}

		final AlertDialog replyDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Dialog).create();
		// The dialog cannot be cancelled, so only its Yes or No button closes it.
		replyDialog.setCancelable(false);
		replyDialog.setView(dialogView);
		replyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View yesBtn = dialogView.findViewById(R.id.yes);
		yesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				replyDialog.dismiss();
				EditText msg = (EditText) dialogView.findViewById(R.id.msgEdit);

				String selectedTrainer = spinner.getSelectedItem().toString();

				String text = msg.getText().toString();

				// Starts with the first key, and the first key whose name matches the selection
				// wins. For example, {3:"Ann", 7:"Bob"} with Bob selected gives to = 7.
				int to = _trainers.keySet().iterator().next();

				for(int i: _trainers.keySet()) {
					if(selectedTrainer.equals(_trainers.get(i))) {
						to = i;
						break;
					}
				}

				GFAPIClient.instance.sendNewMessage(to, -1, text, new Completion() {					
					@Override
					public void done(Object object) {

						// A null result starts a sync. Any other result is dropped without
						// feedback.
						if(object == null) {
							syncMessages();
						}
					}
				});
			}
		});

		View noBtn = dialogView.findViewById(R.id.no);
		noBtn.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				replyDialog.dismiss();						
			}
		});

		replyDialog.show();
	}

}
