/*
 * Holds one SMS with its folder, body, address and time, plus sync bookkeeping (FSIO key, local
 * id, owner). It supplies the two fingerprints the backup code compares: hashCode and computeHash.
 */
package com.telteno.mobile.sync.backup.sms;

import com.telteno.mobile.backend.request.HexEncoder;
import com.telteno.mobile.sync.util.HashUtil;

import java.io.Serializable;

public final class SmsEntry implements Serializable
{
	private String fsioKey;
	private final String body;
	private final String address;
	private final long timestamp;
	private final MailFolder source;

	private boolean trashed;
	private String hash;

	private long smsId;
	private String ownerId;

	public SmsEntry(final MailFolder source, final String key, final String Addr, final long receivedTimestamp)
	{
		this.source = source;

		// A null body or address becomes an empty string, so hashCode, computeHash and equals can
		// use them without null checks.
		body = key != null ? key : "";
		address = Addr != null ? Addr : "";
		timestamp = receivedTimestamp;
	}

	public final String getBody()
	{
		return body;
	}

	public final String getAddress()
	{
		return address;
	}

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final MailFolder getSource()
	{
		return source;
	}

	public final void setOwnerId(final String accountId)
	{
		ownerId = accountId;
	}

	public final String getOwnerId()
	{
		return ownerId;
	}

	public final boolean belongsTo(final String accountId)
	{
		// ownerId must have been set first. SmsJournalTask calls this with its tag to keep only
		// that owner's messages.
		return ownerId.equals(accountId);
	}

	public final long getSmsId()
	{
		return smsId;
	}

	public final void setSmsId(final long smsId)
	{
		this.smsId = smsId;
	}

	public final String getFsioKey()
	{
		return fsioKey;
	}

	public final void setFsioKey(final String key)
	{
		fsioKey = key;
	}

	// Checks whether the given key is a message path
	public static boolean isMessagePath(final String key)
	{
		return key != null && key.startsWith("/me/messages/");
	}

	public final void setTrashed(boolean trashed)
	{
		this.trashed = trashed;
	}

	public final String getHash()
	{
		return hash;
	}

	@Override
	public final boolean equals(final Object o)
	{
		SmsEntry another = (SmsEntry) o;
		return another.timestamp == timestamp && HexEncoder.isEqual(fsioKey, another.fsioKey) && another.source.equals(source)
		        && another.body.equals(body) && another.address.equals(address);
	}

	@Override
	public final int hashCode()
	{
		// Depends only on body and address, and SmsDbManager stores it as sms_checksum. Two
		// messages with the same text from the same address therefore share it.
		return (body + address).hashCode();
	}

	public final String computeHash()
	{
		// Unlike hashCode, this also covers the source folder. SmsRestoreJournalTask compares it
		// against the local hash collection.
		return HashUtil.getStringMd5(source + body + address);
	}
}
