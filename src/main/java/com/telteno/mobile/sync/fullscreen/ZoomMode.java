/*
 * Touch modes of a ZoomableImage; ZoomScaleListener switches to ZOOM when a pinch begins.
 */
package com.telteno.mobile.sync.fullscreen;

enum ZoomMode {

    NONE,
    DRAG,
    ZOOM
}
