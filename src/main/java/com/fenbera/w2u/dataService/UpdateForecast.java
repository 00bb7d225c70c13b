package com.fenbera.w2u.dataService;

/**
 * Single refresh entry point. The outcome is reported as a status instead of an exception.
 */
public interface UpdateForecast {
    /**
     * Update forecasts and Location implementations
     * @return Result of update (see {@link UpdateStatus})
     */
    UpdateStatus update();
}
