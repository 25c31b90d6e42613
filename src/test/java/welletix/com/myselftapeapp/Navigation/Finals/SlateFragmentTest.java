/*
 * Checks the slate screens' rules through the UI: which subject and recipient-row states count as
 * incomplete, that the form survives a pause and resume, and how the confirm screen's ticket check
 * behaves when it fails, is asked again, or is answered after the slate was cancelled. It reuses
 * EncodeSelftapeJobTest's setup and dialog helpers, and AppHost drives the steps to the confirm
 * screen. leaveAndReturn is public so that other tests can simulate leaving the app.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static welletix.com.myselftapeapp.Navigation.Finals.EncodeSelftapeJobTest.alert;
import static welletix.com.myselftapeapp.Navigation.Finals.EncodeSelftapeJobTest.idle;
import static welletix.com.myselftapeapp.Navigation.Finals.EncodeSelftapeJobTest.screen;
import static welletix.com.myselftapeapp.Navigation.Finals.EncodeSelftapeJobTest.title;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/**
 * The slate screens' rules: what makes the recipient form complete, and the ticket check on the
 * confirm screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SlateFragmentTest {

    /** The user leaves the app and comes back to it. */
    public static void leaveAndReturn(Activity activity) {
        // Pause then resume, with no stop in between. performResume is not public, so it is called
        // reflectively, and the boolean and String argument types must match the Activity method's
        // own parameters or the lookup fails.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back to the app"));
        idle();
    }

    /** Types an address into a recipient row and presses Done. */
    static void type(LinearLayout rows, int row, String address) {
        // Each row holds its own email field, found within that row's view by index.
        EditText field = rows.getChildAt(row).findViewById(R.id.emailAutoCompleteTextView);
        field.setText(address);
        // Fires the Done action the soft keyboard would send, so any editor-action listener on the
        // field runs.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /** Next stays on the recipient screen with the incomplete alert. */
    static void assertIncomplete(NavigationActivity nav, Button next) {
        next.performClick();
        idle();
        assertEquals(nav.getString(R.string.encoding_recipient_incomplete_title), title(alert()));
        alert().dismiss();
    }

    /**
     * Each step adds one part of a complete form and checks that Next is still refused until every
     * part is valid.
     */
    @Test
    public void recipientFormRules() throws Exception {
        NavigationActivity nav = EncodeSelftapeJobTest.projectWithTwoTakes("Robin");
        View slate = AppHost.encodeAllTakes(nav);
        Button next = slate.findViewById(R.id.nextButton);
        next.performClick();
        idle();
        EditText subject = slate.findViewById(R.id.emailSubjectEditText);
        LinearLayout rows = slate.findViewById(R.id.addRecipientListViewLayout);
        assertEquals(1, rows.getChildCount());
        assertIncomplete(nav, next);
        subject.setText("Emily - Our Town");
        assertIncomplete(nav, next);
        // An address without an @ keeps the form incomplete, even with a subject filled in.
        type(rows, 0, "casting.example.com");
        assertIncomplete(nav, next);
        // A valid address in another row does not make up for the invalid one.
        slate.findViewById(R.id.addRecipientButton).performClick();
        type(rows, 1, "casting@example.com");
        assertIncomplete(nav, next);
        // With one row left its remove button is hidden, so the list can never be emptied.
        rows.getChildAt(1).findViewById(R.id.removeButton).performClick();
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.removeButton).getVisibility());
        type(rows, 0, "casting@example.com");
        // Once the only address is valid, clearing the subject alone must make the form incomplete
        // again.
        subject.setText("");
        assertIncomplete(nav, next);
        subject.setText("Emily - Our Town");

        // Leaving the app and coming back keeps the form as it was.
        leaveAndReturn(nav);
        assertEquals(1, rows.getChildCount());
        next.performClick();
        idle();
        // The confirm step is a child fragment of the slate screen, found by its tag.
        View confirm = screen(nav).getChildFragmentManager().findFragmentByTag("fragment_slate_confirm").getView();
        assertEquals("Emily - Our Town", ((TextView) confirm.findViewById(R.id.emailSubjectTextView)).getText().toString());
        LinearLayout sentTo = confirm.findViewById(R.id.addRecipientListViewLayout);
        assertEquals(1, sentTo.getChildCount());
        assertEquals("casting@example.com", ((TextView) sentTo.getChildAt(0).findViewById(R.id.email_text_view)).getText().toString());
    }

    @Test
    public void ticketCheckThatFailsIsAskedAgain() throws Exception {
        NavigationActivity nav = EncodeSelftapeJobTest.projectWithTwoTakes("Robin");
        View slate = AppHost.encodeAllTakes(nav);
        // The server does not know the account the app holds: the ticket check fails.
        SettingsSingleton settings = SettingsSingleton.getInstance();
        LoginCredentials user = settings.loadLoginCredentials(nav);
        String email = user.getEmail();
        // The stored email gets a prefix so the server no longer finds the account; the original
        // is kept to restore it.
        user.setEmail("unknown-" + email);
        settings.saveLoginCredentials(nav, user);
        Button next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        // The failed check shows as the Next button's label and not as a dialog.
        assertTrue(next.getText().toString().startsWith(nav.getString(R.string.encode_confirm_final_confirming_tickets_failed_title)));

        // Once the server knows it again, Next asks again; Next while it asks only says to wait.
        user.setEmail(email);
        settings.saveLoginCredentials(nav, user);
        // The first click starts a new check; the second, made while that check is still running,
        // only raises the confirming alert.
        next.performClick();
        next.performClick();
        assertEquals(nav.getString(R.string.encode_confirm_final_confirming_tickets), title(alert()));
        alert().dismiss();
        String confirming = nav.getString(R.string.encode_confirm_final_confirming_tickets);
        // Waits until the label stops reading as confirming. The check must then succeed with the
        // account's one ticket.
        AppHost.waitFor("the ticket count", () -> !next.getText().toString().startsWith(confirming));
        assertTrue(next.getText().toString().startsWith(nav.getString(R.string.encode_confirm_final_scroll_bottom_title)));
        assertEquals(1, settings.loadTickets(nav));
    }

    @Test
    public void ticketCheckAnsweredWithAnErrorPageOrAfterCancelling() throws Exception {
        NavigationActivity nav = EncodeSelftapeJobTest.projectWithTwoTakes("Robin");
        View slate = AppHost.encodeAllTakes(nav);
        // Held so the wait can tell when this slate fragment has been detached.
        Fragment shown = screen(nav);
        Button next;
        // An error page, not JSON, fails the check.
        try (AppHost.ServerAnswer page = new AppHost.ServerAnswer(502, "<html>Bad Gateway</html>", false)) {
            // The check is made while the error page is being served, so it fails.
            next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        }
        assertTrue(next.getText().toString().startsWith(nav.getString(R.string.encode_confirm_final_confirming_tickets_failed_title)));

        // Asked again, the user goes back and cancels the slate before the server refuses.
        try (AppHost.ServerAnswer refused = new AppHost.ServerAnswer(404, "{\"code\":1}", true)) {
            // Next starts a second check. Two backs then reach the slate's first step, and cancel
            // returns to the takes before the held refusal arrives.
            next.performClick();
            slate.findViewById(R.id.back_button).performClick();
            slate.findViewById(R.id.back_button).performClick();
            slate.findViewById(R.id.cancelButton).performClick();
            AppHost.waitFor("the takes screen", () -> shown.getActivity() == null);
            // The refusal arrives only after the slate is gone, so it must not mark the next
            // slate's check as failed.
            refused.letGo();
        }
        // The slate again, from the takes still in the encode strip.
        screen(nav).getView().findViewById(R.id.encodeButton).performClick();
        idle();
        // The encode button offers a list of choices; the first item starts a new slate.
        ListView choices = screen(nav).getChildFragmentManager().findFragmentByTag("fragment_list_dialog").getView().findViewById(R.id.listView);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        idle();
        next = AppHost.slateToConfirm(nav, screen(nav).getView(), "Emily - Our Town", "casting@example.com");
        // The new slate's check succeeds, which shows the late refusal was dropped.
        assertTrue(next.getText().toString().startsWith(nav.getString(R.string.encode_confirm_final_scroll_bottom_title)));
    }
}
