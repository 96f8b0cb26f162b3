/*
 * Tests start a program, alter its stored sets, then open ExerciseSetActivity straight from an
 * intent with PROGRAM_ID and GROUP_INDEX. They act on rows of its action list through buttons, key
 * events and double taps built from raw touch events. They read back the sets Store keeps and the
 * intents the screen starts. The rest, time-pick and timed-set tests also advance the main looper
 * or the real clock and check the countdowns.
 */
package nz.co.alvono.getfita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import nz.co.alvono.getfita.activity.ExerciseDefinitionActivity;
import nz.co.alvono.getfita.activity.ExerciseSetActivity;
import nz.co.alvono.getfita.activity.RestActivity;
import nz.co.alvono.getfita.activity.TimeSetActivity;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.GFExerciseSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The set screen: its rows, the buttons and typed values, finishing sets, rest and the timers. */
public class SetTest extends AppTest {

	/** Starts a program, changes its sets as the test needs, and opens the set screen on a group. */
	private static ExerciseSetActivity sets(int programId, int group, SetChange change) throws Exception {
		// The program is started before changeSets alters its progression. The screen opens last,
		// so it reads the altered sets.
		Store.startProgram(programId);
		changeSets(programId, change);
		return open(ExerciseSetActivity.class, new Intent().putExtra("PROGRAM_ID", programId).putExtra("GROUP_INDEX", group)).get();
	}

	private static View cell(Activity screen, int position) {
		return row((ListView) screen.findViewById(R.id.actionList), position);
	}

