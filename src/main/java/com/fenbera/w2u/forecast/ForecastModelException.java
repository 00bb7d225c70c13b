/*
 * Checked error for missing forecast data; messages gain a fixed prefix.
 */
package com.fenbera.w2u.forecast;

public class ForecastModelException extends Exception
{

    ForecastModelException(String message)
    {
        super("ForecastModel Exception: " + message);
    }

}
