/*
 * The user picks hours, minutes and seconds, starting from the "time" extra given in seconds.
 * Finishing by any route, back included, hands the total back in seconds as the result.
 */
package nz.co.alvono.getfita.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.NumberPicker;

import nz.co.alvono.getfita.R;

/**
 * Picks the time of a set that counts up; leaving it hands the picked total back as "seconds".
 */
public class TimeSetActivity extends ScreenOnActivity {

	private NumberPicker _hourPicker;
	private NumberPicker _minutePicker;
	private NumberPicker _secondPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_set);

		// Splits the seconds into the three pickers: 3725 gives 1 hour, 2 minutes and 5 seconds; a
		// missing extra starts all three at zero.
		long time = getIntent().getLongExtra("time", 0);
		_hourPicker = picker(R.id.hourPicker, 23, time / 3600);
		_minutePicker = picker(R.id.minutePicker, 59, time / 60 % 60);
		_secondPicker = picker(R.id.secondPicker, 59, time % 60);
	}

	private NumberPicker picker(int id, int max, long value) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		picker.setValue((int) value);
		return picker;
	}

	@Override
	public void finish() {
		// The long multipliers keep the sum in long; 23:59:59 gives 86399.
		long seconds = _hourPicker.getValue() * 3600L + _minutePicker.getValue() * 60L + _secondPicker.getValue();
		setResult(Activity.RESULT_OK, new Intent().putExtra("seconds", seconds));
		super.finish();
	}
}
