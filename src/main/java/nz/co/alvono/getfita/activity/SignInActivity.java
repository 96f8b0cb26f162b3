/*
 * When a token is already stored, the launch skips straight to home; otherwise it shows a form
 * prefilled with the stored email. Signing in goes through the shared API client behind a progress
 * dialog that cannot be cancelled. When a token is stored afterwards, it syncs and then opens home
 * whatever the sync reports; otherwise it shows the failure. openHome finishes this activity, so
 * back does not return to sign-in.
 */
package nz.co.alvono.getfita.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.models.Completion;
import nz.co.alvono.getfita.models.GFAPIClient;
import nz.co.alvono.getfita.models.GFUser;

import org.json.JSONObject;

/**
 * The launcher: signs the client in and syncs, or goes straight home while a user is signed in.
 */
public class SignInActivity extends ScreenOnActivity {

	private EditText _email;
	private EditText _password;
	private ProgressDialog _progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning before setContentView means the form fields are never set up on this path, so
		// nothing later in the class may assume they exist.
		if (GFUser.token().length() > 0) {
			openHome();
			return;
		}
		setContentView(R.layout.main);

		_email = (EditText) findViewById(R.id.textEmail);
		_email.setText(GFUser.email());
		_password = (EditText) findViewById(R.id.textPassword);
		_progress = new ProgressDialog(this);

		Button signInBtn = (Button) findViewById(R.id.signInBtn);
		signInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
	}

	private void signIn() {
		_progress.setMessage("Signing in");
		_progress.setIndeterminate(true);
		_progress.setCancelable(false);
		_progress.show();

		// The email is trimmed and the password is not, so spaces inside a password are kept.
		GFAPIClient.instance.signIn(_email.getText().toString().trim(), _password.getText().toString(), new Completion() {
			public void done(Object error) {
				// Only a good sign-in stores a token; a refusal resets the user.
				if (GFUser.token().length() > 0) {
					GFAPIClient.instance.sync(new Completion() {
						public void done(Object syncError) {
							_progress.dismiss();
							openHome();
						}
					});
				} else {
					_progress.dismiss();
					showFailure(error);
				}
			}
		});
	}

	private void showFailure(Object error) {
		String message = "Please check your email and password.";
		try {
			// Reads a message field from the error as JSON; a null error, text that is not JSON,
			// or a missing field all throw and leave the generic message.
			message = new JSONObject(error.toString()).getString("message");
		} catch (Exception e) {
		}
		new AlertDialog.Builder(this).setTitle("Sign in failed").setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	private void openHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
