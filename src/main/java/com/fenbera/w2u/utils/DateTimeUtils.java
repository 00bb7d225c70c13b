/*
 * Holds shared Joda formatters and helpers that resolve a zone ID to the current or converted
 * time.
 */
package com.fenbera.w2u.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateTimeUtils
{
	public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.US);
	public static final DateTimeFormatter DAILY_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US).withZoneUTC();
	/**
	 * Pattern letters stop at the hour and the 00 parts are literals, so 14:37 prints as 14:00:00
	 * in UTC.
	 */
	public static final DateTimeFormatter HOURLY_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:00:00").withLocale(Locale.US).withZoneUTC();
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US).withZoneUTC();

	/**
	 * DateTimeZone.forID throws IllegalArgumentException for an unknown ID.
	 */
	public static DateTime getCurrentTimeInZone(String zoneId)
	{
		return new DateTime(DateTimeZone.forID(zoneId));
	}

	public static DateTime getTimeInZone(DateTime dateTime, String zoneId)
	{
		return dateTime.withZone(DateTimeZone.forID(zoneId));
	}
}
