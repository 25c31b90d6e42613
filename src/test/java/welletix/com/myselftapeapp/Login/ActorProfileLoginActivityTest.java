/*
 * Registers an email with the server first, then signs up again with the same email on the welcome
 * screen, so the profile screen opens with EXTRA_IS_NEW_ACCOUNT set to false. With the represented
 * form filled except for the agency phone, Finish must show the required-fields alert, start
 * nothing and store no profile setup. After the phone is added, Finish must start
 * NavigationActivity with the tour flag and finish the screen. It must also store the represented
 * profile without showing a new dialog, so no one-ticket popup appears.
 */
package welletix.com.myselftapeapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * The profile step after signing up again with an email the server knows: no one-ticket popup,
 * and Finish only with the represented form complete.
 */
@RunWith(RobolectricTestRunner.class)
public class ActorProfileLoginActivityTest {

    @Test
    public void knownEmailNeedsTheWholeRepresentedFormAndSkipsThePopup() throws Exception {
        AppHost.startDevice();
        // nanoTime makes the address unique for each run, so the registration below is the first
        // one the server sees for it.
        String email = "known" + System.nanoTime() + "@example.com";
        LoginCredentials known = new LoginCredentials();
        known.setEmail(email);
        // A one-element array lets the anonymous handler set a flag that the waitFor lambda can
        // read.
        boolean[] registered = {false};
        MySelftapeAppRestClient.postEmailNotification(RuntimeEnvironment.getApplication(), known, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                registered[0] = true;
            }
        });
        // Waiting here ensures the server already knows the email before the welcome form sends it
        // again.
        AppHost.waitFor("the first registration", () -> registered[0]);

        Activity welcome = Robolectric.buildActivity(WelcomeLoginActivity.class).setup().get();
        text(welcome, R.id.firstNameEditText, "Grace");
        text(welcome, R.id.lastNameEditText, "Hopper");
        text(welcome, R.id.emailEditText, email);
        text(welcome, R.id.emailConfirmEditText, email);
        ((CheckBox) welcome.findViewById(R.id.noCheckBox)).setChecked(true);
        welcome.findViewById(R.id.loginButton).performClick();
        Activity profile = AppHost.next(welcome);
        // The default passed here is true, so false proves that the welcome screen set the extra
        // to false.
        assertFalse(profile.getIntent().getBooleanExtra("EXTRA_IS_NEW_ACCOUNT", true));

        View finish = profile.findViewById(R.id.finishButton);
        // Choosing represented shows Finish and the agency fields at once.
        profile.findViewById(R.id.representedRadioButton).performClick();
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.representedLayout).getVisibility());
        text(profile, R.id.agencyNameEditText, "Stage Agency");
        text(profile, R.id.agentFirstNameEditText, "Ann");
        text(profile, R.id.agentLastNameEditText, "Agent");
        // The agency phone is still empty, so this click must be refused.
        finish.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.slate_info_alert_required_msg), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // After the refused Finish, no activity is started and the initial profile setup flag
        // stays unset.
        assertNull(shadowOf(profile).peekNextStartedActivity());
        SettingsSingleton settings = SettingsSingleton.getInstance();
        assertFalse(settings.loadInitialProfileSetup(profile));

        text(profile, R.id.agencyPhoneNumberEditText, "555-0100");
        finish.performClick();
        // The latest dialog is still the dismissed alert, so the successful Finish opened no
        // popup.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(profile).peekNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), started.getComponent().getClassName());
        // The tour flag defaults to false here, so true means the profile screen asked for the
        // tour.
        assertTrue(started.getBooleanExtra("LAUNCH_TOUR", false));
        assertTrue(profile.isFinishing());
        assertTrue(settings.loadInitialProfileSetup(profile));
        // The stored credentials must match what was typed, including the represented choice.
        ProfileCredentials stored = settings.loadActorProfileCredentials(profile);
        assertTrue(stored.getIsRepresented());
        assertEquals("Stage Agency", stored.getAgencyName());
        assertEquals("555-0100", stored.getAgencyPhonenNumber());
    }

    /**
     * Sets a field's text directly, which fires the same text watchers as typing.
     */
    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
