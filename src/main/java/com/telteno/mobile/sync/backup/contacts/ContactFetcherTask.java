/*
 * Reads every non-deleted raw contact from the Android contacts provider on a background thread
 * and turns its name, email, phone, postal address and organization rows into ContactRecord
 * objects. The provider returns one row per data item, ordered by raw contact ID, so fetchContacts
 * walks the cursor and starts a new record whenever the ID changes, storing the finished one
 * either as an object or as its computeChecksum value, depending on keepObjects. Progress counts
 * go out through publishProgress and onProgressUpdate passes them to the listener. When the
 * background work ends, onPostExecute gives the listener either the collected lists or the stored
 * ContactReadException, unless cancellation was requested.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask used to get contact data from Android contacts DB.
 */
public final class ContactFetcherTask extends CancelableBackupTask {

    /**
     * Tag passed to every Logger call made by this task.
     */
    private static final String LOG = "ContactFetcherTask";

    /**
     * Finished ContactRecord objects, allocated only when keepObjects is true and null otherwise.
     */
    private final List contacts;
    /**
     * computeChecksum results, one per finished record, allocated only when keepObjects is false;
     * exactly one of the two lists exists, and count() reads whichever one does.
     */
    private final List names;
    /**
     * Written onto every record as its account ID; the query itself has no account condition, so
     * rows from all accounts are read and all get this same value.
     */
    private final String accountName;
    /**
     * Fixed at construction because it also decides which of the two lists is allocated; switching
     * it later would make the list calls hit null.
     */
    private final boolean keepObjects;

    /**
     * May be null; each callback checks it before use, so the task can also run without anyone
     * listening.
     */
    private final ContactFetchListener listener;
    /**
     * Set only by the column-access failure inside the fetch loop on the background thread, then
     * read in onPostExecute; a non-null value turns the final callback into onFetchFailed.
     */
    private ContactReadException fetchError = null;

    /**
     * The listener may be null, and the accountName is stored as given without a null check.
     */
    public ContactFetcherTask(String accountName, boolean keepObjects, ContactFetchListener listener) {
        super();
        this.accountName = accountName;
        this.keepObjects = keepObjects;
        
        this.listener = listener;
        
        // Allocates only the list that matches the chosen result form, so the listener later
        // receives one list and one null.
        if (keepObjects) {
            contacts = new ArrayList();
            names = null;
        } else {
            contacts = null;
            names = new ArrayList();
        }
    }

    /**
     * Runs on the worker thread; the arguments are ignored and the result is always null, since
     * fetchContacts returns Void.
     */
    @Override
    protected final Object doInBackground(final Object[] unused) {
        return fetchContacts();
    }

    @Override
    protected final void onPostExecute(Object v) {
        // The argument v is always null here; the results travel through the fields, not through
        // the return value.
        super.onPostExecute(v);
        // cancelRequested comes from CancelableBackupTask; when it is set the listener hears
        // nothing at all, not even the error.
        if (!cancelRequested && listener != null) {
            if (fetchError == null) {
                // One of these two arguments is always null, matching the keepObjects choice made
                // in the constructor.
                listener.onContactsFetched(contacts, names);
            } else {
                listener.onFetchFailed(fetchError);
            }
        }
    }

    @Override
    protected final void onProgressUpdate(final Object[] progress) {
        super.onProgressUpdate(progress);
        // The cast is valid because fetchContacts only ever publishes boxed int counts, one value
        // per call.
        if (!this.isCancelled() && listener != null) {
            listener.onProgress(((Integer) progress[0]).intValue());
        }
    }
    
