/*
 * Receives item count changes from the adapter and answers whether next or previous content
 * exists.
 */
package com.telteno.mobile.sync;

public interface CountListener {
    void onCountChanged(int i);

    boolean hasNext();

    boolean hasPrevious();
}
