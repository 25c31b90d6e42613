package welletix.com.myselftapeapp.Custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

/**
 * Playhead bar drawn under the trimming strip: a thin track and a thumb the user can drag. The
 * thumb's position is a fraction of the track from 0 to 1, kept between a start and an end
 * boundary, and drags are reported to a delegate.
 */
public class VideoSeekBarView extends View
{

    private final int THUMB_WIDTH = 8;
    private int THUMB_WIDTH_PIXELS;

    private final int TRACK_HEIGHT = 2;
    private int TRACK_HEIGHT_PIXELS;

    /**
     * This is in dp. A touch this far either side of the thumb's centre still picks it up, since
     * the thumb itself is narrower than a finger.
     */
    private final int THUMB_TOUCH_SLOP = 20;
    private int THUMB_TOUCH_SLOP_PIXELS;

    private Paint trackPaint;
    private Paint thumbPaint;
    private RectF thumbRect = new RectF();

    public SeekBarDelegate delegate = null;

    /**
     * All three are fractions from 0 to 1. The thumb is kept at or after the start boundary and
     * at or before the end boundary.
     */
    private float progress = 0;
    private float startBoundary = 0;
    private float endBoundary = 1;

    private boolean pressed = false;
    private float pressDx = 0;

    public VideoSeekBarView(Context context)
    {
        super(context);
        init(context);
    }

    public VideoSeekBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public VideoSeekBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /* Init method to initialize all required information
     * @privateMethod
     */
    private void init(Context mContext) {

        THUMB_WIDTH_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, THUMB_WIDTH);
        TRACK_HEIGHT_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, TRACK_HEIGHT);
        THUMB_TOUCH_SLOP_PIXELS = DeviceUtility.getPixelValueFromDp(mContext, THUMB_TOUCH_SLOP);

        trackPaint = new Paint();
        trackPaint.setColor(ContextCompat.getColor(mContext, R.color.gray_timeline));

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(ContextCompat.getColor(mContext, R.color.white));
    }

    /*Method to get the thumb's position
      * @public method
      * @returns a float value from [0 to 1]*/
    public float getProgress() {
        return progress;
    }

    /*Method to move the thumb. The value is clamped to the boundaries, and the delegate is not
      * called.
      * @public method
      * @param progress, a float value from [0 to 1]*/
    public void setProgress(float progress) {
        this.progress = clamp(progress);
        invalidate();
    }

    /*Method to set the earliest position the thumb may take, a float value from [0 to 1]*/
    public void setStartBoundary(float boundary) {
        startBoundary = Math.max(0, Math.min(boundary, 1));
        progress = clamp(progress);
        invalidate();
    }

    /*Method to set the latest position the thumb may take, a float value from [0 to 1]*/
    public void setEndBoundary(float boundary) {
        endBoundary = Math.max(0, Math.min(boundary, 1));
        progress = clamp(progress);
        invalidate();
    }

    /* Clamps a fraction to [0 to 1], then to the boundaries. Should the boundaries cross, the
     * start boundary wins.
     * @privateMethod
     */
    private float clamp(float value) {
        if (value > 1) {
            value = 1;
        }
        if (value > endBoundary) {
            value = endBoundary;
        }
        if (value < 0) {
            value = 0;
        }
        if (value < startBoundary) {
            value = startBoundary;
        }
        return value;
    }

    /* The usable track is the width less one thumb, so the thumb never leaves the view. For
     * example, with a measured width of 400px and a 16px thumb, progress 0.5 puts its centre at
     * 8 + 384 * 0.5 = 200.
     * @privateMethod
     */
    private float getThumbCenter(float fraction) {
        return THUMB_WIDTH_PIXELS / 2f + (getMeasuredWidth() - THUMB_WIDTH_PIXELS) * fraction;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) {
            return false;
        }

        float x = ev.getX();
        float y = ev.getY();
        float thumbCenter = getThumbCenter(progress);

        /*Event triggered when user touches down on any part of the view*/
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (thumbCenter - THUMB_TOUCH_SLOP_PIXELS <= x && x <= thumbCenter + THUMB_TOUCH_SLOP_PIXELS && y >= 0 && y <= getMeasuredHeight()) {
                pressed = true;
                // This keeps the finger's offset from the thumb, so the thumb does not jump under
                // the finger on the first move.
                pressDx = x - thumbCenter;
                // This stops a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            }
        }

        /*Else if the finger is lifted, the drag ends and the final position is reported*/
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pressed) {
                pressed = false;
                if (delegate != null) {
                    delegate.onSeekBarDrag(progress);
                }
                invalidate();
                return true;
            }
        }

        /*Else if the thumb is dragged, the new position is computed and reported*/
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (pressed) {
                int width = getMeasuredWidth() - THUMB_WIDTH_PIXELS;
                if (width <= 0) {
                    return true;
                }
                progress = clamp((x - pressDx - THUMB_WIDTH_PIXELS / 2f) / (float) width);
                if (delegate != null) {
                    delegate.onSeekBarMove(progress);
                }
                invalidate();
                return true;
            }
        }

        // A down event away from the thumb is not consumed, so the rest of that gesture goes
        // elsewhere.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getMeasuredHeight() / 2f;

        // The track runs the whole width, centred vertically.
        canvas.drawRect(0, centerY - TRACK_HEIGHT_PIXELS / 2f, getMeasuredWidth(), centerY + TRACK_HEIGHT_PIXELS / 2f, trackPaint);

        // The thumb is a rounded bar the full height of the view.
        float thumbCenter = getThumbCenter(progress);
        float radius = THUMB_WIDTH_PIXELS / 2f;
        thumbRect.set(thumbCenter - radius, 0, thumbCenter + radius, getMeasuredHeight());
        canvas.drawRoundRect(thumbRect, radius, radius, thumbPaint);
    }


    /*Callbacks for the thumb being dragged by the user*/
    public interface SeekBarDelegate
    {
        void onSeekBarDrag(float progress);

        void onSeekBarMove(float progress);
    }
}
