package com.telteno.mobile.sync;

/**
 * Content categories to filter by.
 */
public enum FilterCategory
{
	/**
	 * FILTER_OPTION_OTHER reaches the default branch of CategoryFilter.selectCategory.
	 */
	FILTER_OPTION_IMAGES, FILTER_OPTION_VIDEOS, FILTER_OPTION_AUDIOS, FILTER_OPTION_DOCUMENTS, FILTER_OPTION_OTHER
}
