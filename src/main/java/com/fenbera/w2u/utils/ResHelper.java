/*
 * Turns weather type codes, temperatures, themes and weekday numbers into Android resource ids.
 * Icons are found by building a drawable name from the chosen theme, an optional small marker and
 * a type name from a static table, then resolving it with getIdentifier. Callers first shift a day
 * code into the night range with getWeatherTypeForIconId. Descriptions use a separate mapping in
 * which only types 1 and 2 get a night variant.
 */
package com.fenbera.w2u.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.fenbera.w2u.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

public final class ResHelper {

    /**
     * Keys 1–15 are day codes and keys 21–35 are the same codes plus 20 for night. Some night keys
     * reuse a name with the dan_ prefix; for example, 28 maps to dan_8.
     */
    private static final SparseArray<String> iconNames = new SparseArray<String>();

    static {
        // day weather types
        iconNames.put(1, "dan_1");
        iconNames.put(2, "dan_2");
        iconNames.put(3, "dan_3");
        iconNames.put(4, "dan_4");
        iconNames.put(5, "dan_5");
        iconNames.put(6, "dan_6");
        iconNames.put(7, "dan_7");
        iconNames.put(8, "dan_8");
        iconNames.put(9, "dan_9");
        iconNames.put(10, "dan_10");
        iconNames.put(11, "dan_11");
        iconNames.put(12, "dan_12");
        iconNames.put(13, "dan_13");
        iconNames.put(14, "dan_14");
        iconNames.put(15, "dan_14");

        // night weather types (day type + 20)
        iconNames.put(21, "noc_1");
        iconNames.put(22, "noc_1");
        iconNames.put(23, "noc_3");
        iconNames.put(24, "noc_4");
        iconNames.put(25, "noc_5");
        iconNames.put(26, "noc_6");
        iconNames.put(27, "noc_7");
        iconNames.put(28, "dan_8");
        iconNames.put(29, "dan_9");
        iconNames.put(30, "dan_10");
        iconNames.put(31, "dan_11");
        iconNames.put(32, "dan_12");
        iconNames.put(33, "noc_13");
        iconNames.put(34, "dan_14");
        iconNames.put(35, "noc_15");
    }

    /**
     * Builds a name from the unit prefix, an "m" for below zero and the absolute value: -5 in
     * Celsius gives "c_m5", and 72 in Fahrenheit gives "f_72". A temperature with no matching
     * drawable resolves to 0.
     */
    public static int statusBarIconId(Context context, int temperature, boolean celsius) {
        String unitPrefix = "";
        if (celsius) {
            unitPrefix = "c_";
        } else {
            unitPrefix = "f_";
        }

        if (temperature < 0) unitPrefix += "m";

        return getDrawableId(context, unitPrefix + Integer.toString(Math.abs(temperature)));
    }

