/*
 * Declares a mutable calendar value with fields from year down to millisecond, a time zone,
 * leniency, lunar and leap-month flags, and access to a java.util.Calendar.
 */
package app.codec;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Because it extends Comparable<Object>, compareTo accepts any Object, so each implementation sets
 * its own rule for arguments of other types.
 */
public interface CalendarInfo extends Comparable<Object> {

    public abstract void setYear(int year);

    public abstract int getYear();

    public abstract void setMonth(int month);

    public abstract boolean isLeapMonth();

    public abstract TimeZone getTimeZone();

    public abstract void setDay(int day);

    public abstract void setHour(int hour);

    public abstract int getMonth();

    public abstract boolean isLenient();

    public abstract void setMinute(int minute);

    public abstract Calendar getCalendar();

    public abstract int getDayOfMonth();

    public abstract boolean isLunar();

    public abstract void setSecond(int second);

    public abstract void setMillisecond(int millisecond);

    public abstract int getHour();

    public abstract int getMinute();

    public abstract int getSecond();

    public abstract void setTimeZone(TimeZone timeZone);

    public abstract int getMillisecond();
}
