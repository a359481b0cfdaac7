package com.telteno.mobile.backend.request;

/**
 * Callback a session may hold while a ticket refresh is running; the session never sets one.
 */
interface PendingCallback {
}
