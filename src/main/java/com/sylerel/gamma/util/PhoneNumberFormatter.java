/*
 * Finds the phone contact for a number using a static map of phone contacts keyed by normalised
 * number, built on first use and then reused. formatNumber tries the raw number first, then its
 * national form without spaces, parsed with the region of the first context's locale.
 */
package com.sylerel.gamma.util;

import android.content.Context;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.ContactRecord;

import java.util.HashMap;
import java.util.List;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public final class PhoneNumberFormatter
{
	private static HashMap<String, ContactRecord> cache;
	private static String countryCode;

	/**
	 * Anything from "@" onward is dropped first. Any exception, such as a number that cannot be
	 * parsed, ends in null, as does a miss on both keys.
	 */
	public static ContactRecord formatNumber(Context context, String number)
	{
		try
		{
			if (number != null && number.contains("@"))
			{
				number = number.substring(0, number.indexOf("@"));
			}

			ContactRecord contact = getCache(context).get(number);
			if (contact != null)
			{
				return contact;
			}

			PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

			if (countryCode == null)
			{
				countryCode = context.getResources().getConfiguration().locale.getCountry();
			}

			// Retrieve the PhoneNumber object associated with raw_number
			Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, countryCode);

			// National format, e.g. "0412 345 678"
			String formattedNumberCandidate = phoneNumberUtil.format(phoneNumber,
				PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
			formattedNumberCandidate = formattedNumberCandidate.replaceAll(" ", "");
			final ContactRecord record = getCache(context).get(formattedNumberCandidate);

			if (record != null)
			{
				return record;
			}
		}
		catch (Exception ignored)
		{
		}

		return null;
	}

	/**
	 * True only when the enabled feature list in preferences contains "cmp".
	 */
	public static boolean hasCmpFlag(Context context)
	{
		for (String flag : GammaApplication.getPreferences(context).enabledFeatures)
		{
			if (flag.equals("cmp"))
			{
				return true;
			}
		}

		return false;
	}

	private static HashMap<String, ContactRecord> getCache(Context context)
	{
		if (cache == null)
		{
			cache = loadContacts(context);
		}

		return cache;
	}

	private static HashMap<String, ContactRecord> loadContacts(Context context)
	{
		Database.getRosterStore(context);
		List<ContactRecord> contacts = RosterStore.loadPhoneContacts(context);
		HashMap<String, ContactRecord> map = new HashMap<String, ContactRecord>();

		for (ContactRecord record : contacts)
		{
			try
			{
				// Keys lose all spaces and the first plus sign, e.g. "+61 412 345 678" becomes
				// "61412345678". A record whose email is null is skipped, and a later record with
				// the same key replaces the earlier one.
				record.email = record.email.replaceAll(" ", "").replaceFirst("\\+", "");
				map.put(record.email, record);
			}
			catch (Exception ignored)
			{
			}
		}

		return map;
	}

}
