/*
 * Counts a rest down from the seconds in the launching intent, showing minutes and seconds, and
 * closes when the count reaches zero or stop is tapped. A self-reposting handler callback drives
 * the count; it starts in onCreate and is removed in onDestroy, so no tick runs after the screen
 * closes.
 */
package nz.co.alvono.getfita.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import nz.co.alvono.getfita.R;

/**
 * Counts the rest between sets down once a second and closes at zero, or when stopped.
 */
public class RestActivity extends ScreenOnActivity {

	private int _seconds;
	private TextView _minsTxt;
	private TextView _secsTxt;
	private final Handler _handler = new Handler();

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			// The decrement comes before the check, so a rest of 1 second closes on the first tick
			// without ever showing zero.
			_seconds--;
			if (_seconds <= 0) {
				finish();
			} else {
				showTime();
				_handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rest);

		_seconds = getIntent().getExtras().getInt(Extras.REST_SECONDS);
		_minsTxt = (TextView) findViewById(R.id.minsTxt);
		_secsTxt = (TextView) findViewById(R.id.secsTxt);
		showTime();

		findViewById(R.id.stopBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		_handler.postDelayed(_tick, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		_handler.removeCallbacks(_tick);
	}

	private void showTime() {
		// For example, 125 seconds shows 02 and 05.
		_minsTxt.setText(String.format("%02d", _seconds / 60));
		_secsTxt.setText(String.format("%02d", _seconds % 60));
	}
}
