/*
 * Combines five per-category filters into one filter. selectCategory turns single categories on,
 * appendSummary joins the enabled children's clauses with OR inside parentheses, and getSummary
 * joins their labels with commas. The whole filter counts as enabled when any child is, and
 * setEnabled applies to all five children at once.
 */
package com.telteno.mobile.sync;

import android.content.Context;

import com.telteno.mobile.sync.database.FilterBase;
import com.telteno.mobile.sync.database.Summarizable;

/**
 * Filter for the selected content categories.
 */
public final class CategoryFilter extends FilterBase
{
	private final MusicFilter audioFilter = new MusicFilter();
	private final DocumentFilter documentFilter = new DocumentFilter();
	private final PhotoImageFilter imageFilter = new PhotoImageFilter();
	private final VideoContentFilter videoFilter = new VideoContentFilter();
	private final UnknownContentTypeFilter otherFilter = new UnknownContentTypeFilter();

	/**
	 * This order fixes the order of clauses and labels in both summaries.
	 */
	private final Summarizable[] filters = new Summarizable[] { audioFilter,
			documentFilter, imageFilter, videoFilter, otherFilter };

	/**
	 * Only turns a child on; clearing needs setEnabled(false). A null argument makes the enum
	 * switch throw NullPointerException.
	 */
	public final void selectCategory(final FilterCategory selectedOption)
	{
		switch (selectedOption)
		{
		case FILTER_OPTION_AUDIOS:
			audioFilter.setEnabled(true);
			break;
		case FILTER_OPTION_IMAGES:
			imageFilter.setEnabled(true);
			break;
		case FILTER_OPTION_VIDEOS:
			videoFilter.setEnabled(true);
			break;
		case FILTER_OPTION_DOCUMENTS:
			documentFilter.setEnabled(true);
			break;
		// FILTER_OPTION_OTHER, or any category not matched above, enables the other filter.
		default:
			otherFilter.setEnabled(true);
			break;
		}
	}

	@Override
	public final void appendSummary(StringBuilder builder)
	{
		builder.append("(");

		boolean hasPreviousItem = false;

		for (int i = 0; i < filters.length; ++i)
		{
			if (filters[i].isEnabled())
			{
				if (hasPreviousItem)
				{
					builder.append(" OR ");
				}
				filters[i].appendSummary(builder);
				hasPreviousItem = true;
			}
		}
		builder.append(")");
	}

	@Override
	public final boolean isEnabled()
	{
		for (int i = 0; i < filters.length; ++i)
		{
			if (filters[i].isEnabled())
				return true;
		}
		return false;
	}

	@Override
	public final void setEnabled(boolean isEnabled)
	{
		for (int i = 0; i < filters.length; ++i)
		{
			filters[i].setEnabled(isEnabled);
		}
	}

	@Override
	public final String getSummary(Context context)
	{
		// Returns an empty string when no child is enabled; audio and video enabled give "audio
		// label, video label".
		String res = "";
		boolean isFirst = true;
		for (Summarizable filter: filters)
		{
			if (filter.isEnabled())
			{
				if (!isFirst)
					res += ", " + filter.getSummary(context);
				else
					res = filter.getSummary(context);
				isFirst = false;
			}
		}
		return res;
	}
}
