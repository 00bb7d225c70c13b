package com.fenbera.w2u.dataService;

/**
 * UpdateForecastAbstraction.update returns only FAILED, RECEIVED or UP_TO_DATE.
 */
public enum UpdateStatus {
    /** Update was not succeeded */
    FAILED,
    /** Update was disabled */
    DISABLED,
    /** Update succeeded and data was changed */
    RECEIVED,
    /** Update succeeded but data is not changed */
    UP_TO_DATE
}
