/*
 * Enumerates the date ranges a DateFilter can apply, each paired with the string resource id of
 * its display label.
 */
package com.telteno.mobile.sync;

public enum DateFilterOption
{
	/**
	 * ANY_DATE is DateFilter's default and marks it disabled; EXACT_TIME_PERIOD makes it use
	 * explicit start and end dates.
	 */
	FILTER_OPTION_ANY_DATE(R.string.FILTERS_ANY_DATE_TITLE_ANDROID), FILTER_OPTION_TODAY(
			R.string.FILTERS_TODAY_TITLE), FILTER_OPTION_YESTERDAY(
			R.string.FILTERS_YESTERDAY_TITLE), FILTER_OPTION_THIS_WEEK(
			R.string.FILTERS_THIS_WEEK_TITLE_ANDROID), FILTER_OPTION_LAST_WEEK(
			R.string.FILTERS_LAST_WEEK_TITLE_ANDROID), FILTER_OPTION_THIS_MONTH(
			R.string.FILTERS_THIS_MONTH_TITLE_ANDROID), FILTER_OPTION_LAST_MONTH(
			R.string.FILTERS_LAST_MONTH_TITLE_ANDROID), FILTER_OPTION_EXACT_TIME_PERIOD(
			R.string.FILTERS_EXACT_TIME_PERIOD_TITLE_ANDROID);

	/**
	 * Read by DateFilter.getSummary, which shows the label.
	 */
	final int labelResId;

	private DateFilterOption(int labelResId)
	{
		this.labelResId = labelResId;
	}
}
