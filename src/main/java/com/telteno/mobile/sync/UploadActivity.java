/*
 * Hands files to the app's file transfer, starting from either a share intent or the select-file
 * action. Shared streams are resolved to file paths and uploaded at once. When no access token is
 * stored, they are instead kept in a static pending list while the startup screen opens. The
 * select-file action shows a type menu, and the static picker methods start pickers for a result.
 * onActivityResult either uploads the returned uri or stores an error message for onResume to
 * show.
 */
package com.telteno.mobile.sync;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.telteno.mobile.sync.util.DeviceContentPicker;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.UriPathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadActivity extends FragmentActivity {

    public static final String SELECT_FILE_ACTION = UploadActivity.class.getName() + "_SELECT_FILE";
    public static final String UPLOAD_FOLDER_EXTRA = UploadActivity.class.getName() + "_UPLOAD_FOLDER_EXTRA";
    
	private static final String LOG_TAG = "UploadActivity";
	/**
	 * Static, so it outlives this activity and is shared by every instance. It holds the original
	 * share uris, not resolved ones, and is read and emptied through getPendingFiles and
	 * clearPendingFiles.
	 */
	private static final ArrayList pendingFiles = new ArrayList();
    private String uploadFolder;

    /**
     * Set by onActivityResult and shown by onResume, which the platform calls after the result is
     * delivered.
     */
    private String errorMessage = null;

	static void openDeviceContentPicker(UploadActivity activity, int requestCode) {
		activity.startActivityForResult(new Intent(activity, DeviceContentPicker.class), requestCode);
	}

	static void openPicker(UploadActivity activity, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);

		MediaType fileType;
		if ("audio/*".equals(mimeType)) {
			fileType = MediaType.Audio;
		} else if ("image/*".equals(mimeType)) {
			fileType = MediaType.Image;
		} else if ("video/*".equals(mimeType)) {
			fileType = MediaType.Video;
		} else {
			if (!"file/*".equals(mimeType)) {
				throw new IllegalStateException("mime not supported: " + mimeType);
			}
			fileType = MediaType.File;
		}

		List<ResolveInfo> pickers = activity.getPackageManager().queryIntentActivities(intent, 0);
		if (pickers.size() > 0) {
			// The openable category and local-only extra are added only after the query, so the
			// count covers activities for the bare GET_CONTENT intent with the mime type.
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			// let the user choose when more than one picker is available
			if (pickers.size() > 1) {
				activity.startActivityForResult(Intent.createChooser(intent, ""), fileType.code);
			} else {
				activity.startActivityForResult(intent, fileType.code);
			}
		} 
		else {
			// With no matching activity, nothing is started; the warning's listener finishes this
			// activity.
			SyncDialog.showWarningDialog(activity, activity.getString(R.string.PRODUCT_NAME_LONG),
					activity.getString(R.string.ERROR_NO_SUITABLE_PICKER), new NoPickerDialogListener(activity));
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.debug(LOG_TAG, "onCreate");

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		if (intent.hasExtra(UPLOAD_FOLDER_EXTRA)) {
		    uploadFolder = intent.getStringExtra(UPLOAD_FOLDER_EXTRA);
		}

		// check if we actually come from sharing menu or clicking upload
		// button
		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

			// handle share
			Uri stream = null;
			// SEND_MULTIPLE carries a list of streams. When that list is missing or empty, the
			// single EXTRA_STREAM is wrapped in a new list, which may then hold one null that
			// leads to the unsupported-file error.
			List streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams == null || streams.isEmpty()) {
				streams = new ArrayList();
				stream = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				streams.add(stream);
			}

			for (Object streamObj : streams) {

				stream = (Uri) streamObj;
				if (stream != null) {
					// From API 19 the path resolver handles the uri. Older versions use
					// resolveContentUri, where any exception also counts as an unsupported file.
					if (android.os.Build.VERSION.SDK_INT >= 19) {

						String path = UriPathResolver.getPath(this.getApplicationContext(), stream);
						// A stream without a file path ends in the unsupported-file error below.
						stream = path != null ? Uri.parse(path) : null;
						Logger.debug(LOG_TAG, "Resolved file path: " + path);
					} 
					else {
						try {
							stream = this.resolveContentUri(stream);
						} 
						catch (Exception ex) {
							stream = null;
						}
					}

					if (stream != null) {

						String accessToken = SyncSettings.getOneIdToken(this);
						// An empty token means no login. All streams of the intent, in their
						// original unresolved form, are queued, the startup screen opens, and
						// break ends the loop.
						if (accessToken.length() == 0) {

							Logger.debug(LOG_TAG, "login needed");
							pendingFiles.addAll(streams);
							Intent startupIntent = new Intent(UploadActivity.this, StartupActivity.class);
							startActivity(startupIntent);
							this.finish();
							break;
						} 
						else {
							// uploadFile calls finish, but finish does not stop this loop, so
							// later streams of a multiple share are still handled; the error toast
							// behaves the same way.
							this.uploadFile(stream, true);
						}
					} 
					else {
						this.showUnsupportedFileError();
					}
				} 
				else {
					this.showUnsupportedFileError();
				}
			}

		} 
		else if (SELECT_FILE_ACTION.equals(action)) 
		{
			// start file selector dialog
			int sdk = Build.VERSION.SDK_INT;
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DIALOG_THEME));
			builder.setTitle(this.getString(R.string.SELECT_UPLOAD_FILE_TYPE_TITLE));
			CharSequence[] items;
			
			// setItems reports the chosen position, so this order of picture, audio, video, file
			// decides which index means which type.
			items = new CharSequence[] { this.getString(R.string.SELECT_UPLOAD_FILE_TYPE_PICTURE),this.getString(R.string.SELECT_UPLOAD_FILE_TYPE_AUDIO), this.getString(R.string.SELECT_UPLOAD_FILE_TYPE_VIDEO), this.getString(R.string.SELECT_UPLOAD_FILE_TYPE_FILE) };
	
			builder.setItems(items, new UploadTypeClickListener(this));
			builder.setOnCancelListener(new UploadCancelListener(this));
			// Show the alert popup dialog
			builder.create().show();

		}
	}

	private void showUnsupportedFileError() {
		Toast.makeText(UploadActivity.this, R.string.ERROR_UNSUPPORTED_FILE, Toast.LENGTH_SHORT).show();
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so an error from an earlier result is not shown again for this one.
        errorMessage = null;
        
		if (data != null) {
			Uri target = data.getData();

			// before API 19 the picked uri is resolved to a file uri here
			if (android.os.Build.VERSION.SDK_INT < 19) {

				Logger.debug(LOG_TAG, "Result " + resultCode + " data: " + target);

				if (target != null) {
					// Before API 19, a uri with a scheme other than content or file always
					// resolves to null. A content uri can too, and a null result is reported
					// through errorMessage on resume.
					target = this.resolveContentUri(target);
					if (target == null) {
                        errorMessage = this.getString(R.string.ERROR_UNABLE_TO_OPEN_FILE);
					} else {
						this.uploadFile(target, false);
					}
				} else {
					
					// for a shortcut install result, upload the data of the
					// first intent found in its extras
					if ("com.android.launcher.action.INSTALL_SHORTCUT".equalsIgnoreCase(data.getAction())) {

						Bundle extras = data.getExtras();

						// Only the first extra holding an Intent, in the bundle's iteration order,
						// is uploaded. If no extra holds one, nothing is uploaded and the activity
						// just finishes.
						for (String xtra : extras.keySet()) {
							Object obj = extras.get(xtra);
							if (obj instanceof Intent) {
								Intent innerIntent = (Intent) obj;
								uploadFile(innerIntent.getData(), false);
                                break;
							}
						}
					}

					this.finish();
				}

			} 
			else {
				// prefer the path returned by the device content picker
				if (target != null) {
					// The path extra replaces the returned uri only when the result had a uri and
					// the extra is non-empty. In that case a content uri with EXTRA_PATH set is
					// uploaded as the path parsed from that string.
					String uri = data.getStringExtra(DeviceContentPicker.EXTRA_PATH);

					if (!StringUtils.isEmpty(uri)) {
						target = Uri.parse(uri);
					}

				}

				// A uri with an empty or missing path is not uploaded, and the error message is
				// shown on resume instead.
				if (target != null && !StringUtils.isEmpty(target.getPath())) {
					Logger.debug(LOG_TAG, "Data: " + target);
					this.uploadFile(target, false);
				} 
				else {
                    errorMessage = this.getString(R.string.ERROR_UNABLE_TO_OPEN_FILE);
				}
			}

		} 
		else {
			this.finish();
		}
	}

	/**
	 * Resolves a content uri to a file uri through its _data column. A file
	 * uri is returned as is; in any other case null is returned.
	 */
	private Uri resolveContentUri(Uri contentUri) {

		Uri resolved = null;
		String scheme = contentUri.getScheme();

		Logger.debug(LOG_TAG, "Scheme: " + scheme);

		// handle content uri
		if (scheme.startsWith("content")) {

			// First try to resolve file path from content uri
			String[] projection = { MediaStore.MediaColumns.DATA };
			Cursor cursor = this.getContentResolver().query(contentUri, projection, null, null, null);

			// Null comes back from a null cursor, an empty cursor, a missing data column or a null
			// value in it. Each case except the null cursor is logged. The finally block closes
			// the cursor on every path.
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						if (Logger.isDebugEnabled()) {
							String[] colArray = cursor.getColumnNames();
							StringBuilder buff = new StringBuilder();

							buff.append("Cursor column names for ");
							buff.append(contentUri);

							for (String col : colArray) {
								buff.append(" ");
								buff.append(col);
								buff.append(":");
								buff.append(cursor.getString(cursor.getColumnIndex(col)));
							}
							buff.append(" <end of columns>");
							Logger.debug(LOG_TAG, buff.toString());
						}

						int dataIndex = cursor.getColumnIndex(projection[0]);

						// If index is -1 column is not found
						if (dataIndex == -1) {
							Logger.warn(LOG_TAG, projection[0] + " -column not found");
						} else {
							String filePath = cursor.getString(dataIndex);
							if (filePath == null) {
								Logger.warn(LOG_TAG, "filePath is null");
							} else {
								File file = new File(filePath);
								resolved = Uri.fromFile(file);
							}
						}

					} else {
						Logger.warn(LOG_TAG, "Cursor is empty.");
					}

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

		} else if (scheme.equals("file")) {
			resolved = contentUri;
		}

		return resolved;
	}

	private void uploadFile(Uri uri, boolean isShare) {

	    // Skip setting the correct upload folder if it was a share
	    String targetPath = null;
	    String uploadFolder = this.uploadFolder;
	    // Shares ignore the folder. For picker uploads, a valid folder loses a leading
	    // "/me/files", so "/me/files/Photos" becomes "/Photos". An invalid folder leaves
	    // targetPath null.
	    if (!isShare && SyncSettings.isValidUploadFolder(uploadFolder)) {
	        targetPath = uploadFolder.replaceFirst("^/me/files", "");
	    }
	    
		((SyncApplication) this.getApplication()).startFileTransfer(uri, targetPath);
		this.finish();
	}

	/**
	 * Returns the live static list itself, so a caller's changes affect what this activity queues.
	 */
	public static List getPendingFiles() {
		return pendingFiles;
	}

	public static void clearPendingFiles() {
		pendingFiles.clear();
	}

	@Override
	protected void onResume() {

		if (errorMessage != null) {

		    // The stored error appears as a warning titled with the product name, and ending it
		    // finishes the activity through UploadErrorDialogListener.
		    SyncDialog.showWarningDialog(this, this.getString(R.string.PRODUCT_NAME_LONG), errorMessage,
		            new UploadErrorDialogListener(this));
		}
		
		super.onResume();
	}
}
