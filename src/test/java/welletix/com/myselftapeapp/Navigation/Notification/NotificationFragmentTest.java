/*
 * Checks the email-consent toggle on the notification settings screen opened from the drawer.
 * Flipping it through the checkbox or through its subtitle text changes the subtitle, stores
 * consent as 0 or 1 in the login credentials and posts the change, whose answer shows a toast.
 * openNotifications hands each test a screen with no toast shown yet. awaitServerAnswer then waits
 * for a running toast count, because toasts add up within a test.
 */
package welletix.com.myselftapeapp.Navigation.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Test
    public void checkboxFromTheDrawerTurnsConsentOffStoresPostsAndToasts() throws Exception {
        NavigationActivity nav = openNotifications("Noor");
        CheckBox checkBox = nav.findViewById(R.id.notification_checkbox);
        // A freshly signed-in actor starts with consent on, shown by the checked box and the "on"
        // subtitle.
        assertTrue(checkBox.isChecked());
        assertEquals(nav.getString(R.string.notification_settings_toggle_on_subtitle), subtitle(nav));

        checkBox.performClick();
        assertFalse(checkBox.isChecked());
        assertEquals(nav.getString(R.string.notification_settings_toggle_off_subtitle), subtitle(nav));
        // The new consent is stored at once, before the server has answered; the wait comes after.
        assertEquals(0, SettingsSingleton.getInstance().loadLoginCredentials(nav).isEmailConsent().intValue());
        awaitServerAnswer(nav, 1);
    }

    @Test
    public void tappingTheTextFlipsConsentEachWay() throws Exception {
        NavigationActivity nav = openNotifications("Ira");
        CheckBox checkBox = nav.findViewById(R.id.notification_checkbox);

        nav.findViewById(R.id.notification_text).performClick();
        assertFalse(checkBox.isChecked());
        assertEquals(0, SettingsSingleton.getInstance().loadLoginCredentials(nav).isEmailConsent().intValue());
        // This is the first toast of the test, so its count is 1.
        awaitServerAnswer(nav, 1);

        nav.findViewById(R.id.notification_text).performClick();
        assertTrue(checkBox.isChecked());
        assertEquals(nav.getString(R.string.notification_settings_toggle_on_subtitle), subtitle(nav));
        assertEquals(1, SettingsSingleton.getInstance().loadLoginCredentials(nav).isEmailConsent().intValue());
        // Toasts are not reset between the two flips, so the second answer makes the count 2.
        awaitServerAnswer(nav, 2);
    }

    @Test
    public void failedPostWithoutACodeClosesTheSpinnerAndSaysSo() throws Exception {
        NavigationActivity nav = openNotifications("Uma");
        CheckBox checkBox = nav.findViewById(R.id.notification_checkbox);
        // Both bodies come with a 502: one is an HTML page and one is JSON that holds only an
        // error text.
        for (String body : new String[] {"<html>Bad Gateway</html>", "{\"error\":\"busy\"}"}) {
            // The reset makes each body's wait start again from zero toasts.
            ShadowToast.reset();
            // Closing the ServerAnswer at the end of the block keeps the 502 to this one click.
            try (AppHost.ServerAnswer proxy = new AppHost.ServerAnswer(502, body, false)) {
                checkBox.performClick();
                AppHost.waitFor("the failure toast", () -> ShadowToast.shownToastCount() == 1);
            }
            assertEquals(nav.getString(R.string.notification_settings_updating_failed), ShadowToast.getTextOfLatestToast());
            // The failure also closes the progress dialog, so no spinner is left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * The screen from the drawer, after a later request's answer: opening it posts and toasts
     * nothing by itself.
     */
    private static NavigationActivity openNotifications(String firstName) throws Exception {
        NavigationActivity nav = AppHost.signIn(firstName);
        AppHost.pickDrawerRow(nav, 8);
        AppHost.waitFor("notification settings", () -> nav.findViewById(R.id.notification_checkbox) != null);
        // Waiting here first means the answer to this earlier request cannot add a toast to a
        // later count.
        AppHost.serverTickets(nav);
        assertEquals(0, ShadowToast.shownToastCount());
        return nav;
    }

    /** The server's success, the only answer that toasts the updated text. */
    private static void awaitServerAnswer(NavigationActivity nav, int toasts) {
        // Polls until exactly this many toasts have been shown, and then checks that the latest
        // one is the success text.
        AppHost.waitFor("the server's answer", () -> ShadowToast.shownToastCount() == toasts);
        assertEquals(nav.getString(R.string.notification_settings_updating_success), ShadowToast.getTextOfLatestToast());
    }

    private static String subtitle(NavigationActivity nav) {
        return ((TextView) nav.findViewById(R.id.notification_text)).getText().toString();
    }
}
