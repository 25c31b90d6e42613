/*
 * Shows a strip of thumbnails sampled evenly across a video, with a left and a right marker that
 * the user drags to pick a range, stored as fractions from 0 to 1. setVideoPath opens a
 * MediaMetadataRetriever and reads the duration. The first onDraw that finds no frames calls
 * reloadFrames, which pulls and crops numberOfFrames thumbnails and invalidates so the next draw
 * paints them. onTouchEvent hit-tests the markers at positions derived from totalFramesWidth,
 * which only onDraw sets, turns drags into progressLeft and progressRight, and reports them to the
 * delegate. destroy releases the retriever and recycles the thumbnails.
 */
package welletix.com.myselftapeapp.Custom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

public class VideoTimelineView extends View
{

    private String TAG = VideoTimelineView.class.getSimpleName();

    /**
     * Width in dp of the touch area around each marker; init converts it to
     * PICK_DRAWABLE_WIDTH_PIXELS, which onTouchEvent uses both for hit tests and for the drag
     * range.
     */
    private final int PICK_DRAWABLE_WIDTH = 16;
    private int PICK_DRAWABLE_WIDTH_PIXELS;

    /**
     * Thickness in dp of the outline bars, also used as the inset of the frames and markers; the
     * pixel value is set in init.
     */
    private final int BORDER_THICKNESS = 4;
    private int BORDER_THICKNESS_PIXELS;

    /**
     * Height in dp of the clipped strip; the marker drawables are drawn after the clip is removed
     * and span the whole measured height.
     */
    private final int LAYOUT_HEIGHT = 50;
    private int LAYOUT_HEIGHT_PIXELS;

    /**
     * Thumbnail height in dp, converted to pixels each time reloadFrames starts a fresh load.
     */
    private int FRAME_HEIGHT = 42;

    /**
     * paint fills the frame around the selected range; paint2 draws the gray outline around the
     * whole strip underneath it.
     */
    private Paint paint;
    private Paint paint2;

    private Drawable leftPickDrawable = null;
    private Drawable rightPickDrawable = null;

    private MediaMetadataRetriever mediaMetadataRetriever = null;

    private Context mContext;

    /**
     * Static, so destroy calls on every instance of this view share one lock around releasing
     * their retrievers.
     */
    private static final Object sync = new Object();

    private VideoTimelineViewDelegate delegate = null;

    /**
     * Chosen in init from the device kind and the orientation at construction: 20 or 15 on tablets
     * and 10 or 8 otherwise, with landscape taking the larger.
     */
    private int numberOfFrames;

    /**
     * Thumbnails are recycled by destroy and clearFrames before the list is cleared; an empty list
     * makes onDraw load frames again.
     */
    private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();


    /**
     * Milliseconds between sampled frames, videoLength divided by numberOfFrames; zero while no
     * duration has been read.
     */
    private long frameTimeOffset = 0;
    /**
     * Duration in milliseconds from METADATA_KEY_DURATION; keeps its earlier value if setVideoPath
     * fails.
     */
    private long videoLength = 0;

    /**
     * Width available to the frames: measured width minus two border thicknesses. Only onDraw sets
     * it, so it is zero for touches before the first draw.
     */
    private int totalFramesWidth = 0;

    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * Distance from the touch point to the marker at ACTION_DOWN. It is subtracted during moves so
     * the marker keeps its offset under the finger instead of jumping to it.
     */
    private float pressDx = 0;

    /**
     * Selected range as fractions of the width, kept in [0, 1] by onTouchEvent; the defaults
     * select the whole video.
     */
    private float progressLeft = 0;
    private float progressRight = 1;

