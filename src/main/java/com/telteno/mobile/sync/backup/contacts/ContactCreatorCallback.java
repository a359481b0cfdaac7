/*
 * Receives a contact creation run's result: a count or error text.
 */
package com.telteno.mobile.sync.backup.contacts;

public interface ContactCreatorCallback
{

    public abstract void onContactsCreated(int i);

    public abstract void onCreateError(String s);
}
