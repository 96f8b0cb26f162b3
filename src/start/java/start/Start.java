/*
 * Starts the stub server, points the client at it, resolves the manifest's launcher from the
 * package manager and builds it under Robolectric. It prints the visible text of each screen and
 * dialog. When sign-in is requested, it taps sign in, polls until another activity starts, and
 * prints that activity, or prints the same screen again if none started. The server is stopped in
 * finally even if a step throws.
 */
package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import nz.co.alvono.getfita.R;
import stubs.ApiServer;

/**
 * The start: runs the app as its host does. The server replacement from stubs/ runs on this
 * machine, Robolectric starts the launcher activity that the manifest names, and what the screen
 * shows is printed. Given -Demail and -Dpassword it also signs in and prints the next screen.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start();
		// This is set before any activity is built, so the very first request already goes to the
		// local stub.
		System.setProperty("getfita.server", server.url());
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// Turning the launch component's name into a class lets whichever activity the
			// manifest marks as launcher be built.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			print(screen);

			String email = System.getProperty("email");
			if (email != null) {
				((EditText) screen.findViewById(R.id.textEmail)).setText(email);
				((EditText) screen.findViewById(R.id.textPassword)).setText(System.getProperty("password", ""));
				((Button) screen.findViewById(R.id.signInBtn)).performClick();
				Intent next = null;
				// Polls at most 100 times, 50 ms apart, about five seconds in all, so the
				// background request can answer and the main looper can run its posted callback.
				for (int i = 0; i < 100 && next == null; i++) {
					Thread.sleep(50);
					ShadowLooper.idleMainLooper();
					next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
				}
				if (next == null) {
					// No started activity means sign-in failed or timed out, so the sign-in screen
					// is printed again with any failure dialog.
					print(screen);
				} else {
					ActivityController<? extends Activity> home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
					print(home.get());
				}
			}
		} finally {
			server.stop();
		}
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		print(activity.getWindow().getDecorView());
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("--- dialog ---");
				print(dialog.getWindow().getDecorView());
			}
		}
	}

	private static void print(View view) {
		// A view that is invisible or gone is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Edit texts print in square brackets, buttons in angle brackets and other text
			// plainly; empty text prints nothing.
			System.out.println((view instanceof EditText ? "[" + ((TextView) view).getText() + "]" : view instanceof Button ? "<" + ((TextView) view).getText() + ">" : ((TextView) view).getText()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
