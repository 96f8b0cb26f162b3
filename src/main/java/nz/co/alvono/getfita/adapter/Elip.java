package nz.co.alvono.getfita.adapter;

/**
 * Shortens text for list cells.
 */
public class Elip {

	/**
	 * The text as it is when it has at most max characters, else its first max - 1 characters and
	 * an ellipsis.
	 */
	public static String ellipsize(String text, int max) {
		// max must be at least 1 for text that is too long. "Strength Day" at max 8 gives
		// "Strengt…", still 8 characters.
		return text.length() <= max ? text : text.substring(0, max - 1) + "\u2026";
	}
}
