package com.telteno.mobile.sync.backup.contacts;

/**
 * The device's contacts could not be read.
 */
public final class ContactReadException extends Exception
{
    public ContactReadException(String message)
    {
        super(message);
    }
}
