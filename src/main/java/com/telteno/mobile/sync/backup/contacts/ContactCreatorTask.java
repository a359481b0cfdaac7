/*
 * Writes a list of ContactRecord objects into the device address book as new contacts.
 * createContacts, run from doInBackground, first turns every record into its own list of
 * ContentProviderOperation inserts: one raw contact row, then name, phone, email, organization and
 * postal address data rows that point back to it. Only after all records are converted does it
 * apply those lists, one batch per contact. It returns null on success or an error text, and
 * onPostExecute passes either the created count or that text to the callback, unless the task was
 * cancelled.
 */
package com.telteno.mobile.sync.backup.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.telteno.mobile.sync.backup.CancelableBackupTask;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ContactCreatorTask extends CancelableBackupTask
{
    private final Context context;
    private final ContactCreatorCallback callback;
    /**
     * A private copy made in the constructor, so later changes to the caller's list do not affect
     * this run.
     */
    private final ArrayList records;
    /**
     * Holds one operation list per record, in record order; nothing is written to the provider
     * until every record has been converted.
     */
    private final ArrayList operationBatches = new ArrayList();
    /**
     * Written on the background thread and read in onPostExecute; it stays 0 unless every batch
     * was applied without an exception.
     */
    private volatile int createdCount;

    /**
     * The returned object is the result of createContacts, a String that is null on success.
     */
    @Override
    protected final Object doInBackground(Object[] aparams)
    {
        return createContacts();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        String s = (String)obj;

        // Both the task's own cancelled state and the inherited cancel flag suppress the callback,
        // so a cancelled run reports neither success nor error.
        if(!isCancelled() && !cancelRequested)
        {
            if(s == null)
            {
                callback.onContactsCreated(createdCount);
            } else
            {
                Logger.error("ContactCreatorTask", (new StringBuilder("creation failed: ")).append(s).toString());
                callback.onCreateError(s);
            }
        } else
        {
            Logger.error("ContactCreatorTask", "onPostExecute called when request was cancelled");
        }
    }

    /**
     * Copies the list, so an empty list gives a run that writes nothing and reports 0 created.
     */
    public ContactCreatorTask(Context context1, ContactCreatorCallback contactcreatorcallback, List list)
    {
        context = context1;
        callback = contactcreatorcallback;
        records = new ArrayList(list);
    }

    /**
     * Turns each record into the inserts for one new contact, then applies them. Returns null on
     * success, or a message built from the exception if applying a batch fails. Any batches
     * applied before the failing one stay in the address book.
     */
    private String createContacts()
    {
        String s = null;

        try
        {
            // Counts converted records. It is copied to createdCount only after all batches
            // succeed, so a failed run never reports a partial count.
            int created = 0;
            Iterator iterator = records.iterator();

            do
            {
                if(!iterator.hasNext())
                {
                    break;
                }

                ContactRecord contactrecord = (ContactRecord)iterator.next();

                ArrayList operations = new ArrayList();
                // This insert must stay first in the list: every data row below uses
                // withValueBackReference(..., 0), which takes its raw_contact_id from the result
                // of operation 0 in the same batch. With null account type and name, the raw
                // contact is not tied to any account.
                operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null).withValue("account_name", null).build());

                Builder builder;
                // Structured name row: data1 holds the display name, data2 the given name and
                // data3 the family name. Empty or null parts are left out rather than written as
                // empty strings.
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name");
                String s2 = contactrecord.getDisplayName();

                //Add display name
                if(s2 != null && s2.length() > 0)
                    builder.withValue("data1", s2);

                //Add name info
                NameEntry nameentry = contactrecord.getNameEntry();
                // Prefixes, middle names and suffixes of the NameEntry are not written here; only
                // given and family name are.
                if(nameentry != null)
                {
                    String s3 = nameentry.getGivenName();
                    if(s3 != null && s3.length() > 0)
                        builder.withValue("data2", s3);
                    String s4 = nameentry.getFamilyName();
                    if(s4 != null && s4.length() > 0)
                        builder.withValue("data3", s4);
                }

                // Added even when no name value was set, so every contact gets a name row that
                // carries only its mimetype.
                operations.add(builder.build());

                //Add phone info
                Iterator iterator2 = contactrecord.getPhoneEntries().iterator();
                do
                {
                    if(!iterator2.hasNext())
                    {
                        break;
                    }

                    PhoneEntry phoneentry = (PhoneEntry)iterator2.next();

                    // Cancellation only ends this record's phone loop. The email, organization and
                    // address loops check again, and the record's operations are still queued.
                    if(isCancelled())
                    {
                        break;
                    }

                    // Phone row: data1 holds the number as given, with no check for empty values.
                    Builder builder2 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2");

                    String phoneNo = phoneentry.getNumber();
                    builder2.withValue("data1", phoneNo);

                    ArrayList arraylist3 = phoneentry.getTypes();
                    // Each withValue on data2 replaces the earlier value, so with several labels
                    // the last one decides. For example, types ["HOME", "CELL"] end with data2 =
                    // 2.
                    for(Iterator iterator3 = arraylist3.iterator(); iterator3.hasNext();)
                    {
                        String s5 = (String)iterator3.next();
                        if(s5.equals("HOME"))
                        {
                            builder2.withValue("data2", Integer.valueOf(1));
                        }
                        else if(s5.equals("CELL"))
                        {
                            builder2.withValue("data2", Integer.valueOf(2));
                        }
                        else if(s5.equals("WORK"))
                        {
                            builder2.withValue("data2", Integer.valueOf(3));
                        }
                        else if(s5.equals("FAX WORK"))
                        {
                            builder2.withValue("data2", Integer.valueOf(4));
                        }
                        else if(s5.equals("FAX HOME"))
                        {
                            builder2.withValue("data2", Integer.valueOf(5));
                        }
                        else if(s5.equals("PAGER"))
                        {
                            builder2.withValue("data2", Integer.valueOf(6));
                        }
                        else if(s5.equals("OTHER"))
                        {
                            builder2.withValue("data2", Integer.valueOf(7));
                        }
                        else if(s5.equals("CALLBACK"))
                        {
                            builder2.withValue("data2", Integer.valueOf(8));
                        }
                        else if(s5.equals("CAR"))
                        {
                            builder2.withValue("data2", Integer.valueOf(9));
                        }
                        else if(s5.equals("COMPANY MAIN"))
                        {
                            builder2.withValue("data2", Integer.valueOf(10));
                        }
                        else if(s5.equals("ISDN"))
                        {
                            builder2.withValue("data2", Integer.valueOf(11));
                        }
                        else if(s5.equals("MAIN"))
                        {
                            builder2.withValue("data2", Integer.valueOf(12));
                        }
                        else if(s5.equals("OTHER FAX"))
                        {
                            builder2.withValue("data2", Integer.valueOf(13));
                        }
                        else if(s5.equals("RADIO"))
                        {
                            builder2.withValue("data2", Integer.valueOf(14));
                        }
                        else if(s5.equals("TELEX"))
                        {
                            builder2.withValue("data2", Integer.valueOf(15));
                        }
                        else if(s5.equals("TTY TDD"))
                        {
                            builder2.withValue("data2", Integer.valueOf(16));
                        }
                        else if(s5.equals("WORK MOBILE"))
                        {
                            builder2.withValue("data2", Integer.valueOf(17));
                        }
                        else if(s5.equals("WORK PAGER"))
                        {
                            builder2.withValue("data2", Integer.valueOf(18));
                        }
                        else if(s5.equals("ASSISTANT"))
                        {
                            builder2.withValue("data2", Integer.valueOf(19));
                        }
                        else if(s5.equals("MMS"))
                        {
                            builder2.withValue("data2", Integer.valueOf(20));
                        }
                        else
                        {
                            // An unknown label is stored as type 0 with its text kept in data3.
                            // For example, "SATELLITE" gives data2 = 0 and data3 = "SATELLITE".
                            builder2.withValue("data2", Integer.valueOf(0));
                            builder2.withValue("data3", s5);
                        }
                    }

                    operations.add(builder2.build());
                } while (true);

                //Add email info
                Iterator iterator4 = contactrecord.getEmailEntries().iterator();
                do
                {
                    EmailEntry emailentry;
                    if(!iterator4.hasNext())
                        break;
                    emailentry = (EmailEntry)iterator4.next();
                    if(isCancelled())
                    {
                        break;
                    }
                    // Email row: data1 holds the address. The type codes differ from the phone
                    // ones: WORK is 2 here, while WORK is 3 for phones.
                    android.content.ContentProviderOperation.Builder builder3 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/email_v2");

                    String s9 = emailentry.getAddress();
                    builder3.withValue("data1", s9);
                    ArrayList arraylist4 = emailentry.getTypes();
                    for(Iterator iterator5 = arraylist4.iterator(); iterator5.hasNext();)
                    {
                        String s8 = (String)iterator5.next();
                        // As with phones, the last label in the list sets data2, and an
                        // unrecognised label is kept in data3 with type 0.
                        if(s8.equals("HOME"))
                        {
                            builder3.withValue("data2", Integer.valueOf(1));
                        } else
                        if(s8.equals("MOBILE"))
                        {
                            builder3.withValue("data2", Integer.valueOf(4));
                        } else
                        if(s8.equals("OTHER"))
                        {
                            builder3.withValue("data2", Integer.valueOf(3));
                        } else
                        if(s8.equals("WORK"))
                        {
                            builder3.withValue("data2", Integer.valueOf(2));
                        } else
                        {
                            builder3.withValue("data2", Integer.valueOf(0));
                            builder3.withValue("data3", s8);
                        }
                    }

                    operations.add(builder3.build());
                } while(true);

                //Add organization info
                Iterator iterator6 = contactrecord.getOrganizationEntries().iterator();
                do
                {
                    OrganizationEntry organizationentry;
                    if(!iterator6.hasNext())
                    {
                        break;
                    }
                    organizationentry = (OrganizationEntry)iterator6.next();
                    if(isCancelled())
                    {
                        break;
                    }
                    String s10 = organizationentry.getName();
                    String s12 = organizationentry.getTitle();
                    // The entry defaults are empty strings, not null, so this test passes for a
                    // default OrganizationEntry. That gives a row with only the mimetype, because
                    // the length checks below skip both values.
                    if(s10 != null || s12 != null)
                    {
                        // Organization row: data1 holds the company name and data4 the job title.
                        android.content.ContentProviderOperation.Builder builder4 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/organization");
                        if(s10 != null && s10.length() > 0)
                        {
                            builder4.withValue("data1", s10);
                        }
                        if(s12 != null && s12.length() > 0)
                        {
                            builder4.withValue("data4", s12);
                        }
                        operations.add(builder4.build());
                    }
                } while(true);

                //Add address info
                Iterator iterator7 = contactrecord.getAddressEntries().iterator();
                do
                {
                    PostalAddressEntry postaladdressentry;
                    if(!iterator7.hasNext())
                    {
                        break;
                    }
                    postaladdressentry = (PostalAddressEntry)iterator7.next();
                    if(isCancelled())
                    {
                        break;
                    }
                    // Postal row: street goes in data4, city in data7, region in data8, postcode
                    // in data9 and country in data10. Each is written only if it is non-empty.
                    android.content.ContentProviderOperation.Builder builder5 = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");

                    String s13 = postaladdressentry.getStreet();
                    if(s13 != null && s13.length() > 0)
                    {
                        builder5.withValue("data4", s13);
                    }
                    String s14 = postaladdressentry.getCity();
                    if(s14 != null && s14.length() > 0)
                    {
                        builder5.withValue("data7", s14);
                    }
                    String s15 = postaladdressentry.getRegion();
                    if(s15 != null && s15.length() > 0)
                    {
                        builder5.withValue("data8", s15);
                    }
                    String s16 = postaladdressentry.getCountry();
                    if(s16 != null && s16.length() > 0)
                    {
                        builder5.withValue("data10", s16);
                    }
                    String s17 = postaladdressentry.getPostcode();
                    if(s17 != null && s17.length() > 0)
                    {
                        builder5.withValue("data9", s17);
                    }
                    // HOME, WORK and OTHER map to fixed codes, and any other label becomes type 0
                    // with its text in data3. When there are several labels, the last one wins.
                    ArrayList arraylist11 = postaladdressentry.getTypes();
                    for(Iterator iterator10 = arraylist11.iterator(); iterator10.hasNext();)
                    {
                        String s18 = (String)iterator10.next();
                        if(s18.equals("HOME"))
                        {
                            builder5.withValue("data2", Integer.valueOf(1));
                        } else
                        if(s18.equals("OTHER"))
                        {
                            builder5.withValue("data2", Integer.valueOf(3));
                        } else
                        if(s18.equals("WORK"))
                        {
                            builder5.withValue("data2", Integer.valueOf(2));
                        } else
                        {
                            builder5.withValue("data2", Integer.valueOf(0));
                            builder5.withValue("data3", s18);
                        }
                    }

                    operations.add(builder5.build());
                } while(true);

                // Each record gets its own operation list, and that list always holds at least the
                // raw contact insert.
                if(operations.isEmpty())
                    operations = null;
                if(operations != null)
                {
                    operationBatches.add(operations);
                    created++;
                }
            } while(true);

            // If the task was cancelled during conversion, nothing is written and createdCount
            // stays 0.
            if(!isCancelled())
            {
                //Batch add operations to AddressBook
                ContentResolver contentresolver = context.getContentResolver();
                ArrayList arraylist1 = operationBatches;
                for(Iterator batchIterator = arraylist1.iterator(); batchIterator.hasNext();)
                {
                    ArrayList arraylist2 = (ArrayList)batchIterator.next();
                    // One applyBatch per contact keeps back-reference index 0 pointing at that
                    // contact's own raw contact insert. Each batch is applied on its own, so a
                    // failing batch does not undo earlier ones.
                    contentresolver.applyBatch("com.android.contacts", arraylist2);
                }

                createdCount = created;
            }
            s = null;
        }
        catch(RemoteException remoteexception)
        {
            // Both provider exceptions produce the same prefixed message, which is logged and
            // returned as the error text.
            s = (new StringBuilder("Could not add a contact: ")).append(remoteexception.getMessage()).toString();
            Logger.warning("ContactCreatorTask", s);
        }
        catch(OperationApplicationException operationapplicationexception)
        {
            s = (new StringBuilder("Could not add a contact: ")).append(operationapplicationexception.getMessage()).toString();
            Logger.warning("ContactCreatorTask", s);
        }

        return s;
    }
}
