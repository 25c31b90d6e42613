/*
 * Follows a new user from SplashActivity through welcome registration, the unrepresented profile
 * and its one-ticket popup, and NavigationActivity's guided tour, to the visible projects
 * fragment. AppHost.next gives the activity each screen started, so every step works on the screen
 * the previous one opened. After each action, what SettingsSingleton stored is checked. The tour's
 * result is handed back to NavigationActivity with receiveResult before the test waits for the
 * projects fragment.
 */
package welletix.com.myselftapeapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Navigation.Tour.GuidedTourActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Splash.SplashActivity;

/**
 * The first launch: registration on the welcome screen against the local server, the actor
 * profile with the one-ticket popup, the guided tour, and the projects screen after it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void newActorRegistersSetsUpProfileTakesTourAndLandsOnProjects() throws Exception {
        AppHost.startDevice();
        // On a fresh device the splash screen leads to the welcome screen.
        Activity welcome = AppHost.next(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertEquals(WelcomeLoginActivity.class, welcome.getClass());

        // A unique email makes the server treat the account as new, which the profile screen then
        // receives as EXTRA_IS_NEW_ACCOUNT true.
        String email = "new" + System.nanoTime() + "@example.com";
        Button login = welcome.findViewById(R.id.loginButton);
        text(welcome, R.id.firstNameEditText, "Ada");
        text(welcome, R.id.lastNameEditText, "Lovelace");
        text(welcome, R.id.emailEditText, email);
        text(welcome, R.id.emailConfirmEditText, email);
        // All four fields are filled but no consent box is ticked, so the button stays gray until
        // Yes is ticked.
        assertEquals(color(welcome, R.color.gray_light), background(login));
        ((CheckBox) welcome.findViewById(R.id.yesCheckBox)).setChecked(true);
        assertEquals(color(welcome, R.color.primary_app_color), background(login));
        // Welcome must finish itself, show the account-created toast and store the login with
        // consent 1 for Yes.
        login.performClick();

        Activity profile = AppHost.next(welcome);
        assertEquals(ActorProfileLoginActivity.class, profile.getClass());
        assertTrue(profile.getIntent().getBooleanExtra("EXTRA_IS_NEW_ACCOUNT", false));
        assertTrue(welcome.isFinishing());
        assertEquals(welcome.getString(R.string.welcome_account_created), ShadowToast.getTextOfLatestToast());
        SettingsSingleton settings = SettingsSingleton.getInstance();
        assertTrue(settings.loadInitialSetup(welcome));
        assertEquals(email, settings.loadLoginCredentials(welcome).getEmail());
        assertEquals(1, settings.loadLoginCredentials(welcome).isEmailConsent().intValue());
        // The server registered the email with its one ticket.
        AppHost.serverTickets(welcome);
        // The stored ticket count is read only after AppHost.serverTickets has run.
        assertEquals(1, settings.loadTickets(welcome));

        Button finish = profile.findViewById(R.id.finishButton);
        // Finish stays hidden until one of the represented or unrepresented choices is made.
        assertEquals(View.GONE, finish.getVisibility());
        profile.findViewById(R.id.unrepresentedRadioButton).performClick();
        assertEquals(View.VISIBLE, finish.getVisibility());
        // Choosing unrepresented keeps the agency fields hidden and only needs the phone number.
        assertEquals(View.GONE, profile.findViewById(R.id.representedLayout).getVisibility());
        text(profile, R.id.unrepresentedPhoneNumberEditText, "555-0199");
        finish.performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.login_complete_one_ticket_popup_msg),
                shadowOf(popup).getMessage().toString());
        // The profile and the setup flag are checked only after the popup's positive button has
        // been pressed.
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ProfileCredentials stored = settings.loadActorProfileCredentials(profile);
        assertFalse(stored.getIsRepresented());
        assertEquals("555-0199", stored.getUnrepresentedPhonenNumber());
        assertTrue(settings.loadInitialProfileSetup(profile));

        // The profile screen's next activity is the navigation screen, started with the tour flag.
        NavigationActivity navigation = (NavigationActivity) AppHost.next(profile);
        assertTrue(navigation.getIntent().getBooleanExtra("LAUNCH_TOUR", false));
        assertTrue(profile.isFinishing());
        // The tour's intent is kept so that the tour's result can be delivered back to the
        // navigation screen later.
        Intent tourIntent = shadowOf(navigation).peekNextStartedActivityForResult().intent;
        Activity tour = AppHost.next(navigation);
        assertEquals(GuidedTourActivity.class, tour.getClass());
        ViewPager pager = tour.findViewById(R.id.guided_tour_view_pager);
        // The tour has 11 pages, so index 10 is the last one.
        assertEquals(11, pager.getAdapter().getCount());
        assertNotNull(tour.findViewById(R.id.guided_tour_view_pager_circle_indicator));
        pager.setCurrentItem(10);
        // waitFor polls until the pager reports page 10, and only then is Done pressed.
        AppHost.waitFor("the last tour page", () -> pager.getCurrentItem() == 10);
        tour.findViewById(R.id.guided_tour_button_done).performClick();
        assertTrue(tour.isFinishing());

        // receiveResult hands the navigation screen the tour's result: RESULT_CANCELED with no
        // data.
        shadowOf(navigation).receiveResult(tourIntent, Activity.RESULT_CANCELED, null);
        // Success means the fragment tagged fragment_project exists and is visible.
        AppHost.waitFor("the projects screen", () -> {
            Fragment projects = navigation.getSupportFragmentManager().findFragmentByTag("fragment_project");
            return projects != null && projects.isVisible();
        });
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * The cast assumes the button's background is a plain ColorDrawable and fails for any other
     * drawable.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Resolves a colour resource to its ARGB int, so it can be compared with the background
     * colour.
     */
    private static int color(Activity activity, int id) {
        return ContextCompat.getColor(activity, id);
    }
}
