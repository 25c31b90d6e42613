package welletix.com.myselftapeapp.Custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view around the strip of takes picked for encoding. The strip is a
 * LinearLayout holding the encode grid, which is sized wider than the screen as takes are added,
 * and the takes screen scrolls it with smoothScrollTo.
 */
public class CustomHorizontalScrollView extends HorizontalScrollView
{

    public CustomHorizontalScrollView(Context context)
    {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
}
