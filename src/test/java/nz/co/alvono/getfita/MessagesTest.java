/*
 * Tests sign in and sync against the stub server, then open the thread list or a single thread
 * under Robolectric. They check the rows, the compose dialog and the messages the server received.
 * Waits poll the main looper until a list or adapter count changes. The server holds four messages
 * at the start, so the first one sent is stored at index 4.
 */
package nz.co.alvono.getfita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;

import nz.co.alvono.getfita.activity.MessageActivity;
import nz.co.alvono.getfita.activity.MessagesActivity;
import nz.co.alvono.getfita.datastore.FileAccess;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Messages: the thread list, its sync, new messages, a thread and its replies. */
public class MessagesTest extends AppTest {

	private static MessagesActivity messages() throws InterruptedException {
		MessagesActivity screen = open(MessagesActivity.class, new Intent()).get();
		ListView list = (ListView) screen.findViewById(R.id.messageList);
		// Threads start at position 1, so a count above one means the thread sync has filled the
		// list.
		waitFor(() -> list.getCount() > 1);
		return screen;
	}

	@Test
	public void listsThreadsNewestFirstAndOpensTheTappedOne() throws Exception {
		signInAndSync();
		MessagesActivity screen = messages();
		ListView list = (ListView) screen.findViewById(R.id.messageList);
		// Three rows are the first row plus two threads.
		assertEquals(3, list.getCount());
		// The welcome thread has the newest reply, though the other thread began later.
		assertEquals("Welcome to your new program! Let me know how the first week goes.", text(row(list, 1), R.id.msgBody));
		assertEquals("Nov 2, 2026", text(row(list, 1), R.id.dateTxt));
		assertEquals("Cardio Mix is ready for you. Start slow.", text(row(list, 2), R.id.msgBody));
		assertEquals("Nov 3, 2026", text(row(list, 2), R.id.dateTxt));

		list.performItemClick(row(list, 2), 2, 2);
		Intent thread = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), thread.getComponent().getClassName());
		// The second row is the thread whose first message has id 4, and the thread screen opens
		// with that id.
		assertEquals(4, thread.getIntExtra("MESSAGE_ID", 0));
	}

	@Test
	public void aNewMessageGoesToThePickedTrainerAndTheListSyncsAgain() throws Exception {
		signInAndSync();
		MessagesActivity screen = messages();
		ListView list = (ListView) screen.findViewById(R.id.messageList);

		screen.findViewById(R.id.newMsgBtn).performClick();
		AlertDialog cancelled = shownDialog();
		// Tapping no closes the dialog without sending anything; the second opening then sends for
		// real.
		cancelled.findViewById(R.id.no).performClick();
		assertFalse(cancelled.isShowing());

		screen.findViewById(R.id.newMsgBtn).performClick();
		AlertDialog dialog = shownDialog();
		// A new message shows the recipient row so a trainer can be picked; replies hide it, as
		// send checks.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.toLayout).getVisibility());
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner);
		// Selects the item with the wanted name; if no item matches, the default selection stays.
		for (int i = 0; i < spinner.getCount(); i++) {
			if ("Jordan".equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
		((EditText) dialog.findViewById(R.id.msgEdit)).setText("Can we move Friday's session?");
		dialog.findViewById(R.id.yes).performClick();
		// The new thread appears as one more row once the list syncs again.
		waitFor(() -> list.getCount() == 4);

		List<JsonNode> stored = server.messages();
		// Five messages are the four stored plus the one just sent, which has no thread id and the
		// picked trainer, id 2, as recipient.
		assertEquals(5, stored.size());
		JsonNode sent = stored.get(4);
		assertEquals("Can we move Friday's session?", sent.get("content").asText());
		assertEquals(2, sent.get("recipient_ids").get(0).asInt());
		assertTrue(sent.get("thread_id").isNull());
		assertEquals("Can we move Friday's session?", text(row(list, 1), R.id.msgBody));
	}

	/** Signs in and syncs the programs and the messages, as opening the messages screen does. */
	private static void signInAndSyncMessages() throws InterruptedException {
		signInAndSync();
		final boolean[] synced = new boolean[1];
		GFAPIClient.instance.syncMessages(new Completion() {
			public void done(Object error) {
				synced[0] = true;
			}
		});
		waitFor(() -> synced[0]);
	}

	/** Sends a reply in an open thread through its tap cell. */
	private static void send(ListView list, String content) {
		// The tap cell sits in the last row of the thread; a down then an up touch on it acts as a
		// tap and opens the compose dialog.
		View tap = row(list, list.getAdapter().getCount() - 1).findViewById(R.id.tapTxt);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			touch(tap, action, 5);
		}
		AlertDialog dialog = shownDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.toLayout).getVisibility());
		((EditText) dialog.findViewById(R.id.msgEdit)).setText(content);
		dialog.findViewById(R.id.yes).performClick();
	}

	/** Replies in an open thread, and waits for the thread to show the reply. */
	private static void reply(ListView list, String content) throws InterruptedException {
		int count = list.getAdapter().getCount();
		send(list, content);
		// Waits until the adapter holds one more row than it did before sending.
		waitFor(() -> list.getAdapter().getCount() == count + 1);
	}

	private static ListView thread(int messageId) {
		// Opens the thread screen directly with a message id, as the thread list does when a row
		// is tapped.
		return (ListView) open(MessageActivity.class, new Intent().putExtra("MESSAGE_ID", messageId)).get().findViewById(R.id.listView);
	}

	@Test
	public void aThreadShowsItsMessagesAndTakesAReply() throws Exception {
		signInAndSyncMessages();

		// Thread 4 shows two rows; thread 1 shows three messages plus the tap row.
		assertEquals(2, thread(4).getCount());

		ListView list = thread(1);
		assertEquals(4, list.getCount());
		// Each row's visible texts are the date, the sender and the body, in view order.
		assertEquals(Arrays.asList("Nov 2, 2026", "Alex", "Welcome to your new program! Let me know how the first week goes."), texts(row(list, 0)));
		assertEquals(Arrays.asList("Nov 2, 2026", "Kim", "Thanks, looking forward to it."), texts(row(list, 1)));
		assertEquals(Arrays.asList("Nov 5, 2026", "Alex", "Great work this week, remember to rest well."), texts(row(list, 2)));

		reply(list, "Will do, thanks!");
		// The new reply's row reads Now and me in place of a date and a name.
		assertEquals(Arrays.asList("Now", "me", "Will do, thanks!"), texts(row(list, 3)));
		JsonNode reply = server.messages().get(4);
		assertEquals("Will do, thanks!", reply.get("content").asText());
		// The reply carries thread 1 and goes to recipient 1, the trainer who wrote in that
		// thread.
		assertEquals(1, reply.get("thread_id").asInt());
		assertEquals(1, reply.get("recipient_ids").get(0).asInt());
	}

	@Test
	public void aReplyGoesToTheTrainerWhoSentInTheThread() throws Exception {
		signInAndSyncMessages();
		reply(thread(4), "Will take it slow.");
		JsonNode reply = server.messages().get(4);
		// In thread 4 the reply goes to recipient 2, so the recipient follows the thread rather
		// than staying fixed.
		assertEquals(4, reply.get("thread_id").asInt());
		assertEquals(2, reply.get("recipient_ids").get(0).asInt());
	}

	@Test
	public void aReplyThatIsNotSentAddsNothing() throws Exception {
		signInAndSyncMessages();
		// The server refuses an empty reply.
		ListView list = thread(1);
		// Empty content is refused, and half a second later the thread still holds its four rows.
		send(list, "");
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getAdapter().getCount());

		// A thread no longer stored has nothing to reply to.
		ListView gone = thread(99);
		send(gone, "Hello?");
		// Thread 99 is not stored, so only the tap row shows and nothing reaches the server, which
		// still holds four messages.
		assertEquals(1, gone.getAdapter().getCount());
		assertEquals(4, server.messages().size());
	}

	@Test
	public void aReplyWhoseThreadIsNotStoredIsNotListed() throws Exception {
		signInAndSyncMessages();
		JSONArray kept = new JSONArray();
		for (JSONObject message : Store.getMessages()) {
			if (message.getInt("id") != 1) {
				kept.put(message);
			}
		}
		// Rewriting the stored messages without message 1 leaves that thread's replies with no
		// stored thread.
		FileAccess.write("messages.json", kept.toString());
		ListView list = (ListView) open(MessagesActivity.class, new Intent()).get().findViewById(R.id.messageList);
		// Two rows are the first row plus the one remaining thread.
		assertEquals(2, list.getCount());
		assertEquals("Cardio Mix is ready for you. Start slow.", text(row(list, 1), R.id.msgBody));
	}
}
