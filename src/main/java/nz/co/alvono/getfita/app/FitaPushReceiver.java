/*
 * Handles a push broadcast; when its "data" extra's text contains "assigned you the program", it
 * sets a "dirty" flag in the "GetFita" shared preferences and sends a "GetFita.newProgram"
 * broadcast so the app can react. The result code is set to OK for every push.
 */
package nz.co.alvono.getfita.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class FitaPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("GetFita", "Got a push");
		Bundle extras = intent.getExtras();
		Log.d("GetFita", "Extras --> " + extras.keySet().toString());
		Log.d("GetFita", "Extras --> " + extras.get("data"));
		// The match is on the string form of the data extra, so any payload containing that phrase
		// triggers it.
		if(extras.keySet().contains("data")) {
			if(extras.get("data").toString().contains("assigned you the program")) {
				Log.d("GetFita", "Storing dirty flag");
				// Mode 0 is private to the app; commit writes synchronously, so the flag is stored
				// before the broadcast goes out.
				SharedPreferences.Editor storage = GetFita.context().getSharedPreferences("GetFita", 0).edit();
				
				storage.putBoolean("dirty", true);
				storage.commit();
				
				Log.d("GetFita", "Sending broadcast notification");
				Intent i = new Intent("GetFita.newProgram");
				context.sendBroadcast(i);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

}
