/*
 * Holds a contact's organization name and job title. equals, hashCode and the MD5 checksum all use
 * these two fields.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.util.HashUtil;

public final class OrganizationEntry
{

    private String name;
    private String title;

    public OrganizationEntry()
    {
        // Empty defaults mean an unset organization is non-null. ContactCreatorTask's null test
        // therefore passes for it.
        name = "";
        title = "";
    }

    public final String getName()
    {
        return name;
    }

    public final void setName(String s)
    {
        name = s;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String s)
    {
        title = s;
    }

    @Override
    public final boolean equals(Object obj)
    {
        OrganizationEntry organizationentry = (OrganizationEntry)obj;

        return organizationentry.name.equals(name) && organizationentry.title.equals(title);
    }

    private String concatenateFields()
    {
        // Name then title, with no separator: "Co" and "Lead" give "CoLead".
        return (new StringBuilder(String.valueOf(name))).append(title).toString();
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
