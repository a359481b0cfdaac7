/*
 * Five logging levels, declared in the order V, D, W, E, I.
 */
package com.telteno.billing.v3;

enum LogLevel {
    V, D, W, E, I
}