    private static int getDrawableId(Context context, String iconName) {
        // getIdentifier returns 0 when no drawable with this name exists in the app package.
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Adds 20 unless start lies strictly between dawn and dusk, so type 3 at night becomes 23,
     * which iconNames maps to noc_3. A start exactly at dawn or dusk counts as night.
     */
    public static int getWeatherTypeForIconId(int weatherType, DateTime start, DateTime dawn, DateTime dusk) {
        int iconWeatherType = weatherType;
        if (!isBetween(start, dawn, dusk)) iconWeatherType += 20;
        return iconWeatherType;
    }

    private static boolean isBetween(DateTime start, DateTime dawn, DateTime dusk) {
        return start.isAfter(dawn) && start.isBefore(dusk);
    }

    public static int weatherIconId(int weatherTypeId, Context ctx, SharedPreferences sharedPreferences) {
        return getIconId(weatherTypeId, ctx, sharedPreferences, false);
    }

    public static int smallWeatherIconId(int weatherTypeId, Context ctx, SharedPreferences sharedPreferences) {
        return getIconId(weatherTypeId, ctx, sharedPreferences, true);
    }

    /**
     * Unknown codes skip the theme prefix and resolve "not_assigned". Otherwise the stored "theme"
     * preference (default "1") picks the prefix: with theme "2" and code 23, the small variant is
     * "dark_small_noc_3" and the normal one is "dark_noc_3".
     */
    private static int getIconId(int weatherTypeId, Context ctx, SharedPreferences sharedPreferences, boolean isSmall) {
        String iconName = "not_assigned";
        String typeName = iconNames.get(weatherTypeId);

        if (typeName != null) {
            String themeName = "";
            switch (ResHelper.mapTheme(sharedPreferences.getString("theme", "1"))) {
                case R.style.Theme_Bright:
                    themeName = "bright";
                    break;
                case R.style.Theme_Dark:
                    themeName = "dark";
                    break;
                case R.style.Theme_Classic:
                    themeName = "classic";
                    break;
                default:
                    themeName = "bright";
            }
            iconName = themeName + (isSmall ? "_small_" : "_") + typeName;
        }

        return getDrawableId(ctx, iconName);
    }

    /**
     * Non-numeric input leaves themeNumber at 0, and 0 or any number outside 1–3 maps to
     * Theme_Bright, so the result is always one of the three styles.
     */
    public static int mapTheme(String theme) {
        int themeNumber = 0;
        try {
            themeNumber = Integer.parseInt(theme);
        } catch (NumberFormatException e) {
            // falls back to the default theme
        }

        switch (themeNumber) {
            case 1:
                return R.style.Theme_Bright;
            case 2:
                return R.style.Theme_Dark;
            case 3:
                return R.style.Theme_Classic;
            default:
                return R.style.Theme_Bright;
        }
    }

    /**
     * Only types 1 and 2 get a separate night text: either becomes 21 when start is outside
     * dawn–dusk. Every other type keeps its day code, which matches the cases weatherDescriptionId
     * handles.
     */
    public static int getWeatherTypeForDescriptionId(int weatherType, DateTime start, DateTime dawn, DateTime dusk) {
        int descriptionWeatherType = weatherType;
        if ((weatherType == 1 || weatherType == 2) && !isBetween(start, dawn, dusk)) {
            descriptionWeatherType = 21;
        }

        return descriptionWeatherType;
    }

    /**
     * Expects Joda's ISO day numbers, 1 for Monday through 7 for Sunday; anything else throws
     * IllegalArgumentException.
     */
    public static int getDayOfWeekResource(int day) {
        switch (day) {
            case DateTimeConstants.MONDAY:
                return R.string.MONDAY;
            case DateTimeConstants.TUESDAY:
                return R.string.TUESDAY;
            case DateTimeConstants.WEDNESDAY:
                return R.string.WEDNESDAY;
            case DateTimeConstants.THURSDAY:
                return R.string.THURSDAY;
            case DateTimeConstants.FRIDAY:
                return R.string.FRIDAY;
            case DateTimeConstants.SATURDAY:
                return R.string.SATURDAY;
            case DateTimeConstants.SUNDAY:
                return R.string.SUNDAY;
            default:
                throw new IllegalArgumentException("Invalid day of week number: " + day);
        }
    }

    /**
     * Accepts 1–15 and 21, the codes getWeatherTypeForDescriptionId can produce; any other code
     * yields the notassigned string instead of failing.
     */
    public static int weatherDescriptionId(int code) {
        switch (code) {
            case 1:
                return R.string.WEATHER_TYPE_01;
            case 2:
                return R.string.WEATHER_TYPE_02;
            case 3:
                return R.string.WEATHER_TYPE_03;
            case 4:
                return R.string.WEATHER_TYPE_04;
            case 5:
                return R.string.WEATHER_TYPE_05;
            case 6:
                return R.string.WEATHER_TYPE_06;
            case 7:
                return R.string.WEATHER_TYPE_07;
            case 8:
                return R.string.WEATHER_TYPE_08;
            case 9:
                return R.string.WEATHER_TYPE_09;
            case 10:
                return R.string.WEATHER_TYPE_10;
            case 11:
                return R.string.WEATHER_TYPE_11;
            case 12:
                return R.string.WEATHER_TYPE_12;
            case 13:
                return R.string.WEATHER_TYPE_13;
            case 14:
                return R.string.WEATHER_TYPE_14;
            case 15:
                return R.string.WEATHER_TYPE_15;
            case 21:
                return R.string.WEATHER_TYPE_21;
            default:
                return R.string.notassigned;
        }
    }
}
