/*
 * Builds modal AlertDialogs for an Activity. showAlertDialog creates and shows a two-button dialog
 * and can tint its positive button red. createOkAlertDialog builds a single-button OK dialog,
 * which showOkAlertDialog shows at once or a caller can show later.
 */
package welletix.com.myselftapeapp.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import welletix.com.myselftapeapp.R;

public class AlertDialogUtility {
    public static void showAlertDialog(Activity activity, String title, String message, String positiveButtonTitle,
                                       DialogInterface.OnClickListener okClickListener,
                                       String cancelButtonTitle, DialogInterface.OnClickListener cancelClickListener,
                                       boolean changePositiveButtonTextColorToRed){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so back presses and outside touches don't dismiss the dialog; only a
        // button does.
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButtonTitle, okClickListener)
                .setNegativeButton(cancelButtonTitle, cancelClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The tint is applied after show() because getButton returns null until the dialog has
        // been shown and its buttons exist.
        if(changePositiveButtonTextColorToRed) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.red));
        }
    }

    public static void showOkAlertDialog(Activity activity, String title, String message,
                                         DialogInterface.OnClickListener okClickListener){
        AlertDialog dialog = AlertDialogUtility.createOkAlertDialog(
                activity, title, message, okClickListener);
        dialog.show();
    }

    public static AlertDialog createOkAlertDialog(Activity activity, String title, String message,
                                                  DialogInterface.OnClickListener okClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.ok, okClickListener);
        return builder.create();
    }
}
