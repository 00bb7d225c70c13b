/*
 * Wraps one location with its current hourly and daily forecast and turns their stored values into
 * what a display needs: temperatures in the user's unit, colors, icon and description resource
 * ids, and wind text. The caller either passes all three entities, or gives a database session
 * from which the current hour and day are looked up, and construction fails with
 * ForecastModelException when any part is missing. Day or night for icons and descriptions is
 * judged by comparing the forecast hour with that day's sunrise and sunset, all converted into the
 * location's time zone. The unit choice is read from app settings loaded once at construction.
 */
package com.fenbera.w2u.forecast;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbera.w2u.db.DailyForecast;
import com.fenbera.w2u.db.DaoSession;
import com.fenbera.w2u.db.HourlyForecast;
import com.fenbera.w2u.db.Location;
import com.fenbera.w2u.utils.AppSettings;
import com.fenbera.w2u.utils.DateTimeUtils;
import com.fenbera.w2u.utils.ForecastDBHelper;
import com.fenbera.w2u.utils.ForecastHelper;
import com.fenbera.w2u.utils.ResHelper;

import org.joda.time.DateTime;

public class ForecastModel
{
    private Location      location;
    private HourlyForecast hourlyForecast;
    private DailyForecast dailyForecast;
    private DaoSession    daoSession;
    private Context       context;
    private SharedPreferences appSettings;

    /**
     * Each entity is checked for null before any field is set; context is not checked and is used
     * at once to load settings.
     */
    public ForecastModel(Location location,
                         HourlyForecast hourlyForecast,
                         DailyForecast dailyForecast,
                         Context context) throws ForecastModelException
    {
        if (null == location)
        {
            throw new ForecastModelException("Forecast location is null");
        }
        if (null == hourlyForecast)
        {
            throw new ForecastModelException("Hourly forecast is null");
        }
        if (null == dailyForecast)
        {
            throw new ForecastModelException("Daily forecast is null");
        }

        this.location = location;
        this.hourlyForecast = hourlyForecast;
        this.dailyForecast = dailyForecast;
        this.context = context;
        this.appSettings = AppSettings.getAppSettings(context);
    }

    /**
     * The location and session are checked before any lookup; the current day is found using the
     * location's time zone. Each failed check or empty lookup throws, so a model that is built
     * always holds all three entities.
     */
    public ForecastModel(Location location, DaoSession daoSession, Context context)
            throws ForecastModelException
    {
        if (null == location)
        {
            throw new ForecastModelException("Forecast location is null");
        }
        this.location = location;

        if (null == daoSession)
        {
            throw new ForecastModelException("Database session is null");
        }
        this.daoSession = daoSession;

        hourlyForecast = ForecastDBHelper.getCurrentHourForecast(daoSession, location.getId());
        if (null == hourlyForecast)
        {
            throw new ForecastModelException("Hourly forecast is null");
        }

        dailyForecast = ForecastDBHelper.getCurrentDayForecast(daoSession, location.getId(),
                location.getTimeZone());
        if (null == dailyForecast)
        {
            throw new ForecastModelException("Daily forecast is null");
        }

        this.context = context;
        this.appSettings = AppSettings.getAppSettings(context);
    }

    public String getLocationName()
    {
        return location.getName();
    }

    public long getLocationId()
    {
        return location.getId();
    }

    public Location getLocation()
    {
        return location;
    }

    /**
     * Later getters use the new hour, but sunrise and sunset still come from the day given at
     * construction.
     */
    public void setHourlyForecast(HourlyForecast hourlyForecast)
    {
        this.hourlyForecast = hourlyForecast;
    }

    public HourlyForecast getHourlyForecast()
    {
        return hourlyForecast;
    }

    /**
     * Converted into the location's zone so it compares directly with sunrise and sunset, which go
     * through the same conversion.
     */
    public DateTime getForecastTime()
    {
        return DateTimeUtils.getTimeInZone(hourlyForecast.getHour(), location.getTimeZone());
    }

