/*
 * Keeps a stopwatch in static fields and mirrors them to preferences after each change. The values
 * are read back from preferences only while the in-memory state is UNKNOWN, which holds until the
 * first call in a process. Stop and reset both clear the elapsed time and set STOPPED.
 */
package nz.co.alvono.getfita.models;

import android.content.Context;
import android.content.SharedPreferences;

import nz.co.alvono.getfita.app.GetFita;

/**
 * Times are in milliseconds, and the state is kept in preferences so the timer survives a restart.
 */
public class OnScreenTimer {

	public static final int UNKNOWN = 0;
	public static final int STOPPED = 1;
	public static final int PAUSED  = 2;
	public static final int RUNNING = 3;
	
	private static final String TIMER_STATE = "timerState";
	private static final String TIMER_ELAPSED = "timerElapsed";
	private static final String TIMER_START_TIME = "timerStartTime";
	
	private static int _state = UNKNOWN;
	private static long _elapsed = 0;
	/**
	 * Wall-clock time when the timer last entered RUNNING.
	 */
	public static long _startTime = 0;
	
	public static int getState() {
		restoreState();
		return _state;
	}
	
	public static long getMilliseconds() {
		restoreState();
		// Running time is the stored elapsed plus the time since start: 5000 stored plus 3000
		// since start gives 8000.
		return _state == RUNNING ? _elapsed + (System.currentTimeMillis() - _startTime) : _elapsed;
	}
	
	public static void start() {
		restoreState();
		// Starting from PAUSED resumes and keeps the elapsed time; starting from any other state
		// begins from zero.
		if (_state != PAUSED)
			_elapsed = 0;
		_startTime = System.currentTimeMillis();
		_state = RUNNING;
		saveState();
	}
	
	public static void pause() {
		restoreState();
		// Adds the time run since the last start to the total.
		_elapsed += System.currentTimeMillis() - _startTime;
		_state = PAUSED;
		saveState();
	}
	
	/**
	 * Does not restore first; once STOPPED is set, later calls never reload from preferences.
	 */
	public static void stop() {
		_state = STOPPED;
		_elapsed = 0;
		saveState();
	}
	
	private static void saveState() {
		SharedPreferences.Editor prefs = GetFita.instance().getSharedPreferences("GetFita", Context.MODE_PRIVATE).edit();
		prefs.putInt(TIMER_STATE, _state);
		prefs.putLong(TIMER_ELAPSED, _elapsed);
		prefs.putLong(TIMER_START_TIME, _startTime);
		prefs.commit();
	}

	private static void restoreState() {
		if (_state == UNKNOWN) {
			_state = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getInt(TIMER_STATE, STOPPED);
			_elapsed = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getLong(TIMER_ELAPSED, 0);
			_startTime = GetFita.context().getSharedPreferences("GetFita", Context.MODE_PRIVATE).getLong(TIMER_START_TIME, 0);
		}
	}
	
	public static void reset() {
		_state = STOPPED;
		_elapsed = 0;
		saveState();
	}

}
