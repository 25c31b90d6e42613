/*
 * Exercises the actor profile screen opened from the options menu. Its first tab edits name, email
 * and email consent, and its representation tab switches between an unrepresented phone number and
 * agency details. Save checks the input, posts it and, on success, stores LoginCredentials and
 * ProfileCredentials through SettingsSingleton before returning to the projects screen; Cancel
 * returns without storing. The helpers wrap each step in AppHost.waitFor, so view lookups run only
 * after the screen change they depend on.
 */
package welletix.com.myselftapeapp.Navigation.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class ActorProfileFragmentTest {

    /**
     * The app's singleton, through which each test reads what the screens stored.
     */
    private final SettingsSingleton settings = SettingsSingleton.getInstance();

    @Test
    public void editBothTabsSaveToServerStoreAndToast() throws Exception {
        NavigationActivity nav = AppHost.signIn("Pat");
        // The ticket count is waited for before the profile opens, so that the tickets field
        // already reads 1.
        AppHost.waitFor("the ticket count", () -> settings.loadTickets(nav) == 1);
        String email = settings.loadLoginCredentials(nav).getEmail();
        openProfile(nav);
        assertEquals("Pat", text(nav, R.id.profileFirstNameEditText));
        assertEquals(email, text(nav, R.id.profileEmailEditText));
        assertEquals("1", text(nav, R.id.number_of_tickets_text));
        CheckBox consent = nav.findViewById(R.id.optEmailCheckBox);
        assertTrue(consent.isChecked());
        // Tapping the help text shows the help layout.
        nav.findViewById(R.id.helpTextView).performClick();
        assertEquals(View.VISIBLE, nav.findViewById(R.id.master_help_layout).getVisibility());

        type(nav, R.id.profileFirstNameEditText, "Patricia");
        consent.performClick();
        // Unchecking consent changes the message straight away, before any save.
        assertEquals(nav.getString(R.string.profile_email_opt_in_msg_opted_out), text(nav, R.id.optEmailMsgTextView));
        showRepresentation(nav);
        // This phone number is the stored one, as the Cancel test confirms by reading it back from
        // the profile store.
        assertEquals("555-0100", text(nav, R.id.unrepresentedPhoneNumberEditText));
        assertEquals(nav.getString(R.string.account_slate_unrepresented_info), text(nav, R.id.actorProfileHeaderTextView));
        nav.findViewById(R.id.representedRadioButton).performClick();
        fillAgency(nav, "555-0199");

        nav.findViewById(R.id.saveButton).performClick();
        // The toast appears only after the server answers, so the test polls for its exact text.
        AppHost.waitFor("the saved toast", () -> nav.getString(R.string.profile_updated_success).equals(ShadowToast.getTextOfLatestToast()));
        waitForProjects(nav);
        LoginCredentials login = settings.loadLoginCredentials(nav);
        assertEquals("Patricia", login.getFirstName());
        assertEquals(0, login.isEmailConsent().intValue());
        ProfileCredentials profile = settings.loadActorProfileCredentials(nav);
        // The edits from both tabs were saved together: the name and consent go to the login
        // credentials, and the agency details go to the profile.
        assertTrue(profile.getIsRepresented());
        assertEquals("Stage Door", profile.getAgencyName());
        assertEquals("555-0199", profile.getAgencyPhonenNumber());
    }

    @Test
    public void cancelDropsEditsAndRedeemOpensTheBoxOffice() throws Exception {
        NavigationActivity nav = AppHost.signIn("Kim");
        openProfile(nav);
        type(nav, R.id.profileFirstNameEditText, "Kimberly");
        showRepresentation(nav);
        type(nav, R.id.unrepresentedPhoneNumberEditText, "555-0142");
        nav.findViewById(R.id.representedRadioButton).performClick();
        nav.findViewById(R.id.cancelButton).performClick();
        // Cancel returns to the projects screen and drops the edits from both tabs.
        waitForProjects(nav);
        assertEquals("Kim", settings.loadLoginCredentials(nav).getFirstName());
        ProfileCredentials profile = settings.loadActorProfileCredentials(nav);
        assertFalse(profile.getIsRepresented());
        // The typed 555-0142 was dropped; the stored phone number is still the signed-in default.
        assertEquals("555-0100", profile.getUnrepresentedPhonenNumber());

        openProfile(nav);
        // Reopening reads the stored values again, not the cancelled ones.
        assertEquals("Kim", text(nav, R.id.profileFirstNameEditText));
        nav.findViewById(R.id.redeemTicketsImageButton).performClick();
        // Redeem opens the box office with mScreenId 14 and the fragment tag checked below.
        AppHost.waitFor("the box office", () -> nav.mScreenId == 14 && "fragment_box_office_actor_profile".equals(topTag(nav)));
        nav.onBackPressed();
        // Back from the box office returns to mScreenId 1 with the profile fields present again.
        AppHost.waitFor("the profile again", () -> nav.mScreenId == 1 && nav.findViewById(R.id.profileFirstNameEditText) != null);
        showRepresentation(nav);
        assertEquals("555-0100", text(nav, R.id.unrepresentedPhoneNumberEditText));
    }

    @Test
    public void saveAlertsOnBadEmailEmptyFieldOrNoNetworkAndKeepsTheStoredProfile() throws Exception {
        NavigationActivity nav = AppHost.signIn("Lee");
        String email = settings.loadLoginCredentials(nav).getEmail();
        openProfile(nav);

        // Each bad input on its own stops Save with the required-field alert: an email with no @,
        // an empty last name, or "represented" with only the agency name filled in.
        type(nav, R.id.profileEmailEditText, "lee.example.com");
        assertSaveAlerts(nav, R.string.slate_info_alert_required_title);
        type(nav, R.id.profileEmailEditText, email);
        type(nav, R.id.profileLastNameEditText, "");
        assertSaveAlerts(nav, R.string.slate_info_alert_required_title);
        type(nav, R.id.profileLastNameEditText, "Actor");
        showRepresentation(nav);
        nav.findViewById(R.id.representedRadioButton).performClick();
        type(nav, R.id.agencyNameEditText, "Stage Door");
        assertSaveAlerts(nav, R.string.slate_info_alert_required_title);

        fillAgency(nav, "555-0199");
        ConnectivityManager network = (ConnectivityManager) nav.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes Save fail with the internet alert even though every
        // field is now valid.
        shadowOf(network).setActiveNetworkInfo(null);
        assertSaveAlerts(nav, R.string.slate_info_alert_internet_title);

        assertEquals(email, settings.loadLoginCredentials(nav).getEmail());
        assertFalse(settings.loadActorProfileCredentials(nav).getIsRepresented());
        // None of the failed saves changed the stored email or representation, and the screen
        // stayed at mScreenId 1.
        assertEquals(1, nav.mScreenId);
    }

    @Test
    public void failedSaveWithoutACodeClosesTheSpinnerAndSaysSo() throws Exception {
        NavigationActivity nav = AppHost.signIn("Val");
        openProfile(nav);
        for (String body : new String[] {"<html>Bad Gateway</html>", "{\"error\":\"busy\"}"}) {
            ShadowToast.reset();
            try (AppHost.ServerAnswer proxy = new AppHost.ServerAnswer(502, body, false)) {
                nav.findViewById(R.id.saveButton).performClick();
                // Polls until any toast appears, since the reset left none.
                AppHost.waitFor("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
            }
            assertEquals(nav.getString(R.string.profile_update_failed_general), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Both failures keep the profile screen open at mScreenId 1.
        assertEquals(1, nav.mScreenId);
    }

    private static void openProfile(NavigationActivity nav) {
        // Fires the options-menu item as if chosen, then waits for the profile form to be
        // attached.
        shadowOf(nav).clickMenuItem(R.id.action_profile);
        AppHost.waitFor("my account", () -> nav.findViewById(R.id.profileFirstNameEditText) != null);
    }

    private static void waitForProjects(NavigationActivity nav) {
        // Requires both mScreenId 2 and a top fragment tagged fragment_project before the test
        // reads what was stored.
        AppHost.waitFor("projects", () -> nav.mScreenId == 2 && "fragment_project".equals(topTag(nav)));
    }

    private static String topTag(NavigationActivity nav) {
        // Tag of the fragment currently in frame_container.
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag();
    }

    private static void showRepresentation(NavigationActivity nav) {
        nav.findViewById(R.id.representationButton).performClick();
        // Waits for the represented radio button, which proves the representation tab's views are
        // attached.
        AppHost.waitFor("representation", () -> nav.findViewById(R.id.representedRadioButton) != null);
    }

    /**
     * Fills all four agency fields; only the phone number varies between callers.
     */
    private static void fillAgency(NavigationActivity nav, String phone) {
        type(nav, R.id.agencyNameEditText, "Stage Door");
        type(nav, R.id.agentFirstNameEditText, "Ada");
        type(nav, R.id.agentLastNameEditText, "Agent");
        type(nav, R.id.agencyPhoneNumberEditText, phone);
    }

    /**
     * Taps Save, checks that the newest alert is showing with the expected title, and closes it
     * with the negative button. It then waits until the alert is gone, so the next call's
     * getLatestAlertDialog cannot return this one.
     */
    private static void assertSaveAlerts(NavigationActivity nav, int title) {
        nav.findViewById(R.id.saveButton).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(nav.getString(title), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor("the alert to close", () -> !alert.isShowing());
    }

    /**
     * Replaces the field's whole text; an empty value clears it.
     */
    private static void type(NavigationActivity nav, int id, String value) {
        ((EditText) nav.findViewById(id)).setText(value);
    }

    private static String text(NavigationActivity nav, int id) {
        return ((TextView) nav.findViewById(id)).getText().toString();
    }
}
