/*
 * Supplies one process-wide Comparator, created once when the class loads. The comparator class is
 * named in the property file, and a TicketComparator is used when no name is set or when the named
 * class cannot be created.
 */
package com.brirador.basketserver;

import com.brirador.base.TicketComparator;
import com.brirador.utils.Log;
import com.brirador.utils.properties.PropertyFile;

import java.util.Comparator;

public class ComparatorProvider {
	
	private static ComparatorProvider singleton = new ComparatorProvider();
	
	private Comparator comparator;
	
	private ComparatorProvider() {
		String comparatorClassName = PropertyFile.getInstance().getComparatorClassName();
		Log.info("ComparatorProvider", "<init>", "Comparator class name: " + comparatorClassName);
		// A null or blank name skips reflection and uses the default directly.
		if (comparatorClassName == null || comparatorClassName.trim().length() == 0) {
			comparator = new TicketComparator();
			return;
		}
		try {
			Class c = Class.forName(comparatorClassName);
			// The named class needs an accessible no-argument constructor and must implement
			// Comparator; any exception here falls back to TicketComparator.
			comparator = (Comparator) c.newInstance();
		} catch (Exception e) {
			Log.error("ComparatorProvider", "<init>", "Problem creating comparator, using TicketComparator instead.", e);
			comparator = new TicketComparator();
		}
	}
	
	
	public static Comparator getComparator() {
		return singleton.comparator;
	}
	
}
