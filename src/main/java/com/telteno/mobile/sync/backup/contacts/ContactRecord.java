/*
 * Holds one contact's ids, key, display name, note and lists of name, phone, email, address and
 * organization entries. equals and hashCode cover only the display name, note and entry lists, so
 * records with different ids or keys but the same content are equal. ContactBackupDBManager stores
 * hashCode as a row checksum and compares it to detect changed contacts. computeChecksum is
 * separate: it builds an MD5 over the entries' own checksums.
 */
package com.telteno.mobile.sync.backup.contacts;

import com.telteno.mobile.backend.request.HexEncoder;
import com.telteno.mobile.sync.util.HashUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Structural representation of a contact.
 */
public final class ContactRecord
{
  private String accountId;
  private long contactId;
  private String fsioKey;
  /**
   * The getters return these lists themselves, not copies, so a caller that adds to one changes
   * the record and its hashCode.
   */
  private final ArrayList nameEntries = new ArrayList();
  private final ArrayList phoneEntries = new ArrayList();
  /**
   * Starts as an empty string, and note starts as an empty NameEntry, so a fresh record can be
   * compared and hashed. A null note makes hashCode and computeChecksum throw.
   */
  private String displayName = "";
  private NameEntry note = new NameEntry();
  private final ArrayList emailEntries = new ArrayList();
  private final ArrayList addressEntries = new ArrayList();
  private final ArrayList organizationEntries = new ArrayList();
  
  public final void setAccountId(String accountId)
  {
    this.accountId = accountId;
  }
  
  public final String getAccountId()
  {
    return this.accountId;
  }
  
  /**
   * Compares the stored account id with the given one through HexEncoder.isEqual.
   */
  public final boolean matchesAccount(String account)
  {
    return HexEncoder.isEqual(this.accountId, account);
  }
  
  public final long getContactId()
  {
    return this.contactId;
  }
  
  public final void setContactId(long contactId)
  {
    this.contactId = contactId;
  }
  
  public final String getFsioKey()
  {
    return this.fsioKey;
  }
  
  public final void setFsioKey(String fsioKey)
  {
    this.fsioKey = fsioKey;
  }
  
  public final ArrayList getNameEntries()
  {
    return this.nameEntries;
  }
  
  public final void addNameEntry(NameEntry naem)
  {
    this.nameEntries.add(naem);
  }

  /**
   * The first structured name, or null when the contact has none.
   */
  public final NameEntry getNameEntry()
  {
    return this.nameEntries.isEmpty() ? null : (NameEntry)this.nameEntries.get(0);
  }
  
  public final String getDisplayName()
  {
    return this.displayName;
  }
  
  public final void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }
  
  public final NameEntry getNote()
  {
    return this.note;
  }
  
  public final void setNote(NameEntry note)
  {
    this.note = note;
  }
  
  public final ArrayList getEmailEntries()
  {
    return this.emailEntries;
  }
  
  public final void addEmailEntry(EmailEntry emai)
  {
    this.emailEntries.add(emai);
  }
  
  public final ArrayList getPhoneEntries()
  {
    return this.phoneEntries;
  }
  
  public final void addPhoneEntry(PhoneEntry phon)
  {
    this.phoneEntries.add(phon);
  }
  
  public final ArrayList getAddressEntries()
  {
    return this.addressEntries;
  }
  
  public final void addAddressEntry(PostalAddressEntry addres)
  {
    this.addressEntries.add(addres);
  }

  public final ArrayList getOrganizationEntries()
  {
    return this.organizationEntries;
  }

  /**
   * Adds one organization of the contact; a contact read from the device gets one per
   * organization row.
   */
  public final void setOrganization(OrganizationEntry organization)
  {
    this.organizationEntries.add(organization);
  }
  
  @Override
  public final boolean equals(Object object)
  {
    // The argument must be a non-null ContactRecord; any other value throws from the cast or the
    // field access instead of returning false.
    ContactRecord record = (ContactRecord)object;
    return (record.displayName.equals(displayName)
            && record.nameEntries.equals(nameEntries)
            && record.note.equals(note)
            && record.emailEntries.equals(emailEntries)
            && record.phoneEntries.equals(phoneEntries)
            && record.addressEntries.equals(addressEntries)
            && record.organizationEntries.equals(organizationEntries));
  }

  @Override
  public final int hashCode()
  {
    // This is string concatenation, not addition: each part's hash is appended in decimal and the
    // whole string is hashed. Example: name "Ann", note hash h and all lists empty (an empty List
    // hashes to 1) gives ("Ann1" + h + "1111").hashCode().
    return (displayName
      + nameEntries.hashCode()
      + note.hashCode()
      + emailEntries.hashCode()
      + phoneEntries.hashCode()
      + addressEntries.hashCode()
      + organizationEntries.hashCode()).hashCode();
  }
    
  /**
   * MD5 over display name and note, then name, phone, email, address and organization entries in
   * that order; changing the order or any entry's checksum changes the result.
   */
  public final String computeChecksum()
  {
    String checksumString = displayName + note.getChecksum();
    // One raw iterator serves all five loops; each cast must match its list's entry type or it
    // throws ClassCastException.
    Iterator i;
    
    for(i = nameEntries.iterator(); i.hasNext(); )
    {
        checksumString += ((NameEntry)i.next()).getChecksum();
    }
    for(i = phoneEntries.iterator(); i.hasNext(); )
    {
        checksumString += ((PhoneEntry)i.next()).getChecksum();
    }
    for(i = emailEntries.iterator(); i.hasNext(); )
    {
        checksumString += ((EmailEntry)i.next()).getChecksum();
    }
    for(i = addressEntries.iterator(); i.hasNext(); )
    {
        checksumString += ((PostalAddressEntry)i.next()).getChecksum();
    }
    for(i = organizationEntries.iterator(); i.hasNext(); )
    {
        checksumString += ((OrganizationEntry)i.next()).getChecksum();
    }
    return HashUtil.getStringMd5(checksumString);
  }
}
