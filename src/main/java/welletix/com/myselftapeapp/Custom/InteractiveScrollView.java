package welletix.com.myselftapeapp.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that tells a listener when it has been scrolled to the bottom of its one child.
 * Content short enough not to scroll never scrolls, so the listener is not called for it.
 */
public class InteractiveScrollView extends ScrollView
{

    private OnBottomReachedListener mListener = null;

    public InteractiveScrollView(Context context)
    {
        super(context);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = getChildAt(getChildCount() - 1);

        if (view != null) {
            // The distance left between the child's bottom and the bottom of the visible part.
            // For example, a 1800px child in a 1000px view scrolled to 800 gives 0.
            int diff = view.getBottom() - (getHeight() + getScrollY());

            // The listener is called on every scroll step that ends at the bottom, so it may be
            // called more than once.
            if (diff <= 0 && mListener != null) {
                mListener.onBottomReached();
            }
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    /*Method to set the listener called when the bottom is reached*/
    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }


    /*Callback for the scroll view reaching the bottom of its child*/
    public interface OnBottomReachedListener
    {
        void onBottomReached();
    }
}
