/*
 * Tests sign in and sync, open ProgramActivity with a PROGRAM_ID extra, and read the rows of its
 * exercise list. Progress is set up by starting a program in Store and rewriting its stored
 * progression through changeSets. The screen is then paused and resumed so it shows the new state.
 * Later tests follow the screen into the summary, definition, video and set screens, through
 * openNext or the next started intent. They check the dates Store keeps and the submission that
 * the server stub records.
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
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;

import nz.co.alvono.getfita.activity.ExerciseDefinitionActivity;
import nz.co.alvono.getfita.activity.ExerciseSetActivity;
import nz.co.alvono.getfita.activity.HomeActivity;
import nz.co.alvono.getfita.activity.ProgramActivity;
import nz.co.alvono.getfita.activity.SummaryActivity;
import nz.co.alvono.getfita.activity.VideoActivity;
import nz.co.alvono.getfita.app.GetFita;
import nz.co.alvono.getfita.datastore.FileAccess;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.GFAPIClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The program screen: its rows, the summary, exercise info, start, finish and submit. */
public class ProgramTest extends AppTest {

	/**
	 * Returns the controller rather than the activity, so a test can pause and resume the screen
	 * after changing stored progress.
	 */
	private static ActivityController<ProgramActivity> program(int id) {
		return open(ProgramActivity.class, new Intent().putExtra("PROGRAM_ID", id));
	}

