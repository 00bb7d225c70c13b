/*
 * Formats forecast values for display: location names, temperature unit choice and conversion,
 * colour scales for temperature and UV index, and the last-update stamp. It also shows wind speed
 * in the chosen unit and maps wind direction and Beaufort codes to string resources. Unit choices
 * come from preferences keyed in AppSettings.
 */
package com.fenbera.w2u.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.fenbera.w2u.R;
import com.fenbera.w2u.wind.WindSpeed;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class ForecastHelper
{
	public static String getForecastLocationName(Context context, String location, long locationId)
	{
		String shortLocation = ForecastHelper.getForecastLocationShortName(location);
		// Id 0 gets the MY_LOCATION text in parentheses, the same id that ForecastDBHelper leaves
		// out of user-defined locations.
		if (locationId == 0)
		{
			shortLocation += " ("+context.getString(R.string.MY_LOCATION)+")";
		}
		return shortLocation;
	}

	public static String getForecastLocationShortName(String location)
	{
		if (location == null)
		{
			return "";
		}
		location = location.trim();
		// Trims, then upper-cases the first character, so "  paris " becomes "Paris". An all-blank
		// name makes substring throw, and the trimmed empty string is returned.
		try
		{
			location = location.substring(0, 1).toUpperCase(Locale.US) + location.substring(1);
		}
		catch (IndexOutOfBoundsException ignored)
		{
		}
		return location;
	}

	/**
	 * Temperature units that can be configured.
	 */
	enum TemperatureUnit
	{
		CELSIUS,
		FAHRENHEIT
	}

	public static boolean isCelsius(SharedPreferences prefs)
	{
		// The stored value must match a constant name exactly. Anything else, such as lowercase
		// text, logs a stack trace and falls back to Celsius.
		String temperatureUnit = prefs.getString(AppSettings.KEY_TEMPERATURE, TemperatureUnit.CELSIUS.name());
		TemperatureUnit unit = TemperatureUnit.CELSIUS;
		try
		{
			unit = TemperatureUnit.valueOf(temperatureUnit);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return unit == TemperatureUnit.CELSIUS;
	}

	/**
	 * Picks a colour from descending bands whose lower bounds are inclusive, so 27 fails the 28
	 * test and takes the 26 band. Bands are mostly two degrees wide between -19 and 30 and widen
	 * beyond that, and anything below -49 gets the last entry.
	 */
	public static int temperatureColor(int temperature)
	{
		// Calculate the color
		String color = temperature >= 45 ? "#f200f2" : temperature >= 40 ? "#f200be" : temperature >= 36 ? "#f2008d" :
				temperature >= 32 ? "#f20065" : temperature >= 30 ? "#f20000" : temperature >= 28 ? "#f23400" :
				temperature >= 26 ? "#f25100" : temperature >= 24 ? "#f26d00" : temperature >= 22 ? "#f28900" :
				temperature >= 20 ? "#f29900" : temperature >= 18 ? "#f2aa00" : temperature >= 16 ? "#f2b600" :
				temperature >= 14 ? "#f2c600" : temperature >= 12 ? "#e5d200" : temperature >= 10 ? "#c3e500" :
				temperature >= 8 ? "#82e500" : temperature >= 6 ? "#32e500" : temperature >= 4 ? "#00e53d" :
				temperature >= 2 ? "#00e567" : temperature >= 0 ? "#00e582" : temperature >= -1 ? "#00e5c7" :
				temperature >= -3 ? "#00e2e5" : temperature >= -5 ? "#00aaf2" : temperature >= -7 ? "#008df2" :
				temperature >= -9 ? "#0071f2" : temperature >= -11 ? "#0051f2" : temperature >= -13 ? "#0004f2" :
				temperature >= -15 ? "#2800f2" : temperature >= -17 ? "#4900f2" : temperature >= -19 ? "#6500f2" :
				temperature >= -24 ? "#8100f2" : temperature >= -29 ? "#9900f2" : temperature >= -39 ? "#b600f2" :
				temperature >= -49 ? "#d200f2" : "#ea00f2";

		try
		{
			// Color.parseColor throws IllegalArgumentException on a malformed string, and the
			// catch turns that into white.
			return Color.parseColor(color);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		return Color.WHITE;
	}

	/**
	 * Adjacent bands share colours, so the scale has five steps: below 3, 3 to below 6, 6 to below
	 * 8, 8 to below 11, and 11 and up. Negative values and NaN fail every test and get the last
	 * entry.
	 */
	public static int uvIndexColor(float uvIndex)
	{
		String color = uvIndex >= 11 ? "#6b49c8" : uvIndex >= 10 ? "#d80010" : uvIndex >= 9 ? "#d80010" :
				uvIndex >= 8 ? "#d80010" : uvIndex >= 7 ? "#f85900" : uvIndex >= 6 ? "#f85900" :
				uvIndex >= 5 ? "#ff9600" : uvIndex >= 4 ? "#ff9600" : uvIndex >= 3 ? "#ff9600" :
				uvIndex >= 2 ? "#289500" : uvIndex >= 1 ? "#289500" : uvIndex >= 0 ? "#289500" : "#666666";
		try
		{
			return Color.parseColor(color);
		}
		catch (IllegalArgumentException ignored)
		{
		}
		return Color.WHITE;
	}

	public static String getLastUpdateStamp(Context context, String lastUpdate)
	{
		TimeZone zone = TimeZone.getDefault();
		// lastUpdate must match the yyyy-MM-dd HH:mm:ss pattern or parseDateTime throws, and it is
		// read as device-local time.
		DateTime dateTime = DateTimeUtils.DATE_TIME_FORMATTER.withZone(DateTimeZone.forTimeZone(zone)).parseDateTime(lastUpdate);

		String dateFormat = context.getString(R.string.localizedDateRefreshFormatSmall);
		// The resource format receives day, month, hour and minute as ints, in that order.
		return String.format(Locale.US, dateFormat, dateTime.getDayOfMonth(), dateTime.getMonthOfYear(), dateTime.getHourOfDay(), dateTime.getMinuteOfHour());
	}

	public static String getLocalWindSpeed(SharedPreferences prefs, float windSpeed)
	{
		String windSpeedUnit = prefs.getString(AppSettings.KEY_WIND_SPEED_UNIT, WindSpeed.METRE_PER_SECOND.name());

		// valueOf throws IllegalArgumentException for any stored value that is not a WindSpeed
		// constant name.
		WindSpeed localUnit = WindSpeed.valueOf(windSpeedUnit);
		return localUnit.getDisplay(windSpeed);
	}

	public static int getTemperature(int temperature, boolean celsius)
	{
		// The cast truncates toward zero: 21 gives 69.8 and so 69, while 20 gives exactly 68.
		return celsius ? temperature : (int)((9f * temperature / 5f) + 32);
	}

	public static int getWindDirectionId(int windDirection)
	{
		// Codes 1 to 16 map to WD01 to WD16, and any other code, including 0, returns the
		// empty_space resource.
		switch(windDirection)
		{
			case 1: return R.string.WD01;
			case 2: return R.string.WD02;
			case 3: return R.string.WD03;
			case 4: return R.string.WD04;
			case 5: return R.string.WD05;
			case 6: return R.string.WD06;
			case 7: return R.string.WD07;
			case 8: return R.string.WD08;
			case 9: return R.string.WD09;
			case 10: return R.string.WD10;
			case 11: return R.string.WD11;
			case 12: return R.string.WD12;
			case 13: return R.string.WD13;
			case 14: return R.string.WD14;
			case 15: return R.string.WD15;
			case 16: return R.string.WD16;
			default: return R.string.empty_space;
		}
	}

	public static int getWindSpeedDescriptionOnBeaufortScale(int beaufort)
	{
		// Beaufort forces 0 to 12 each have a name resource, and values outside that range return
		// empty_space.
		switch(beaufort)
		{
			case 0: return R.string.CALM;
			case 1: return R.string.LIGHT_AIR;
			case 2: return R.string.LIGHT_BREEZE;
			case 3: return R.string.GENTLE_BREEZE;
			case 4: return R.string.MODERATE_BREEZE;
			case 5: return R.string.FRESH_BREEZE;
			case 6: return R.string.STRONG_BREEZE;
			case 7: return R.string.NEAR_GALE;
			case 8: return R.string.GALE;
			case 9: return R.string.SEVERE_GALE;
			case 10: return R.string.STORM;
			case 11: return R.string.VIOLENT_STORM;
			case 12: return R.string.HURRICANE;
			default: return R.string.empty_space;
		}
	}
}
