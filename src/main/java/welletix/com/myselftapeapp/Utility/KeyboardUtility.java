/*
 * Hides or shows the soft keyboard through InputMethodManager and ties a button's visibility to
 * the keyboard's state. showHideButtonBasedOnKeyboardState registers a SoftKeyboard callback that
 * hides the button while the keyboard is up and shows it again once the keyboard goes away. The
 * SoftKeyboard is returned so the caller can keep the reference.
 */
package welletix.com.myselftapeapp.Utility;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import welletix.com.myselftapeapp.Common.SoftKeyboard;

public class KeyboardUtility {

    private static final String TAG = KeyboardUtility.class.getSimpleName();

    public static void hideKeyBoard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose input should close, and flags 0 adds no
        // extra conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(2, 1);
    }

    public static SoftKeyboard showHideButtonBasedOnKeyboardState(final Activity activity, ViewGroup parent,
                                                                  final Button button) {

        InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        SoftKeyboard temp = new SoftKeyboard(parent, im);

        temp.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged() {
            @Override
            public void onSoftKeyboardHide() {
                if (activity == null || button == null) {
                    return;
                }

                // Visibility changes are posted through runOnUiThread, so they reach the view on
                // the main thread whichever thread fires the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onSoftKeyboardShow() {
                if (activity == null || button == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // GONE takes the button out of the layout while the keyboard is up, so the
                        // remaining views can use its space.
                        button.setVisibility(View.GONE);
                    }
                });
            }

        });
        return temp;
    }

}
