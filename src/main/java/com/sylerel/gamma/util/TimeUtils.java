/*
 * Computes future timestamps by adding an amount of a coded unit to the current time, builds a
 * short relative label for a timestamp, and tests whether an address points at a meetings host.
 * addToTime and getExpiryTime share one unit table, from 1 for seconds to 7 for years; an unknown
 * code adds nothing and returns the current time.
 */
package com.sylerel.gamma.util;

import android.content.Context;

import com.sylerel.gamma.data.model.MessageItem;
import com.sylerel.gamma_telstra.R;

import java.util.Calendar;
import java.util.Date;

public final class TimeUtils {
    public static long addToTime(int value, int interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

		switch (interval) {
			case 1:// seconds
				calendar.add(Calendar.SECOND, value);
				break;
			case 2:// minutes
				calendar.add(Calendar.MINUTE, value);
				break;
			case 3:// hours
				calendar.add(Calendar.HOUR, value);
				break;
			case 4:// days
				calendar.add(Calendar.DAY_OF_MONTH, value);
				break;
			case 5:// weeks
				// Weeks are added as seven days, e.g. value 2 adds 14 days.
				calendar.add(Calendar.DATE, 7 * value);
				break;
			case 6:// months
				calendar.add(Calendar.MONTH, value);
				break;
			case 7:// years
				calendar.add(Calendar.YEAR, value);
				break;
			default:
				break;
		}
        return calendar.getTime().getTime();
    }

    /**
     * The amount comes from expiryInterval and the unit code from expiryUnit, using the same codes as
     * addToTime.
     */
    public static long getExpiryTime(MessageItem message)
    {
        int value = message.expiryInterval;
        int interval = message.expiryUnit;

		// Repeats addToTime's unit switch, so any change to the codes must be made in both places.
		Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

		switch (interval) {
			case 1:// seconds
                calendar.add(Calendar.SECOND, value);
                break;
			case 2:// minutes
                calendar.add(Calendar.MINUTE, value);
                break;
			case 3:// hours
                calendar.add(Calendar.HOUR, value);
                break;
			case 4:// days
                calendar.add(Calendar.DAY_OF_MONTH, value);
                break;
			case 5:// weeks
                calendar.add(Calendar.DATE, 7 * value);
                break;
			case 6:// months
                calendar.add(Calendar.MONTH, value);
                break;
			case 7:// years
                calendar.add(Calendar.YEAR, value);
                break;
			default:
				break;
		}

		return calendar.getTime().getTime();
	}

	public static String formatRelativeTime(Context context, long timeValue, long now) {
		long one_day_time = 24 * 60 * 60 * 1000;
		long day_value = timeValue / one_day_time;
		long now_day = now / one_day_time;

		// A time more than 24 hours after now returns a full date string instead of a relative
		// label.
		if(timeValue - now > one_day_time)
		{
			return MessageHelper.formatDate(now, "dd-MMM-yyyy hh:mm a");
		}

		Calendar specifiedTime = Calendar.getInstance();
		Calendar todayTime = Calendar.getInstance();
		specifiedTime.setTimeInMillis(timeValue);
		todayTime.setTimeInMillis(now);

		String timeString = context.getString(R.string.Today) + " ";
        // Yesterday is chosen when timeValue's day of month is larger than now's, as when now is
        // on the 1st and timeValue on the 30th of the month before. It is also chosen when
        // timeValue falls on a later epoch day that is the 1st.
        if (specifiedTime.get(Calendar.DAY_OF_MONTH) > todayTime
                .get(Calendar.DAY_OF_MONTH)
                || (day_value > now_day && specifiedTime
                .get(Calendar.DAY_OF_MONTH) == 1)) {
			// for yesterday
			timeString = context.getString(R.string.Yesterday) + " ";
		}

		timeString += MessageHelper.formatDate(now, "hh:mm a");
		return timeString;
	}

	public static boolean isMeetingMessage( String message )
	{
		if ( !message.contains("@") )
			return false;
		if (message.split("@", -1)[1].startsWith("meetings") == true)
			return true;
		else
			return false;
	}

}