	/** A double tap on the set screen's tap row, as touch events. */
	static void doubleTap(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.actionList);
		// The tap area is in the list's last row.
		View tap = row(list, list.getCount() - 1).findViewById(R.id.tapLayout);
		long t = SystemClock.uptimeMillis();
		// Each entry is down time, event time and action: two 30 ms presses 100 ms apart, which
		// the screen takes as one double tap.
		long[][] events = { { t, t, MotionEvent.ACTION_DOWN }, { t, t + 30, MotionEvent.ACTION_UP }, { t + 100, t + 100, MotionEvent.ACTION_DOWN }, { t + 100, t + 130, MotionEvent.ACTION_UP } };
		for (long[] e : events) {
			// Each event is at x 20, y 20 with no meta keys. It goes back to the pool after
			// dispatch.
			MotionEvent event = MotionEvent.obtain(e[0], e[1], (int) e[2], 20, 20, 0);
			tap.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	/** Clears a field and types the value into it key by key, as a keyboard does, then Enter. */
	private static void type(EditText field, String value) {
		field.setText("");
		for (char c : (value + "\n").toCharArray()) {
			// Maps a period to KEYCODE_PERIOD, newline to Enter, and a digit by its offset from
			// KEYCODE_0, so '3' gives KEYCODE_0 + 3. Only digits and a period can be typed this
			// way.
			int code = c == '.' ? KeyEvent.KEYCODE_PERIOD : c == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + c - '0';
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	@Test
	public void aWeightSetIsChangedFinishedAndSavedOnBack() throws Exception {
		signInAndSync();
		ExerciseSetActivity screen = sets(201, 111, set -> { });
		assertEquals("Bench Press", text(screen.getWindow().getDecorView(), R.id.exerciseTxt));
		assertEquals("Set 1 of 3", text(screen.getWindow().getDecorView(), R.id.repsTxt));
		assertEquals("Keep your back flat", text(cell(screen, 0), R.id.noteTxt));
		View cell = cell(screen, 1);
		assertEquals("8", text(cell, R.id.repsTxtEdit));
		assertEquals("repetitions", text(cell, R.id.repsTxt));
		assertEquals("kilograms", text(cell, R.id.weightUnitTxt));

		cell.findViewById(R.id.repsUp2Btn).performClick();
		cell.findViewById(R.id.repsUp2Btn).performClick();
		cell.findViewById(R.id.repsDown2Btn).performClick();
		// Two ups and one down take 8 to 9, so each press changes the reps by one.
		assertEquals("9", text(cell, R.id.repsTxtEdit));
		cell.findViewById(R.id.weightUpBtn).performClick();
		// One press of the weight up button takes 40.0 to 40.5.
		assertEquals("40.5", text(cell, R.id.weightTxtEdit));
		type((EditText) cell.findViewById(R.id.weightTxtEdit), "0.3");
		assertEquals("0.3", text(cell, R.id.weightTxtEdit));
		cell.findViewById(R.id.weightDownBtn).performClick();
		// The down button stops at 0.0 rather than going below zero.
		assertEquals("0.0", text(cell, R.id.weightTxtEdit));
		type((EditText) cell.findViewById(R.id.repsTxtEdit), "12");

		screen.findViewById(R.id.helpBtn).performClick();
		// Help opens the definition of the exercise whose id is 5.
		assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("EXERCISE_ID", 0));

		doubleTap(screen);
		assertEquals("Set 2 of 3", text(screen.getWindow().getDecorView(), R.id.repsTxt));
		Intent rest = shadowOf(screen).getNextStartedActivity();
		assertEquals(RestActivity.class.getName(), rest.getComponent().getClassName());
		// Finishing set 1 moves to set 2 and starts a 60-second rest, the "1 Minute" rest from the
		// summary.
		assertEquals(60, rest.getIntExtra("REST_SECONDS", 0));

		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// Back saves the typed values. The result's "over" extra is "false" because sets remain.
		assertEquals("false", shadowOf(screen).getResultIntent().getStringExtra("over"));
		GFExerciseSet first = Store.progression(201).get(0).get(0);
		assertTrue(first.isDone());
		assertEquals(12, first.getRepetitions());
		assertEquals(0.0, first.getWeight(), 0);
		assertFalse(Store.progression(201).get(0).get(1).isDone());
	}

	@Test
	public void rowsScrolledIntoViewKeepTheirOwnCells() throws Exception {
		signInAndSync();
		ListView list = (ListView) sets(201, 111, set -> { }).findViewById(R.id.actionList);
		// With room for only the note row, as with the keyboard up, the list scrolls to its last row.
		int height = list.getChildAt(0).getHeight();
		// Shrinks the list to one row's height, then scrolls half a row at a time, up to 50 steps,
		// until row 2 is visible.
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getTop() + height);
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < 2; i++) {
			list.scrollListBy(height / 2);
		}
		// The reused view at the bottom must be the tap cell, not a cell from another row type.
		assertNotNull(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.tapLayout));
	}

	@Test
	public void helpDoesNothingWhenNoSetIsInTheGroup() throws Exception {
		signInAndSync();
		// Group 999 has no sets, so help has no exercise to open.
		ExerciseSetActivity screen = sets(201, 999, set -> { });
		screen.findViewById(R.id.helpBtn).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aDistanceBelowOneIsTypedAndTheDownButtonStopsAtZero() throws Exception {
		signInAndSync();
		ListView list = (ListView) sets(202, 121, set -> { }).findViewById(R.id.actionList);
		View cell = row(list, 0);
		assertEquals("kilometres", text(cell, R.id.unitsTxt));
		type((EditText) cell.findViewById(R.id.distanceTxtEdit), "0.8");
		assertEquals("0.8", text(cell, R.id.distanceTxtEdit));
		// The typed 0.8 reaches the adapter's set, not just the field.
		assertEquals(0.8, ((GFExerciseSet) list.getAdapter().getItem(0)).getDistance(), 0);
		cell.findViewById(R.id.distDownBtn).performClick();
		assertEquals("0.0", text(cell, R.id.distanceTxtEdit));
	}

	@Test
	public void aCircuitAlternatesItsExercisesRestsAfterSetsWithRestAndWrapsRound() throws Exception {
		signInAndSync();
		ExerciseSetActivity screen = sets(201, 112, set -> { });
		View top = screen.getWindow().getDecorView();
		assertEquals("Push Up", text(top, R.id.exerciseTxt));
		doubleTap(screen);
		assertEquals("Squat", text(top, R.id.exerciseTxt));
		// No rest is started between Push Up and Squat.
		assertNull(shadowOf(screen).getNextStartedActivity());
		doubleTap(screen);
		assertEquals("Push Up", text(top, R.id.exerciseTxt));
		assertEquals("Set 2 of 2", text(top, R.id.repsTxt));
		// After Squat the round wraps back to Push Up set 2 and starts the 30-second rest.
		assertEquals(30, shadowOf(screen).getNextStartedActivity().getIntExtra("REST_SECONDS", 0));
		doubleTap(screen);
		doubleTap(screen);
		// The circuit is done; the sets of the group before it are still to do.
		assertEquals("Bench Press", text(top, R.id.exerciseTxt));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theRestScreenCountsDownAndCloses() {
		RestActivity rest = open(RestActivity.class, new Intent().putExtra("REST_SECONDS", 61)).get();
		// 61 seconds shows as 01:01.
		assertEquals("01:01", text(rest.getWindow().getDecorView(), R.id.minsTxt) + ":" + text(rest.getWindow().getDecorView(), R.id.secsTxt));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("00:59", text(rest.getWindow().getDecorView(), R.id.minsTxt) + ":" + text(rest.getWindow().getDecorView(), R.id.secsTxt));
		ShadowLooper.idleMainLooper(58, TimeUnit.SECONDS);
		// After 60 of the 61 seconds the screen is still open. Two more seconds close it.
		assertFalse(rest.isFinishing());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(rest.isFinishing());

		RestActivity stopped = open(RestActivity.class, new Intent().putExtra("REST_SECONDS", 30)).get();
		stopped.findViewById(R.id.stopBtn).performClick();
		assertTrue(stopped.isFinishing());
	}

	@Test
	public void aTimedSetCountsDownGoesOnAfterPauseAndEndsInTimeUp() throws Exception {
		signInAndSync();
		// A four-second time shows as 00:00:04.
		View cell = cell(sets(202, 123, set -> set.setTime(4)), 0);
		TextView time = (TextView) cell.findViewById(R.id.timeTxt);
		TextView start = (TextView) cell.findViewById(R.id.timerStartBtn);
		assertEquals("00:00:04", time.getText().toString());

		start.performClick();
		assertEquals("Pause", start.getText().toString());
		Thread.sleep(1200);
		// Pause and resume after about 1.2 real seconds. The reading below shows the count carried
		// on from where it stopped rather than starting again from four.
		start.performClick();
		start.performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("00:00:02", time.getText().toString());

		Thread.sleep(2000);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, start.getVisibility());
		// When the time runs out, the start button is gone and the time-up dialog shows.
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(cell.getContext().getString(R.string.time_up)));
	}

	@Test
	public void aSetThatCountsUpTakesItsTimeFromTheTimeScreen() throws Exception {
		signInAndSync();
		ExerciseSetActivity screen = sets(202, 122, set -> { });
		assertEquals("metres", text(cell(screen, 0), R.id.unitsTxt));
		View cell = cell(screen, 1);
		// This set counts up, so clicking its cell starts the time screen for a result.
		cell.performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(TimeSetActivity.class.getName(), pick.getComponent().getClassName());

		TimeSetActivity timeSet = open(TimeSetActivity.class, new Intent(pick).putExtra("time", 75L)).get();
		assertEquals(1, ((NumberPicker) timeSet.findViewById(R.id.minutePicker)).getValue());
		// A passed time of 75 seconds splits into 1 minute and 15 seconds.
		assertEquals(15, ((NumberPicker) timeSet.findViewById(R.id.secondPicker)).getValue());
		((NumberPicker) timeSet.findViewById(R.id.hourPicker)).setValue(1);
		timeSet.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(timeSet).getResultCode());

		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(timeSet).getResultIntent());
		// One hour is added to 1:15, which shows as 01:01:15.
		assertEquals("01:01:15", text(cell, R.id.timeTxt));
	}
}
