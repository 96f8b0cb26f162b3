/*
 * Shows one message thread: the message whose id was passed in, plus every message whose thread_id
 * points to it. The thread is gathered once in onCreate from Store. onResume picks the trainer key
 * passed to the adapter and rebuilds the list.
 */
package nz.co.alvono.getfita.activity;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.MessageAdapter;
import nz.co.alvono.getfita.datastore.Store;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends ScreenOnActivity {

	private ListView _listView;

	private List<JSONObject> _messages;
	private Map<Integer, String> _trainers;

	private List<JSONObject> _thread = new ArrayList<JSONObject>();

	private int _messageId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);

		_listView = (ListView) findViewById(R.id.listView);

		// Defaults to -1 when the extra is missing, so then only a message whose id is -1 would
		// match.
		_messageId = getIntent().getIntExtra(Extras.MESSAGE_ID, -1);

		_messages = Store.getMessages();
		_trainers = Store.trainers();

		try {
			for(JSONObject message: _messages) {
				// The has and isNull checks skip messages that have no thread link. A
				// JSONException from a non-integer value ends the scan but keeps the messages
				// already collected.
				if(message.has("id") && message.getInt("id") == _messageId) {
					_thread.add(message);				
				} else if(message.has("thread_id") &&
						!message.isNull("thread_id") &&
						message.getInt("thread_id") == _messageId) {				
					_thread.add(message);
				}
			}
		} catch(JSONException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		

		// Replies go to the trainer who sent in this thread, or to the first trainer when none did.
		int key = _trainers.keySet().iterator().next();
		sender:
		for(JSONObject message: _thread) {
			for(Map.Entry<Integer, String> trainer: _trainers.entrySet()) {
				// The first message in thread order whose sender name matches a trainer decides
				// the key. The labelled break leaves both loops at once.
				if(trainer.getValue().equals(message.optString("sender_name"))) {
					key = trainer.getKey();
					break sender;
				}
			}
		}
		MessageAdapter adapter = new MessageAdapter(this, _thread, key);
		_listView.setAdapter(adapter);
	}
}
