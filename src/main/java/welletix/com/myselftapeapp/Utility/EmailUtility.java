package welletix.com.myselftapeapp.Utility;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks typed email addresses before they are stored or sent.
 */
public class EmailUtility {

    private EmailUtility() {
    }

    /**
     * True for an address of the form name@domain.tld; false for null or empty text.
     */
    public static boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