    private DateTime getSunriseTime()
    {
        return DateTimeUtils.getTimeInZone(dailyForecast.getSunriseTime(), location.getTimeZone());
    }

    private DateTime getSunsetTime()
    {
        return DateTimeUtils.getTimeInZone(dailyForecast.getSunsetTime(), location.getTimeZone());
    }

    /**
     * hoursFromNow is handed unchanged to the database query for this location.
     */
    public HourlyForecast getNextBadForecast(int hoursFromNow)
    {
        return ForecastDBHelper.getBadWeatherFromNow(daoSession, location.getId(), hoursFromNow);
    }

    public int getWeatherTypeIconId()
    {
        return ResHelper.weatherIconId(getIconWeatherType(), context, appSettings);
    }

    public int getSmallWeatherTypeIconId()
    {
        return ResHelper.smallWeatherIconId(getIconWeatherType(), context, appSettings);
    }

    /**
     * Joins the hour's weather type with its place relative to sunrise and sunset, shared by the
     * large and small icon lookups.
     */
    private int getIconWeatherType()
    {
        DateTime sunriseTime = getSunriseTime();
        DateTime sunsetTime = getSunsetTime();
        DateTime forecastTime = getForecastTime();

        return ResHelper.getWeatherTypeForIconId(hourlyForecast.getWeatherType(),
                                                 forecastTime, sunriseTime, sunsetTime);
    }

    public int getStatusBarTemperatureIconId()
    {
        // The temperature is converted to the chosen unit first, and the unit flag is passed again
        // so the icon matches that unit.
        int temp = ForecastHelper.getTemperature(hourlyForecast.getTemperature(), ForecastHelper.isCelsius(appSettings));
        return ResHelper.statusBarIconId(context, temp, ForecastHelper.isCelsius(appSettings));
    }

    /**
     * Like the icon, this describes the forecast hour as day or night by that day's sunrise and
     * sunset.
     */
    public int getWeatherTypeDescriptionId()
    {
        DateTime sunriseTime = getSunriseTime();
        DateTime sunsetTime = getSunsetTime();
        int typeId = ResHelper.getWeatherTypeForDescriptionId(hourlyForecast.getWeatherType(),
                                                    getForecastTime(),
                                                    sunriseTime, sunsetTime);
        return ResHelper.weatherDescriptionId(typeId);
    }

    public float getRainfallAmount()
    {
        return hourlyForecast.getRainfallAmount();
    }

    public int getTemperature()
    {
        // Stored temperature converted to Celsius or the other unit as the settings say.
        return ForecastHelper.getTemperature(hourlyForecast.getTemperature(), ForecastHelper.isCelsius(appSettings));
    }

    public int getFeelsLike()
    {
        return ForecastHelper.getTemperature(hourlyForecast.getFeelslike(), ForecastHelper.isCelsius(appSettings));
    }

    public int getTemperatureColor()
    {
        // Color uses the raw stored value, not the converted one, so it does not change with the
        // unit setting.
        return ForecastHelper.temperatureColor(hourlyForecast.getTemperature());
    }

    public int getFeelsLikeColor()
    {
        return ForecastHelper.temperatureColor(hourlyForecast.getFeelslike());
    }

    public int getHumidity()
    {
        return hourlyForecast.getHumidity();
    }

    public float getUvIndex()
    {
        return hourlyForecast.getUvIndex();
    }

    public int getUvIndexColor()
    {
        return ForecastHelper.uvIndexColor(hourlyForecast.getUvIndex());
    }

    public float getWindSpeed()
    {
        // Raw stored speed; getWindSpeedText gives the unit-formatted form.
        return hourlyForecast.getWindSpeed();
    }

    public String getWindSpeedText()
    {
        return ForecastHelper.getLocalWindSpeed(appSettings, hourlyForecast.getWindSpeed());
    }

    public int getWindDirectionId()
    {
        return ForecastHelper.getWindDirectionId(hourlyForecast.getWindDirection());
    }
}