    /**
     * Access the primary contact DB table and query all available non-deleted contacts.
     * All data for every contact is read from the DB, then parsed into the local DB record objects.
     */
    private Void fetchContacts() {
        Logger.debug(LOG, "Contact local DB fetch started");

        // Reports zero before the query runs, so the listener sees the start even if the provider
        // query takes a while.
        publishProgress(0);

        // The meaning of each DATA column depends on the row's mimetype: DATA1 is the formatted
        // name, email address, phone number or company; DATA2 is the given name or the type code;
        // DATA3 the family name or custom label; DATA4 street or job title; DATA7 to DATA10 city,
        // region, post code and country.
        final String[] projection = new String[] {
            RawContacts._ID, RawContacts.Entity.MIMETYPE, RawContacts.Entity.DATA1,
            RawContacts.Entity.DATA2, RawContacts.Entity.DATA3, RawContacts.Entity.DATA4,
            RawContacts.Entity.DATA7, RawContacts.Entity.DATA8, RawContacts.Entity.DATA9,
            RawContacts.Entity.DATA10 };

        // Drops rows flagged as deleted and keeps only the five data kinds that the branches below
        // handle, so the provider does the filtering instead of the loop.
        final String selection = "deleted<>1 AND mimetype IN ('vnd.android.cursor.item/name','vnd.android.cursor.item/email_v2','vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/postal-address_v2','vnd.android.cursor.item/organization')";

        Cursor cursor = null;
        ContactRecord object = null;
        try {
            // Minus one marks that no record has been started yet, so the first row's ID differs
            // from it and opens the first record.
            long lastId = -1;
            // Sorting by raw contact ID keeps all rows of one contact next to each other; the
            // ID-change test below depends on this, and without the order one contact could be
            // split into several records.
            cursor = SyncApplication.getAppContext().getContentResolver().query(ContactsContract.RawContactsEntity.CONTENT_URI, projection, selection, null, RawContacts._ID + " ASC");

            // A null cursor or one with no rows skips the loop; the listener then gets empty lists
            // rather than null, and the only progress value sent is the initial zero.
            if (cursor != null && cursor.moveToFirst()) {
                Logger.debug(LOG, String.format("Local Contact DB query executed, found %d rows of data.", cursor.getCount()));
                while (true) {
                    try {
                        // Checked once per row, so cancelling stops the loop at the next row; the
                        // record still being built at that moment was never added and is dropped.
                        if (isCancelled() || cursor.isClosed() || cursor.isAfterLast()) {
                            // cancelled, or all rows have been read
                            break;
                        }

                        // An exception thrown while reading the ID reaches the outer catch, which
                        // stops the whole fetch.
                        final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(RawContacts._ID));

                        // Trace with row IDs 5, 5, 7: row one opens record 5, row two adds to it,
                        // row three stores record 5 and opens record 7, and record 7 is stored by
                        // the end-of-cursor check further down.
                        if (lastId != contactId) {
                            // this is the next contact's item reached
                            if (object != null) {
                                // save the previous one first, if exists
                                if (keepObjects) {
                                    // In object mode the whole record is kept; in the other mode
                                    // only its checksum is, so the record object can be dropped.
                                    contacts.add(object);
                                } else {
                                    names.add(object.computeChecksum());
                                }
                            }

                            // A fresh record for every ID change; the data rows that follow add
                            // their entries to it until the ID changes again.
                            object = new ContactRecord();
                            object.setContactId(contactId);
                            object.setAccountId(accountName);
                            
                            lastId = contactId;
                        }

                        final String contactItemType = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.MIMETYPE));
                        // A contact with several name rows keeps the display name of the last row
                        // that has one, while every row with a given or family name adds its own
                        // name entry.
                        if ("vnd.android.cursor.item/name".equals(contactItemType)) {
                            // formatted name item (composite of first + last names)
                            try {
                                String formatted_name = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA1));
                                if (formatted_name != null) {
                                    // A null formatted name leaves any earlier display name in
                                    // place.
                                    object.setDisplayName(formatted_name);
                                }
                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Formatted name column (%s) access failed: %s", RawContacts.Entity.DATA1, ex.getMessage()));
                            }

                            // add first name to the item
                            NameEntry nameEntry = null;
                            // The name entry is created lazily, only once a non-empty given or
                            // family name turns up.
                            try {
                                String gName = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA2));
                                if (gName != null && gName.length() > 0) {
                                    nameEntry = new NameEntry();
                                    nameEntry.setGivenName(gName);
                                }

                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Given name column (%s) access failed: %s", RawContacts.Entity.DATA2, ex.getMessage()));
                            }

                            // add last name (family name) to the item
                            try {
                                String fName = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA3));
                                if (fName != null && fName.length() > 0) {
                                    // If the given name was empty, the entry is created here for
                                    // the family name alone.
                                    if (nameEntry == null) {
                                        nameEntry = new NameEntry();
                                    }
                                    nameEntry.setFamilyName(fName);
                                }

                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Family name column (%s) access failed: %s", RawContacts.Entity.DATA3, ex.getMessage()));
                            }

                            // OK to put in the local DB object, if not malformed
                            if (nameEntry != null) {
                                object.addNameEntry(nameEntry);
                            }

                        } else if ("vnd.android.cursor.item/email_v2".equals(contactItemType)) {
                            // email addresses
                            EmailEntry emailEntry = new EmailEntry();
                            // Tracks whether the address was usable; an empty or missing address
                            // drops the whole email row, including its type.
                            boolean hasAddress = false;

                            // add email address string to the item
                            try {
                                String emailAddress = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA1));
                                if (emailAddress != null && emailAddress.length() > 0) {
                                    emailEntry.setAddress(emailAddress);
                                    hasAddress = true;
                                } else {
                                    Logger.warn(LOG, "email is null or empty");
                                }

                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Email column (%s) access failed: %s", RawContacts.Entity.DATA1, ex.getMessage()));
                            }

                            if (hasAddress) {
                                // add item (type) to the address
                                try {
                                    // The provider's numeric type code is turned into the text
                                    // form kept in the entry; the custom case reads its own label
                                    // from DATA3.
                                    switch (cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA2))) {
                                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                                        // explicit typing requested
                                        String et = null;
                                        try {
                                            et = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA3));
                                        } catch (IllegalStateException ex) {
                                            Logger.debug(LOG, String.format("Email Label column (%s) access failed: %s", RawContacts.Entity.DATA3, ex.getMessage()));
                                        }
                                        // A null or empty custom label leaves the email type unset
                                        // instead of falling back to another value.
                                        if (et != null && et.length() > 0) {
                                            emailEntry.setType(et);
                                        }
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                        emailEntry.setType("HOME");
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                        emailEntry.setType("MOBILE");
                                        break;
                                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                        emailEntry.setType("WORK");
                                        break;
                                    // Catches TYPE_OTHER and any type code without its own case.
                                    default:
                                        emailEntry.setType("OTHER");
                                        break;
                                    }

                                } catch (IllegalStateException ex) {
                                    // A failed type read still keeps the email entry, just without
                                    // a type.
                                    Logger.debug(LOG, String.format("Email Type column (%s) access failed: %s", RawContacts.Entity.DATA2, ex.getMessage()));
                                }

                                // OK to put in the local DB object, if not malformed
                                object.addEmailEntry(emailEntry);
                            }

                        } else if ("vnd.android.cursor.item/phone_v2".equals(contactItemType)) {
                            // phone numbers
                            PhoneEntry phoneEntry = new PhoneEntry();
                            // As with email, a row without a usable number is dropped entirely,
                            // type included.
                            boolean hasNumber = false;

                            // add phone number to the item
                            try {
                                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA1));
                                if (phoneNumber != null && phoneNumber.length() > 0) {
                                    phoneEntry.setNumber(phoneNumber);
                                    hasNumber = true;
                                } else {
                                    Logger.warn(LOG, "phone number is null or empty");
                                }

                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Phone number column (%s) access failed: %s", RawContacts.Entity.DATA1, ex.getMessage()));
                            }

                            if (hasNumber) {
                                // add item type to the number
                                try {
                                    // The numeric type code maps to a fixed text name; the custom
                                    // case uses the label from DATA3 instead.
                                    switch (cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA2))) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: {
                                        String label;
                                        try {
                                            // Unlike email, a null or empty custom label is still
                                            // passed to setType as it stands.
                                            label = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA3));
                                        } catch (IllegalStateException ex) {
                                            Logger.debug(LOG, String.format("Phone Label column (%s) access failed: %s", RawContacts.Entity.DATA3, ex.getMessage()));
                                            // A failed label read stores an empty string as the
                                            // type.
                                            label = "";
                                        }
                                        phoneEntry.setType(label);
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                        phoneEntry.setType("ASSISTANT");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                        phoneEntry.setType("CALLBACK");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                        phoneEntry.setType("CAR");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                        phoneEntry.setType("COMPANY MAIN");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                        phoneEntry.setType("FAX HOME");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                        phoneEntry.setType("FAX WORK");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                        phoneEntry.setType("HOME");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                        phoneEntry.setType("ISDN");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                        phoneEntry.setType("MAIN");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                        phoneEntry.setType("MMS");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                        // The phone mobile type is stored as CELL, while the email
                                        // mobile type above is stored as MOBILE.
                                        phoneEntry.setType("CELL");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                        phoneEntry.setType("OTHER FAX");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                        phoneEntry.setType("PAGER");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                        phoneEntry.setType("RADIO");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                        phoneEntry.setType("TELEX");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                        phoneEntry.setType("TTY TDD");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                        phoneEntry.setType("WORK");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                        phoneEntry.setType("WORK MOBILE");
                                        break;
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                        phoneEntry.setType("WORK PAGER");
                                        break;
                                    default:
                                        // Catches TYPE_OTHER and any type code without its own
                                        // case.
                                        phoneEntry.setType("OTHER");
                                        break;
                                    }

                                } catch (IllegalStateException ex) {
                                    // A failed type read still keeps the phone entry, just without
                                    // a type.
                                    Logger.debug(LOG, String.format("Phone Type column (%s) access failed: %s", RawContacts.Entity.DATA2, ex.getMessage()));
                                }

                                // OK to put in the local DB object, if not malformed
                                object.addPhoneEntry(phoneEntry);
                            }

                        } else if ("vnd.android.cursor.item/postal-address_v2".equals(contactItemType)) {
                            // postal addresses
                            PostalAddressEntry addressEntry = null;

                            // add the country to the item
                            try {
                                // Each address field creates the entry lazily, so an entry exists
                                // only once some field is non-empty, and an all-empty row adds
                                // nothing unless the type step below creates one.
                                String c = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA10));
                                if (c != null && c.length() > 0) {
                                    addressEntry = new PostalAddressEntry();
                                    addressEntry.setCountry(c);
                                }
                            } catch (IllegalArgumentException ex) {
                                // These address reads catch IllegalArgumentException, the
                                // exception getColumnIndexOrThrow raises for an unknown column,
                                // rather than IllegalStateException like the other kinds.
                                Logger.debug(LOG, String.format("Country column (%s) access failed: %s", RawContacts.Entity.DATA10, ex.getMessage()));
                            }

                            // add the region (state) to the item
                            try {
                                // Region follows country; each later field reuses the entry that
                                // an earlier one created.
                                String r = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA8));
                                if (r != null && r.length() > 0) {
                                    if (addressEntry == null) {
                                        addressEntry = new PostalAddressEntry();
                                    }
                                    addressEntry.setRegion(r);
                                }
                            } catch (IllegalArgumentException ex) {
                                Logger.debug(LOG, String.format("Region column (%s) access failed: %s", RawContacts.Entity.DATA8, ex.getMessage()));
                            }

                            // add the city to the item
                            try {
                                String c = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA7));
                                if (c != null && c.length() > 0) {
                                    if (addressEntry == null) {
                                        addressEntry = new PostalAddressEntry();
                                    }
                                    addressEntry.setCity(c);
                                }
                            } catch (IllegalArgumentException ex) {
                                Logger.debug(LOG, String.format("Locality (City) column (%s) access failed: %s", RawContacts.Entity.DATA7, ex.getMessage()));
                            }

                            // add the street to the item
                            try {
                                String s = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA4));
                                if (s != null && s.length() > 0) {
                                    if (addressEntry == null) {
                                        addressEntry = new PostalAddressEntry();
                                    }
                                    addressEntry.setStreet(s);
                                }
                            } catch (IllegalArgumentException ex) {
                                Logger.debug(LOG, String.format("Street column (%s) access failed: %s", RawContacts.Entity.DATA4, ex.getMessage()));
                            }

                            // add the post code to the item
                            try {
                                String pc = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA9));
                                if (pc != null && pc.length() > 0) {
                                    if (addressEntry == null) {
                                        addressEntry = new PostalAddressEntry();
                                    }
                                    addressEntry.setPostCode(pc);
                                }
                            } catch (IllegalArgumentException ex) {
                                Logger.debug(LOG, String.format("Post code column (%s) access failed: %s", RawContacts.Entity.DATA9, ex.getMessage()));
                            }

                            // add the type to the item
                            try {
                                String t = null;
                                // The type is settled last because the default case only labels an
                                // entry that already exists from the fields above.
                                switch (cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA2))) {
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                                    // explicit typing requested
                                    try {
                                        // A custom label that is null or empty leaves t without a
                                        // usable value, so the type stays unset.
                                        t = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA3));
                                    } catch (IllegalArgumentException exx) {
                                        Logger.debug(LOG, String.format("Address Type Label column (%s) access failed: %s", RawContacts.Entity.DATA3, exx.getMessage()));
                                        t = null;
                                    }
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                                    t = "HOME";
                                    break;
                                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                                    t = "WORK";
                                    break;
                                // Unknown or other codes give OTHER only when a field already
                                // created the entry, so a row with no fields and a plain type
                                // makes no entry.
                                default:
                                    if (addressEntry != null) {
                                        t = "OTHER";
                                    }
                                    break;
                                }

                                // Trace: a HOME row with every field empty has no entry yet, so
                                // one is created here holding only the type HOME and is still
                                // added to the record.
                                if (t != null && t.length() > 0) {
                                    if (addressEntry == null) {
                                        addressEntry = new PostalAddressEntry();
                                    }
                                    addressEntry.setType(t);
                                }

                            } catch (IllegalArgumentException ex) {
                                Logger.debug(LOG, String.format("Address Type column (%s) access failed: %s", RawContacts.Entity.DATA2, ex.getMessage()));
                            }

                            // OK to put in the local DB object, if not malformed
                            if (addressEntry != null) {
                                object.addAddressEntry(addressEntry);
                            }

                        } else if ("vnd.android.cursor.item/organization".equals(contactItemType)) {
                            // organizations
                            OrganizationEntry organizationEntry = null;

                            // add the company name to the item
                            try {
                                // The entry exists only if the company name or the title is
                                // non-empty.
                                String c = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA1));
                                if (c != null && c.length() > 0) {
                                    organizationEntry = new OrganizationEntry();
                                    organizationEntry.setName(c);
                                }
                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Organization Company column (%s) access failed: %s", RawContacts.Entity.DATA1, ex.getMessage()));
                            }

                            // add the title to the item
                            try {
                                // A title alone is enough to create the organization entry.
                                String t = cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.Entity.DATA4));
                                if (t != null && t.length() > 0) {
                                    if (organizationEntry == null) {
                                        organizationEntry = new OrganizationEntry();
                                    }
                                    organizationEntry.setTitle(t);
                                }
                            } catch (IllegalStateException ex) {
                                Logger.debug(LOG, String.format("Organization Title column (%s) access failed: %s", RawContacts.Entity.DATA4, ex.getMessage()));
                            }

                            // OK to put in the local DB object, if not malformed
                            if (organizationEntry != null) {
                                // The entry goes to setOrganization instead of being appended like
                                // the other kinds, so the record holds it through that setter.
                                object.setOrganization(organizationEntry);
                            }

                        } // other types are silently ignored

                        // count() is the number of finished records, not rows, so a call is made
                        // for every row while that number is a multiple of ten. Trace: all rows of
                        // the first contact publish 0, and once 10 records are stored every row
                        // publishes 10 until the eleventh is stored.
                        if (count() % 10 == 0) {
                            publishProgress(count());
                            Logger.debug(LOG, String.format("Local contact data parsing progress %d", count()));
                        }

                        // moveToNext is the left operand so it runs on every pass; it is the
                        // loop's only advance. When it returns false the current record is stored
                        // here, and the isAfterLast check then ends the loop.
                        if (!cursor.moveToNext() && object != null) {
                            // last row read, save the final object
                            if (keepObjects) {
                                contacts.add(object);
                            } else {
                                names.add(object.computeChecksum());
                            }
                        }

                    } catch (IllegalStateException ex) {
                        // column access violation, will be an invalid state of the cursor
                        // this should not happen. indicate declining to work further, because the backup
                        // will be incomplete with undefined results...
                        final String errorMessage = String.format(
                                "Column (%s) access failed: %s, cannot read contacts.",
                                RawContacts._ID, ex.getMessage());

                        // The loop stops at the first such failure; records already collected stay
                        // in the lists, but onPostExecute then reports only this error.
                        fetchError = new ContactReadException(errorMessage);
                        Logger.debug(LOG, errorMessage);
                        break;
                    }
                }

                // The final value equals the number of stored records, so the listener sees the
                // total even when it is not a multiple of ten.
                publishProgress(count());
            } else {
                // The empty case is only logged; fetchError stays null, so the listener is told
                // the fetch succeeded with no contacts.
                Logger.debug(LOG, "Empty cursor from contact database query.");
            }

        } finally {
            // Runs on every way out of the try, including an exception thrown out of the loop, so
            // the provider cursor is always released.
            if (cursor != null) {
                // leaking this will not be good
                cursor.close();
            }
        }

        // Nothing is returned; the results are left in the list fields and fetchError for
        // onPostExecute.
        return null;
    }
    
    /**
     * Counts finished records in whichever list exists; the record still being built is not
     * included until it is stored.
     */
    private int count() {
        return keepObjects ? contacts.size() : names.size();
    }
}
