package com.telteno.mobile.sync.backup.contacts;

/**
 * Phase of a restore fetch: local contacts first, then the remote journal.
 */
public enum FetchState
{
    NOT_STARTED,
    FETCH_LOCAL,
    FETCH_REMOTE,
    DONE,
    ERROR
}
