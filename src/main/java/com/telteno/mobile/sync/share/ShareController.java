/*
 * Runs the share flow for selected items: showShareChooser offers four targets,
 * ShareDialogClickListener stores the choice in shareMethod and shareType and filters the
 * selection, then showPartialFailure may ask the user before startShare sends a ShareRequest with
 * this controller as listener. onRequestDone turns the returned share code into a link and hands
 * it to a mail app, a Facebook feed dialog, Twitter or the clipboard, then resets shareMethod to
 * NONE. shareMethod, shareType and items carry state between these steps, so the chooser must set
 * them before startShare runs, and only the latest shareRequest is acted on because each start
 * overwrites it.
 */
package com.telteno.mobile.sync.share;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.telteno.mobile.analytics.AnalyticsEvent;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.ContentType;
import com.telteno.mobile.backend.media.ShareRequest;
import com.telteno.mobile.sync.ErrorMessages;
import com.telteno.mobile.sync.ItemKind;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncProgressDialog;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements everything related to Share logic. 
 * Activity receives callback and does what ever it wants 
 */
public final class ShareController implements RequestListener {
	/**
	 * Error info of the last failed share request, used to build the error message.
	 */
	private BackendErrorInfo shareFailure;
	private ShareRequest shareRequest;
	private FsioSessionWrapper shareService;
	
	/**
	 * Target picked in the chooser; onRequestDone switches on it to pick the hand-off and sets it
	 * back to NONE after each result.
	 */
	ShareTarget shareMethod = ShareTarget.NONE;
	
	/**
	 * Share type key sent with the request, set by the chooser together with shareMethod.
	 */
	String shareType;
	/**
	 * Items of the current share: set by startShare, nulled when the user drops the share, and
	 * passed to analytics events.
	 */
	List items;

	/**
	 * Used for strings, dialogs, the application object and starting the share apps.
	 */
	final FragmentActivity activity;
	
	/**
	 * Its onShareFinished is called by the chooser listener after a valid choice.
	 */
	final ShareCallback listener;
	/**
	 * @param pActivity
	 * @param pCallback
	 */
	public ShareController(FragmentActivity pActivity, ShareCallback pCallback) {
		super();
		activity = pActivity;
		listener = pCallback; 
	}

