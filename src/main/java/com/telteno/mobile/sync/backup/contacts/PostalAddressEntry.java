/*
 * Holds one postal address of a contact: five text parts plus type labels in insertion order.
 * equals compares every part and the label list, while hashCode and getChecksum both use one
 * concatenation of the same data, so equal entries share a hash and a checksum.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.sync.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;

public final class PostalAddressEntry
{

    private String country;
    private String region;
    private String postcode;
    private String city;
    private String street;
    /**
     * Labels in the order they were added. ContactCreatorTask takes the last one as the stored
     * type, and both equals and the concatenation depend on this order.
     */
    private final ArrayList typed = new ArrayList();

    public PostalAddressEntry()
    {
        // All parts start empty, so ContactCreatorTask writes none of them for an unset address
        // until a setter supplies a non-empty value.
        country = "";
        region = "";
        postcode = "";
        city = "";
        street = "";
    }

    public final String getStreet()
    {
        return street;
    }

    public final void setStreet(String s)
    {
        street = s;
    }

    public final String getRegion()
    {
        return region;
    }

    public final void setRegion(String s)
    {
        region = s;
    }

    public final String getPostcode()
    {
        return postcode;
    }

    public final void setPostCode(String s)
    {
        postcode = s;
    }

    public final String getCity()
    {
        return city;
    }

    public final void setCity(String s)
    {
        city = s;
    }

    public final String getCountry()
    {
        return country;
    }

    public final void setCountry(String s)
    {
        country = s;
    }

    public final ArrayList getTypes()
    {
        return typed;
    }

    public final void setType(String s)
    {
        typed.add(s);
    }

    @Override
    public final boolean equals(Object obj)
    {
        PostalAddressEntry postaladdressentry = (PostalAddressEntry)obj;
        // The concatenation order (street, region, postcode, city, country) differs from the order
        // compared here, but both cover the same fields, so hash consistency holds.
        return postaladdressentry.street.equals(street) && postaladdressentry.region.equals(region) && postaladdressentry.postcode.equals(postcode) && postaladdressentry.city.equals(city) && postaladdressentry.country.equals(country) && postaladdressentry.typed.equals(typed);
    }

    private String concatenateFields()
    {
        // No separators are used: street "S", region "R", postcode "P", city "C", country "N" and
        // type "HOME" give "SRPCNHOME".
        String s = (new StringBuilder(String.valueOf(street))).append(region).append(postcode).append(city).append(country).toString();
        for(Iterator iterator = typed.iterator(); iterator.hasNext();)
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
