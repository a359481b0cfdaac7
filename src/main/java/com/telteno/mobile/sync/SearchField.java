package com.telteno.mobile.sync;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Custom search edit text field.
 */
public class SearchField extends EditText
{
    /** Handler for updating ui after a delay. */
    private final Handler handler = new Handler();

    /** Runnable for the ui thread. */
    private final Runnable pendingSearch = new SearchQueryRunnable(this);

    /** Listener for changes in the search query. */
    QueryListener listener;

    /*
     * Cached value of the last search query.
     */
    private static String lastQuery = "";

    /** Constructor. */
    public SearchField(final Context context)
    {
        // Delegates with null attributes, so both constructors end up with the same input type.
        this(context, null);
    }

    /** Constructor. */
    public SearchField(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // Plain text input without suggestions.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /** Sets the listener for receiving search query updates. */
    protected final void setListener(final QueryListener listener)
    {
        this.listener = listener;
    }

    /** Overrides the default editor action. */
    @Override
    public void onEditorAction(final int actionCode)
    {
        // Only the search and done actions are handled here; every other action goes to the
        // default EditText handling.
        if ((actionCode == EditorInfo.IME_ACTION_SEARCH) || (actionCode == EditorInfo.IME_ACTION_DONE))
        {
            boolean hideKeyboard = true;
            final String query = getText().toString().trim();
            // Done counts as enter; it hides the keyboard even when a search runs, while the
            // search action keeps it open.
            boolean enterPressed = actionCode == EditorInfo.IME_ACTION_DONE ? true : false;

            // The query is trimmed, so whitespace-only text counts as empty and cancels the
            // search.
            if (query.length() < 1)
            {
                // Cancel search and clear results.
                cancelSearch();
            }
            else
            {
                // Stop waiting.
                handler.removeCallbacks(pendingSearch);

                if (null != listener)
                {
                    listener.onQueryChanged(query);
                }

                hideKeyboard = enterPressed;
            }

            // Hide the keyboard if the query was empty or enter was pressed.
            if (hideKeyboard)
            {
                InputMethodManager imm = (InputMethodManager) ((SyncApplication) SyncApplication.getAppContext())
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                /*
                 * Drop the focus, so we can clear the field before the keyboard
                 * shows again.
                 */
                clearFocus();
            }
        }
        else
        {
            // Let super handle other actions.
            super.onEditorAction(actionCode);
        }
    }

    /**
     * Overrides the base class implementation to trigger the search.
     */
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int count)
    {
        // Until setListener is called, text changes neither notify anyone nor update lastQuery.
        if (null != listener)
        {
            // lastQuery is static, so it is shared by every SearchField in the process.
            if (!lastQuery.equals(text.toString()))
            {
                // The delayed search is only rescheduled when the text length changes; replacing
                // one character with another does not restart it.
                if (count != before && handler != null)
                {
                    /*
                     * Post the search on the ui thread with a delay.
                     */
                    handler.removeCallbacks(pendingSearch);
                    // Each change removes the previous post first, so the search runs 2000 ms
                    // after the last qualifying change.
                    handler.postDelayed(pendingSearch, 2000);
                }
            }

            // The listener is told about every change, even when the delayed search was not
            // rescheduled.
            listener.onQueryChanged(text);
            lastQuery = text.toString();
        }

        super.onTextChanged(text, start, before, count);
    }

    /**
     * Clear text field and notify listener.
     */
    public final void clearText()
    {
        setText("");

        // Notify the listener.
        if (null != listener)
        {
            // setText already triggered onTextChanged with empty text, so the listener then also
            // receives null.
            listener.onQueryChanged(null);
        }
    }

    /**
     * Reset the search and cancel the pending search, if any.
     */
    public final void resetSearch()
    {
        setText("");
        // Must come after setText, because setText can post a new delayed search through
        // onTextChanged.
        cancelSearch();
    }

    /**
     * Cancel search and clear results.
     */
    private void cancelSearch()
    {
        // Stop waiting.
        handler.removeCallbacks(pendingSearch);

        clearFocus();

        if (null != listener)
        {
            listener.clear();
        }
    }
}