	/**
	 * Launches dialog to choose share method.
	 */
	public final void showShareChooser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, R.style.DIALOG_THEME));
		
		// The order of these labels must match the indexes 0 to 3 that ShareDialogClickListener
		// maps to targets.
		String[] shareChoices = new String[] { 
				activity.getString(R.string.ACTION_SHARE_VIA_EMAIL_TITLE),
				activity.getString(R.string.ACTION_SHARE_VIA_FACEBOOK_TITLE),
				activity.getString(R.string.ACTION_SHARE_VIA_TWITTER_TITLE),
				activity.getString(R.string.ACTION_SHARE_VIA_LINK_TITLE_ANDROID)};
				
		alertDialogBuilder.setTitle(activity.getString(R.string.SHARE_WITH));
		alertDialogBuilder.setItems(shareChoices, new ShareDialogClickListener(this));
		alertDialogBuilder.create().show();
	} 
	

	/**
	 * Helper for showing error dialog for share dialogs.
	 * 
	 * @param pMessage
	 */
	private void showError(final String pMessage) {
		final String title = activity.getString(R.string.ERROR_SHARING_FAILED_TITLE);
		final String message = pMessage;
		SyncDialog.showLabeledDialog(title, activity, "Share.DIALOG", message);
	}
	
	/**
	 * Adds the non-folder files stored under the folder's full path in the primary database
	 * through the iterator's add, so they land at the cursor; subfolders are not added, so only
	 * one level is expanded. Each caller positions the cursor so the added files are visited next.
	 */
	static void expandItems(ContentMedia item, ListIterator it) {
		final SQLiteDatabase db = ((SyncApplication)SyncApplication
				.getAppContext()).getPrimaryDatabase();
				
		Set<ContentMedia> itemsInFolder = SyncDatabase
				.getFilesInFolder(item.getFullPath(), db);
		for (ContentMedia folderItem : itemsInFolder) {
			if (!folderItem.isFolder()) {
				it.add(folderItem);
			}
		}
	}


	/**
	 * Decides whether to share after filtering: builds one message from the DRM count and each
	 * blocked type with a nonzero count, each out of size. An empty message shares at once; no
	 * shareable items shows an information dialog and drops the share; otherwise the user is asked
	 * and only the positive button shares. Example: size 5, drmCount 1 and two blocked videos give
	 * shareableCount 2 and the two-button dialog.
	 */
	final void showPartialFailure(final List items, int size, int shareableCount, int drmCount,	Map typeCountMap) {

		Resources res = activity.getResources();
		String drmMsg = "";
		
		if (drmCount > 0) {
			drmMsg = res.getString(R.string.ERROR_DRM_FILES_NOT_SHAREABLE, drmCount, size);
		}
		
		
		Iterator it2 =  typeCountMap.entrySet().iterator();
		
		String message = drmMsg;
	
		while (it2.hasNext()) {
			Map.Entry entry = (Map.Entry) it2.next();
			int count = ((Integer)entry.getValue()).intValue();

			// Types seeded with zero in the map but never matched stay out of the message.
			if (count != 0) {
				switch((ContentType)entry.getKey()) {
					case MEDIA_VIDEO:
						message += "\n" + res.getString(R.string.ERROR_VIDEO_FILES_NOT_SHAREABLE, count, size);
						break;
					case MEDIA_AUDIO:
						message += "\n" + res.getString(R.string.ERROR_AUDIO_FILES_NOT_SHAREABLE, count, size);
						break;
					case MEDIA_IMAGE:
						message += "\n" + res.getString(R.string.ERROR_IMAGE_FILES_NOT_SHAREABLE, count, size);
						break;
					case FILE_DOCUMENT:
						message += "\n" + res.getString(R.string.ERROR_DOCUMENT_FILES_NOT_SHAREABLE, count, size);
						break;
					default:
						message += "\n" + res.getString(R.string.ERROR_OTHER_FILES_NOT_SHAREABLE, count, size);
						break;
						
				}
			}

		}
	 
		if (message.equals("")) {
			startShare(items);
		} else if (shareableCount == 0) { // All are unshareable
			final String title = res.getString(R.string.ERROR_TITLE_SHARING_FAILED_ANDROID);

			SyncDialog.showOptionalTitleDialog(activity, String.valueOf(System.currentTimeMillis()), 
												title, message, null);
				
			this.items = null;
		} else { // Some unshareable
			final String lDrmMessage = message;
			final String title = res.getString(R.string.ERROR_TITLE_SHARING_PARTIALLY_FAILED_ANDROID);
			final String fullMessage = lDrmMessage + "\n\n" + res.getString(R.string.ERROR_FILES_NOT_SHAREABLE_SHARE_OTHERS);
				
			final SyncDialog.SyncDialogListener listener = new SyncDialog.SyncDialogListener() {
				@Override
				public final void onDialogResult(final int pResult) {
					if (pResult == android.content.DialogInterface.BUTTON_POSITIVE) {
						// This is the filtered list passed in, not the field, because the final
						// parameter shadows it.
						startShare(items);
					} else {
						ShareController.this.items = null;
					}
				}
			};

			SyncDialog.showTwoButtonDialog(activity, 
										String.valueOf(System.currentTimeMillis()),
										title, fullMessage, 
										res.getString(R.string.ACTION_SHARE_TITLE), res.getString(R.string.CANCEL_ITEM_LABEL), 
										listener);

		}
	}



	/**
	 * Starts the actual server side call of share creation
	 * 
	 * @param pItems
	 */
	void startShare(List pItems) {
		// Stored first so onRequestDone can report these items to analytics and buildShareLink can
		// read them.
		items = pItems;
		List<String> shareItemPaths = new ArrayList<String>();
		for (ContentMedia media : (List<ContentMedia>) items) {
			shareItemPaths.add(media.getFullPath());
		}
		// Only full paths go to the server; shareType must already have been set by the chooser.
		shareRequest = new ShareRequest(shareItemPaths, shareType);
		shareService = ((SyncApplication) activity.getApplication())
				.getApiClient();
		final String message = activity.getString(R.string.CREATING_SHARE);

		// The persistent progress dialog stays up until onRequestDone dismisses it by the same
		// tag.
		SyncProgressDialog.showPersistent(activity,
				"Share.PROGRESS_DIALOG", message, null); 

		shareService.sendRequest(shareRequest, this);
	}

	/*
	 * Callback of share request
	 */
	@Override
	public final void onRequestDone(final BackendRequest pRequest) {
		// Dismissed before the request check, so the dialog closes whatever request finished.
		SyncProgressDialog.dismissByTag(activity,
				"Share.PROGRESS_DIALOG");

		// Any request other than the latest shareRequest is ignored apart from closing the dialog.
		if (pRequest.equals(shareRequest)) {
			// If share request
			if (shareRequest.isSuccessful()) {
				// share request success
				final String s = shareRequest.getShareCode();
				final String warning = shareRequest.getWarning();
				// The link is HOST_CP_SHARE, then CP_SHARE_LINK_POSTFIX, then the code. A
				// successful response without a code falls through to the failure handling below.
				if (s != null) {
					// Share code is present in response
					String shareLink = activity
							.getString(R.string.HOST_CP_SHARE)
							+ activity
									.getString(R.string.CP_SHARE_LINK_POSTFIX)
							+ s;

					Logger.debug("Share", "share code available, selection: "
							+ shareMethod.toString());

					switch (shareMethod) {
					case EMAIL:
						// Email share
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_EMAIL_START, items);
						
						
						try {
							// A VIEW intent on a bare mailto: URI lets a mail app open a draft
							// with the subject and text extras; if no app handles it, the catch
							// shows the warning dialog.
							Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							Uri data = Uri.parse("mailto:"); 

							String sharingText = activity.getString(R.string.SHARE_EXTRA_TEXT)
											+ "\n\n" + shareLink;
							String extraText = activity.getString(R.string.SHARE_EXTRA_TEXT_POSTFIX);
							String productHomePage = activity.getString(R.string.PRODUCT_HOME_PAGE);

							// The postfix is a format string whose placeholder receives the
							// product home page, and it is added only when non-empty.
							if (extraText != null && (extraText.length() > 0)) {
								sharingText += "\n\n" + String.format(extraText, productHomePage);
							}
							
							String subject = activity.getString(R.string.PRODUCT_NAME);
							
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
							sendIntent.setData(data);

							activity.startActivity(sendIntent);
						} catch (ActivityNotFoundException ate) {
							Logger.error(
									"Share",
									"unable to start EM activity, exception: "
											+ ate);
							SyncDialog
									.showWarningDialog(
											activity,
											activity.getString(R.string.PRODUCT_NAME_LONG),
											activity.getString(R.string.ERROR_SHARING_FAILED_TITLE),
											null);
						}

						break;

					case FACEBOOK:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_FACEBOOK_START, items);
						
						// Computed before the URL so the feed dialog can show a preview picture;
						// this call also expands folders inside items.
						String imgSource = buildShareLink(s, items);
						
						String link = shareLink;

						String fbAppId = activity
								.getString(R.string.FACEBOOK_APP_ID);
						String facebookTitle = activity
								.getString(R.string.SHARE_TITLE);

						StringBuilder builder = new StringBuilder();

						try {
							// Each parameter is URL-encoded with the platform default charset,
							// which encode takes by name.
							String charSet = Charset.defaultCharset().name();

							builder
									.append("https://www.facebook.com/dialog/feed?app_id=");
							builder.append(URLEncoder.encode(fbAppId, charSet));
							builder
									.append("&redirect_uri=https%3A%2F%2Ffacebook.com");
							builder.append("&display=page").append("&link=")
									.append(URLEncoder.encode(link, charSet));

							// picture and name are appended only when present, so the URL still
							// works without them.
							if (imgSource != null) {
								builder
										.append("&picture=")
										.append(
												URLEncoder.encode(imgSource,
														charSet));
							}
							if (facebookTitle != null) {
								builder.append("&name=").append(
										URLEncoder.encode(facebookTitle,
												charSet));
							}

							String facebookUrl = builder.toString();

							Logger.debug("Share", "launching fb share.");
							activity.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
						} catch (UnsupportedEncodingException e1) {
						} catch (ActivityNotFoundException anf) {
							Logger.logException("Share", "", anf);
							SyncDialog
									.showWarningDialog(
											activity,
											activity.getString(R.string.PRODUCT_NAME_LONG),
											activity.getString(R.string.ERROR_SHARING_FAILED_TITLE),
											null);
						}

						break;
					case TWITTER:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_TWITTER_START, items);
						
						String txt = activity
								.getString(R.string.SHARE_EXTRA_TEXT)
								+ " " + shareLink;
						// Targets the Twitter app package directly; if it is not installed, the
						// catch falls back to the web share URL with the same text, and only if
						// that also fails is the warning shown.
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
						shareIntent.setPackage("com.twitter.android");

						try {
							activity.startActivity(shareIntent);
						} catch (ActivityNotFoundException e1) {
							Logger.debug("Share",
									"unable to start TW activity, exception: "
											+ e1);
							try {

								activity
										.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri
														.parse("https://twitter.com/share?text="
																+ StringUtils
																		.encode(txt))));
							} catch (ActivityNotFoundException anf) {
								Logger.logException("Share", "", anf);
								SyncDialog
										.showWarningDialog(
												activity,
												activity.getString(R.string.PRODUCT_NAME_LONG),
												activity.getString(R.string.ERROR_SHARING_FAILED_TITLE),
												null);
							}
						}

						break;
					case COPYLINK:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_LINK_START, items);
						
						// API 11 and later use the content ClipboardManager with ClipData; older
						// releases offer only the text ClipboardManager.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText(activity
									.getString(R.string.PRODUCT_NAME),
									shareLink);
							clipboard.setPrimaryClip(clip);

						} else {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(shareLink);

						}

						Context context = activity.getApplicationContext();
						CharSequence text = activity
								.getString(R.string.SHARE_LINK_SUCCESSFUL_MESSAGE_SHORT_ANDROID);
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast
								.makeText(context,
										text,
										duration);
						toast.show();
						break;

					default:
						break;
					}

					Logger.debug("Share", "share started");
					// Reset so a later response cannot reuse this target; any server warning is
					// shown after the hand-off has started.
					shareMethod = ShareTarget.NONE;
					if (warning != null) {
						showError(warning);
					}

					// Returning here leaves the failure handling below to failed requests and
					// missing codes.
					return;
				} else {
					Logger.error("Share", "share code is null");
				}

				
			}
			
				// Share request failed (or response did not contain share code)
				Logger.error("Share", "share request failed");
				
				// Only the four real targets log a failure event; NONE logs nothing.
				switch (shareMethod) {
					case TWITTER:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_TWITTER_FAILED_START, items);
						break;
					case FACEBOOK:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_FACEBOOK_FAILED_START, items);
						break;
					case EMAIL:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_EMAIL_FAILED_START, items);
						break;
					case COPYLINK:
						AnalyticsWrapper.trackEvent(AnalyticsEvent.SHARE_LINK_FAILED_START, items);
						break;
	
				}
			
				shareMethod = ShareTarget.NONE;

				// Share request failed
				shareFailure = shareRequest.getErrorInfo();

				// The message is built from the request's error info for the share item kind.
				showError(ErrorMessages.getErrorMessage(activity, shareFailure,
						ItemKind.SHARE));
		}
	}


	/**
	 * Builds a preview image URL for the Facebook dialog from the newest file in items. Folders
	 * are expanded in place: after expandItems adds files at the cursor, the loop steps back to
	 * the saved index so next() returns them. Example: [F, a] with F holding x and y becomes [F,
	 * x, y, a] and visits x, y, a; the list passed in keeps the added files.
	 */
	private String buildShareLink(String pSession, List items) {
		String prw = null;

		String path = null;

		Date latest = new Date(0);

		ListIterator it = items.listIterator();

		while (it.hasNext()) {
			ContentMedia item = (ContentMedia) it.next();

			if (item.isFolder()) {
				// add the files of the folder to the list
				int before = it.nextIndex();
				expandItems(item, it);
				while (it.nextIndex() > before) {
					it.previous();
				}
			} else {

				// Files without a created date are skipped; only a strictly later date replaces
				// the pick, so on equal dates the first file wins.
				if ((item.createdDate != null)
						&& item.createdDate.after(latest)) {
					path = item.title;
					if (item.mediumPreview_ != null) {
						// Keeps the whole preview pair from the preview URL, e.g. a query
						// "?preview=m&x=1" yields "preview=m"; a newer file without a preview
						// clears it.
						Pattern pattern = Pattern
								.compile("preview=[^&]*");
						Matcher m = pattern
								.matcher(item.mediumPreview_
										.toPreviewUrl(item.getDownloadUrl()));
						if (m.find()) {
							prw = m.group();
						}
					} else {
						prw = null;
					}
					latest = item.createdDate;
				}
			}

		}
		String imgSource = null;
		// Null when no dated file was found, so the caller leaves out the picture; otherwise
		// HOST_FSIO_DATA + "/v2/data/share:" + code + "/files/" + title, plus "?" and the preview
		// pair when one was found.
		if (path != null) {
			StringBuilder builder = new StringBuilder();
			builder.append(activity.getString(R.string.HOST_FSIO_DATA));
			builder.append("/v2/data/");
			builder.append("share:");
			builder.append(pSession);
			builder.append("/files/");
			builder.append(path);

			if (prw != null) {
				builder.append("?");
				builder.append(prw);
			}

			imgSource = builder.toString();
		}

		return imgSource;
	}
}
