/*
 * Most tests sign in and sync against the stub server, then build HomeActivity under Robolectric.
 * They check the program list and its rows, the sync triggered by a pull, the refresh notice
 * raised by a push, and the stopwatch. Rows are built through the list's adapter, and the programs
 * start at position 1, since position 0 holds the pull header.
 */
package nz.co.alvono.getfita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import nz.co.alvono.getfita.activity.HomeActivity;
import nz.co.alvono.getfita.activity.ProgramActivity;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.OnScreenTimer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The home screen: the program list, pull to refresh, the push notice and the stopwatch. */
public class HomeTest extends AppTest {

	/**
	 * The first visible text of the row built for that position, taken to be the program's name.
	 */
	private static String name(ListView list, int position) {
		return texts(row(list, position)).get(0);
	}

	@Test
	public void listsProgramsByNameWithProgressAndOpensTheTappedOne() throws Exception {
		signInAndSync();
		// Strength Day (201) done to the last set; Core Circuit (203) started.
		Store.startProgram(201);
		changeSets(201, set -> set.setDone(true));
		Store.startProgram(203);

		HomeActivity home = open(HomeActivity.class, new Intent()).get();
		ListView list = (ListView) home.findViewById(R.id.programList);
		// The order, Cardio Mix, Core Circuit, Strength Day, is alphabetical, so progress does not
		// change a program's place.
		assertEquals("Cardio Mix", name(list, 1));
		assertEquals("Core Circuit", name(list, 2));
		View done = row(list, 3);
		TextView doneName = (TextView) done.findViewById(R.id.programText);
		assertEquals("Strength Day", doneName.getText().toString());
		// A finished program shows a tick and a struck-through name; a started one keeps the tick
		// invisible, holding its space, and has no strike.
		assertEquals(View.VISIBLE, done.findViewById(R.id.tickImg).getVisibility());
		assertTrue((doneName.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		TextView started = (TextView) row(list, 2).findViewById(R.id.programText);
		assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.tickImg).getVisibility());
		assertEquals(0, started.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		// The list reuses the struck-through row for the started program.
		View reused = list.getAdapter().getView(2, done, list);
		// Passing the finished row in as the view to reuse checks that the adapter clears the
		// strike flag, not only sets it.
		assertEquals(0, ((TextView) reused.findViewById(R.id.programText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		// Position and id 2 point at Core Circuit, so the started intent must carry its id, 203.
		list.performItemClick(row(list, 2), 2, 2);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ProgramActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(203, next.getIntExtra("PROGRAM_ID", 0));
	}

	/**
	 * Down at y 5 begins the pull, and moving to 600 pulls 595 pixels, which is meant to show the
	 * whole header; lifting there starts the refresh.
	 */
	private static void pull(ListView list) {
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_MOVE, 200);
		touch(list, MotionEvent.ACTION_MOVE, 600);
		touch(list, MotionEvent.ACTION_UP, 600);
	}

	@Test
	public void pullToRefreshSyncsWhatTheServerNowAssigns() throws Exception {
		signInAndSync();
		HomeActivity home = open(HomeActivity.class, new Intent()).get();
		ListView list = (ListView) home.findViewById(R.id.programList);
		// Four rows are the pull header plus three synced programs.
		assertEquals(4, list.getCount());

		// After the server assigns one more program, the refreshed list gains a row, sorted by
		// name into position 3.
		server.assign(2, 14);
		pull(list);
		waitFor(() -> list.getCount() == 5);
		assertEquals("Mobility Flow", name(list, 3));
	}

	@Test
	public void pullToRefreshIsRefusedWhileAProgramIsUnsubmitted() throws Exception {
		signInAndSync();
		// A started program blocks the sync, so pulling shows the cannot-submit dialog and leaves
		// the list and the started state as they were.
		Store.startProgram(202);
		HomeActivity home = open(HomeActivity.class, new Intent()).get();
		ListView list = (ListView) home.findViewById(R.id.programList);

		server.assign(2, 14);
		pull(list);
		// Idling 300 ms lets the pull's callbacks put the dialog up; the later sleep gives any
		// stray request time to answer before the count is checked.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		AlertDialog dialog = shownDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(home.getString(R.string.submit_cannot)));
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(4, list.getCount());
		assertTrue(Store.programStarted(202));
	}

	/** A push as it arrives: an ordered broadcast to the app's push receiver. */
	private static void push(String data) {
		// The receive action with the app's package as category reaches the push receiver, and the
		// JSON travels in the data extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("nz.co.alvono.getfita").putExtra("data", data);
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(push, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aProgramPushShowsTheRefreshNoticeUntilTheNextSync() throws Exception {
		signInAndSync();
		HomeActivity home = open(HomeActivity.class, new Intent()).get();
		View notice = home.findViewById(R.id.refreshView);
		assertEquals(View.GONE, notice.getVisibility());

		// A push whose alert is not a program assignment leaves the notice hidden.
		push("{\"alert\":\"You have a new message\"}");
		assertEquals(View.GONE, notice.getVisibility());

		push("{\"alert\":\"Alex assigned you the program Mobility Flow\"}");
		// The assignment push sets a dirty flag in the "GetFita" preferences, and the notice shows
		// from it; the sync after the pull clears both.
		assertTrue(GetFita.context().getSharedPreferences("GetFita", 0).getBoolean("dirty", false));
		assertEquals(View.VISIBLE, notice.getVisibility());

		ListView list = (ListView) home.findViewById(R.id.programList);
		pull(list);
		waitFor(() -> notice.getVisibility() == View.GONE);
		assertFalse(GetFita.context().getSharedPreferences("GetFita", 0).getBoolean("dirty", true));
	}

	/** The stopwatch reads the wall clock: a second passes, then its next tick shows it. */
	private static void runFor(TextView time, String shows) throws InterruptedException {
		// Sleeps a real second because the stopwatch reads the wall clock, then advances the
		// looper a second so its next tick runs.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(shows, time.getText().toString());
	}

	@Test
	public void theStopwatchStartsRunsAndPausesResetsOrCancelsFromItsMenu() throws Exception {
		// There is no sign-in here; the stopwatch works without a synced account.
		ActivityController<HomeActivity> controller = open(HomeActivity.class, new Intent());
		View timer = controller.get().findViewById(R.id.timerView);
		TextView time = (TextView) timer.findViewById(R.id.topTimerTxt);
		assertEquals(View.VISIBLE, timer.getVisibility());

		// Tapping a stopped timer starts it, tapping a running one opens its menu, and tapping a
		// paused one resumes it.
		timer.performClick();
		assertEquals(OnScreenTimer.RUNNING, OnScreenTimer.getState());
		runFor(time, "00:00:01");

		timer.performClick();
		shownDialog().findViewById(R.id.cancelBtn).performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(OnScreenTimer.RUNNING, OnScreenTimer.getState());

		timer.performClick();
		shownDialog().findViewById(R.id.pauseBtn).performClick();
		assertEquals(OnScreenTimer.PAUSED, OnScreenTimer.getState());
		// While paused, a second of wall time passes and the display still shows one second.
		runFor(time, "00:00:01");

		timer.performClick();
		assertEquals(OnScreenTimer.RUNNING, OnScreenTimer.getState());
		runFor(time, "00:00:02");
		// Hidden, it stops ticking; shown again, it goes on.
		timer.setVisibility(View.GONE);
		runFor(time, "00:00:02");
		timer.setVisibility(View.VISIBLE);
		// Four, not three: time is read from the wall clock, so the second spent hidden is counted
		// once the timer shows again.
		runFor(time, "00:00:04");

		timer.performClick();
		shownDialog().findViewById(R.id.resetBtn).performClick();
		assertEquals(OnScreenTimer.STOPPED, OnScreenTimer.getState());
		// Reset sets the state to stopped and the display to zero, which stays there a second
		// later.
		runFor(time, "00:00:00");
	}
}
