package welletix.com.myselftapeapp.Common;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches a layout for the soft keyboard opening and closing and reports each change to a
 * callback. The keyboard is taken as open while the window's visible frame is shorter than the
 * root view by more than a quarter of the root's height.
 */
public class SoftKeyboard {

    /**
     * Share of the root view's height the visible frame must lose before the keyboard counts as
     * open. Status and navigation bars alone stay well below it.
     */
    private static final float KEYBOARD_HEIGHT_RATIO = 0.25f;

    private final ViewGroup mLayout;
    private SoftKeyboardChanged mCallback;
    private boolean isKeyboardShown = false;
    private final Rect mVisibleFrame = new Rect();

    /**
     * The listener stays on the layout's view tree for as long as the layout lives. Changes are
     * reported on the UI thread, from the layout pass that follows the keyboard's resize. The
     * input method manager is not needed for that, since the state is read from the frame.
     */
    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.mLayout = layout;

        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboardState();
            }
        });
    }

    /*Method to set the callback told about the keyboard opening and closing*/
    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.mCallback = callback;
    }

    /* Compares the visible frame with the root view and reports only a change of state. A layout
     * pass before the root has a height is skipped.
     * @privateMethod
     */
    private void checkKeyboardState() {
        int rootHeight = mLayout.getRootView().getHeight();
        if (rootHeight <= 0) {
            return;
        }

        mLayout.getWindowVisibleDisplayFrame(mVisibleFrame);
        int hiddenHeight = rootHeight - mVisibleFrame.height();
        boolean shown = hiddenHeight > rootHeight * KEYBOARD_HEIGHT_RATIO;

        if (shown == isKeyboardShown) {
            return;
        }
        isKeyboardShown = shown;

        if (mCallback == null) {
            return;
        }
        if (shown) {
            mCallback.onSoftKeyboardShow();
        } else {
            mCallback.onSoftKeyboardHide();
        }
    }


    /*Callbacks for the soft keyboard opening and closing*/
    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }
}
