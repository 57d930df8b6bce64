/* Stand-in for the maker's DateUtils, written from its callers in this project. */
package com.emergentideas.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

	public static DateFormat newDateFormat(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}
}
