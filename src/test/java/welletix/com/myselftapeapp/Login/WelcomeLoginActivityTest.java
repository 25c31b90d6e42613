/*
 * Each test starts an HttpServer on a free local port and sets it as the proxy of the REST
 * client's static AsyncHttpClient, which is read by reflection. Every body the welcome screen
 * sends is then recorded in requests and answered with the current status and answer. setUp builds
 * the activity only after the proxy is in place. tearDown removes the proxy parameter from the
 * shared client and stops the server, so later tests in the same JVM connect directly again. The
 * helpers fill the form, click views, read the login button's colour, and check the alert or toast
 * that one login click produces.
 */
package welletix.com.myselftapeapp.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * The welcome form's rules: the button colour and the alerts for an incomplete form, the Yes/No
 * consent as one choice, and the messages for a server error code. Requests go through a proxy
 * that records them and gives the answer the test sets, so that errors the local server never
 * gives on registration can be answered.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeLoginActivityTest {

    /**
     * The handler adds entries on the server's thread while the test thread reads them, hence a
     * concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a value set by the test between clicks is seen by the server thread.
     */
    private volatile int status = 200;
    /**
     * The default answer is a success that reports a new account.
     */
    private volatile String answer = "{\"status\":\"success\",\"data\":{\"is_new\":\"yes\"}}";
    private HttpServer proxy;
    private Activity welcome;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress.
        proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        // The client is static, so this proxy applies to every request the app makes until
        // tearDown removes it.
        client().setProxy("localhost", proxy.getAddress().getPort());
        // The activity is built after the proxy is set, so its first request already goes through
        // the proxy.
        welcome = Robolectric.buildActivity(WelcomeLoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Without this line, the stopped proxy would stay set on the static client and break
        // requests in later tests.
        client().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        proxy.stop(0);
    }

    @Test
    public void incompleteFormStaysGrayAndAlertsWithoutSending() {
        fill("Ada", "Lovelace", "ada@example.com", "ada@example.com");
        // Names and matching emails are not enough: with no consent choice, the button is gray and
        // the fill-required alert is shown.
        assertFalse(buttonReady());
        assertAlertOnLogin(R.string.welcome_alert_msg_fill_required);

        click(R.id.yesCheckBox);
        assertTrue(buttonReady());

        // With Yes ticked, a confirmation that differs from the email gives the email-match alert.
        text(R.id.emailConfirmEditText, "ada@example.org");
        assertFalse(buttonReady());
        assertAlertOnLogin(R.string.welcome_alert_msg_email_match_required);

        // Matching emails without an @ give the fill-required alert, not the email-match one.
        text(R.id.emailEditText, "ada.example.com");
        text(R.id.emailConfirmEditText, "ada.example.com");
        assertFalse(buttonReady());
        assertAlertOnLogin(R.string.welcome_alert_msg_fill_required);

        text(R.id.emailEditText, "ada@example.com");
        // With the last name empty, the alert is fill-required, even though the confirmation
        // differs from the email by case and spaces.
        text(R.id.emailConfirmEditText, " ADA@example.com ");
        text(R.id.lastNameEditText, "");
        assertFalse(buttonReady());
        assertAlertOnLogin(R.string.welcome_alert_msg_fill_required);
        // None of the refused clicks reached the proxy.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void consentIsOneChoiceAndTheChoiceIsSent() {
        fill("Ada", "Lovelace", "ada@example.com", "ada@example.com");
        click(R.id.yesCheckBox);
        // Ticking No unticks Yes, so the two boxes act as one choice.
        click(R.id.noCheckBox);
        assertFalse(((CheckBox) welcome.findViewById(R.id.yesCheckBox)).isChecked());
        assertTrue(buttonReady());

        // Unticking the choice leaves no choice, whatever is typed after it.
        click(R.id.noCheckBox);
        assertFalse(buttonReady());
        text(R.id.firstNameEditText, "Ada Augusta");
        assertFalse(buttonReady());
        assertAlertOnLogin(R.string.welcome_alert_msg_fill_required);
        assertTrue(requests.isEmpty());

        // Ticking Yes and then No leaves No as the choice, so the body must carry email_consent=0.
        click(R.id.yesCheckBox);
        click(R.id.noCheckBox);
        welcome.findViewById(R.id.loginButton).performClick();
        AppHost.waitFor("the registration request", () -> !requests.isEmpty());
        // The request body is the assertion message, so a failure shows what was sent.
        assertTrue(requests.get(0), requests.get(0).contains("email_consent=0"));
        // The default success answer leads to the profile screen. Waiting for it ensures the login
        // has been stored before it is read.
        AppHost.waitFor("the profile screen", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        assertEquals(0, SettingsSingleton.getInstance().loadLoginCredentials(welcome).isEmailConsent().intValue());
    }

    @Test
    public void serverErrorCodeShowsItsMessageOrTheGeneralOne() {
        fill("Ada", "Lovelace", "ada@example.com", "ada@example.com");
        click(R.id.yesCheckBox);

        // A 400 with code 3 must show the message messageForErrorCode gives for 3, which is the
        // err_code_3 string.
        status = 400;
        answer = "{\"code\":3}";
        assertToastOnLogin(MySelftapeAppRestClient.messageForErrorCode(welcome, 3));
        assertEquals(welcome.getString(R.string.err_code_3), ShadowToast.getTextOfLatestToast());

        status = 500;
        // Code 0 has no message of its own here, so the general creation failure message is shown.
        answer = "{\"code\":0}";
        assertToastOnLogin(welcome.getString(R.string.welcome_account_failed_create_general));

        // An error page, or JSON without a code, closes the spinner with the general message too.
        answer = "<html>Internal Server Error</html>";
        assertToastOnLogin(welcome.getString(R.string.welcome_account_failed_create_general));
        answer = "{\"error\":\"unavailable\"}";
        assertToastOnLogin(welcome.getString(R.string.welcome_account_failed_create_general));

        // After all four failures, no activity was started and the initial setup flag is still
        // unset.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        assertFalse(SettingsSingleton.getInstance().loadInitialSetup(welcome));
    }

    /**
     * Both form alerts share the fill-required title and differ only in their message.
     */
    private void assertAlertOnLogin(int message) {
        welcome.findViewById(R.id.loginButton).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(welcome.getString(R.string.welcome_alert_title_fill_required), shadowOf(alert).getTitle().toString());
        assertEquals(welcome.getString(message), shadowOf(alert).getMessage().toString());
        alert.dismiss();
    }

    /**
     * Resetting the toasts makes waitFor see only this click's toast. The request count must rise
     * by exactly one, and the latest dialog, the spinner, must be closed.
     */
    private void assertToastOnLogin(String message) {
        ShadowToast.reset();
        int sent = requests.size();
        welcome.findViewById(R.id.loginButton).performClick();
        AppHost.waitFor("the error message", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(sent + 1, requests.size());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void fill(String firstName, String lastName, String email, String confirmEmail) {
        text(R.id.firstNameEditText, firstName);
        text(R.id.lastNameEditText, lastName);
        text(R.id.emailEditText, email);
        text(R.id.emailConfirmEditText, confirmEmail);
    }

    private void text(int id, String text) {
        ((TextView) welcome.findViewById(id)).setText(text);
    }

    private void click(int id) {
        welcome.findViewById(id).performClick();
    }

    /**
     * Readiness is judged only by whether the background is the primary app colour.
     */
    private boolean buttonReady() {
        View button = welcome.findViewById(R.id.loginButton);
        return ((ColorDrawable) button.getBackground()).getColor() == ContextCompat.getColor(welcome, R.color.primary_app_color);
    }

    /**
     * Reads the REST client's private static field client, the one instance every request uses.
     */
    private static AsyncHttpClient client() throws Exception {
        Field field = MySelftapeAppRestClient.class.getDeclaredField("client");
        field.setAccessible(true);
        return (AsyncHttpClient) field.get(null);
    }
}
