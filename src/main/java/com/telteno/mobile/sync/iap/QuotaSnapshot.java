package com.telteno.mobile.sync.iap;

import java.util.Date;

/**
 * The total quota and its update date as they stood when a purchase went to verification.
 */
public final class QuotaSnapshot
{

	private final long totalQuota;
	private final Date updateDate;

	public QuotaSnapshot(long totalQuota, Date updateDate)
	{
		this.totalQuota = totalQuota;
		this.updateDate = updateDate;
	}

	public final long getTotalQuota()
	{
		return totalQuota;
	}

	public final Date getUpdateDate()
	{
		return updateDate;
	}

}
