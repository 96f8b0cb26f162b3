/*
 * Tests find the launcher activity through the package manager, as a device launch would. They
 * drive sign-in and sign-out against the server stub, then check what GFUser, FileAccess and the
 * started intents hold. Sign-in and sign-out answer in the background, so each waits with waitFor
 * before asserting.
 */
package nz.co.alvono.getfita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import nz.co.alvono.getfita.activity.HomeActivity;
import nz.co.alvono.getfita.activity.SignInActivity;
import nz.co.alvono.getfita.datastore.FileAccess;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;
import nz.co.alvono.getfita.models.GFUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch, sign in and sign out. */
public class SessionTest extends AppTest {

	/**
	 * Opens whatever activity the manifest's launch intent names. The first test shows this is the
	 * sign-in screen.
	 */
	private static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).get();
	}

	@Test
	public void launchShowsSignInWithTheLastEmailOrGoesHomeWhileSignedIn() throws Exception {
		signInAndSync();
		Activity home = launch();
		assertTrue(home instanceof SignInActivity);
		// While signed in, the sign-in screen forwards to home and closes itself.
		assertTrue(home.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		GFUser.reset();
		Activity signIn = launch();
		// After GFUser.reset the screen stays open, yet it still fills in the email of the last
		// sign-in.
		assertFalse(signIn.isFinishing());
		assertEquals(EMAIL, ((EditText) signIn.findViewById(R.id.textEmail)).getText().toString());
	}

	private static Activity signIn(String email, String password) throws Exception {
		Activity screen = launch();
		((EditText) screen.findViewById(R.id.textEmail)).setText(email);
		((EditText) screen.findViewById(R.id.textPassword)).setText(password);
		screen.findViewById(R.id.signInBtn).performClick();
		return screen;
	}

	@Test
	public void signInStoresTheUserSyncsAndListsThePrograms() throws Exception {
		Activity screen = signIn(EMAIL, PASSWORD);
		// The screen finishes only once sign-in and the first sync are done.
		waitFor(() -> screen.isFinishing());
		assertEquals(EMAIL, GFUser.email());
		assertEquals("metric", GFUser.unitOfMeasure());
		assertTrue(FileAccess.exists("sync.json"));

		HomeActivity home = openNext(screen, HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.programList);
		// Row 0 is skipped: rows 1 to 3 hold the program names.
		assertEquals(Arrays.asList("Cardio Mix", "Core Circuit", "Strength Day"),
				Arrays.asList(texts(row(list, 1)).get(0), texts(row(list, 2)).get(0), texts(row(list, 3)).get(0)));
	}

	@Test
	public void aWrongOrEmptyPasswordIsRefusedAndSaidSo() throws Exception {
		for (String password : new String[] { "wrong", "" }) {
			Activity screen = signIn(EMAIL, password);
			// The progress dialog shows while the request is out. Waiting until it is replaced
			// means the answer has come.
			waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog dialog = shownDialog();
			assertEquals("Invalid email or password", shadowOf(dialog).getMessage().toString());
			assertEquals("", GFUser.token());
			assertFalse(screen.isFinishing());
			assertNull(shadowOf(screen).getNextStartedActivity());
			dialog.dismiss();
			// Dismissing and resetting leaves only the next round's dialog for shownDialog to
			// find.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void signOutEndsTheSessionAndClearsTheUserAndFiles() throws Exception {
		signInAndSync();
		String token = GFUser.token();
		HomeActivity home = open(HomeActivity.class, new Intent()).get();

		home.findViewById(R.id.signoutBtn).performClick();
		shownDialog().findViewById(R.id.no).performClick();
		// Answering "no" keeps the session: the token is unchanged.
		assertEquals(token, GFUser.token());

		home.findViewById(R.id.signoutBtn).performClick();
		shownDialog().findViewById(R.id.yes).performClick();
		waitFor(() -> home.isFinishing());
		assertEquals("", GFUser.token());
		assertFalse(FileAccess.exists("sync.json"));
		assertEquals(SignInActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The app's client still carries the old token: the server no longer takes it.
		final Object[] result = new Object[2];
		GFAPIClient.instance.sync(new Completion() {
			public void done(Object error) {
				result[0] = "answered";
				result[1] = error;
			}
		});
		waitFor(() -> result[0] != null);
		// The refused sync reports the server's error body, which carries an error status.
		assertTrue(result[1].toString().contains("\"status\":\"error\""));
	}
}
