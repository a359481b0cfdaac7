/*
 * Public final class with no members, holding no state or behaviour.
 */
package com.telteno.mobile.sync;

public final class EmptyHolder {
}
