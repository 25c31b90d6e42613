/*
 * Collects a first name, last name, email typed twice and an email-consent choice, and posts them
 * as a sign-up request before moving on to the actor profile screen. The name and email watchers
 * and both consent checkboxes write into one shared LoginCredentials object. Every watcher and
 * checkbox then recolors the login button by whether the form is complete. The login click runs
 * the same completeness check and sends a complete form through MySelftapeAppRestClient, with a
 * progress dialog shown from the request's start. On a "success" status the credentials are saved,
 * ActorProfileLoginActivity is started with a new-account flag and this screen finishes; failures
 * and other statuses show a toast and keep the user here.
 */
package welletix.com.myselftapeapp.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.AutoCompleteTextBackEvent;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.EmailUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeLoginActivity extends AppCompatActivity {

    /**
     * Log tag taken from the class's simple name; the email logging in
     * isLoginCredentialFormCompleted uses its own "Email" tag instead.
     */
    private final String TAG = WelcomeLoginActivity.class.getSimpleName();

    private AutoCompleteTextBackEvent mFirstNameEditText;
    private AutoCompleteTextBackEvent mLastNameEditText;
    private AutoCompleteTextBackEvent mEmailEditText;
    private AutoCompleteTextBackEvent mEmailConfirmEditText;
    private CheckBox mYesCheckBox;
    private CheckBox mNoCheckBox;
    private Button mLoginButton;
    private TextView mTermsPrivacyText;

    /**
     * Settings store used both to load the starting credentials in onCreate and to persist them
     * after a successful request.
     */
    private SettingsSingleton mSettingsSingleton;
    /**
     * Single credentials object that the watchers and checkboxes fill in, the completeness check
     * reads and the request sends; the confirm email is not stored here and is read straight from
     * its field.
     */
    private LoginCredentials mLoginCredentials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_login);
        DeviceUtility.setStatusBarSetup(this);

        mSettingsSingleton = SettingsSingleton.getInstance();

        mFirstNameEditText = (AutoCompleteTextBackEvent) findViewById(R.id.firstNameEditText);
        mLastNameEditText = (AutoCompleteTextBackEvent) findViewById(R.id.lastNameEditText);
        mEmailEditText = (AutoCompleteTextBackEvent) findViewById(R.id.emailEditText);
        mEmailConfirmEditText = (AutoCompleteTextBackEvent) findViewById(R.id.emailConfirmEditText);
        mYesCheckBox = (CheckBox) findViewById(R.id.yesCheckBox);
        mNoCheckBox = (CheckBox) findViewById(R.id.noCheckBox);
        mLoginButton = (Button) findViewById(R.id.loginButton);

        // First Name Edit Text
        mFirstNameEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mFirstNameEditText, mLoginButton);
        AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mFirstNameEditText, mLoginButton);

        // Last Name Edit Text
        mLastNameEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mLastNameEditText, mLoginButton);
        AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mLastNameEditText, mLoginButton);

        // Email Edit Text
        mEmailEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mEmailEditText, mLoginButton);
        AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mEmailEditText, mLoginButton);
        // Only the two email fields get done-click wiring, and it is also given this activity.
        AutoCompleteTextBackEvent.Helpers.setUpFieldDoneClick(mEmailEditText, mLoginButton, this);

        // Email Confirm Edit Text
        mEmailConfirmEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mEmailConfirmEditText, mLoginButton);
        AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mEmailConfirmEditText, mLoginButton);
        AutoCompleteTextBackEvent.Helpers.setUpFieldDoneClick(mEmailConfirmEditText, mLoginButton, this);

        mTermsPrivacyText = (TextView) findViewById(R.id.terms_privacy_text);

        // The loaded object becomes mLoginCredentials, so any values it already holds count toward
        // completeness until a watcher overwrites them; nothing here copies them into the text
        // fields.
        mLoginCredentials = mSettingsSingleton.loadLoginCredentials(this);

        // Kept for the AlertDialog builder inside the click listener, where this would refer to
        // the listener rather than the activity.
        final Context context = this;

        // Each link is an HTML anchor whose href and text come from string resources, and both are
        // substituted into the terms_and_privacy format string.
        String terms_link = "<a href=\"" + getString(R.string.terms_url) + "\">" + getString(R.string.terms_of_use) + "</a>";
        String privacy_link = "<a href=\"" + getString(R.string.privacy_url) + "\">" + getString(R.string.privacy_policy) + "</a>";

        String termsAndPrivacyText = String.format(getString(R.string.terms_and_privacy), terms_link, privacy_link);
        // Html.fromHtml turns the anchors into URL spans, and LinkMovementMethod is what makes
        // taps on those spans open the links; without it the text would look like links but not
        // respond.
        mTermsPrivacyText.setText(Html.fromHtml(termsAndPrivacyText));
        mTermsPrivacyText.setClickable(true);
        mTermsPrivacyText.setMovementMethod(LinkMovementMethod.getInstance());

        // The button stays clickable whatever its color, so this listener repeats the completeness
        // check and either sends the request or explains what is missing.
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLoginCredentialFormCompleted()) {
                    // The request is given the application context, while the progress dialog
                    // below is tied to this activity.
                    MySelftapeAppRestClient.postEmailNotification(getApplicationContext(), mLoginCredentials, new JsonHttpResponseHandler() {
                        // One dialog per request. It is shown in onStart and closed by the
                        // JSONObject success callback and the failure callbacks.
                        final ProgressDialog dialog = new ProgressDialog(WelcomeLoginActivity.this);

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d(TAG, "<api><login>" + "onSuccess");

                            // status starts empty so that a response with no readable "status" key
                            // reaches the failure branch below instead of leaving the method.
                            String status = "";
                            boolean isNewAccount = false;

                            try {
                                // status is read before data, so a body like {"status":"success"}
                                // with no data object keeps status "success" and only leaves the
                                // new-account flag false.
                                status = response.getString("status");
                                isNewAccount = false;

                                // Only the exact string "yes" marks a new account:
                                // {"status":"success","data":{"is_new":"yes"}} passes true to the
                                // next screen, while "no" or any other value passes false.
                                if (response.getJSONObject("data").getString("is_new").equals("yes")) {
                                    isNewAccount = true;
                                }
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }

                            if (status.equals("success")) {

                                // save login credentials
                                mSettingsSingleton.saveLoginCredentials(getApplicationContext(), mLoginCredentials);
                                // The initial-setup flag is stored as true together with the
                                // credentials, both before the screen changes.
                                mSettingsSingleton.saveInitialSetup(getApplicationContext(), true);

                                // Copied into a final local so the Runnable below can read it.
                                final boolean isNewAccountFinal = isNewAccount;

                                // success registration
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();

                                        // The flag travels as the EXTRA_IS_NEW_ACCOUNT boolean
                                        // extra, and finish() then drops this screen so going back
                                        // from the profile screen does not return here.
                                        Intent intent = new Intent(WelcomeLoginActivity.this, ActorProfileLoginActivity.class);

                                        intent.putExtra("EXTRA_IS_NEW_ACCOUNT", isNewAccountFinal);
                                        startActivity(intent);
                                        finish();

                                        Toast.makeText(getApplicationContext(), R.string.welcome_account_created, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                // failed to create account
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        Toast.makeText(getApplicationContext(), R.string.welcome_account_failed_create_general, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        // An array body is only logged; none of the status check, saving or
                        // navigation steps run for it.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            Log.d(TAG, "<api><login>" + "onSuccess");
                        }

                        @Override
                        public void onStart() {
                            // Indeterminate and not cancelable, so the user cannot close the
                            // dialog with back or an outside tap while the request is running.
                            dialog.setTitle(R.string.welcome_creating_account);
                            dialog.setMessage(null);
                            dialog.setIndeterminate(true);
                            dialog.setCancelable(false);
                            dialog.show();
                        }

                        @Override
                        public void onRetry(int retryNo) {
                            Log.d(TAG, "<api><login>" + "Log.d(TAG, \"onRetry\");");
                        }

                        @Override
                        public void onFinish() {
                            Log.d(TAG, "<api><login>" + "onFinish");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // The default handling runs first, then the dialog is closed and the
                            // general failure message shown.
                            super.onFailure(statusCode, headers, responseString, throwable);

                            Log.d(TAG, "<api><login>" + "onFailure: " + throwable);
                            // A body that is not JSON (e.g. a server error page) has no code.
                            dialog.dismiss();
                            Toast.makeText(getApplicationContext(), R.string.welcome_account_failed_create_general, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                            Log.d(TAG, "<api><login>" + "onFailure: " + errorResponse);

                            try {
                                // errorResponse is null when the failure came without a JSON
                                // object body, so there is no code to look up and a fixed resource
                                // message is shown instead.
                                if (errorResponse == null) {
                                    Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            Toast.makeText(getApplicationContext(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // getInt throws JSONException when "code" is missing or not a
                                    // number, which lands in the catch block below and shows the
                                    // general message.
                                    final int errorCode = errorResponse.getInt("code");
                                    final String errorMessage = MySelftapeAppRestClient.messageForErrorCode(getApplicationContext(), errorCode);

                                    // no message for this code, fall back to the general one
                                    String displayMessage = errorMessage;
                                    if (errorMessage.equals("")) {
                                        displayMessage = getResources().getString(R.string.welcome_account_failed_create_general);
                                    }

                                    Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));

                                    // Copied into a final local because displayMessage is
                                    // reassigned and so cannot be read from the Runnable.
                                    final String message = displayMessage;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                Log.d(TAG, e.toString());
                                e.printStackTrace();
                                dialog.dismiss();
                                Toast.makeText(getApplicationContext(), R.string.welcome_account_failed_create_general, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    // display a missing fields alert
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.welcome_alert_title_fill_required)
                            .setMessage(areEmailsMatch() ? R.string.welcome_alert_msg_fill_required : R.string.welcome_alert_msg_email_match_required)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
                    // The message was chosen by areEmailsMatch: with matching emails some other
                    // field is missing or invalid, e.g. an empty last name, so the general fill
                    // message shows; otherwise the mismatch message shows.
                    alertDialog.show();
                }
            }
        });

        mFirstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Names are stored exactly as typed, so a name of only spaces counts as filled
                // because the check uses isEmpty without trimming.
                mLoginCredentials.setFirstName(s.toString());

                if (isLoginCredentialFormCompleted()) {
                    // The color only reflects completeness, primary_app_color when the form passes
                    // and gray_light otherwise; the same pattern repeats in every watcher and
                    // checkbox listener.
                    mLoginButton.setBackgroundResource(R.color.primary_app_color);
                } else {
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                }
            }
        });

        mLastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mLoginCredentials.setLastName(s.toString());

                if (isLoginCredentialFormCompleted()) {
                    mLoginButton.setBackgroundResource(R.color.primary_app_color);
                } else {
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                }
            }
        });

        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The email is stored trimmed, so leading or trailing spaces never reach the
                // validity check or the request.
                mLoginCredentials.setEmail(s.toString().trim());

                if (isLoginCredentialFormCompleted()) {
                    mLoginButton.setBackgroundResource(R.color.primary_app_color);
                } else {
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                }
            }
        });

        mEmailConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The confirm field stores nothing; this watcher only recolors the button, since
                // areEmailsMatch reads the field directly.
                if (isLoginCredentialFormCompleted()) {
                    mLoginButton.setBackgroundResource(R.color.primary_app_color);
                } else {
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                }
            }
        });

        // Consent is 1 for yes, 0 for no and -1 for neither, and the two boxes act as a pair where
        // checking one unchecks the other.
        mYesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mYesCheckBox.isChecked()) {
                    // The order matters: if No was checked, setChecked(false) fires No's listener,
                    // which sets consent to -1 and grays the button, and the next line then
                    // overwrites that with 1.
                    mNoCheckBox.setChecked(false);
                    mLoginCredentials.setIsEmailConsent(1);

                    if (isLoginCredentialFormCompleted()) {
                        mLoginButton.setBackgroundResource(R.color.primary_app_color);
                    } else {
                        mLoginButton.setBackgroundResource(R.color.gray_light);
                    }
                } else {
                    // With neither box checked consent is -1, which already fails the completeness
                    // check, so the button is grayed without rerunning it.
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                    mLoginCredentials.setIsEmailConsent(-1);
                }
            }
        });

        mNoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mNoCheckBox.isChecked()) {
                    // Same order as in the Yes listener: unchecking Yes fires its listener and
                    // sets -1 first, then this line sets 0.
                    mYesCheckBox.setChecked(false);
                    mLoginCredentials.setIsEmailConsent(0);

                    if (isLoginCredentialFormCompleted()) {
                        mLoginButton.setBackgroundResource(R.color.primary_app_color);
                    } else {
                        mLoginButton.setBackgroundResource(R.color.gray_light);
                    }
                } else {
                    mLoginCredentials.setIsEmailConsent(-1);
                    mLoginButton.setBackgroundResource(R.color.gray_light);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes this activity.
        finish();
    }

    private boolean areEmailsMatch() {
        return mEmailEditText.getText().toString().trim().equalsIgnoreCase(mEmailConfirmEditText.getText().toString().trim());
    }

    /**
     * Checks short-circuit in order: first name, last name, email, then consent not null and not
     * -1 together with a valid email per EmailUtility, then matching emails. The first three read
     * mLoginCredentials, while the match compares the live field contents.
     */
    private boolean isLoginCredentialFormCompleted() {

        // Each call logs both email values and the match result, and the watchers call it on every
        // text change.
        Log.d("Email", "<email>1:" + mEmailEditText.getText().toString().trim());
        Log.d("Email", "<email>2:" + mEmailConfirmEditText.getText().toString().trim());
        Log.d("Email", "<email> match: " + areEmailsMatch());

        return ((mLoginCredentials.getFirstName() != null && !mLoginCredentials.getFirstName().isEmpty()) &&
                (mLoginCredentials.getLastName() != null && !mLoginCredentials.getLastName().isEmpty()) &&
                (mLoginCredentials.getEmail() != null && !mLoginCredentials.getEmail().isEmpty()) &&
                (mLoginCredentials.isEmailConsent() != null && mLoginCredentials.isEmailConsent().intValue() != -1 && EmailUtility.isEmailValid(mLoginCredentials.getEmail())) &&
                areEmailsMatch());
    }
}
