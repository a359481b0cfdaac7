/*
 * Destinations a share operation can target, with NONE meaning no target.
 */
package com.telteno.mobile.sync.share;

enum ShareTarget
{
    NONE, TWITTER, FACEBOOK, EMAIL, COPYLINK
}
