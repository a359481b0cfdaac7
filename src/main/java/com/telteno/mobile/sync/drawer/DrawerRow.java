/*
 * Every drawer row builds its own view, given a flag that says whether it sits as a child under a
 * group.
 */
package com.telteno.mobile.sync.drawer;

import android.view.View;

interface DrawerRow
{
    View createView(boolean flag);
}
