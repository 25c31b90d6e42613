package welletix.com.myselftapeapp.Custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import welletix.com.myselftapeapp.Utility.KeyboardUtility;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Text field that reports the keyboard's Back key to a listener, so a screen can save the text and
 * drop focus when the user closes the keyboard without an editor action. The nested Helpers wire
 * a form's fields to the button at the bottom of the form.
 */
public class AutoCompleteTextBackEvent extends AutoCompleteTextView
{

    private EditTextImeBackListener mOnImeBack;

    public AutoCompleteTextBackEvent(Context context)
    {
        super(context);
    }

    public AutoCompleteTextBackEvent(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AutoCompleteTextBackEvent(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // AutoCompleteTextView uses Back to close an open suggestion list. Only a Back the
        // superclass leaves alone closes the keyboard, so only that one is reported.
        boolean handled = super.onKeyPreIme(keyCode, event);

        if (!handled && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) {
                mOnImeBack.onImeBack(this, this.getText().toString());
            }
        }

        // Returning the superclass's answer lets the keyboard still close itself on Back.
        return handled;
    }

    /*Method to set the listener called when the keyboard's Back key is released*/
    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }


    /*Callback for the keyboard's Back key, with the field and its current text*/
    public interface EditTextImeBackListener
    {
        void onImeBack(AutoCompleteTextBackEvent ctrl, String text);
    }

    /**
     * Wires a form's fields to its bottom button. While a field has focus the keyboard is up and
     * the button is hidden, so it does not ride above the keyboard; Back or Done clears the focus,
     * closes the keyboard and shows the button again. The optional flag says whether the helper may
     * change the button's visibility at all (false where the screen keeps the button hidden).
     */
    public static class Helpers
    {

        /**
         * Buttons currently hidden by a helper. A button is shown again only if a helper hid it,
         * so a button the screen itself keeps hidden (the finish button before a choice is made)
         * stays hidden. The map is weak so a closed screen's buttons are not kept alive.
         */
        private static final Map<Button, Boolean> sHiddenButtons = new WeakHashMap<Button, Boolean>();

        /**
         * Next moves on to the following field through the framework, so it is not consumed. Done
         * closes the keyboard and drops the focus.
         */
        public static final TextView.OnEditorActionListener DEFAULT_ACTION_LISTENER = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardUtility.hideKeyBoard(v.getContext(), v);
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        };

        public static void setUpFieldForFocusChange(AutoCompleteTextBackEvent field, Button button) {
            setUpFieldForFocusChange(field, button, true);
        }

        /*Method to hide the button while the field has focus and show it again when the field
         * loses focus*/
        public static void setUpFieldForFocusChange(AutoCompleteTextBackEvent field, final Button button, final boolean showHideButton) {
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!showHideButton) {
                        return;
                    }
                    // When focus moves from one field to the next, the old field loses focus
                    // before the new one gains it, so the button ends up hidden.
                    if (hasFocus) {
                        hideButton(button);
                    } else {
                        showButton(button);
                    }
                }
            });
        }

        public static void setUpFieldImeBackButton(AutoCompleteTextBackEvent field, Button button) {
            setUpFieldImeBackButton(field, button, true);
        }

        /*Method to drop the focus, close the keyboard and show the button on the keyboard's Back*/
        public static void setUpFieldImeBackButton(AutoCompleteTextBackEvent field, final Button button, final boolean showHideButton) {
            field.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(AutoCompleteTextBackEvent ctrl, String text) {
                    finishEditing(ctrl, ctrl.getContext(), button, showHideButton);
                }
            });
        }

        public static void setUpFieldDoneClick(AutoCompleteTextBackEvent field, Button button, Activity activity) {
            setUpFieldDoneClick(field, button, activity, true);
        }

        /*Method to drop the focus, close the keyboard and show the button on the keyboard's Done.
         * This replaces any editor action listener set on the field before.*/
        public static void setUpFieldDoneClick(AutoCompleteTextBackEvent field, final Button button, final Activity activity, final boolean showHideButton) {
            field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (isDoneAction(actionId, event)) {
                        finishEditing(v, activity, button, showHideButton);
                        return true;
                    }
                    return false;
                }
            });
        }

        /* Clears the focus, closes the keyboard and shows the button if allowed
         * @privateMethod
         */
        private static void finishEditing(TextView field, Context context, Button button, boolean showHideButton) {
            field.clearFocus();
            KeyboardUtility.hideKeyBoard(context, field);
            if (showHideButton) {
                showButton(button);
            }
        }

        /* Done from the keyboard, or Enter pressed on a hardware keyboard
         * @privateMethod
         */
        private static boolean isDoneAction(int actionId, KeyEvent event) {
            return actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
        }

        private static void hideButton(Button button) {
            if (button == null) {
                return;
            }
            if (button.getVisibility() == View.VISIBLE) {
                sHiddenButtons.put(button, Boolean.TRUE);
                button.setVisibility(View.GONE);
            }
        }

        private static void showButton(Button button) {
            if (button == null) {
                return;
            }
            if (sHiddenButtons.remove(button) != null) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }
}
