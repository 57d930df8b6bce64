/* Stand-in for webhandle's Location: a request's values, as its pages read them. */
package com.emergentideas.webhandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Location {

	protected Map<String, Object> values = new HashMap<String, Object>();
	protected List<Object> scopes = new ArrayList<Object>();
	
	public Location() {
		scopes.add(values);
	}
	
	public void put(String name, Object value) {
		values.put(name, value);
	}
	
	/** The object's properties become readable at the top level. */
	public void add(Object o) {
		scopes.add(o);
	}
	
	public List<Object> getScopes() {
		return scopes;
	}
}
