package com.telteno.mobile.sync.backup.sms;

/**
 * Phase of a restore fetch: local inbox and sent messages first, then the remote journal.
 */
public enum FetchState
{
    NOT_STARTED,
    FETCH_LOCAL_INBOX,
    FETCH_LOCAL_SENT,
    FETCH_REMOTE,
    DONE,
    ERROR
}
