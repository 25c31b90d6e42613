package welletix.com.myselftapeapp.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

/**
 * Grid view that also reports a tap on its empty space (between or below the items) to a
 * listener. Every touch is still handled as a plain GridView's, so item clicks, long clicks and
 * drags work as before.
 */
public class TouchyGridView extends GridView
{

    private OnNoItemClickListener mOnNoItemClickListener = null;

    /**
     * A finger that moves further than this from where it went down is scrolling or dragging, not
     * tapping.
     */
    private int mTouchSlop;

    private float mDownX = 0;
    private float mDownY = 0;
    private boolean isTap = false;

    public TouchyGridView(Context context)
    {
        super(context);
        init(context);
    }

    public TouchyGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TouchyGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /* Init method to initialize all required information
     * @privateMethod
     */
    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /*Method to set the listener called on a tap outside every item*/
    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        this.mOnNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                isTap = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    isTap = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // The position is looked up where the finger lifted, which is within the slop of
                // where it went down.
                if (isTap && mOnNoItemClickListener != null
                        && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION) {
                    mOnNoItemClickListener.onNoItemClick();
                }
                isTap = false;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                isTap = false;
                break;

            default:
                break;
        }

        // The event always goes on to the GridView, whatever was decided above.
        return super.onTouchEvent(ev);
    }


    /*Callback for a tap on the grid's empty space*/
    public interface OnNoItemClickListener
    {
        void onNoItemClick();
    }
}
