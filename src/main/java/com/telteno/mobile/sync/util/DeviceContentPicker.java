/*
 * Opens the system content picker once and returns its result as this activity's own result.
 * onCreate restores whether the picker was already launched, and onStart launches it only if it
 * was not. onActivityResult passes the returned Intent back to the caller. First it tries to keep
 * read permission on the picked URI. If that throws SecurityException, it adds a resolved file
 * path under EXTRA_PATH.
 */
package com.telteno.mobile.sync.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telteno.mobile.sync.DialogActivity;

/**
 * DeviceContentPicker picks device / device provider specific content.
 */
public class DeviceContentPicker extends DialogActivity
{

    /**
     * This extra is added to the result Intent only when permission persistence failed and a
     * non-empty path was resolved.
     */
    public static final String EXTRA_PATH = DeviceContentPicker.class
            .getSimpleName() + ".path";

    private static final String TAG = DeviceContentPicker.class.getSimpleName();

    /**
     * This request code ties the picker's result to this activity, and onActivityResult hands any
     * other code to the superclass.
     */
    private static final int REQ_PICK_CONTENT_URI = 0xDEED;

    private static final String STATE_PICKER_STARTED = TAG + ".pickerStarted";

    private boolean mPickerStarted;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The flag is restored from saved state, so recreating the activity, as on rotation, does
        // not open a second picker.
        mPickerStarted = null != savedInstanceState
                && savedInstanceState.getBoolean( STATE_PICKER_STARTED );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        outState.putBoolean( STATE_PICKER_STARTED, mPickerStarted );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        if ( mPickerStarted )
        {
            return;
        }
        mPickerStarted = true;

        // The picker asks for openable, local-only content of any MIME type.
        Intent intent = new Intent( Intent.ACTION_GET_CONTENT )
                .addCategory( Intent.CATEGORY_OPENABLE )
                .putExtra( Intent.EXTRA_LOCAL_ONLY, true ).setType( "*/*" );

        startActivityForResult( intent, REQ_PICK_CONTENT_URI );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode,
            Intent data )
    {
        if ( REQ_PICK_CONTENT_URI == requestCode )
        {
            if ( Activity.RESULT_OK == resultCode )
            {
                // An OK result without an Intent is reported as canceled.
                if ( null == data )
                {
                    setResult( Activity.RESULT_CANCELED );
                    finish();
                }
                else
                {
                    boolean uriReadExcept = false;
                    Uri contentUri = null;
                    try
                    {
                        contentUri = data.getData();
                        if ( null != contentUri )
                        {
                            // The mask keeps only the read-grant bit from the returned flags, so a
                            // result that granted no read access requests mode 0. A
                            // SecurityException here is caught and leads to the path fallback
                            // below.
                            getContentResolver().takePersistableUriPermission(
                                    contentUri,
                                    data.getFlags()
                                            & Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        }
                    }
                    catch ( SecurityException e )
                    {
                        uriReadExcept = true;
                        Logger.debug( TAG, "Read persmission take failed: "
                                + e.getMessage() );
                    }

                    // Fall back to a file path when the permission could not be persisted
                    if ( uriReadExcept && null != contentUri )
                    {
                        Logger.debug( TAG, "Trying to get actual file path for: "
                                + contentUri.toString() );
                        // The resolved path is attached only when it is non-empty, so the caller
                        // always gets the URI in the data and sometimes a path as well.
                        String av = UriPathResolver.getPath( getApplicationContext(),
                                contentUri );
                        Logger.debug( TAG, "path: " + av );
                        if ( !StringUtils.isEmpty( av ) )
                        {
                            data.putExtra( EXTRA_PATH, av );
                        }
                    }
                }
            }

            // The picker's result code and Intent are passed through as they are, so a cancel
            // reaches the caller unchanged.
            setResult( resultCode, data );
            finish();
        }
        else
        {
            super.onActivityResult( requestCode, resultCode, data );
        }
    }

}
