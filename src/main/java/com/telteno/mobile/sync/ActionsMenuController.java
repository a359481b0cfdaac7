/*
 * Drives the header bar of the main screen: it records the wanted visibility of the actions
 * button, actions menu, search bar, side bar button and add button in a map keyed by view id, and
 * applyViewStates pushes any differences onto the real views, with optional animation. Menu
 * buttons arrive through handleMenuAction, which starts offline marking, starring, sharing, more
 * options or an add flow. The add flow may open an operation dialog whose choice comes back
 * through onOperationSelected. The activity is held weakly, so any step needing it is skipped once
 * it is gone, and saveState and the constructor must write and read the visibility array in the
 * same order.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.sync.database.CacheSelections;
import com.telteno.mobile.sync.dialogs.CreateFsioContentDialogFragment;
import com.telteno.mobile.sync.dialogs.DialogItemType;
import com.telteno.mobile.sync.dialogs.MoreOptionsDialogFragment;
import com.telteno.mobile.sync.dialogs.OperationCallback;
import com.telteno.mobile.sync.dialogs.OperationSelectionDialogFragment;
import com.telteno.mobile.sync.fullscreen.FullScreenActivity;
import com.telteno.mobile.sync.share.ShareCallback;
import com.telteno.mobile.sync.share.ShareController;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public final class ActionsMenuController
    implements OperationCallback, ShareCallback {

    /**
     * Used both as the log tag and as the prefix of the bundle and dialog keys below.
     */
    private static final String          TAG     = "ActionsMenuConfig";

    /**
     * Bundle key for the int array of recorded visibilities, stored in map insertion order.
     */
    private static final String          CONFIG  = TAG + ".CONFIG";
    private static final String          TITLE_TEXT = TAG + ".TITLE_TEXT";

    /**
     * Identifier passed to SyncDialog for the offline information checkbox dialog.
     */
    private static final String          OFFLINE_QUERY = TAG + ".OFFLINE_QUERY";

    private final ImageView              actionsButton;
    private final ImageButton            sideBarButton;
    private final ImageButton            addButton;
    private final SearchBarView          searchBar;
    private final AnimatedLinearLayout   actionsMenuLayout;

    /**
     * Wanted visibility per view, keyed by view id. LinkedHashMap keeps first-insertion order, and
     * putting an existing key again keeps its place. saveState relies on this to write values in
     * the order the constructor reads them back: actions button, menu layout, search bar, side bar
     * button, add button.
     */
    private final Map                    visibilityStates = new LinkedHashMap();

    /**
     * Shared selection store; its selected items feed the offline and star actions, and it is
     * cleared whenever the menu layout changes.
     */
    private final CacheSelections itemRepository = SyncApplication.getRegistry();
    
    /**
     * Looks up the header views, then seeds the visibility map from the saved bundle or from
     * defaults (menu hidden, everything else shown), and applies it without animation.
     */
    public ActionsMenuController(final Bundle savedInstanceState, final FragmentActivity activity) {

        sideBarButton   = (ImageButton) activity.findViewById(R.id.mainSideBarButton);
        addButton   = (ImageButton) activity.findViewById(R.id.mainAddButton);
        actionsMenuLayout = (AnimatedLinearLayout) activity.findViewById(R.id.actionsMenuLayoutMain);
        searchBar = (SearchBarView)activity.findViewById(R.id.view_search_bar);
 
        // Held weakly so this controller does not keep the activity alive; every later use checks
        // for null.
        this.activityRef = new WeakReference(activity);
        // The full screen activity has no actions button, so the constructor stops here. No
        // visibility is recorded, the map stays empty, and isActionsMenuShown reports false.
        if (activity instanceof FullScreenActivity) {
            this.actionsButton = null;
            return;
        }
        
        actionsButton = (ImageView) activity.findViewById(R.id.actionsButtonMain);

        if (savedInstanceState != null) {
            final String titleText = savedInstanceState.getString(TITLE_TEXT);
            final TextView titleView  = (TextView) activity.findViewById(R.id.mainViewTitleText);
            titleView.setText(titleText);
            
            // The five reads below must follow the insertion order of the default branch, because
            // saveState writes values in that order; for example config[1] is the menu layout
            // state.
            final int [] config = savedInstanceState.getIntArray(CONFIG);

            int i = 0;
            saveVisibility(actionsButton, config[i++]);
            saveVisibility(actionsMenuLayout, config[i++]);
            saveVisibility(searchBar, config[i++]);
            saveVisibility(sideBarButton, config[i++]);
            saveVisibility(addButton, config[i++]);
            
            // Clears the path control after a restore.
            this.setCurrentPath(null);
        } else {
            saveVisibility(actionsButton, View.VISIBLE);
            saveVisibility(actionsMenuLayout, View.GONE);
            saveVisibility(searchBar, View.VISIBLE);
       
            saveVisibility(sideBarButton, View.VISIBLE);
            saveVisibility(addButton, View.VISIBLE);
        }

        // Applied without animation; applyViewStates asserts that actionsButton and
        // actionsMenuLayout exist.
        applyViewStates(null, false);
    }
    
    private final WeakReference activityRef;

    /**
     * Shows an error dialog; nothing is shown when there is no message.
     */
    static void showErrorDialog(final String title, final String message) {
        // Uses the application context, so the dialog activity can be started from request
        // callbacks that hold no activity. A null title falls back to the long product name.
        if (message != null) {
            final Context context = SyncApplication.getAppContext();
            context.startActivity(DialogActivity.createDetailedErrorIntent(context,
                    title == null ? context.getString(R.string.PRODUCT_NAME_LONG) : title,
                    message, context.getString(R.string.OK)));
        }
    }

    /**
     * Only records the wanted state; nothing changes on screen until applyViewStates runs.
     */
    private void saveVisibility(final View view, final int visibility) {
        visibilityStates.put(Integer.valueOf(view.getId()), Integer.valueOf(visibility));
    }

    /**
     * Returns null for a view whose id was never recorded.
     */
    private Integer getVisibilityState(final View view) {
        return (Integer) visibilityStates.get(view.getId());
    }

    /**
     * Copies the map values into CONFIG in insertion order and stores the current title text, both
     * of which the constructor restores.
     */
    public final void saveState(final Bundle savedInstanceState) {

        final int [] config = new int[visibilityStates.size()];
        int i = 0;

        for (Iterator it = visibilityStates.values().iterator();it.hasNext();++i) {
            config[i] = ((Integer) it.next()).intValue();
        }

        savedInstanceState.putIntArray(CONFIG, config);
        
        if (activityRef != null) {
            final FragmentActivity activity = (FragmentActivity) activityRef.get();
            if (activity != null) {
                final TextView titleView  = (TextView) activity.findViewById(R.id.mainViewTitleText);
                savedInstanceState.putString(TITLE_TEXT, titleView.getText().toString());
            }
        }
    }

    /**
     * Keeps the search bar and menu layout mutually exclusive: showing one hides the other. The
     * change is applied without animation.
     */
    private void applySearchState(final int state) {
        saveVisibility(searchBar, state);
        
        if (state == View.VISIBLE) {
            saveVisibility(actionsMenuLayout, View.GONE);
        } else {
            saveVisibility(actionsMenuLayout, View.VISIBLE);
        }
        
        applyViewStates(null, false);
    }
    
    /**
     * Leaves only the side bar button visible.
     */
    public final void showDefaultBar() {

        saveVisibility(searchBar, View.GONE);
        saveVisibility(actionsButton, View.GONE);
        saveVisibility(searchBar, View.GONE);
        
        saveVisibility(addButton, View.GONE);
        saveVisibility(actionsMenuLayout, View.GONE);
        saveVisibility(sideBarButton, View.VISIBLE);

        applyViewStates(null, false);
    }

    /**
     * Passes the folder straight to the path control, null included.
     */
    public final void setCurrentPath(final ContentMedia folder) {
        if (activityRef != null) {
            final FragmentActivity activity = (FragmentActivity) activityRef.get();
            if (activity != null) {
                PathViewControl pathControl = (PathViewControl)activity.findViewById(R.id.view_path_control);
                pathControl.setPath(folder);
            }
        }
    }

    /**
     * A null title hides the title text and shows the product image. Otherwise a count of 0 or
     * more is shown through the NUMBER_OF_ITEMS_LABEL format, and a negative count hides the count
     * view.
     */
    public final void setTitle(final String title, final int count) {

        if (activityRef != null) {
            final FragmentActivity activity = (FragmentActivity) activityRef.get();
            if (activity != null) {
                final TextView titleView  = (TextView) activity.findViewById(R.id.mainViewTitleText);
                final TextView countView  = (TextView) activity.findViewById(R.id.mainViewTitleCount);
                final View productNameView  = activity.findViewById(R.id.mainProductNameImage);
        
                if (title == null) {
                    // INVISIBLE rather than GONE keeps the title's space in the layout.
                    titleView.setVisibility(View.INVISIBLE);
                    countView.setVisibility(View.GONE);
                    productNameView.setVisibility(View.VISIBLE);
                    titleView.setText("");
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    productNameView.setVisibility(View.GONE);
                    titleView.setText(title);
                    
                    if (count >= 0) {
                        countView.setText(String.format(activity.getString(R.string.
                                NUMBER_OF_ITEMS_LABEL), count));
                        countView.setVisibility(View.VISIBLE);
                    } else {
                        countView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows the add and actions buttons and keeps the current choice between menu and search bar.
     * If the menu is open, the search bar stays hidden and the menu stays visible; otherwise the
     * search bar is shown.
     */
    public final void updateMenuState() {
        saveVisibility(addButton, View.VISIBLE);
        saveVisibility(actionsButton, View.VISIBLE);

        if (this.isActionsMenuShown()) {
            this.applySearchState(View.GONE);
        } else {
            this.applySearchState(View.VISIBLE);
        }
    }

    /**
     * Upload target of the last add action, read by launchUploadActivity and by
     * FolderNameCallback, so it must be set before either of them runs.
     */
    String currentFolderPath = null;
    private OperationSelectionDialogFragment operationDialog = null;

    /**
     * Returns true when actionId is one of the buttons handled here, false for any other id.
     */
    public final boolean handleMenuAction(final int actionId, 
                                          final FragmentActivity activity,
                                          final ContentMedia folder,
                                          final boolean showUploadMediaDialog) {
        switch (actionId) {
            case R.id.mainOfflineButton: {
                makeAvailableOffline(activity);
                break;
            }
            case R.id.mainShareButton:
                (new ShareController(activity, this)).showShareChooser();
                break;
            case R.id.mainStarButton:
                addItemsInBatches(activity);
                break;
            case R.id.mainMoreActionsButton:
                MoreOptionsDialogFragment.show(activity);
                break;
            case R.id.mainAddButton:
                //use current folder path for upload target location if known
                if (folder != null) {
                    currentFolderPath = folder.path;
                }
                else {
                    // Cleared so that a path from an earlier add does not carry over into this
                    // one.
                    currentFolderPath = null;
                }
                
                // There are three add flows. A file-or-collection dialog opens when the caller
                // asks for it and collections are enabled. A file-or-folder dialog opens when the
                // current folder is a valid upload target. Otherwise the upload screen opens
                // directly.
                if (showUploadMediaDialog && SyncApplication.isCollectionsEnabled()) {
                    SyncApplication.isFeatureOneAlwaysOn();
                    displayAddOperationDialog(activity);
                }
                else if (SyncSettings.isValidUploadFolder(currentFolderPath)) {
                    final ArrayList<Integer> operationStrings = new ArrayList<Integer>();
                    operationStrings.add(Integer.valueOf(R.string.ACTION_ADD_FILE_TITLE_ANDROID));
                    operationStrings.add(Integer.valueOf(R.string.ACTION_ADD_FOLDER_TITLE_ANDROID));

                    final Bundle args = new Bundle();
                    args.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT,
                                             operationStrings);

                    // onOperationSelected switches on the same string resource ids that are placed
                    // in these arguments.
                    operationDialog = new OperationSelectionDialogFragment();
                    operationDialog.setOperationListener(this);
                    operationDialog.setArguments(args);
                    operationDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DIALOG_THEME);
                    operationDialog.show(activity.getSupportFragmentManager(), "add_operation_selection_dlg");
                } else {
                    launchUploadActivity(activity);
                }
                
                break;
            case R.id.actionsButtonLayoutMain:
                // Selections are cleared before the menu opens or closes.
                itemRepository.clearSelections();
                toggleActionsMenu();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Offers add file and create collection. The alternate strings give the dialog ready-made
     * labels, and the file label is formatted with the web device folder name.
     */
    private void displayAddOperationDialog(final FragmentActivity activity) {
        final String title = activity.getString(R.string.ACTION_TITLE_ADD_ITEMS);

        final ArrayList<Integer> operationStrings = new ArrayList<Integer>(2);
        final ArrayList<String> alternateStrings = new ArrayList<String>(2);
        
        operationStrings.add(Integer.valueOf(R.string.ACTION_ADD_FILE_TITLE_ANDROID));
        alternateStrings.add(String.format(activity.getString(R.string.ADD_FILE_TO_WEB_FOLDER_TITLE), activity.getString(R.string.WEB_DEVICE_FOLDER_NAME_TITLE)));
        
        operationStrings.add(Integer.valueOf(R.string.ACTION_CREATE_COLLECTION));
        alternateStrings.add(activity.getString(R.string.ACTION_CREATE_COLLECTION));

        final Bundle args = new Bundle();
        args.putString(OperationSelectionDialogFragment.TITLE_ARGUMENT, title);
        args.putIntegerArrayList(OperationSelectionDialogFragment.OPERATION_STRING_IDS_ARGUMENT,
                                 operationStrings);

        args.putStringArrayList(OperationSelectionDialogFragment.OPERATION_STRINGS_ARGUMENT,
                                alternateStrings);
        
        operationDialog = new OperationSelectionDialogFragment();
        operationDialog.setOperationListener(this);
        operationDialog.setArguments(args);
        operationDialog.show(activity.getSupportFragmentManager(), "add_operation_selection_dlg");
    }
    
    /**
     * Collects the selected non-folder items, then the subset whose child count is 1 or 2, which
     * is counted as already offline. Example: 5 items with 2 in the subset give a make-available
     * count of 3 and a stop count of 2, so both messages are joined by a newline. With 0 in the
     * subset only the first message is shown, and with all 5 in the subset only the stop message
     * is shown.
     */
    private void makeAvailableOffline(final FragmentActivity activity) {
        final ItemFilter alreadyOffline = new PartialOfflineFilter(this);
        final ItemFilter notOffline = new NotOfflineFilter(this);
        final Set notOfflineSet = filterItems(itemRepository.getSelectedItems(((SyncApplication)activity.getApplication()).getPrimaryDatabase()), notOffline);
        final Set alreadyOfflineSet = filterItems(notOfflineSet, alreadyOffline);
        
        // Once the user has ticked the do-not-show checkbox, the items are processed at once with
        // no dialog.
        if (SyncSettings.getBoolean("offline.do_not_show_offline_info")) {
        	setItemsOffline(notOfflineSet);
        	return;
        }
        
        String firstString = String.format(
                activity.getString(R.string.OFFLINE_INFO_ALERT_ITEMS_TITLE), Integer.valueOf(notOfflineSet.size() - alreadyOfflineSet.size()));
        
        String secondString = String.format(activity.getString(R.string.OFFLINE_STOP_OFFLINE_USE_TITLE),
                Integer.valueOf(alreadyOfflineSet.size()));
        
        if(!(alreadyOfflineSet.size() > 0) ) { //if no files are already available offline 
            secondString = firstString;
        }
        else if( 
                (alreadyOfflineSet.size() > 0) && 
                (notOfflineSet.size() - alreadyOfflineSet.size() > 0) ) 
        { /* if both files are already offline and new files to be offline */
            secondString = secondString + "\n" + firstString;
            
        }
        // OfflineQueryListener receives the same notOfflineSet that the direct path passes to
        // setItemsOffline.
        SyncDialog.showCheckboxDialog(
                activity,
                OFFLINE_QUERY,
                // body
                secondString,
                // description
                activity.getString(R.string.OFFLINE_GUIDE_DESCRIPTION),
                // Checkbox label
                activity.getString(R.string.DO_NOT_SHOW_AGAIN_LABEL),
                // Never show again setting key
                "offline.do_not_show_offline_info",
                //listener
                new OfflineQueryListener(this, notOfflineSet));
    }
    
    /**
     * Items where isFolder or isFsioList is true are skipped one by one, and every other item gets
     * updateOfflineStatus. A single offline sync is then started and the menu is reset.
     */
    void setItemsOffline(final Set items) {
        final SyncApplication app = (SyncApplication)SyncApplication.getAppContext();
        
        for (Iterator i = items.iterator();i.hasNext();) {
            final ContentMedia item = (ContentMedia)i.next();
            if (item.isFolder() || item.isFsioList()) {
                Logger.debug(TAG, "skipping offline toggling for selected folder " + item.uniqueKey);
                continue;
            }
            app.updateOfflineStatus(item);
        }
        
        app.startOfflineSync();
        refreshMenu();
    }

    /**
     * Returns a new HashSet of the items the filter matches; the input set is left unchanged, and
     * an empty input gives an empty set.
     */
    private static Set filterItems(final Set items,
                                   final ItemFilter itemFilter) {
        final Set filterElements = new HashSet();
        final Iterator currentElement = items.iterator();

        while (currentElement.hasNext()) {
            ContentMedia item = (ContentMedia)currentElement.next();
            
            if (itemFilter.matches(item)) {
                filterElements.add(item);
            }
        }
        return filterElements;
    }

    /**
     * Sends the selected items to updateStarredItems in groups of at most 100: 250 items make
     * calls of 100, 100 and 50, and an empty selection makes no call. The menu is reset
     * afterwards.
     */
    private void addItemsInBatches(final FragmentActivity activity) {

        Set items = itemRepository.getSelectedItems(((SyncApplication)activity.
                getApplication()).getPrimaryDatabase());

        Set starredItems = new HashSet();
        Iterator iterator = items.iterator();

        while (iterator.hasNext()) {
            starredItems.add((ContentMedia)iterator.next());

            if (starredItems.size() == 100) {
                ((SyncApplication)activity.getApplication()).
                    updateStarredItems(starredItems);
                starredItems = new HashSet();
            }
        }

        if (!starredItems.isEmpty()) {
            ((SyncApplication)activity.getApplication()).
                updateStarredItems(starredItems);
        }

        refreshMenu();
    }

    /**
     * False when the menu layout has no recorded state, as in the full screen case.
     */
    public final boolean isActionsMenuShown() {
        return this.getVisibilityState(actionsMenuLayout) != null &&
               this.getVisibilityState(actionsMenuLayout).intValue() == View.VISIBLE;
    }

    /**
     * Flips between the menu and the search bar, with animation.
     */
    public final void toggleActionsMenu() {
        if (this.isActionsMenuShown()) {
            saveVisibility(actionsMenuLayout, View.GONE);
            saveVisibility(searchBar, View.VISIBLE);
        } else {
            saveVisibility(actionsMenuLayout, View.VISIBLE);
            saveVisibility(searchBar, View.GONE);
        }

        applyViewStates(null, true);
    }

    /**
     * The callback reaches the menu layout animation only when animate is true and that layout's
     * visibility actually changes.
     */
    public final void showSearchBar(final ActionCallback callback, final boolean animate) {
        saveVisibility(actionsMenuLayout, View.GONE);
        saveVisibility(searchBar, View.VISIBLE);

        applyViewStates(callback, animate);
    }
    
    /**
     * Compares each recorded state with the view's actual visibility and touches only the views
     * that differ. A menu layout change may animate, refreshes the main fragment when animated,
     * and always clears selections. The add button is forced GONE while the menu is shown,
     * whatever its recorded state, and the actions button icon switches to a close icon.
     */
    private void applyViewStates(final ActionCallback callback, final boolean animate) {
        Assert.assertNotNull(actionsButton);

        Assert.assertNotNull(actionsMenuLayout);

        
        if (needsUpdate(actionsMenuLayout)) {
            if (animate) {
                if (this.getVisibilityState(actionsMenuLayout) == View.VISIBLE) {
                    actionsMenuLayout.showAnimated(callback);
                } else {
                    actionsMenuLayout.hideAnimated(callback);
                }
             
                if (activityRef != null) {
                    final FragmentActivity activity = (FragmentActivity) activityRef.get();
                    if (activity != null) {
                        // Animated menu changes require the activity to be a MainActivity; any
                        // other activity type makes this cast throw ClassCastException.
                        MainActivity main = (MainActivity) activity;
                        main.refreshMainFragment();
                    }
                }
                
            }
            restoreVisibility(actionsMenuLayout);
            itemRepository.clearSelections();

        }
        
        if (needsUpdate(searchBar)) {
            if (animate) {
                  if (this.getVisibilityState(searchBar) == View.VISIBLE) {
                        searchBar.startAnimation(AnimationUtils.loadAnimation(searchBar.getContext(), R.anim.search_in_anim));
                  } else {
                        searchBar.startAnimation(AnimationUtils.loadAnimation(searchBar.getContext(), R.anim.search_out_anim));
                  }
            }
            restoreVisibility(searchBar);
        }
        
        
        if (this.isActionsMenuShown()) {
            addButton.setVisibility(View.GONE);
        } else {
            if (needsUpdate(addButton)) {
                restoreVisibility(addButton);
            }
        }

        
        if (needsUpdate(sideBarButton)) {
            restoreVisibility(sideBarButton);
        }
        
        if (this.isActionsMenuShown()) {
            actionsButton.setImageResource(R.drawable.ic_actionmenu_close);
        } else {
            actionsButton.setImageResource(R.drawable.ic_header_actions_selector);
        }
        if (needsUpdate(actionsButton)) {
            restoreVisibility(actionsButton);
        }
    }

    /**
     * True only for a non-null view with a recorded state that differs from its current
     * visibility, so views that were never recorded are never touched.
     */
    private boolean needsUpdate(final View view) {
        return view != null &&
               this.getVisibilityState(view) != null &&
               view.getVisibility() != this.getVisibilityState(view).intValue();
    }

    /**
     * Callers check needsUpdate first, because a view with no recorded state has nothing to unbox.
     */
    private void restoreVisibility(final View view) {
        view.setVisibility(this.getVisibilityState(view).intValue());
    }

    /**
     * Clears selections and, only inside MainActivity, toggles the actions menu.
     */
    private void refreshMenu() {
        if (activityRef != null) {
            itemRepository.clearSelections();
            
            final FragmentActivity activity = (FragmentActivity) activityRef.get();
            if (activity instanceof MainActivity) {
                this.toggleActionsMenu();
            }
        }
    }

	/**
	 * A finished share resets the menu the same way the offline and star actions do.
	 */
	@Override
	public final void onShareFinished() {
		refreshMenu();
	}

	/**
	 * operationId is the string resource id of the chosen entry. The folder and collection choices
	 * open a name dialog, and a callback set statically on the dialog class sends the create
	 * request. An id not listed here fails an assertion.
	 */
	@Override
	public final void onOperationSelected(final int operationId,
	                                      final FragmentActivity activity) {
	    switch (operationId) {
        case R.string.ACTION_CREATE_COLLECTION: {
            final CreateFsioContentDialogFragment dialog =
                    new CreateFsioContentDialogFragment(DialogItemType.COLLECTION);
            CreateFsioContentDialogFragment.setCallback(new CollectionNameCallback(this));
            dialog.show(activity.getSupportFragmentManager(), "collection_name_dlg");
            break;
            }
	    case R.string.ACTION_ADD_FILE_TITLE_ANDROID: {
	        launchUploadActivity(activity);
	        break;
            }
    
	    case R.string.ACTION_ADD_FOLDER_TITLE_ANDROID: {

            final CreateFsioContentDialogFragment dialog =
                    new CreateFsioContentDialogFragment(DialogItemType.FOLDER);
            CreateFsioContentDialogFragment.setCallback(new FolderNameCallback(this));
            dialog.show(activity.getSupportFragmentManager(), "folder_name_dlg");
	        break;
            }
    
	    default: {
            Assert.fail();            
	        }
	    }
	}

    /**
     * Opens the upload screen for file picking and passes currentFolderPath, which may be null, as
     * the target folder.
     */
    private void launchUploadActivity(final FragmentActivity activity) {
        final Intent actionIntent = new Intent(activity, UploadActivity.class);
        actionIntent.setAction(UploadActivity.SELECT_FILE_ACTION);
        actionIntent.putExtra(UploadActivity.UPLOAD_FOLDER_EXTRA, currentFolderPath);
        activity.startActivity(actionIntent);
    }
}
