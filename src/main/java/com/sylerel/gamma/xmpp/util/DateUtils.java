package com.sylerel.gamma.xmpp.util;

import java.text.ParseException;
import java.util.Date;

import org.jxmpp.util.XmppDateTime;

public final class DateUtils {

    /**
     * Parses an XEP-0082 date or date-time, e.g. "2019-05-27T11:26:00Z" or "2019-05-27T11:26:00.123+02:00".
     */
    public static Date parseDate(String date) throws ParseException {
        return XmppDateTime.parseDate(date);
    }
}
