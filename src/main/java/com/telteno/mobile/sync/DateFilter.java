/*
 * Turns the selected DateFilterOption into a range condition on modifiedDate, written as epoch
 * milliseconds. appendSummary works out a start and an end from the current local date, or takes
 * startDate and endDate as they are for the exact-period option. It then writes "((modifiedDate >=
 * start AND modifiedDate <= end))", putting 1 in place of a missing bound. The filter is enabled
 * for every option except any-date, and setEnabled can only reset it to any-date.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.sync.database.FilterBase;
import com.telteno.mobile.sync.util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements date filters for Android.
 */
public final class DateFilter extends FilterBase
{
	private DateFilterOption filterOption = DateFilterOption.FILTER_OPTION_ANY_DATE;

	/**
	 * These are read only for the exact-period option; a null value leaves that side of the range
	 * open.
	 */
	private Date startDate;
	private Date endDate;

	/**
	 * Setting AM_PM together with the 12-hour HOUR field yields 00:00:00.000 in the calendar's
	 * time zone.
	 */
	private static void startOfDay(GregorianCalendar now)
	{
		now.set(GregorianCalendar.AM_PM, GregorianCalendar.AM);
		now.set(GregorianCalendar.HOUR, 0);
		now.set(GregorianCalendar.MINUTE, 0);
		now.set(GregorianCalendar.SECOND, 0);
		now.set(GregorianCalendar.MILLISECOND, 0);
	}

	/**
	 * 11 PM plus 59:59.999 gives 23:59:59.999, the last millisecond of the day.
	 */
	private static void endOfDay(final GregorianCalendar now)
	{
		now.set(GregorianCalendar.AM_PM, GregorianCalendar.PM);
		now.set(GregorianCalendar.HOUR, 11);
		now.set(GregorianCalendar.MINUTE, 59);
		now.set(GregorianCalendar.SECOND, 59);
		now.set(GregorianCalendar.MILLISECOND, 999);
	}

	@Override
	public final void appendSummary(StringBuilder builder)
	{
		StringBuilder filterSelect = new StringBuilder();

		Date start = null;
		if (filterOption != DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD)
		{
			GregorianCalendar calendarDate = new GregorianCalendar();
			// Built from year, month and day only, so the time is today's midnight, which stays
			// the start for today and for options the switch does not match.
			GregorianCalendar now = new GregorianCalendar(calendarDate
					.get(GregorianCalendar.YEAR), calendarDate
					.get(GregorianCalendar.MONTH), calendarDate
					.get(GregorianCalendar.DAY_OF_MONTH));

			switch (filterOption)
			{
			case FILTER_OPTION_YESTERDAY:
				now.add(Calendar.DAY_OF_MONTH, -1);
				break;
			// On 15 March: minus one month gives 15 February, and setting the day to 1 gives 1
			// February at 00:00.
			case FILTER_OPTION_LAST_MONTH:
				now.add(Calendar.MONTH, -1);
				now.set(GregorianCalendar.DAY_OF_MONTH, 1);
				break;
			case FILTER_OPTION_LAST_WEEK:
				now.setTime(calendarDate.getTime());
				startOfDay(now);
				// Moves to the locale's first day of the current week; minus 7 days gives the
				// start of last week.
				now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
				now.add(GregorianCalendar.DAY_OF_MONTH, -7);
				break;
			case FILTER_OPTION_THIS_MONTH:
				now.set(GregorianCalendar.DAY_OF_MONTH, 1);
				break;
			case FILTER_OPTION_THIS_WEEK:
				now.setTime(calendarDate.getTime());
				startOfDay(now);
				now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
				break;
			}
			start = now.getTime();
		}
		else
		{
			start = startDate;
		}

		Date end = null;
		if (filterOption != DateFilterOption.FILTER_OPTION_EXACT_TIME_PERIOD)
		{
			GregorianCalendar calendarDate = new GregorianCalendar();
			GregorianCalendar now = new GregorianCalendar(calendarDate
					.get(GregorianCalendar.YEAR), calendarDate
					.get(GregorianCalendar.MONTH), calendarDate
					.get(GregorianCalendar.DAY_OF_MONTH));

			// Whatever the case, endOfDay below then sets 23:59:59.999, so today, this week and
			// this month end tonight.
			switch (filterOption)
			{
			case FILTER_OPTION_YESTERDAY:
				now.add(Calendar.DAY_OF_MONTH, -1);
				break;
			// On 15 March: setting the day to 1 gives 1 March, and minus one day gives the last
			// day of February.
			case FILTER_OPTION_LAST_MONTH:
				now.set(GregorianCalendar.DAY_OF_MONTH, 1);
				now.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case FILTER_OPTION_LAST_WEEK:
				now.setTime(calendarDate.getTime());
				endOfDay(now);
				// The first day of this week minus one day is the last day of last week.
				now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
				now.add(GregorianCalendar.DAY_OF_MONTH, -1);
				break;
			}
			endOfDay(now);
			end = now.getTime();
		}
		else
		{
			end = endDate;
		}

		Logger.debug("contentDateFilter", "\nFilter option "
				+ filterOption.name() + ", from:\n"
				+ (start != null ? start.toString() : "(null)") + "\nto:\n"
				+ (end != null ? end.toString() : "(null)"));

		filterSelect.append("((");

		if (start != null)
		{
			filterSelect.append("modifiedDate");
			filterSelect.append(" >= ");
			filterSelect.append(start.getTime());
		}
		else
		{
			// The literal 1 acts as true here, leaving the lower bound open.
			filterSelect.append("1");
		}

		filterSelect.append(" AND ");

		if (end != null)
		{
			filterSelect.append("modifiedDate");
			filterSelect.append(" <= ");
			filterSelect.append(end.getTime());
		}
		else
		{
			filterSelect.append("1");
		}

		filterSelect.append("))");
		builder.append(filterSelect.toString());
	}

	@Override
	public final boolean isEnabled()
	{
		return filterOption != DateFilterOption.FILTER_OPTION_ANY_DATE;
	}

	@Override
	public final void setEnabled(boolean isEnabled)
	{
		if (!isEnabled)
			filterOption = DateFilterOption.FILTER_OPTION_ANY_DATE;
	}

	@Override
	public final String getSummary(Context context)
	{
		// The label is resolved from the option's string resource id through the context.
		return context.getString(filterOption.labelResId);
	}
}
