/*
 * Sorts calendars by how far they lie before a reference time, so later calendars come first.
 */
package com.sylerel.gamma.xmpp.roster;

import java.util.Calendar;
import java.util.Comparator;

final class CalendarComparator implements Comparator {
    
    final Calendar reference;
    
    CalendarComparator(Calendar calendar) {
      reference = calendar;
    }
    
    public final int compare(Object o1, Object o2) {
    	Calendar calendar1 = (Calendar) o1;
    	Calendar calendar2 = (Calendar) o2;
    	// Example: with a reference of 100 ms, 90 gives a difference of 10 and 50 gives 40, so 90
    	// sorts first.
    	return new Long(reference.getTimeInMillis() - calendar1.getTimeInMillis()).compareTo(reference.getTimeInMillis() - calendar2.getTimeInMillis());
    }
}
