package com.sylerel.gamma.util;

import android.content.Context;

import com.sylerel.gamma.GammaApplication;
import com.sylerel.gamma.data.database.Database;
import com.sylerel.gamma.data.messages.RosterStore;
import com.sylerel.gamma.data.model.ContactRecord;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Resolves a raw address to a roster contact through a lazily built static map; parsing and
 * formatting use the phone-number library.
 */
public final class PhoneNumberFormatter
{
	private static HashMap<String, ContactRecord> cache;
	private static String countryCode;

	/**
	 * Returns the cached contact keyed by the part before "@", or null. Any exception, including a
	 * null number, also yields null.
	 */
	public static ContactRecord formatNumber(Context context, String number)
	{
		try
		{
			// Only the local part is used as a key, e.g. "6141234@host" becomes "6141234".
			if (number != null && number.contains("@"))
			{
				number = number.substring(0, number.indexOf("@"));
			}

			// The cached record is returned as is, before any parsing.
			ContactRecord contact = getCache(context).get(number);
			if (contact != null)
			{
				return contact;
			}

			com.google.a.a.h phoneNumberUtil = com.google.a.a.h.a();

			// Taken once from the locale of the first context seen and reused for every later
			// call.
			if (countryCode == null)
			{
				countryCode = context.getResources().getConfiguration().locale.getCountry();
			}

			// Retrieve the PhoneNumber object associated with raw_number
			com.google.a.a.k.a_2 phoneNumber = phoneNumberUtil.a(number, countryCode);

			int phoneNumberFormat = com.google.a.a.h.a_2.c;
			String formattedNumberCandidate;

			// Build the formatted number unless the raw input is used as is
			if (phoneNumber.c != 0L || !phoneNumber.j
				|| (formattedNumberCandidate = phoneNumber.k_2).length() <= 0)
			{
				// String builder to store temporary result
				StringBuilder formattedNumber = new StringBuilder(20);
				// Clear the string builder
				formattedNumber.setLength(0);

				// Country calling code of the parsed number
				int countryCode = phoneNumber.a;
				// get National significant number of phone
				String nationalSignificantNumber = com.google.a.a.h.a(phoneNumber);
				if (phoneNumberFormat == com.google.a.a.h.a_2.a)
				{
					formattedNumber.append(nationalSignificantNumber);
					com.google.a.a.h.a(countryCode, com.google.a.a.h.a_2.a, formattedNumber);
				}
				// Unsupported calling code: keep the national significant number
				else if (!phoneNumberUtil.i_2.containsKey(countryCode))
				{
					formattedNumber.append(nationalSignificantNumber);
				}
				else
				{
					// Get formating pattern
					String regionCode = phoneNumberUtil.a(countryCode);
					com.google.a.a.j.b metadata = phoneNumberUtil.a(countryCode, regionCode);
					// Find the format matching the national significant number
					com.google.a.a.j.a_2 formattingPattern = phoneNumberUtil.a(
						(metadata.t.size() != 0 && phoneNumberFormat != com.google.a.a.h.a_2.c)
							? metadata.t : metadata.s, nationalSignificantNumber);
					if (formattingPattern != null)
					{
						String numberFormat = formattingPattern.b;
						Matcher nationalPrefixMatcher = phoneNumberUtil.j.a(formattingPattern.a).matcher(
							nationalSignificantNumber);
						String nationalPrefix = formattingPattern.d;

						if (phoneNumberFormat == com.google.a.a.h.a_2.c
							&& nationalPrefix != null && nationalPrefix.length() > 0)
						{
							nationalSignificantNumber = nationalPrefixMatcher.replaceAll(
								com.google.a.a.h.h_3.matcher(numberFormat).replaceFirst(nationalPrefix));
						}
						else
						{
							nationalSignificantNumber = nationalPrefixMatcher.replaceAll(numberFormat);
						}

						if (phoneNumberFormat == com.google.a.a.h.a_2.d)
						{
							Matcher carrierMatcher = com.google.a.a.h.c_3.matcher(nationalSignificantNumber);
							if (carrierMatcher.lookingAt())
							{
								nationalSignificantNumber = carrierMatcher.replaceFirst("");
							}
							nationalSignificantNumber = carrierMatcher.reset(nationalSignificantNumber)
								.replaceAll("-");
						}
					}
					formattedNumber.append(nationalSignificantNumber);

					if (phoneNumber.d && phoneNumber.e.length() > 0)
					{
						if (phoneNumberFormat == com.google.a.a.h.a_2.d)
						{
							formattedNumber.append(";ext=");
						}
						else if (metadata.n)
						{
							formattedNumber.append(metadata.o);
						}
						else
						{
							formattedNumber.append(" ext. ");
						}
						formattedNumber.append(phoneNumber.e);
					}

					com.google.a.a.h.a(countryCode, phoneNumberFormat, formattedNumber);
				}
				formattedNumberCandidate = formattedNumber.toString();
			}
			formattedNumberCandidate = formattedNumberCandidate.replaceAll(" ", "");
			final ContactRecord record = getCache(context).get(number);

			if (record != null)
			{
				return record;
			}
		}
		catch (Exception ignored)
		{
		}

		// Reached on a cache miss or when parsing or formatting throws.
		return null;
	}

	/**
	 * The match is exact and case-sensitive against each stored flag.
	 */
	public static boolean hasCmpFlag(Context context)
	{
		for (String flag : GammaApplication.getPreferences(context).flags)
		{
			if (flag.equals("cmp"))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Built on first use and never rebuilt, so contacts loaded later are not in the map.
	 */
	private static HashMap<String, ContactRecord> getCache(Context context)
	{
		if (cache == null)
		{
			cache = loadContacts(context);
		}

		return cache;
	}

	/**
	 * Keys are emails with every space and the first "+" removed, e.g. "+61 4 1234" becomes
	 * "6141234". The records themselves are rewritten to that key.
	 */
	private static HashMap<String, ContactRecord> loadContacts(Context context)
	{
		Database.getChatDao(context);
		List<ContactRecord> contacts = RosterStore.loadPhoneContacts(context);
		HashMap<String, ContactRecord> map = new HashMap<String, ContactRecord>();

		for (ContactRecord record : contacts)
		{
			// A record whose email throws, for example when it is null, is left out. Duplicate
			// keys keep the last record.
			try
			{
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
