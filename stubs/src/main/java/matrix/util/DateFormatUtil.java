/*
 * Stand-in for the platform: date parsing of the database kernel. A kernel date reads
 * yyyy/MM/dd@HH:mm:ssGMT.
 */
package matrix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtil {

	/**
	 * Null when the text is not a kernel date.
	 */
	public static Date parseGeneric(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd@HH:mm:ss'GMT'");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