    /**
     * Set on ACTION_DOWN over a marker (the down handler sets only one of them per event) and
     * cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean pressedLeft = false;
    private boolean pressedRight = false;

    public VideoTimelineView(Context context)
    {
        super(context);

        // All three constructors finish in init, so the pixel sizes, paints, drawables and
        // numberOfFrames are ready before any draw or touch.
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /* Init method to initialize all required information
     * @privateMethod
     */
    private void init(Context mContext) {

        this.mContext = mContext;

        // The dp sizes are converted once here; drawing and hit tests later read only the pixel
        // fields.
        BORDER_THICKNESS_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, BORDER_THICKNESS);
        PICK_DRAWABLE_WIDTH_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, PICK_DRAWABLE_WIDTH);
        LAYOUT_HEIGHT_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, LAYOUT_HEIGHT);

        paint = new Paint();
        paint.setColor(ContextCompat.getColor(mContext, R.color.box_office_color));

        paint2 = new Paint();
        paint2.setColor(ContextCompat.getColor(mContext, R.color.gray_timeline));

        leftPickDrawable = getResources().getDrawable(R.drawable.video_trimmer_left);
        rightPickDrawable = getResources().getDrawable(R.drawable.video_trimmer_right);

        // Orientation is read only here, so the frame count reflects the screen shape at the
        // moment the view is built.
        if (DeviceUtility.isTablet(this.mContext)) {
            if (DeviceUtility.getScreenOrientationFromSize(this.mContext) == Configuration.ORIENTATION_LANDSCAPE) {
                numberOfFrames = 20;
            } else {
                numberOfFrames = 15;
            }

        } else {
            if (DeviceUtility.getScreenOrientationFromSize(this.mContext) == Configuration.ORIENTATION_LANDSCAPE) {
                numberOfFrames = 10;
            } else {
                numberOfFrames = 8;
            }
        }

        if (isInEditMode()) {
            return;
        }

    }

    /*Method to get the left progress from the view
      * @public method
      * @returns a float value from [0 to 1]*/
    public float getLeftProgress() {
        return progressLeft;
    }

    /*Method to get the right progress from the view
      * @public method
      * @returns a float value from [0 to 1]*/
    public float getRightProgress() {
        return progressRight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }

        float x = ev.getX();
        float y = ev.getY();

        // Drag range in pixels between the two pick areas; progress is the marker x past the left
        // pick area divided by this. For a 400 px view with 32 px picks, width is 336, and a
        // marker at x 200 gives (200 - 32) / 336 = 0.5.
        int width = getMeasuredWidth() - PICK_DRAWABLE_WIDTH_PIXELS * 2;

        // Same marker positions that onDraw paints, taken from the totalFramesWidth of the last
        // draw.
        int startMarkerPos = (int)(totalFramesWidth * progressLeft) + BORDER_THICKNESS_PIXELS;
        int endMarkerPos = (int)(totalFramesWidth * progressRight) - BORDER_THICKNESS_PIXELS;

        Log.d(TAG, "startX: " + startMarkerPos);
        Log.d(TAG, "endX: " + endMarkerPos);

        /*Event triggered when user touches down on any part of the screen*/
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The left marker is tested before the right, so where both touch areas overlap, as
            // when the markers are close together, the left one is grabbed.
            Log.d(TAG, "Action Down");

            /*Check if the user touches down on the left marker first*/
            if ((startMarkerPos - PICK_DRAWABLE_WIDTH_PIXELS) <= x && x <= (startMarkerPos + PICK_DRAWABLE_WIDTH_PIXELS) && y >= 0 && y <= getMeasuredHeight()) {
                /*If left marker is touched, then pressedLeft = true*/
                pressedLeft = true;
                pressDx = (int)(x-startMarkerPos);
                // Stops a scrolling parent from taking over the gesture while a marker is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }

            /*Else check if user touches down on the right marker*/
            else if ((endMarkerPos - PICK_DRAWABLE_WIDTH_PIXELS) <= x && x <= (endMarkerPos + PICK_DRAWABLE_WIDTH_PIXELS) && y >= 0 && y <= getMeasuredHeight())
            {
                /*If right marker is touched, then pressedRight = true*/
                pressedRight = true;
                pressDx = (int)(x - endMarkerPos);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        }

        /*Else if the Action Event is of ACTION_UP or ACTION_CANCEL, then set the flags as false (no user interaction is available)*/
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d(TAG, "Action Up or Action Cancel");
            // Only the marker that was held reports a settled value; a release with neither held
            // falls through to return false.
            if (pressedLeft) {
                pressedLeft = false;
                if (delegate != null) {
                    delegate.onLeftProgressSettled(progressLeft);
                }
                return true;
            } else if (pressedRight) {
                pressedRight = false;
                if (delegate != null) {
                    delegate.onRightProgressSettled(progressRight);
                }
                return true;
            }

        }

        /*Else if the Action Event is of ACTION_MOVE*/
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            Log.d(TAG, "Action Move");
            /*If the left flag is set and is still valid, then compute the new progressLeft*/
            if (pressedLeft) {
                // Clamps the left marker between the left pick area and the current right marker
                // so it cannot cross it.
                int xx = (int) (x - pressDx);
                if (xx < PICK_DRAWABLE_WIDTH_PIXELS) {
                    xx = PICK_DRAWABLE_WIDTH_PIXELS;
                } else if (xx > endMarkerPos) {
                    xx = endMarkerPos;
                }
                // The ratio is clamped again so the delegate and drawing always get a value in [0,
                // 1].
                progressLeft = (float) (xx - PICK_DRAWABLE_WIDTH_PIXELS) / (float) width;
                if (progressLeft <= 0) {
                    progressLeft = 0;
                } else if (progressLeft > 1) {
                    progressLeft = 1;
                }
                if (delegate != null) {
                    delegate.onLeftProgressChanged(progressLeft);
                }

                Log.d(TAG, "progressLeft: " + progressLeft);

                invalidate();

                return true;
            }

            /*Else if the right flag is set and is still valid, then compute the new progressRight*/
            else if (pressedRight) {
                // The right marker is held at or to the right of the left marker.
                int xx =  (int)(x - pressDx);
                if (xx < startMarkerPos) {
                    xx = startMarkerPos;
                } else if (xx > width + PICK_DRAWABLE_WIDTH_PIXELS) {
                    xx = width + DeviceUtility.getPixelValueFromDp(mContext, PICK_DRAWABLE_WIDTH_PIXELS);
                }
                progressRight = (float) (xx - PICK_DRAWABLE_WIDTH_PIXELS) / (float) width;
                if (progressRight <= 0) {
                    progressRight = 0;
                } else if (progressRight > 1) {
                    progressRight = 1;
                }
                if (delegate != null) {
                    delegate.onRightProgressChanged(progressRight);
                }

                Log.d(TAG, "progressRight: " + progressRight);
                invalidate();
                return true;
            }
        }

        // Returning false for an ACTION_DOWN outside both markers means Android sends no further
        // events of that gesture to this view.
        return false;
    }

    /*Method to set the video path for the view to retrieve the first N frames for the timeline
      * @public Method
      * @param videoPath
      * @parameter type = String */
    public void setVideoPath(String videoPath)
    {
        // A retriever of an earlier path is released before it is replaced.
        destroy();
        // The retriever stays set even if setDataSource then fails, so reloadFrames still uses it;
        // the error is only logged.
        mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            // The duration metadata is a string of milliseconds; a missing value makes parseLong
            // throw and leaves videoLength unchanged.
            videoLength = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        catch (Exception e) {
            Crashlytics.logException(e);
            Log.d(TAG, e.toString());
        }

    }

    /*Method to set the delegate that receives marker progress changes*/
    public void setDelegate(VideoTimelineViewDelegate delegate)
    {
        this.delegate = delegate;
    }

    /*Method to extract N frames from the video and store them in the frames array list*/
    private void reloadFrames(int num)
    {
        // There is nothing to load before setVideoPath or after destroy.
        if (mediaMetadataRetriever == null) {
            return;
        }
        // Only num 0 recomputes sizes and spacing, and onDraw always passes 0. The offset splits
        // the duration evenly: 30000 ms over 10 frames gives 3000 ms.
        if (num == 0)
        {
            frameHeight = DeviceUtility.getPixelValueFromDp(mContext, FRAME_HEIGHT);
            frameWidth = Math.round((float)(getMeasuredWidth() - DeviceUtility.getPixelValueFromDp(mContext, BORDER_THICKNESS * 2)) / numberOfFrames);
            frameTimeOffset = videoLength / numberOfFrames;
        }
        for (int frameIndex = 0; frameIndex < numberOfFrames; frameIndex++)
        {
            try {
                // getFrameAtTime takes microseconds, hence the factor 1000 on the millisecond
                // offset; frame 0 is taken at time 0.
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(frameTimeOffset * frameIndex * 1000);
                if (bitmap != null) {
                    Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
                    Canvas canvas = new Canvas(result);
                    float scaleX = (float)frameWidth / (float)bitmap.getWidth();
                    float scaleY = (float)frameHeight / (float)bitmap.getHeight();
                    // The larger scale makes the image cover the whole cell, and the overflow is
                    // cropped around the center. A 1280x720 frame in a 40x84 cell uses scaleY
                    // 0.1167, drawing 149x84 from left -54.
                    float scale = scaleX > scaleY ? scaleX : scaleY;
                    int w = (int)(bitmap.getWidth() * scale);
                    int h = (int)(bitmap.getHeight() * scale);
                    int left = (frameWidth - w) / 2;
                    int top = (frameHeight - h) / 2;
                    Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    Rect destRect = new Rect(left, top, left + w, top + h);
                    canvas.drawBitmap(bitmap, srcRect, destRect, null);
                    // The source bitmap is recycled once it has been copied into the cropped cell;
                    // only the result is kept.
                    bitmap.recycle();
                    frames.add(result);
                }

            } catch (Exception e) {
                // A failed frame is skipped, so the list may hold fewer than numberOfFrames
                // bitmaps.
                Log.d(TAG, e.toString());
            }
        }
        // Redraws so that onDraw paints the frames now in the list.
        invalidate();
    }

    /*Method to destroy and stop the working of the view*/
    public void destroy()
    {
        // Releasing under the lock and nulling the field makes a second destroy skip the release.
        synchronized (sync) {
            try {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release();
                    mediaMetadataRetriever = null;
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.d(TAG, e.toString());
            }
        }
        // The bitmaps are recycled and the list emptied, but no redraw is requested here.
        for (Bitmap bitmap : frames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        frames.clear();
    }

    /*Method to clear the frames if they exist on the timeline*/
    public void clearFrames() {
        // Unlike destroy, this keeps the retriever, so the invalidate makes onDraw find an empty
        // list and load the frames again.
        for (Bitmap bitmap : frames) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        frames.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Markers sit one border inside the selected edges. For a 400 px view with 8 px borders,
        // totalFramesWidth is 384; progressLeft 0.25 puts the start at 96 + 8 = 104, and
        // progressRight 1 puts the end at 384 - 8 = 376.
        totalFramesWidth = getMeasuredWidth() - BORDER_THICKNESS_PIXELS * 2;
        int startMarkerPos = (int)(totalFramesWidth * progressLeft) + BORDER_THICKNESS_PIXELS;
        int endMarkerPos = (int)(totalFramesWidth * progressRight) - BORDER_THICKNESS_PIXELS;

        canvas.save();
        // The save lets restore remove this clip before the marker drawables are drawn.
        canvas.clipRect(0, 0, getMeasuredWidth(), LAYOUT_HEIGHT_PIXELS);
        canvas.drawColor(ContextCompat.getColor(mContext, R.color.primary_app_color));

        /*Calculate the frame width by taking (total margin of the frames - total border spacing of both sides) / Max number of frames*/
        frameWidth = Math.round((float)(totalFramesWidth - BORDER_THICKNESS_PIXELS * 2) / numberOfFrames);

        Log.d(TAG, "frameWidth: " + frameWidth);
        Log.d(TAG, "totalFramesWidth: " + totalFramesWidth);

        // An empty list triggers loading instead of drawing; the bitmaps then appear on the redraw
        // that reloadFrames requests, sized by the width reloadFrames computed.
        if (frames.isEmpty()) {
            reloadFrames(0);
        }
        else
        {
            int offset = 0;
            for (Bitmap bitmap : frames) {
                if (bitmap != null) {
                    // Frames start two borders in, side by side at frameWidth steps, one border
                    // below the top.
                    int x = BORDER_THICKNESS_PIXELS * 2 + frameWidth * offset;
                    Log.d(TAG, "frame x position: " + x);
                    canvas.drawBitmap(bitmap, x, BORDER_THICKNESS_PIXELS, null);
                }
                offset++;
            }
        }

        // Gray outline of the whole strip: left bar, top, right bar and bottom.
        canvas.drawRect(BORDER_THICKNESS_PIXELS, 0, BORDER_THICKNESS_PIXELS * 2, LAYOUT_HEIGHT_PIXELS, paint2);
        canvas.drawRect(BORDER_THICKNESS_PIXELS * 2, 0, totalFramesWidth, BORDER_THICKNESS_PIXELS, paint2);
        canvas.drawRect(totalFramesWidth, 0, totalFramesWidth + BORDER_THICKNESS_PIXELS, LAYOUT_HEIGHT_PIXELS, paint2);
        canvas.drawRect(BORDER_THICKNESS_PIXELS * 2, LAYOUT_HEIGHT_PIXELS - BORDER_THICKNESS_PIXELS, totalFramesWidth, LAYOUT_HEIGHT_PIXELS, paint2);

        // Colored frame of the selected range from startMarkerPos to endMarkerPos, drawn over the
        // gray outline.
        canvas.drawRect(startMarkerPos, 0, startMarkerPos + BORDER_THICKNESS_PIXELS, LAYOUT_HEIGHT_PIXELS, paint);
        canvas.drawRect(startMarkerPos, 0, endMarkerPos + BORDER_THICKNESS_PIXELS, BORDER_THICKNESS_PIXELS, paint);
        canvas.drawRect(endMarkerPos, 0, endMarkerPos + BORDER_THICKNESS_PIXELS, LAYOUT_HEIGHT_PIXELS, paint);
        canvas.drawRect(startMarkerPos, LAYOUT_HEIGHT_PIXELS - BORDER_THICKNESS_PIXELS, endMarkerPos + BORDER_THICKNESS_PIXELS, LAYOUT_HEIGHT_PIXELS, paint);
        canvas.restore();

        // Drawn after restore, so the handles are not clipped and span the full measured height,
        // each reaching mostly toward the selected range from its marker bar.
        leftPickDrawable.setBounds(startMarkerPos - BORDER_THICKNESS_PIXELS, 0, startMarkerPos + PICK_DRAWABLE_WIDTH_PIXELS, getMeasuredHeight());
        leftPickDrawable.draw(canvas);
        rightPickDrawable.setBounds(endMarkerPos - PICK_DRAWABLE_WIDTH_PIXELS + BORDER_THICKNESS_PIXELS, 0, endMarkerPos + BORDER_THICKNESS_PIXELS * 3, getMeasuredHeight());
        rightPickDrawable.draw(canvas);
    }


    /*Callbacks for changes of the left and right marker progress*/
    public interface VideoTimelineViewDelegate
    {
        /**
         * Called on every ACTION_MOVE of the left marker with the clamped fraction.
         */
        void onLeftProgressChanged(float progress);

        /**
         * Called on every ACTION_MOVE of the right marker with the clamped fraction.
         */
        void onRightProgressChanged(float progress);

        /**
         * Called once when a held left marker is released or its gesture is cancelled.
         */
        void onLeftProgressSettled(float progress);

        /**
         * Called once when a held right marker is released or its gesture is cancelled.
         */
        void onRightProgressSettled(float progress);

    }
}
