/*
 * Search bar that combines a SearchField, a clear button and an add-to-streams button, and acts as
 * the field's QueryListener. The CharSequence callback only toggles the clear button. A non-null
 * query string builds a CacheWindow over the primary database in sources mode with one
 * SearchFilter and hands it to the SearchCallback; a null one falls back to clear. activate and
 * reset empty the field, hide both buttons and hide the soft keyboard.
 */
package com.telteno.mobile.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.telteno.mobile.sync.database.CacheWindow;
import com.telteno.mobile.sync.util.ViewTint;

import java.util.ArrayList;

public class SearchBarView extends FrameLayout
    implements QueryListener
{

    final SearchField searchField;
    private final ImageButton clearButton;
    private final ImageButton addButton;
    SearchCallback listener;

    public SearchBarView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        inflate(context, R.layout.search_bar_view, this);
        searchField = (SearchField)findViewById(R.id.search_field);
        searchField.setListener(this);
        searchField.setOnFocusChangeListener(new SearchBarFocusListener(this));
        clearButton = (ImageButton)findViewById(R.id.image_button_clear_search_text);
        clearButton.setOnClickListener(new SearchBarClickListener(this));
        addButton = (ImageButton)findViewById(R.id.image_button_add_stream);
        addButton.setOnClickListener(new AddToStreamsListener(this));
        // Every compound drawable of the field and the add button's drawables are tinted with
        // colour C4.
        Drawable adrawable[] = searchField.getCompoundDrawables();
        int i = adrawable.length;
        for(int j = 0; j < i; j++)
        {
            Drawable drawable = adrawable[j];
            int k = getResources().getColor(R.color.C4);
            ViewTint.tintDrawable(drawable, k);
        }

        ImageButton imagebutton = addButton;
        int l = getResources().getColor(R.color.C4);
        ViewTint.tintViewDrawables(imagebutton, l);
    }

    public final void setListener(SearchCallback searchcallback)
    {
        listener = searchcallback;
    }

    @Override
    public final void clear()
    {
        // The clear button stays visible only if the field still has text, and the add button is
        // always hidden. The global search path is cleared before the callback's clear runs.
        Object obj = searchField.getText().toString();
        int i;
        if(((String) (obj)).length() > 0)
            i = 0;
        else
            i = 8;
        clearButton.setVisibility(i);
        addButton.setVisibility(8);
        SearchFilters.clearSearchPath();
        if(listener != null)
            listener.clear();
    }

    @Override
    public final void onQueryChanged(String s)
    {
        if(s != null)
        {
            CacheWindow cachewindow = new CacheWindow(((SyncApplication)getContext().getApplicationContext()).getPrimaryDatabase());
            cachewindow.enableSourcesMode();
            SearchFilter searchfilter = new SearchFilter();
            searchfilter.setQuery(s);
            ArrayList arraylist = new ArrayList();
            arraylist.add(searchfilter);
            cachewindow.setFilters(arraylist);
            // The add button appears only once a query has produced a result window.
            addButton.setVisibility(0);
            if(listener != null)
                listener.showResult(cachewindow);
        } else
        {
            clear();
        }
    }

    public final void activate()
    {
        // reset runs after focus is requested, so the keyboard is hidden and the field emptied.
        requestFocus();
        reset();
    }

    @Override
    public final void onQueryChanged(CharSequence charsequence)
    {
        int i;
        if(charsequence.length() > 0)
            i = 0;
        else
            i = 8;
        clearButton.setVisibility(i);
    }

    final void reset()
    {
        searchField.clearText();
        clearButton.setVisibility(8);
        addButton.setVisibility(8);
        hideSoftKeyboard();
    }

    public final void hideKeyboard()
    {
        hideSoftKeyboard();
    }

    protected final void clearSearchFocus()
    {
        searchField.resetSearch();
    }

    final void hideSoftKeyboard()
    {
        InputMethodManager inputmethodmanager = (InputMethodManager)getContext().getSystemService("input_method");
        // The keyboard is hidden only when the input method is active for the field and the field
        // has a window token. Only then is focus also dropped.
        if(inputmethodmanager != null && searchField != null && inputmethodmanager.isActive(searchField))
        {
            IBinder ibinder = searchField.getWindowToken();
            if(ibinder != null)
            {
                inputmethodmanager.hideSoftInputFromWindow(ibinder, 0);
                searchField.clearFocus();
            }
        }
    }
}
