/*
 * A SurfaceView that sizes itself to the video's aspect ratio. setVideoSize records the video
 * dimensions and fixes the surface buffer to them. onMeasure then shrinks one side of the offered
 * space to match those dimensions.
 */
package com.telteno.mobile.sync.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.telteno.mobile.sync.util.Logger;

/*
 * Super simple custom SurfaceView that will scale itself to the aspect ratio
 * of the media it about to render. 
 */
public class VideoSurfaceView extends SurfaceView {

    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    private int videoWidth, videoHeight;

    public VideoSurfaceView(final Context context) {
        super(context);
    }

    public VideoSurfaceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }


    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.verbose(TAG, "onMeasure");
        // default size from child.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        // The ratios are compared by cross-multiplying, so no floating point is needed.
        if ( videoWidth > 0 && videoHeight > 0 ) {
            // Check if video content is too high or too wide and wants
            // adjust it respectively.
            if ( videoWidth * height > videoHeight * width ) {
                Logger.verbose(TAG, "image too tall, correcting");
                // Example: video 1920x1080 in a 1080x1920 space gives 1920*1920 > 1080*1080, so
                // height = 1080*1080/1920 = 607 after integer truncation.
                height = videoHeight * width / videoWidth;
            } else if ( videoWidth * height < videoHeight * width ) {
                Logger.verbose(TAG, "image too wide, correcting");
                // Example: video 640x480 in 1920x1080 gives 691200 < 921600, so width =
                // 640*1080/480 = 1440.
                width = videoWidth * height / videoHeight;
            } else {
                Logger.verbose(TAG, "aspect ratio is correct: " +
                               width + "/" + height + "=" +
                               videoWidth + "/" + videoHeight);
            }
        }
        Logger.verbose(TAG, "setting size: " + width + 'x' + height);
        setMeasuredDimension(width, height);
    }

    public final void setVideoSize(int width, int height) {
        Logger.debug(TAG,"onVideoSizeChanged " + width + " " + height);
        // A zero dimension is ignored, so the previous video size is kept.
        if (height != 0 && width != 0) {
            this.videoWidth = width;
            this.videoHeight = height;
            getHolder().setFixedSize(width, height);
        }
    }

}
