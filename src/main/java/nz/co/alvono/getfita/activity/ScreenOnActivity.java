package nz.co.alvono.getfita.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The base of every screen: the device stays awake while the screen shows, so a workout is not
 * interrupted by the display going to sleep.
 */
public class ScreenOnActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag holds only while this window shows. A subclass gets it only by calling
		// super.onCreate().
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
