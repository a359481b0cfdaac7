/*
 * Base class for content observers that track one backup category. It holds the category and
 * context, maps image, video and contact categories to the content URIs to watch, and keeps a
 * registered flag mirrored into SyncSettings by unregisterObserver. Subclasses use triggerBackup
 * to ask the application's backup controller to start, and isCategoryEnabled to check the
 * category's setting.
 */
package com.telteno.mobile.sync.backup;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Base observer for content changes of one backup category.
 */
public abstract class BackupObserver extends ContentObserver {

    protected final Context context;
    protected final ContentType category;
    /**
     * Only unregisterObserver writes this here; it sets false both locally and in SyncSettings
     * under the category code.
     */
    protected boolean registered = false;

    /**
     * Static and shared by every observer; filled once when the class loads, with no entry for
     * SMS.
     */
    protected static Map<ContentType, Uri> contentUris = new HashMap<ContentType, Uri>();

    static {
        contentUris.put(ContentType.MEDIA_IMAGE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        contentUris.put(ContentType.MEDIA_VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        contentUris.put(ContentType.CONTACTS, ContactsContract.Contacts.CONTENT_VCARD_URI);
    }

    /**
     * The public constructor passes a new Handler, so change callbacks run on the looper of the
     * thread that created the observer.
     */
    private BackupObserver(final ContentType category, final Context context, final Handler handler) {
        super(handler);
        this.context = context;
        this.category = category;
    }

    public BackupObserver(final ContentType category, final Context context) {
        this(category, context, new Handler());
    }

    @Override
    public void onChange(final boolean selfChange) {
    }

    @Override
    public void onChange(final boolean selfChange, final Uri uri) {
    }

    public void onContentChanged() {
    }

    public final void unregisterObserver() {
        context.getContentResolver().unregisterContentObserver(this);
        registered = false;
        SyncSettings.setObserverRegistered(category.getCode(), false);
    }

    public final boolean isRegistered() {
        return registered;
    }

    /**
     * Goes through the application-wide controller, so its checks (backup enabled, device name,
     * paused or running) decide what actually starts.
     */
    protected static void triggerBackup() {
        ((SyncApplication) SyncApplication.getAppContext()).getBackupController().startBackup(
                SyncApplication.getAppContext());
    }

    protected final boolean isCategoryEnabled() {
        return SyncSettings.isBackupEnabled(category);
    }

}
