package nz.co.alvono.getfita;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;
import nz.co.alvono.getfita.models.GFExerciseSet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.ApiServer;

/**
 * Runs the app under Robolectric against the server replacement from stubs/, started afresh for
 * each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String EMAIL = "kim@example.com";
	protected static final String PASSWORD = "letmein";

	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
		// Set before any request, as the app's client reads it on each one.
		System.setProperty("getfita.server", server.url());
	}

	/** Parse keeps its set-up in statics, which outlive the application of each test. */
	@After
	public void stopServer() throws Exception {
		server.stop();
		// Not public, so it is reached by reflection. It runs after every test, failed ones
		// included.
		Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
		reset.setAccessible(true);
		reset.invoke(null);
	}

	/**
	 * Runs the main looper, its clock going on with the wall clock, until the condition holds, as the
	 * app's background requests answer.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 400 rounds of 10 ms, about 4 s. The sleep lets request threads answer, and idling
		// runs what they posted. The final check fails with "timed out".
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Signs in and syncs through the app's client, as the sign-in screen does, then reads the programs as home does. */
	protected static void signInAndSync() throws InterruptedException {
		// An array so the anonymous callbacks can set it.
		final Object[] done = new Object[1];
		GFAPIClient.instance.signIn(EMAIL, PASSWORD, new Completion() {
			public void done(Object error) {
				// The sign-in error is not checked. The sync runs either way, and only its answer
				// ends the wait.
				GFAPIClient.instance.sync(new Completion() {
					public void done(Object error) {
						done[0] = "synced";
					}
				});
			}
		});
		waitFor(() -> done[0] != null);
		Store.programs();
	}

	protected interface SetChange {
		void apply(GFExerciseSet set);
	}

	/** Changes every set of a program's stored progression, as the set screen saves it. */
	protected static void changeSets(int programId, SetChange change) throws Exception {
		List<List<GFExerciseSet>> progression = Store.progression(programId);
		for (List<GFExerciseSet> sets : progression) {
			for (GFExerciseSet set : sets) {
				change.apply(set);
			}
		}
		// The sets are changed in place, then the whole progression is saved back.
		Store.saveProgression(programId, progression);
	}

	protected static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The activity that this one started last, opened. */
	protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
		// Taking the next started activity removes it, so a second call sees the one after.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails unless that activity is of the given class.
		assertTrue("no " + type.getSimpleName() + " started", next != null && next.getComponent().getClassName().equals(type.getName()));
		return open(type, next).get();
	}

	/** The texts of the visible text views under a view, top to bottom. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Empty texts are kept, so each text keeps its place in the list.
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The row of a list at an adapter position, built as the list builds it. */
	protected static View row(ListView list, int position) {
		// With header views, getAdapter() returns the wrapped adapter, so position 0 is the first
		// header. No view is reused.
		return list.getAdapter().getView(position, null, list);
	}

	protected static AlertDialog shownDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no dialog showing", dialog != null && dialog.isShowing());
		return dialog;
	}

	protected static void touch(View view, int action, float y) {
		// One pointer at x 10, recycled once dispatched.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 10, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
