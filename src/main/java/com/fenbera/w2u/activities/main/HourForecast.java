/*
 * Mutable data holder with one hour's forecast values and display colours, read by
 * HourForecastAdapter to fill a list row.
 */
package com.fenbera.w2u.activities.main;

@SuppressWarnings("CanBeFinal")
public class HourForecast {

    public int resourceId;
    public String hour;
    public int temp;
    public int tempColor;
    public int feelsLike;
    public int feelsLikeColor;
    public String wind;
    public String winddirection;
    public float rainfallamount;
    public int humidity;
    public float uv;
    public int uvColor;
}
