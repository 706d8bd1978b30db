/*
 * A raw Comparator that orders RosterItem objects by nickname, ignoring case; for example, "alice"
 * sorts before "Bob". Both arguments are cast to RosterItem, and a null nickname on the left
 * throws NullPointerException.
 */
package com.sylerel.gamma.view.roster;

import com.sylerel.gamma.data.model.RosterItem;

import java.util.Comparator;

final class RosterNameComparator implements Comparator {
    final RosterTabs owner;

    RosterNameComparator(RosterTabs owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object leftObj, Object rightObj) {
        RosterItem item1 = (RosterItem) leftObj;
        RosterItem item2 = (RosterItem) rightObj;
        return item1.nickname.compareToIgnoreCase(item2.nickname);
    }
}
