/*
 * Holds one response's outcome: the content types that carried new states, and the overall state.
 */
package com.telteno.mobile.sync.notification2;

import java.util.HashSet;
import java.util.Set;

final class NotificationResult {
    Set notifications = new HashSet();
    NotificationState state = NotificationState.NONE;
}
