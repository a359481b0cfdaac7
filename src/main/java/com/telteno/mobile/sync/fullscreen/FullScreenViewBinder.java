/*
 * Fills the full-screen activity's status icons, info rows and message text for the current file,
 * and saves and restores the icon state when the activity is recreated. The activity is held
 * through a WeakReference, so each entry point first checks it and does nothing once it is gone.
 * The constructor restores the four icons from a saved Bundle through IconState, and saveState
 * writes them back. updateViews recomputes everything from a ContentMedia together with the app's
 * star state and offline state. Text views with nothing to show are made invisible but keep their
 * space.
 */
package com.telteno.mobile.sync.fullscreen;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.media.FileInfo;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.StarState;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.FileUtil;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StorageUtils;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.IconAnimator;

import java.lang.ref.WeakReference;

public class FullScreenViewBinder {
    private static final String TAG = FullScreenViewBinder.class.getSimpleName();
    private final WeakReference activityRef;
    /**
     * Last file passed to updateViews.
     */
    private ContentMedia page;

    public FullScreenViewBinder(Bundle state, FullScreenActivity activity) {
        this.activityRef = new WeakReference<FullScreenActivity>(activity);
        if (state != null) {
            FullScreenActivity activity1 = (FullScreenActivity) this.activityRef.get();
            if (activity1 != null) {
                // Each icon restores its own enabled flag and image resource under keys prefixed
                // with its IconState name.
                IconState.Shared.restoreState((ImageView) activity1.findViewById(R.id.fullscreenShared), state);
                IconState.Starred.restoreState((ImageView) activity1.findViewById(R.id.fullscreenStarred), state);
                IconState.Offline.restoreState((ImageView) activity1.findViewById(R.id.fullscreenOffline), state);
                IconState.CloudIcon.restoreState((ImageView) activity1.findViewById(R.id.fullscreenCloud), state);
            }
        }

    }

