/* Stand-in for webhandle's ParmManipulator: sets an object's properties from the request's parameters. */
package com.emergentideas.webhandle.assumptions.oak;

import com.emergentideas.utils.DateUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ParmManipulator {

	/** yyyy-MM-dd, MM/dd/yyyy, and the form in which a page shows a date */
	protected static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "MM/dd/yyyy", "EEE MMM dd HH:mm:ss zzz yyyy" };
	
	protected Map<String, String[]> parameters;
	
	public ParmManipulator(Map<String, String[]> parameters) {
		this.parameters = parameters;
	}
	
	/** Sets each named property that the request carries. */
	public void inject(Object target, String... names) {
		inject(target, Arrays.asList(names), true);
	}
	
	/** Sets every property that the request carries but the named ones. */
	public void injectExcept(Object target, String... names) {
		inject(target, Arrays.asList(names), false);
	}
	
	protected void inject(Object target, List<String> names, boolean named) {
		try {
			for(Class<?> type = target.getClass(); type != Object.class; type = type.getSuperclass()) {
				for(Field field : type.getDeclaredFields()) {
					String[] values = parameters.get(field.getName());
					if(values != null && names.contains(field.getName()) == named && !Modifier.isStatic(field.getModifiers())) {
						field.setAccessible(true);
						field.set(target, convert(values[0], field.getType()));
					}
				}
			}
		} catch(Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/** A blank value is null for all but a String. */
	public static Object convert(String value, Class<?> type) throws ParseException {
		if(type == String.class) {
			return value;
		}
		if(value == null || value.trim().length() == 0) {
			return null;
		}
		value = value.trim();
		if(type == Integer.class) {
			return Integer.valueOf(value);
		}
		if(type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if(type == Date.class) {
			for(String pattern : DATE_PATTERNS) {
				try {
					return DateUtils.newDateFormat(pattern).parse(value);
				} catch(ParseException e) {
				}
			}
			throw new ParseException("not a date: " + value, 0);
		}
		throw new IllegalArgumentException("no conversion to " + type.getName());
	}
}