	/**
	 * Reads a row's detail text, such as "3 Sets" before the program starts or "2 of 3 Sets" once
	 * progress exists.
	 */
	private static String detail(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.exerciseDetail)).getText().toString();
	}

	/** Marks the first count sets of a program's progression done. */
	private static void markDone(int programId, int count) throws Exception {
		// The one-element array is a counter that the lambda can change. The post-decrement gives
		// true to the first count sets that changeSets visits and false to every later one. So
		// each call replaces earlier marks instead of adding to them: with count 1, the first set
		// gets 1 > 0 and the next gets 0 > 0.
		int[] left = { count };
		changeSets(programId, set -> set.setDone(left[0]-- > 0));
	}

	@Test
	public void showsTheProgramAndItsExercisesWithSetsAndProgress() throws Exception {
		signInAndSync();
		ActivityController<ProgramActivity> controller = program(201);
		ListView list = (ListView) controller.get().findViewById(R.id.exerciseList);
		// Row 0 is the program header, and only its first two texts are compared.
		assertEquals(Arrays.asList("Strength Day", "Heavy lifts, then a circuit"), texts(row(list, 0)).subList(0, 2));
		assertEquals("Bench Press", ((TextView) row(list, 1).findViewById(R.id.exerciseName)).getText().toString());
		assertEquals("3 Sets", detail(list, 1));
		assertEquals("2 Sets", detail(list, 2));

		// Progress per exercise: one Bench Press set done, then the circuit's first round.
		Store.startProgram(201);
		markDone(201, 1);
		// Pausing and resuming is how these tests make the screen pick up the changed progression.
		controller.pause().resume();
		// The count names the set to do next: with one of three Bench Press sets done, the row
		// reads "2 of 3".
		assertEquals("2 of 3 Sets", detail(list, 1));
		assertEquals("1 of 2 Sets", detail(list, 2));
		// Five sets cover Bench Press's three and one circuit round of Push Up and Squat. Bench
		// Press becomes "Complete", and both circuit rows move to round 2 of 2.
		markDone(201, 5);
		controller.pause().resume();
		assertEquals("Complete", detail(list, 1));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tickImg).getVisibility());
		// The strike-through is a bit in the paint flags, so it is tested with a mask.
		assertTrue((((TextView) row(list, 1).findViewById(R.id.exerciseName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("2 of 2 Sets", detail(list, 2));
		assertEquals("2 of 2 Sets", detail(list, 3));
	}

	@Test
	public void aProgressionThatCannotBeReadShowsNoProgress() throws Exception {
		signInAndSync();
		Store.startProgram(201);
		// As a write cut short leaves it.
		FileAccess.write("progression201.json", "");
		ListView list = (ListView) program(201).get().findViewById(R.id.exerciseList);
		// An empty progression file reads as no progress, so Bench Press falls back to its first
		// set rather than failing.
		assertEquals("1 of 3 Sets", detail(list, 1));
	}

	/**
	 * Opens SummaryActivity directly for a program and returns the set text of one of its rows.
	 */
	private static String summary(int programId, int row) {
		Activity screen = open(SummaryActivity.class, new Intent().putExtra("PROGRAM_ID", programId)).get();
		ListView list = (ListView) screen.findViewById(R.id.summaryList);
		return ((TextView) row(list, row).findViewById(R.id.exerciseSetsTxt)).getText().toString();
	}

	@Test
	public void theProgramRowOpensTheSummaryOfEverySet() throws Exception {
		signInAndSync();
		ProgramActivity screen = program(201).get();
		ListView list = (ListView) screen.findViewById(R.id.exerciseList);
		// Clicking the header row, position 0, is what opens the summary.
		list.performItemClick(row(list, 0), 0, 0);
		SummaryActivity summary = openNext(screen, SummaryActivity.class);
		assertEquals("Strength Day", ((TextView) summary.findViewById(R.id.titleTxt)).getText().toString());
		ListView sets = (ListView) summary.findViewById(R.id.summaryList);
		// One summary row per exercise: Bench Press, Push Up and Squat.
		assertEquals(3, sets.getCount());
		// Set lines are joined by newlines, then a blank line, the note and the rest time.
		assertEquals("Set 1: 8 Reps x 40.0 Kilograms\nSet 2: 8 Reps x 42.5 Kilograms\nSet 3: 6 Reps x 45.0 Kilograms\n\nKeep your back flat\nRest: 1 Minute",
				((TextView) row(sets, 0).findViewById(R.id.exerciseSetsTxt)).getText().toString());
	}

	@Test
	public void theSummaryRereadsDefinitionsThatCameAfterItsCacheWasBuilt() throws Exception {
		// A screen read the definitions before the sync brought any.
		GetFita.instance().exerciseDefinitionCache(false);
		// The definitions arrive only with this sync, after the cache above was built empty.
		signInAndSync();
		Activity screen = open(SummaryActivity.class, new Intent().putExtra("PROGRAM_ID", 201)).get();
		assertEquals("Bench Press", text(row((ListView) screen.findViewById(R.id.summaryList), 0), R.id.exerciseName));
	}

	@Test
	public void theSummaryDescribesEveryKindOfSet() throws Exception {
		signInAndSync();
		assertEquals("Set 1: 15 Reps\nSet 2: Maximum Reps\n\nRest: 30 Seconds", summary(201, 2));
		// A row with no note and no rest ends after its set lines.
		assertEquals("Set 1: 5.0 Kilometres", summary(202, 0));
		assertEquals("Set 1: 30 Seconds\nSet 2: 30 Seconds\n\nRest: 15 Seconds", summary(202, 2));
		assertEquals("Set 1: 10 Reps, 45 Seconds", summary(203, 0));
		assertEquals("Set 1: 15 Reps, 1 Minute, 35.0 Pounds\n\nRest: 20 Seconds", summary(203, 1));
	}

	@Test
	public void theInfoButtonShowsTheDefinitionAndItsVideo() throws Exception {
		signInAndSync();
		ProgramActivity screen = program(201).get();
		ListView list = (ListView) screen.findViewById(R.id.exerciseList);
		// Row 2 is Push Up. Its info button opens the definition screen.
		row(list, 2).findViewById(R.id.infoBtn).performClick();
		ExerciseDefinitionActivity definition = openNext(screen, ExerciseDefinitionActivity.class);
		assertEquals("Push Up", ((TextView) definition.findViewById(R.id.exerciseNameTxt)).getText().toString());
		// The server sends the steps with sort_order 2 first.
		assertEquals("Place your hands shoulder-width apart.\n\nLower your chest to the floor, then push back up.\n\n",
				((TextView) definition.findViewById(R.id.detailTxt)).getText().toString());
		View video = definition.findViewById(R.id.videoImage);
		// This definition has a video, so its image shows, and clicking it loads the player's
		// WebView.
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		VideoActivity player = openNext(definition, VideoActivity.class);
		assertEquals("https://video.example.com/embed/4821", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());

		row(list, 3).findViewById(R.id.infoBtn).performClick();
		ExerciseDefinitionActivity squat = openNext(screen, ExerciseDefinitionActivity.class);
		assertEquals("Squat", ((TextView) squat.findViewById(R.id.exerciseNameTxt)).getText().toString());
		// Squat has no video, so the image is gone rather than just hidden.
		assertEquals(View.GONE, squat.findViewById(R.id.videoImage).getVisibility());
	}

	@Test
	public void startStoresTheProgressionAndOpensTheFirstSet() throws Exception {
		signInAndSync();
		ActivityController<ProgramActivity> controller = program(201);
		ProgramActivity screen = controller.get();
		screen.findViewById(R.id.startBtn).performClick();
		// Start asks first, and only "yes" stores the start and opens the set screen.
		shownDialog().findViewById(R.id.yes).performClick();

		assertTrue(Store.programStarted(201));
		assertNotNull(Store.getProgramDates(201).get("started_at"));
		Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(ExerciseSetActivity.class.getName(), next.getComponent().getClassName());
		// The set screen is started for a result, on the first group, 111.
		assertEquals(111, next.getIntExtra("GROUP_INDEX", 0));
		controller.pause().resume();
		// Once the program has started, the same button offers the submit.
		assertEquals(screen.getString(R.string.submit), ((Button) screen.findViewById(R.id.startBtn)).getText().toString());
	}

	@Test
	public void finishingTheLastSetSavesTheEndDateAndAsksForTheSubmit() throws Exception {
		signInAndSync();
		Store.startProgram(203);
		ProgramActivity screen = program(203).get();
		ListView list = (ListView) screen.findViewById(R.id.exerciseList);
		// Robolectric only records the started intent, so the set screen is opened from that
		// intent by hand.
		list.performItemClick(row(list, 1), 1, 1);
		Intent setIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		ExerciseSetActivity sets = open(ExerciseSetActivity.class, setIntent).get();
		SetTest.doubleTap(sets);
		SetTest.doubleTap(sets);
		// Two double taps leave no set to do, so the set screen finishes.
		assertTrue(sets.isFinishing());

		// Hands the set screen's result back as Android would on return. That is what stores
		// completed_at and brings up the submit prompt.
		shadowOf(screen).receiveResult(setIntent, Activity.RESULT_OK, shadowOf(sets).getResultIntent());
		assertNotNull(Store.getProgramDates(203).get("completed_at"));
		assertTrue(texts(shownDialog().getWindow().getDecorView()).contains(screen.getString(R.string.submit_workout)));
	}

	@Test
	public void submitSendsTheSetsAsDoneAndTheProgramShowsDone() throws Exception {
		signInAndSync();
		Store.startProgram(203);
		// Both sets of program 203 are marked done before the screen opens.
		markDone(203, 2);
		ProgramActivity screen = program(203).get();
		screen.findViewById(R.id.startBtn).performClick();
		shownDialog().findViewById(R.id.yes).performClick();
		// The submit goes to the server in the background, so the test waits until the screen
		// closes.
		waitFor(() -> screen.isFinishing());

		JsonNode sent = server.submission(203);
		assertEquals(203, sent.get("id").asInt());
		assertTrue(sent.hasNonNull("started_at") && sent.hasNonNull("completed_at"));
		assertEquals(13111, sent.get("exercise_sets").get(0).get("id").asInt());
		assertEquals(15, sent.get("exercise_sets").get(1).get("repetitions").asInt());
		// The second set's "35.0 Pounds" is sent as the "lb" unit.
		assertEquals("lb", sent.get("exercise_sets").get(1).get("weight_unit").asText());
		assertNotNull(Store.getProgramDates(203).get("submitted_at"));

		ListView home = (ListView) open(HomeActivity.class, new Intent()).get().findViewById(R.id.programList);
		// Row 2 of the home list is this program. A submitted program shows the tick and hides the
		// disclosure image.
		View row = row(home, 2);
		assertEquals("Core Circuit", ((TextView) row.findViewById(R.id.programText)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tickImg).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.disclosureImg).getVisibility());
	}

	@Test
	public void aRefusedSubmitSaysSoAndKeepsTheProgram() throws Exception {
		signInAndSync();
		Store.startProgram(203);
		final boolean[] signedOut = new boolean[1];
		// Signing the client out makes the server refuse the next submit. The answer comes through
		// a callback, hence the wait.
		GFAPIClient.instance.signOut(new nz.co.alvono.getfita.models.Completion() {
			public void done(Object error) {
				signedOut[0] = true;
			}
		});
		waitFor(() -> signedOut[0]);

		ProgramActivity screen = program(203).get();
		screen.findViewById(R.id.startBtn).performClick();
		shownDialog().findViewById(R.id.yes).performClick();
		waitFor(() -> texts(shownDialog().getWindow().getDecorView()).contains(screen.getString(R.string.submit_error)));
		// After a refusal the screen stays open and no submit date is stored. The program also
		// stays started, so it can be sent again.
		assertFalse(screen.isFinishing());
		assertNull(server.submission(203));
		assertNull(Store.getProgramDates(203).get("submitted_at"));
		assertTrue(Store.programStarted(203));
	}
}
