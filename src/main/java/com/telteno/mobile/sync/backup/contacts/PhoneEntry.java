/*
 * Holds one phone number of a contact with its type labels in insertion order. equals, hashCode
 * and the MD5 checksum all use the number plus its labels, so equal entries share a hash and a
 * checksum.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class PhoneEntry
{
    private String number;
    private ArrayList types;

    public PhoneEntry()
    {
        number = "";
        types = new ArrayList();
    }

    public final String getNumber()
    {
        return number;
    }

    public final void setNumber(String s)
    {
        number = s;
    }

    public final ArrayList getTypes()
    {
        return types;
    }

    /**
     * Adds a label instead of setting one. ContactCreatorTask uses the last label in this list as
     * the stored type.
     */
    public final void setType(String s)
    {
        types.add(s);
    }

    @Override
    public final boolean equals(Object obj)
    {
        PhoneEntry phoneentry = (PhoneEntry)obj;
        return phoneentry.number.equals(number) && phoneentry.types.equals(types);
    }

    private String concatenateFields()
    {
        // Number followed by each label, with no separator: "123" with ["CELL", "WORK"] gives
        // "123CELLWORK".
        String s = number;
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
