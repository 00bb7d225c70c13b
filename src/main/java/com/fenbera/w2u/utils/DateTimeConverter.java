/*
 * Lets greenDAO store Joda DateTime properties as epoch-millisecond Long columns, reading them
 * back as UTC-zoned values so every entity sees one zone.
 */
package com.fenbera.w2u.utils;

import de.greenrobot.dao.converter.PropertyConverter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeConverter implements PropertyConverter<DateTime, Long>
{
    @Override
    public DateTime convertToEntityProperty(Long databaseValue)
    {
        return new DateTime(databaseValue, DateTimeZone.UTC);
    }

    @Override
    public Long convertToDatabaseValue(DateTime entityProperty)
    {
        return entityProperty.withZone(DateTimeZone.UTC).getMillis();
    }
}
