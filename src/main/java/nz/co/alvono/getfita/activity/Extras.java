/*
 * Intent extra keys shared between the activities; each key's string equals its constant's name.
 */
package nz.co.alvono.getfita.activity;

public class Extras {
	public static final String PROGRAM_ID = "PROGRAM_ID";
	public static final String GROUP_INDEX = "GROUP_INDEX";
	public static final String MESSAGE_ID = "MESSAGE_ID";
	public static final String REST_SECONDS = "REST_SECONDS";
	public static final String EXERCISE_ID = "EXERCISE_ID";
}
