/*
 * Tints the drawables a view shows by applying a MULTIPLY color filter. An image view's image is
 * tinted, and a text view's compound drawables are tinted. The color is either given directly or
 * read from a color resource. Each drawable is mutated first, so the filter does not reach other
 * views sharing the same drawable state.
 */
package com.telteno.mobile.sync.util;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

public abstract class ViewTint {

    public static void tintViewDrawables(final View view, final Resources res) {

        if (view instanceof ImageView) {
            tintDrawable(((ImageView) view).getDrawable(), res);
        } else if (view instanceof ImageButton) {
            tintDrawable(((ImageButton) view).getDrawable(), res);
        } else if (view instanceof CheckBox) {
            // getCompoundDrawables returns four slots, left, top, right and bottom. Empty slots
            // are null, and tintDrawable skips them.
            Drawable[] drawables = ((CheckBox) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, res);
            }
        } else if (view instanceof TextView) {
            Drawable[] drawables = ((TextView) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, res);
            }
        } else if (view instanceof EditText) {
            Drawable[] drawables = ((EditText) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, res);
            }
        }


    }

    private static void tintDrawable(final Drawable d, final Resources res) {
        if ((null != d) && (null != res)) {
            // The color resource is read again on every call.
            int tint = res.getColor(R.color.CONFIG_COLOR_CONTRASTING_TEXT_IN_VIEW);
            // mutate gives this drawable its own state, so other users of the same resource keep
            // their colors.
            Drawable mutableDrawable = d.mutate();
            // MULTIPLY scales each color channel, so white areas take on the tint color and black
            // areas stay black.
            mutableDrawable.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Same dispatch as the Resources version, but uses the given ARGB color directly.
     */
    public static void tintViewDrawables(final View view, final int tint) {

        if (view instanceof ImageView) {
            tintDrawable(((ImageView) view).getDrawable(), tint);
        } else if (view instanceof ImageButton) {
            tintDrawable(((ImageButton) view).getDrawable(), tint);
        } else if (view instanceof CheckBox) {
            Drawable[] drawables = ((CheckBox) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, tint);
            }
        } else if (view instanceof TextView) {
            Drawable[] drawables = ((TextView) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, tint);
            }
        } else if (view instanceof EditText) {
            Drawable[] drawables = ((EditText) view).getCompoundDrawables();
            for (Drawable d : drawables) {
                tintDrawable(d, tint);
            }
        }


    }

    /**
     * A null drawable is ignored.
     */
    public static void tintDrawable(final Drawable d, final int tint) {
        if (null != d) {
            Drawable mutableDrawable = d.mutate();
            mutableDrawable.setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
        }
    }
}