    public final void updateViews(ContentMedia page) {
        this.page = page;
        FullScreenActivity activity = (FullScreenActivity) this.activityRef.get();
        if (activity == null) {
            Logger.debug(TAG, "No activity to update views on.");
            return;
        }
        FullScreenActivity activity1;
        if ((activity1 = (FullScreenActivity) activityRef.get()) == null)
            return;
        setViewVisible(activity1.findViewById(R.id.fullscreenShared),
                page.hasShareFlag());
        // The starred icon stays visible while a star or unstar request is pending and animates
        // only during those two pending states.
        StarState starState = ((SyncApplication) activity1.getApplication())
                .getStarState(page);
        setViewVisible(activity1.findViewById(R.id.fullscreenStarred),
                starState.equals(StarState.StarringPending)
                        || starState.equals(StarState.Starred) || starState
                        .equals(StarState.UnStarringPending));
        Object obj1 = (ImageView) activity1.findViewById(R.id.fullscreenStarred);
        if (starState.equals(StarState.StarringPending)
                || starState.equals(StarState.UnStarringPending))
            IconAnimator.start(((ImageView) (obj1)));
        else
            ((ImageView) obj1).clearAnimation();
        ImageView offlineIcon = (ImageView) activity1.findViewById(R.id.fullscreenOffline);
        // getChildCount picks the offline icon: 1 shows it animated, 2 shows it still, any other
        // count hides it.
        if (page.getChildCount() == 1) {
            setViewVisible(offlineIcon, true);
            IconAnimator.start(offlineIcon);
        } else if (page.getChildCount() == 2) {
            offlineIcon.clearAnimation();
            setViewVisible(offlineIcon, true);
        } else {
            offlineIcon.setVisibility(View.GONE);
            offlineIcon.clearAnimation();
            setViewVisible(offlineIcon, false);
        }
        ImageView ivCloud =
                (ImageView) activity1.findViewById(R.id.fullscreenCloud);

        // The cloud icon needs both offline availability and a known device folder for the file's
        // devicePath; facebook, dropbox and google_picasa get their own drawables, all other
        // platforms the generic cloud.
        if (FileUtil.isAvailableOffline(page)) {
            DeviceFolder deviceFolder = SyncDatabase.getDeviceByFolder(page.devicePath);
            if (deviceFolder != null) {

                // Cloud icon

                ivCloud.setVisibility(View.VISIBLE);

                int rIcon = 0;

                switch (deviceFolder.getPlatform()) {
                    case facebook:
                        rIcon = R.drawable.filestatus_fullscreen_facebook;
                        break;
                    case dropbox:
                        rIcon = R.drawable.filestatus_fullscreen_dropbox;
                        break;
                    case google_picasa:
                        rIcon = R.drawable.filestatus_fullscreen_picasa;
                        break;
                    default: // others
                        rIcon = R.drawable.filestatus_fullscreen_cloud;
                        break;

                }

                // The tag remembers the drawable id, so the image is only reset when the platform
                // changes, and IconState saves it as the resource id.
                Object tagResId = ivCloud.getTag();
                if (!(tagResId != null && tagResId instanceof Integer && rIcon == (Integer) tagResId)) {
                    ivCloud.setImageResource(rIcon);
                    ivCloud.setTag(rIcon);
                }

            } else {
                ivCloud.setVisibility(View.GONE);

            }

        } else {
            ivCloud.setVisibility(View.GONE);

        }

        // obj5, obj3 and obj2 become the title, first info row and second info row; other types
        // keep the plain title and empty rows.
        Object obj2 = "";
        Object obj3 = "";
        Object obj5 = page.title;
        String title = page.title;
        FileInfo fileInfo = page.getFileInfo();
        switch (page.type) {
            default:
                break;
            case MEDIA_VIDEO:
                double duration = 0.0;

                if (fileInfo == null || fileInfo.duration == null)
                    break;
                duration = fileInfo.duration;

                // Example: 3725.4 seconds gives hour 1 and a remainder of 125.4, then minute 2 and
                // 5.4, rounded to 5 seconds; the hour format takes all three, otherwise minutes
                // and seconds or seconds alone.
                int hour = 0;
                int minute = 0;
                double d1 = 0.0;

                if (duration >= 3600.0d) {
                    hour = (int) duration / 3600;
                    d1 = duration % 3600.0d;
                } else {
                    hour = 0;
                    d1 = duration;
                }

                if (d1 >= 60.0d) {
                    minute = (int) d1 / 60;
                    d1 = d1 % 60.0d;
                } else {
                    minute = 0;
                }

                long l1 = Math.round(d1);

                if (hour != 0) {
                    obj3 = activity.getString(
                            R.string.DURATION_HOURS_MINUTES_SECONDS, hour, minute, l1);
                    obj2 = "";
                } else if (minute != 0) {
                    obj3 = activity.getString(
                            R.string.DURATION_MINUTES_SECONDS, minute, l1);
                    obj2 = "";
                } else {
                    obj3 = activity.getString(
                            R.string.DURATION_SECONDS, l1);
                    obj2 = "";
                }
                break;

            // Images show fileInfo.location in the first row, the same field FullScreenPageView
            // splits into width and height.
            case MEDIA_IMAGE:
                obj5 = page.title;
                obj3 = "";
                obj2 = "";
                if (fileInfo != null && fileInfo.location != null)
                    obj3 = fileInfo.location;
                break;

            // Audio prefers a non-empty track title over the file title and shows artist and album
            // in the two rows.
            case MEDIA_AUDIO:
                obj5 =
                        title;
                obj2 = "";
                obj3 = "";

                if (fileInfo != null) {
                    if (!StringUtils.isEmpty(fileInfo.trackTitle)) {
                        obj5 = fileInfo.trackTitle;
                    }

                    obj3 = fileInfo.artist;
                    obj2 = fileInfo.album;
                }
                break;
        }

        setTextOrHide((TextView) activity1.findViewById(R.id.fullscreenInfoTitle),
                ((String) (obj5)));
        setTextOrHide((TextView) activity1.findViewById(R.id.fullscreenInfoRow1),
                ((String) (obj3)));
        setTextOrHide((TextView) activity1.findViewById(R.id.fullscreenInfoRow2),
                ((String) (obj2)));

        Object obj6 =
                (TextView) activity1.findViewById(R.id.fullscreenMessageText);
        // Offline, non-containers always get the offline label; containers get a message only when
        // external storage is unmounted; both use the connection-lost drawable.
        obj2 = null;
        if (OfflineState.isOffline()) {
            if (page.isContainer()) {
                if (!StorageUtils.isExternalStorageMounted()) {
                    obj2 = activity1.getString(R.string.ERROR_MEDIA_NOT_AVAILABLE);
                    ((TextView) (obj6)).setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.connection_lost, 0, 0, 0);
                }
            } else {
                obj2 = activity1.getString(
                        R.string.ERROR_OFFLINE_FILE_NOT_AVAILABLE_LABEL);

                ((TextView) (obj6)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.connection_lost, 0, 0, 0);
            }
        }

        // For documents that are online or containers, the offline message is replaced by a
        // not-supported text formatted with the OPEN_WITH string, the preview variant when
        // hasPreview is true, and the drawable is removed.
        if (page.isDocumentType() && (!OfflineState.isOffline() || page.isContainer())) {
            if (page.hasPreview()) {
                obj2 = String.format(
                        activity1.getString(R.string.ERROR_FILETYPE_VIEW_NOT_SUPPORTED_PREVIEW),
                        activity1.getString(R.string.OPEN_WITH));
                ((TextView) (obj6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            } else {
                obj2 = String.format(
                        activity1.getString(R.string.ERROR_FILETYPE_VIEW_NOT_SUPPORTED),
                        activity1.getString(R.string.OPEN_WITH));
                ((TextView) (obj6)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            }
        }

        // A null message hides the text view.
        setTextOrHide(((TextView) (obj6)), ((String) (obj2)));

    }

    /**
     * A null bundle is returned unchanged and nothing is saved.
     */
    public final Bundle saveState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            FullScreenActivity activity = (FullScreenActivity) this.activityRef.get();
            if (activity != null) {
                IconState.Shared.saveState(savedInstanceState, activity.findViewById(R.id.fullscreenShared));
                IconState.Starred.saveState(savedInstanceState, activity.findViewById(R.id.fullscreenStarred));
                IconState.Offline.saveState(savedInstanceState, activity.findViewById(R.id.fullscreenOffline));
                IconState.CloudIcon.saveState(savedInstanceState, activity.findViewById(R.id.fullscreenCloud));
            }
        }
        return savedInstanceState;
    }

    private static void setViewVisible(View view, boolean visibility) {
        if (visibility)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, unlike setViewVisible, which uses GONE.
     */
    private static void setTextOrHide(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
}
