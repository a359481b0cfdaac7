/*
 * Holds a contact's structured name: given and family name plus lists of prefixes, middle names
 * and suffixes. equals compares all five parts, and hashCode and getChecksum both use one
 * concatenation of the same parts, so equal entries share a hash and a checksum.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class NameEntry
{

    private String givenName;
    private String familyName;
    private final ArrayList prefixes;
    private final ArrayList middleNames;
    private final ArrayList suffixes;

    public NameEntry()
    {
        // Names start as empty strings and the lists start empty, so a fresh entry equals any
        // other fresh entry.
        givenName = "";
        familyName = "";
        prefixes = new ArrayList();
        middleNames = new ArrayList();
        suffixes = new ArrayList();
    }

    public final String getGivenName()
    {
        return givenName;
    }

    public final void setGivenName(String s)
    {
        givenName = s;
    }

    public final String getFamilyName()
    {
        return familyName;
    }

    public final void setFamilyName(String s)
    {
        familyName = s;
    }

    public final ArrayList getPrefixes()
    {
        return prefixes;
    }

    public final void addPrefix(String s)
    {
        prefixes.add(s);
    }

    public final ArrayList getMiddleNames()
    {
        return middleNames;
    }

    public final void addMiddleName(String s)
    {
        middleNames.add(s);
    }

    public final ArrayList getSuffixes()
    {
        return suffixes;
    }

    public final void addSuffix(String s)
    {
        suffixes.add(s);
    }

    @Override
    public final boolean equals(Object obj)
    {
        NameEntry nameentry = (NameEntry)obj;
        // List comparison depends on order, so the same middle names added in a different order
        // make two entries unequal.
        return nameentry.familyName.equals(familyName) && nameentry.givenName.equals(givenName) && nameentry.prefixes.equals(prefixes) && nameentry.middleNames.equals(middleNames) && nameentry.suffixes.equals(suffixes);
    }

    private String concatenateFields()
    {
        // Order is family, given, prefixes, middle names, suffixes, with no separators. For
        // example, family "B", given "A" and prefix "P" give "BAP". Different splits can give the
        // same string, which only matters for the hash and the checksum.
        String s = (new StringBuilder(String.valueOf(familyName))).append(givenName).toString();
        for(Iterator iterator = prefixes.iterator(); iterator.hasNext();)
            s = s + (String)iterator.next();

        for(Iterator iterator1 = middleNames.iterator(); iterator1.hasNext();)
            s = s + (String)iterator1.next();

        for(Iterator iterator2 = suffixes.iterator(); iterator2.hasNext();)
            s = s + (String)iterator2.next();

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
