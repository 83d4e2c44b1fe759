/*
 * A named event carrying string attributes in a HashMap, readable one by one, as the map itself,
 * or copied into an n-by-2 array of key and value pairs.
 */
package com.renrevex.ge.system;

import java.util.HashMap;
import java.util.Map;

/**
 * An event.
 * 
 */

public class Event {
	private final String name;
	private final HashMap<String, String> attributes;

	public Event(String name) {
		this.name = name;
		this.attributes = new HashMap<String, String>();
	}

	/**
	 * Adding an existing name replaces its value.
	 */
	public void addAttribute(String name, String value) {
		this.attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}

	/**
	 * Returns the internal map, so changes through it alter the event.
	 */
	public HashMap<String, String> getAttributes() {
		return this.attributes;
	}

	/**
	 * Row order follows HashMap iteration, not insertion; three attributes give a 3-by-2 array.
	 */
	public String[][] getAttributesAsArray() {
		String[][] attributes = new String[this.attributes.size()][2];

		int i = 0;
		for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
			attributes[i][0] = entry.getKey();
			attributes[i][1] = entry.getValue();
			i++;
		}

		return attributes;
	}

	public int getAttributesSize() {
		return this.attributes.size();
	}

	public String getName() {
		return this.name;
	}

	public boolean hasAttribute(String name) {
		return this.attributes.containsKey(name);
	}
}
