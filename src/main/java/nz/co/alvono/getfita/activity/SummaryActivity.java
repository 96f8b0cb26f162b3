/*
 * Looks up the program whose id is in the launching intent, shows its name as the title and lists
 * its sets through a summary adapter.
 */
package nz.co.alvono.getfita.activity;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import nz.co.alvono.getfita.R;
import nz.co.alvono.getfita.adapter.SummaryAdapter;
import nz.co.alvono.getfita.datastore.Store;
import nz.co.alvono.getfita.models.GFProgram;

/**
 * Every set of a program, in words.
 */
public class SummaryActivity extends ScreenOnActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);

		// The intent must carry extras, or getExtras returns null and this line throws.
		GFProgram program = Store.program(getIntent().getExtras().getInt(Extras.PROGRAM_ID), true);
		((TextView) findViewById(R.id.titleTxt)).setText(program.getName());
		((ListView) findViewById(R.id.summaryList)).setAdapter(new SummaryAdapter(this, program));
	}
}
