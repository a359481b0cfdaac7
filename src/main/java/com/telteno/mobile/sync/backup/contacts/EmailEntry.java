/*
 * Holds one email address of a contact together with its type labels in insertion order. Equality,
 * hashCode and the MD5 checksum all use the same address-plus-labels data, so equal entries always
 * share a hash and a checksum.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class EmailEntry
{
    private String address;
    private ArrayList types;

    public EmailEntry()
    {
        address = "";
        types = new ArrayList();
    }

    public final String getAddress()
    {
        return address;
    }

    public final void setAddress(String s)
    {
        address = s;
    }

    public final ArrayList getTypes()
    {
        return types;
    }

    /**
     * Appends rather than replaces, so repeated calls build a list of labels and duplicates are
     * kept.
     */
    public final void setType(String s)
    {
        types.add(s);
    }

    @Override
    public final boolean equals(Object obj)
    {
        EmailEntry emailentry = (EmailEntry)obj;
        return emailentry.address.equals(address) && emailentry.types.equals(types);
    }

    /**
     * Joins with no separator: address "a@b" with types ["HOME"] gives "a@bHOME". Label order
     * changes the result.
     */
    private String concatenateFields()
    {
        String s = address;
        for(Iterator iterator = types.iterator(); iterator.hasNext();)
            s = s + (String)iterator.next();

        return s;
    }

    @Override
    public final int hashCode()
    {
        return concatenateFields().hashCode();
    }

    public final String getChecksum()
    {
        return HashUtil.getStringMd5(concatenateFields());
    }
}
