/*
 * Maps short unit codes to English names, with each plural stored under the code followed by "s".
 */
package nz.co.alvono.getfita.adapter;

import java.util.HashMap;
import java.util.Map;

public class Units {

	private static Map<String, String> _unitMap = new HashMap<String, String>();
	static {
		_unitMap.put("m", "metre");
		_unitMap.put("ms", "metres");
		_unitMap.put("mi", "mile");
		_unitMap.put("mis", "miles");
		_unitMap.put("ft", "foot");
		_unitMap.put("fts", "feet");
		_unitMap.put("km", "kilometre");
		_unitMap.put("kms", "kilometres");
		_unitMap.put("kg", "kilogram");
		_unitMap.put("kgs", "kilograms");
		_unitMap.put("lb", "pound");
		_unitMap.put("lbs", "pounds");
	}

	/**
	 * A code not in the map is returned unchanged.
	 */
	public static String unit(String unit) {
		String res = _unitMap.get(unit);
		return res != null ? res : unit;
	}

	/**
	 * Any value other than exactly 1.0 uses the plural key, so unit(5, "kg") looks up "kgs" and
	 * returns "Kilograms" with the first letter upper-cased.
	 */
	public static String unit(double value, String unit) {
		// Plural names are keyed by the unit with a trailing "s"
		String s = (value != 1.0) ? unit + "s" : unit;
		String res = _unitMap.get(s);
		return res.substring(0, 1).toUpperCase() + res.substring(1);
	}
}
