/*
 * Tests the sent-history screen: how an entry's server date is turned into a local day, and how
 * the screen handles a server that refuses the list or returns an error page, including one that
 * arrives after the activity was recreated.
 */
package welletix.com.myselftapeapp.Navigation.History;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.TimeZone;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/**
 * The sent history: the dates of the server's entries, and a server that refuses the list or
 * answers with an error page.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    @Test
    public void entryDateIsTheDayItWasSentWhereTheActorIs() throws Exception {
        // The default zone is process-wide, so it is restored in finally and other tests in the
        // same JVM are not affected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Two entries: one with a full timestamp and a +0000 offset, and one with a date
            // alone.
            JSONArray data = new JSONArray("[{\"title\":\"Our Town\",\"role\":\"Emily\",\"thumb_url\":\"http://localhost/t\","
                    + "\"date\":\"2026-03-06T04:30:00+0000\",\"emailRecipients\":\"a@example.com\"},"
                    + "{\"title\":\"Our Town\",\"role\":\"Emily\",\"thumb_url\":\"http://localhost/t\","
                    + "\"date\":\"2026-03-06\",\"emailRecipients\":\"a@example.com\"}]");
            // Called on a bare fragment instance, with no activity, so only the JSON-to-Finals
            // conversion is tested.
            ArrayList<Finals> entries = new HistoryFragment().populateFinalItems(new ArrayList<>(), data);
            // 04:30 in London is still the evening before in New York.
            assertEquals("March 05, 2026", entries.get(0).getmDateEncoded());
            // A date the app cannot read is shown as the server sent it.
            assertEquals("2026-03-06", entries.get(1).getmDateEncoded());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void serverFailureShowsItsMessageAndClosesTheDialog() throws Exception {
        NavigationActivity nav = AppHost.signIn("Hana");
        SettingsSingleton settings = SettingsSingleton.getInstance();
        // Waits for the sign-in's first ticket count, so that answer is already in before the
        // credentials change.
        AppHost.waitFor("the first ticket count", () -> settings.loadTickets(nav) == 1);
        // The server no longer knows the stored email.
        LoginCredentials credentials = settings.loadLoginCredentials(nav);
        // nanoTime makes the email unique, so no account on the server can match it.
        credentials.setEmail("gone" + System.nanoTime() + "@example.com");
        settings.saveLoginCredentials(nav, credentials);
        ShadowToast.reset();

        // commitNow attaches the history screen at once, and idle then runs the loading it starts.
        nav.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, HistoryFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.sent_selftape_history_loading_history), shadowOf(progress).getTitle().toString());
        AppHost.waitFor("the server's answer", () -> ShadowToast.getLatestToast() != null);
        // The refusal's code appears as the matching error toast, and the loading dialog is
        // dismissed with it.
        assertEquals(nav.getString(R.string.err_code_1), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void errorPageAfterTheScreenTurnedLeavesNoSpinner() throws Exception {
        NavigationActivity nav = AppHost.signIn("Hana");
        // The server answers with an error page, not JSON; the first answer after the screen turned.
        try (AppHost.ServerAnswer page = new AppHost.ServerAnswer(502, "<html>Bad Gateway</html>", true)) {
            // Drawer row 4 opens the history screen, which shows a loading dialog while its
            // request is held.
            AppHost.pickDrawerRow(nav, 4);
            Dialog first = ShadowDialog.getLatestDialog();
            // Robolectric keeps the activity's controller in a private shadow field, read
            // reflectively here so recreate can simulate the screen turning.
            ActivityController<?> device = ReflectionHelpers.getField(shadowOf(nav), "controller");
            device.recreate();
            // Recreating dismissed the old activity's dialog.
            assertFalse(first.isShowing());
            // Releases the held answer to the request made by the old activity instance.
            page.letGo();
            // recreate made a new activity instance, and the rest of the test uses it.
            nav = (NavigationActivity) device.get();
            ShadowToast.reset();
            AppHost.pickDrawerRow(nav, 4);
            AppHost.waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
            // The error page shows the failed-check message, and the new screen's dialog is closed
            // as well.
            assertEquals(nav.getString(R.string.encode_confirm_final_confirming_tickets_failed_msg), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
