/*
 * Plain holder for a local contact group, with a linear lookup by rawId over a list of them.
 */
package ru.bralelix.rtuclient.model;

import java.util.List;

public class RtuClientGroup {
	public String rawId = "";
	public String accountType;
	public String title = "";
	public String guid = "";

	@Override
	public String toString() {
		String s = "{ rawId = " + rawId + ", account = " + accountType
		           + ", title = " + title 
		           + ", guid = " + guid + " }";
		return s;
	}
	
	/**
	 * Returns the first group whose rawId equals the argument, or null if none does. A null
	 * argument matches nothing.
	 */
	public static RtuClientGroup findGroupByRowId(List<RtuClientGroup> groups, String rawId) {
		for (RtuClientGroup group : groups) {
			if (group.rawId.equals(rawId)) {
				return group;
			}
		}
		return null;
	}
}
