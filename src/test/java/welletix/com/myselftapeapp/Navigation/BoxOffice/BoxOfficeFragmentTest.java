/*
 * Drives the box office inside a signed-in NavigationActivity under Robolectric and checks how
 * ticket packs are credited on the device and on the server. Each screen test taps a pack and
 * captures the billing intent with choosePack. It then feeds an answer back through the activity's
 * shadow and checks the stored purchases, the local ticket count in SettingsSingleton, the count
 * from AppHost.serverTickets and which fragment tag is visible. A fresh sign-in shows one ticket,
 * so a five-pack gives six. Purchase tokens carry System.nanoTime so each run posts tokens the
 * server has not credited yet. The players list is shared state, filled by the create listener
 * that hearSounds registers.
 */
package welletix.com.myselftapeapp.Navigation.BoxOffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.InAppPurchases.Purchase;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * Buying ticket packs in the box office against stubs/server. The billing stand-in answers unpaid;
 * a paid answer is built here, in the test, and handed back as the billing screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class BoxOfficeFragmentTest {

    /**
     * The Robolectric application context, used to ask the server for the ticket count and to read
     * resource strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receives the shadow of every MediaPlayer the app creates once hearSounds has run; a test
     * that never calls hearSounds leaves it empty.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void buyFivePackFromDrawerPaidInTest() throws Exception {
        NavigationActivity nav = AppHost.signIn("Buyer");
        hearSounds();
        ListView drawer = nav.findViewById(R.id.list_slidermenu);
        // Position and id 7 of the slider menu open the box office; no row view is passed.
        drawer.performItemClick(null, 7, 7);
        AppHost.waitFor("box office", () -> visible(nav, "fragment_box_office"));
        assertEquals("Tickets left: 1", ticketsText(nav));

        Intent billing = choosePack(nav, R.id.box_office_tickets_5_button);
        // A token unique to this run, because the server credits a token only once, as
        // serverCreditsEachPurchaseTokenOnce shows.
        String token = "token-" + System.nanoTime();
        // receiveResult uses the captured intent to find the request code it was started with, so
        // the answer reaches the box office's result handling as if billing had returned it.
        shadowOf(nav).receiveResult(billing, Activity.RESULT_OK, paidAnswer("tickets_5", token));

        AppHost.waitFor("congratulations", () -> visible(nav, "fragment_box_office_congratulation"));
        List<Purchase> purchases = SettingsSingleton.getInstance().loadPurchases(nav);
        assertEquals(1, purchases.size());
        assertEquals(token, purchases.get(0).getToken());
        // The starting ticket plus the five-pack gives 6, and the server must agree.
        assertEquals(6, SettingsSingleton.getInstance().loadTickets(nav));
        assertEquals(6, AppHost.serverTickets(context));
        TextView message = nav.findViewById(R.id.congrats_msg_text);
        // The assertion message is the text itself, so a failure prints what the congratulations
        // said; ": 5." is the pack size inside it.
        assertTrue(message.getText().toString(), message.getText().toString().contains(": 5."));
        // Exactly one player is created for the congratulations sound, and it must reach STARTED,
        // which needs the media info hearSounds registered.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        nav.findViewById(R.id.continue_button).performClick();
        AppHost.waitFor("box office again", () -> visible(nav, "fragment_box_office"));
        // Continue from a box office opened from the drawer comes back to the box office, now
        // reading the new count.
        assertEquals("Tickets left: 6", ticketsText(nav));
    }

    @Test
    public void unpaidAnswerAddsNothing() throws Exception {
        NavigationActivity nav = AppHost.signIn("Browser");
        // From the profile's redeem button: back arrow, drawer locked.
        shadowOf(nav).clickMenuItem(R.id.action_profile);
        AppHost.waitFor("profile", () -> nav.findViewById(R.id.myAccountButton) != null);
        nav.findViewById(R.id.myAccountButton).performClick();
        AppHost.waitFor("my account", () -> nav.findViewById(R.id.redeemTicketsImageButton) != null);
        nav.findViewById(R.id.redeemTicketsImageButton).performClick();
        // Reached through the profile, the box office uses a different tag than from the drawer.
        AppHost.waitFor("box office", () -> visible(nav, "fragment_box_office_actor_profile"));
        DrawerLayout drawerLayout = nav.findViewById(R.id.drawer_layout);
        // Opened from the profile, the drawer cannot be swiped open and the home button shows as
        // an up arrow.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(Gravity.START));
        assertTrue((nav.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The billing stand-in runs and answers; that answer goes back to the box office.
        Intent billing = choosePack(nav, R.id.box_office_tickets_10_button);
        // Runs the BillingActivity with the very intent the box office sent, so whatever it
        // answers is what the app would get.
        ActivityController<BillingActivity> store = Robolectric.buildActivity(BillingActivity.class, billing).setup();
        ShadowActivity storeShadow = shadowOf(store.get());
        // It finishes during setup, so its result code and data are already set when they are
        // read.
        assertTrue(store.get().isFinishing());
        // Its own answer is forwarded unchanged to the navigation activity.
        shadowOf(nav).receiveResult(billing, storeShadow.getResultCode(), storeShadow.getResultIntent());
        // The only visible reaction to that answer is a dialog titled with the
        // purchase-not-completed string.
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(told);
        assertEquals(context.getString(R.string.box_office_purchase_not_completed_title), shadowOf(told).getTitle().toString());

        // Paid-looking answers that are not paid add nothing either.
        Intent unsigned = paidAnswer("tickets_10", "t-" + System.nanoTime());
        // Without the signature extra the answer is otherwise identical to a paid one.
        unsigned.removeExtra("INAPP_DATA_SIGNATURE");
        shadowOf(nav).receiveResult(choosePack(nav, R.id.box_office_tickets_10_button), Activity.RESULT_OK, unsigned);
        Intent refunded = paidAnswer("tickets_10", "t-" + System.nanoTime());
        // The replace relies on paidAnswer writing "purchaseState":0 with no space; state 2 turns
        // the paid answer into a non-paid one.
        refunded.putExtra("INAPP_PURCHASE_DATA", refunded.getStringExtra("INAPP_PURCHASE_DATA").replace("\"purchaseState\":0", "\"purchaseState\":2"));
        shadowOf(nav).receiveResult(choosePack(nav, R.id.box_office_tickets_10_button), Activity.RESULT_OK, refunded);
        // Drains work the three answers may have posted before checking that nothing was credited.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(SettingsSingleton.getInstance().loadPurchases(nav).isEmpty());
        // The server still holds only the starting ticket.
        assertEquals(1, AppHost.serverTickets(context));
        assertEquals("Tickets left: 1", ticketsText(nav));

        // The back arrow returns to the profile.
        shadowOf(nav).clickMenuItem(android.R.id.home);
        // Both conditions are needed, since a hidden box office could linger while the profile is
        // already back.
        AppHost.waitFor("profile again", () -> !visible(nav, "fragment_box_office_actor_profile")
                && nav.findViewById(R.id.redeemTicketsImageButton) != null);
    }

    @Test
    public void serverCreditsEachPurchaseTokenOnce() throws Exception {
        // Only the signed-in session matters here; postPurchase talks to the server through
        // context.
        AppHost.signIn("Payer");
        Purchase five = new Purchase("{\"orderId\":\"o1\",\"productId\":\"tickets_5\",\"purchaseToken\":\"tok-" + System.nanoTime() + "\",\"purchaseState\":0}", "sig");
        // The first post of a five-pack token credits 1 + 5 = 6; posting the same token again
        // leaves 6.
        assertEquals(6, postPurchase(five));
        assertEquals(6, postPurchase(five));
        Purchase ten = new Purchase("{\"orderId\":\"o2\",\"productId\":\"tickets_10\",\"purchaseToken\":\"tok-" + System.nanoTime() + "\",\"purchaseState\":0}", "sig");
        // A new token for a ten-pack adds 10, giving 16, and the server's own count confirms it.
        assertEquals(16, postPurchase(ten));
        assertEquals(16, AppHost.serverTickets(context));
    }

    @Test
    public void continueFromSlateLeavesTheBoxOffice() throws Exception {
        NavigationActivity nav = AppHost.signIn("Slater");
        hearSounds();
        // Opened as the slate opens it when there is no ticket (the slate's own way there is the
        // encode job's): fromSlate, stacked on the screen below.
        FragmentUtility.replaceFragment(nav.getSupportFragmentManager(),
                BoxOfficeFragment.newInstance(SettingsSingleton.getInstance().loadLoginCredentials(nav), true),
                "fragment_box_office_slate", R.id.frame_container);
        // The second argument of newInstance is the fromSlate flag, set to true here.
        AppHost.waitFor("box office", () -> visible(nav, "fragment_box_office_slate"));

        Intent billing = choosePack(nav, R.id.box_office_tickets_1_button);
        shadowOf(nav).receiveResult(billing, Activity.RESULT_OK, paidAnswer("tickets_1", "token-" + System.nanoTime()));
        AppHost.waitFor("congratulations", () -> visible(nav, "fragment_box_office_congratulation"));
        // The starting ticket plus a one-ticket pack gives 2.
        assertEquals(2, SettingsSingleton.getInstance().loadTickets(nav));

        nav.findViewById(R.id.continue_button).performClick();
        AppHost.waitFor("projects again", () -> visible(nav, "fragment_project"));
        // Unlike the drawer case, Continue leaves for the projects screen, and the slate's box
        // office is no longer in the fragment manager.
        assertNull(nav.getSupportFragmentManager().findFragmentByTag("fragment_box_office_slate"));
    }

    @Test
    public void ticketCountRefusedAfterContinue() throws Exception {
        NavigationActivity nav = AppHost.signIn("Leaver");
        hearSounds();
        // The congratulations for a pack, as the box office opens it (its own way there is the
        // purchase's above); Continue before the server refuses the count it asked for.
        try (AppHost.ServerAnswer refused = new AppHost.ServerAnswer(404, "{\"code\":1}", true)) {
            nav.launchBoxOfficeCongratulation(5, R.drawable.box_office_tickets_5, false);
            AppHost.waitFor("congratulations", () -> visible(nav, "fragment_box_office_congratulation"));
            // Held before Continue so it can be checked after the fragment is gone.
            Fragment shown = nav.getSupportFragmentManager().findFragmentByTag("fragment_box_office_congratulation");
            nav.findViewById(R.id.continue_button).performClick();
            // A null activity means the congratulations fragment is detached before the server
            // answers.
            AppHost.waitFor("the congratulations to go", () -> shown.getActivity() == null);
            // The 404 answer is released only after the fragment has gone, so it reaches a
            // fragment without an activity.
            refused.letGo();
        }
        // The refusal adds nothing on the server.
        assertEquals(1, AppHost.serverTickets(context));
    }

    /** Taps a pack; returns the billing request the box office started with request code 10001. */
    private static Intent choosePack(NavigationActivity nav, int buttonId) {
        nav.findViewById(buttonId).performClick();
        // Takes the next activity started for a result, so each call consumes exactly one tap's
        // request.
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(BoxOfficeFragment.RC_REQUEST, started.requestCode);
        assertEquals(BillingActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** What a paid app store would hand back: RESULT_OK data with response code 0. */
    private static Intent paidAnswer(String sku, String token) {
        // The extras use the keys the box office reads for a billing answer; the order id is
        // derived from the token, and purchaseState 0 is the text the refunded case rewrites.
        return new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-" + token + "\",\"productId\":\"" + sku
                        + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1,\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    private static boolean visible(NavigationActivity nav, String tag) {
        Fragment fragment = nav.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is still added but hidden, for example lower in the back stack, does not
        // count as visible.
        return fragment != null && fragment.isVisible();
    }

    private static String ticketsText(NavigationActivity nav) {
        return ((TextView) nav.findViewById(R.id.box_office_number_of_tickets_text)).getText().toString();
    }

    /** The host's decoder knows the congratulations sound; players the app makes are kept. */
    private void hearSounds() {
        // Registers the congratulations sound's resource URI with a duration of 3000 ms and no
        // preparation delay, so the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/"
                + R.raw.orchestral_transition_positive_stinger_05), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The create listener is static on ShadowMediaPlayer, and every player created afterwards
        // is appended to this test's list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private int postPurchase(Purchase purchase) {
        // A one-element array lets the anonymous handler write the count; -1 means no answer has
        // arrived yet.
        int[] tickets = {-1};
        MySelftapeAppRestClient.postPurchase(context, purchase, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Reads data.tickets from the answer; if tickets is absent, optInt gives 0, which
                // still ends the wait.
                tickets[0] = response.optJSONObject("data").optInt("tickets");
            }
        });
        AppHost.waitFor("purchase", () -> tickets[0] >= 0);
        return tickets[0];
    }
}
