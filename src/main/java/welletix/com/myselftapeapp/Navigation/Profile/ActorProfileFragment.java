/*
 * Hosts an actor profile editor with two tabs, MyAccountFragment and ActorProfileLoginFragment,
 * which the selector buttons swap into R.id.container. The form data lives as temporary
 * credentials in SettingsSingleton. Save reloads them, checks that the profile and login forms are
 * complete and that the device is online, then posts the login credentials with
 * postEmailNotification. On success the loaded values are saved as permanent credentials, and
 * OnActorProfileDialogListener navigates either to the box office or to the navigation screen.
 * Cancel and onDestroy remove the temporary credentials, and the listener must be set through
 * setmListener before any button is used.
 */
package welletix.com.myselftapeapp.Navigation.Profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Login.ActorProfileLoginFragment;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.EmailUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;
import welletix.com.myselftapeapp.Webservice.ConnectionManagerAndroid;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class ActorProfileFragment extends Fragment {

    /**
     * Log tag for every Log.d call in this fragment and its request handler.
     */
    private final String TAG = ActorProfileFragment.class.getSimpleName();

    /**
     * Host callbacks for navigation. Cancel, the account tab callbacks and the success path call
     * it directly, and nothing here clears it.
     */
    private OnActorProfileDialogListener    mListener;
    /**
     * Selector strips under the two tab buttons. The active one gets the light app colour, and the
     * other is made transparent.
     */
    private LinearLayout                    mMyAccountSelectorLayout;
    private LinearLayout                    mRepresentationSelectorLayout;

    /**
     * Both child fragments are created once in onCreateView, and the same instances are passed to
     * replaceFragment on every tab switch.
     */
    private MyAccountFragment               mMyAccountFragment;
    private ActorProfileLoginFragment       mActorProfileLoginFragment;

    /**
     * Set when the account tab asks for the box office. It decides where a successful save
     * navigates, and nothing here resets it, so it stays true for this instance once set.
     */
    private Boolean                         isLaunchBoxOffice = false;

    /**
     * Both fields are filled as a side effect of the two form-check methods and of
     * launchBoxOffice. postEmailNotification sends mLoginCredentials and its success path saves
     * both fields, so they must be loaded before posting.
     */
    private LoginCredentials                mLoginCredentials;
    private ProfileCredentials              mProfileCredentials;

    /**
     * Assigned in onCreateView. The buttons and onDestroy use it, so it is only usable after the
     * view has been created.
     */
    private SettingsSingleton               mSettingsSingleton;


    public ActorProfileFragment() {
        // Required empty public constructor
    }

    /* **********************************************************************************************
    *
    * Inherited From Super Class
    *
    *********************************************************************************************** */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_actor_profile, container, false);

        // selector buttons
        mMyAccountSelectorLayout = (LinearLayout) v.findViewById(R.id.myAccountSelectorLayout);
        mRepresentationSelectorLayout = (LinearLayout) v.findViewById(R.id.representationSelectorLayout);


        // settings singleton
        mSettingsSingleton = SettingsSingleton.getInstance();

        // Info window web view from the activity layout.
        WebView infoWindowWebView = (WebView)getActivity().findViewById(R.id.info_window_webview);

        // Info window text
        String infoWindowText = "<html><head><style type=\"text/css\">body{color: #" +
                "ffffff" + ";}</style></head><body>" + getActivity().getString(R.string.encoding_confirm_final_info_window_text)
                + "</body></html>";
        // The WebView is looked up in the activity's layout, not this fragment's, so the host
        // activity must contain info_window_webview. The string resource is wrapped in HTML with
        // white body text and loaded with a null base URL as UTF-8.
        infoWindowWebView.loadDataWithBaseURL(null, infoWindowText, "text/html", "UTF-8", null);
        // Puts the primary app colour behind the white text.
        infoWindowWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));


        /*
        * Button Cancel ********************************************************
        * **********************************************************************/
        v.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            // Cancel removes the unsaved temporary profile and login credentials before handing
            // control to the host, then hides the keyboard.
            @Override
            public void onClick(View v) {

                // settings
                mSettingsSingleton.removeTempActorProfileCredentials(getActivity());
                mSettingsSingleton.removeTempLoginCredentials(getActivity());

                // launch project grid
                mListener.launchNavigationScreen();

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);
            }
        });


        /*
        * Button Save ********************************************************
        * **********************************************************************/
        v.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

            // The && short-circuits, so when the profile form is incomplete the login credentials
            // are not reloaded. When both checks pass, they have just refreshed
            // mProfileCredentials and mLoginCredentials from temporary storage, and the post and
            // success path then use those values.
            @Override
            public void onClick(final View v) {

                // actor profile form complete
                // login credential form complete
                if (isActorProfileLoginCredentialFormCompleted() && isLoginCredentialFormCompleted())
                {
                    // check internet
                    // post credential
                    if (ConnectionManagerAndroid.getInstance().isInternetAvailable())
                    {
                        // Sends mLoginCredentials exactly as isLoginCredentialFormCompleted just
                        // loaded them.
                        postEmailNotification();
                    }
                    else
                    {
                        // When offline, a dismiss-only alert is shown, and nothing is posted or
                        // saved.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.slate_info_alert_internet_title)
                                .setMessage(R.string.slate_info_alert_internet)
                                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dialog.show();
                    }
                }
                else
                {
                    // When either form is incomplete, the required-fields alert is shown, and the
                    // temporary credentials stay as they are for further editing.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.slate_info_alert_required_title)
                            .setMessage(R.string.slate_info_alert_required_msg)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);
            }
        });


        /*
        * Button My Account ********************************************************
        * **********************************************************************/
        v.findViewById(R.id.myAccountButton).setOnClickListener(new View.OnClickListener() {

            // Shows the account tab. mMyAccountFragment is assigned later in onCreateView, which
            // is fine because clicks only arrive after onCreateView returns.
            @Override
            public void onClick(View v) {

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);

                // Selector Layout Background Color
                mMyAccountSelectorLayout.setBackgroundResource(R.color.primary_app_color_light);
                // The chosen tab's strip gets the light primary colour, and the other strip is
                // cleared.
                mRepresentationSelectorLayout.setBackgroundColor(Color.TRANSPARENT);

                // Change Fragment
                FragmentUtility.replaceFragment(getChildFragmentManager(), mMyAccountFragment, "my_account_fragment", R.id.container);

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);
            }
        });


        /*
        * Button Representation ********************************************************
        * **********************************************************************/
        v.findViewById(R.id.representationButton).setOnClickListener(new View.OnClickListener() {

            // Shows the representation tab with the same colour swap, mirrored.
            @Override
            public void onClick(View v) {

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);

                // Selector Layout Background Color
                mRepresentationSelectorLayout.setBackgroundResource(R.color.primary_app_color_light);
                mMyAccountSelectorLayout.setBackgroundColor(Color.TRANSPARENT);

                // Change Frgament
                FragmentUtility.replaceFragment(getChildFragmentManager(), mActorProfileLoginFragment, "actor_profile_login_fragment", R.id.container);

                // hide keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);
            }
        });


        // my account frgament
        mMyAccountFragment = new MyAccountFragment();
        // The account tab's callbacks are wired before the tab is first shown. launchBoxOffice is
        // the only place that sets isLaunchBoxOffice.
        mMyAccountFragment.setmListener(new MyAccountFragment.OnMyFragmentListener() {

            @Override
            public void whatAreTicketsUsedForButtonClicked() {

                mListener.openWhatAreTicketsUsedForLayout();
            }

            @Override
            public void launchBoxOffice() {

                // Setting the flag here also changes the success path: any later successful Save
                // goes to the box office instead of the navigation screen.
                isLaunchBoxOffice = true;

                // temp profile credentials
                mProfileCredentials = mSettingsSingleton.loadTempActorProfileCredentials(getActivity());
                // Reads the temporary profile credentials into the field and writes them straight
                // back, and the login credentials get the same treatment below. Both fields
                // therefore match temporary storage when the box office opens.
                mSettingsSingleton.saveTempActorProfileCredentials(getActivity(), mProfileCredentials);

                // temp login credentials
                mLoginCredentials = mSettingsSingleton.loadTempLoginCredentials(getActivity());
                mSettingsSingleton.saveTempLoginCredentials(getActivity(), mLoginCredentials);

                // show box office
                mListener.showBoxOffice();
            }
        });


        // actor profile login frgament.
        mActorProfileLoginFragment = new ActorProfileLoginFragment();
        mActorProfileLoginFragment.setIsPresentedFromActorProfile(true);

        // set default fragment
        FragmentUtility.replaceFragment(getChildFragmentManager(), mMyAccountFragment,
                "my_account_fragment", R.id.container);

        // The account tab is already in the container when the view is returned. The selector
        // colours stay as the layout defines them until a tab button is pressed.
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // settings
        mSettingsSingleton.removeTempActorProfileCredentials(getContext());
        // Temporary credentials are removed whenever the fragment is destroyed, whether it is left
        // by Save, Cancel or any other way, so edits that were never posted are lost.
        mSettingsSingleton.removeTempLoginCredentials(getContext());
    }

    /**
     * i.e, my account, representation object.
     * @return bool
     */
    private boolean isActorProfileLoginCredentialFormCompleted() {

        // temp profile credentials
        mProfileCredentials = mSettingsSingleton.loadTempActorProfileCredentials(getActivity());

        // A represented actor needs agency name, agent first name, agent last name and agency
        // phone, each non-null and non-empty. An unrepresented actor needs only the unrepresented
        // phone. Example: represented with an empty agent last name gives false, while
        // unrepresented with any non-empty phone gives true whatever the agency fields hold.
        boolean isCompleted = false;
        if (mProfileCredentials.getIsRepresented())
        {
            if (mProfileCredentials.getAgencyName() != null && !mProfileCredentials.getAgencyName().isEmpty())
            {
                if (mProfileCredentials.getAgentFirstName() != null && !mProfileCredentials.getAgentFirstName().isEmpty())
                {
                    if (mProfileCredentials.getAgentLastName() != null && !mProfileCredentials.getAgentLastName().isEmpty())
                    {
                        if (mProfileCredentials.getAgencyPhonenNumber() != null && !mProfileCredentials.getAgencyPhonenNumber().isEmpty())
                        {
                            isCompleted = true;
                        }
                    }
                }
            }
        }
        else
        {
            if (mProfileCredentials.getUnrepresentedPhonenNumber() != null && !mProfileCredentials.getUnrepresentedPhonenNumber().isEmpty())
            {
                isCompleted = true;
            }
        }

        return isCompleted;
    }

    /**
     * Login credential.
     * @return bool
     */
    private boolean isLoginCredentialFormCompleted() {

        // temp login credentials
        mLoginCredentials = mSettingsSingleton.loadTempLoginCredentials(getActivity());

        // First and last name must be non-empty, and the email must be non-empty and accepted by
        // EmailUtility.isEmailValid. Email consent must be non-null and not -1. So consent 0 or 1
        // passes, while -1 or null fails.
        boolean isCompleted = false;
        if (mLoginCredentials.getFirstName() != null && !mLoginCredentials.getFirstName().isEmpty())
        {
            if (mLoginCredentials.getLastName() != null && !mLoginCredentials.getLastName().isEmpty())
            {
                // The null check on isEmailConsent here keeps the intValue call below from
                // throwing.
                if ((mLoginCredentials.getEmail() != null && !mLoginCredentials.getEmail().isEmpty()) && (mLoginCredentials.isEmailConsent() != null && EmailUtility.isEmailValid(mLoginCredentials.getEmail())))
                {
                    if (mLoginCredentials.isEmailConsent().intValue() != -1)
                    {
                        isCompleted = true;
                    }

                }
            }
        }

        return isCompleted;
    }

    /*
        *
        * api
        *********************************************** */
    private void postEmailNotification() {

        // post credential
        MySelftapeAppRestClient.postEmailNotification(getActivity(), mLoginCredentials, new JsonHttpResponseHandler() {

            // Built together with the handler object, using the activity current at that moment.
            // The response callbacks below dismiss this same dialog.
            final ProgressDialog dialog = new ProgressDialog(getActivity());

            @Override
            public void onStart() {

                dialog.setTitle(R.string.profile_updating);
                dialog.setMessage(null);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                // Not cancelable, so Save cannot be pressed again until a callback closes the
                // dialog.
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.d(TAG, "<api><login>onSuccess: " + response);

                if (getActivity() == null)
                {
                    return;
                }

                // Permanent credentials are written only after the server accepts the post.
                // mProfileCredentials holds whatever the last form check or launchBoxOffice
                // loaded.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // save profile credentials
                        mSettingsSingleton.saveActorProfileCredentials(getActivity(), mProfileCredentials);

                        // save login credentials
                        mSettingsSingleton.saveLoginCredentials(getActivity(), mLoginCredentials);

                        dialog.dismiss();
                        final String message = getActivity().getString(R.string.profile_updated_success);
                        Log.d(TAG, message);

                        // True shows the box office without a toast. False toasts success and
                        // returns to the navigation screen.
                        if (isLaunchBoxOffice)
                        {
                            // show box office
                            mListener.showBoxOffice();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), R.string.profile_updated_success, Toast.LENGTH_SHORT).show();

                            // launch project grid
                            mListener.launchNavigationScreen();
                        }
                    }
                });
            }

            // Handles error responses whose body is not JSON. It always shows the general
            // profile-update failure text.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                Log.d(TAG, "<api><login>onFailure: " + throwable);

                // getActivity() returns null once the fragment is detached, and the toast below
                // would then fail. The same guard protects the success and JSON failure paths.
                if (getActivity() == null)
                {
                    return;
                }

                dialog.dismiss();
                Toast.makeText(getActivity(), R.string.profile_update_failed_general, Toast.LENGTH_SHORT).show();
            }

            // Handles error responses with a parsed JSON body, or with null when there is no body.
            // A failure leaves the temporary credentials untouched, so the user can retry Save.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                Log.d(TAG, "<api><login>onFailure: " + response);

                if (getActivity() == null)
                {
                    return;
                }

                try {
                    // With no body there is no error code to look up, so a fixed message is
                    // toasted and only the dialog is closed.
                    if (response == null)
                    {
                        Toast.makeText(getActivity(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                dialog.dismiss();
                            }
                        });
                    }
                    else
                    {
                        // getInt throws JSONException when "code" is missing or not numeric. The
                        // catch block then reports to Crashlytics and shows the general failure.
                        int errorCode = response.getInt("code");
                        final String errorMessage = MySelftapeAppRestClient.messageForErrorCode(getContext(), errorCode);

                        String message = errorMessage;
                        // An empty message for the code falls back to the general profile-update
                        // failure text, so a blank toast is never shown.
                        if (message.equals(""))
                        {
                            message = getResources().getString(R.string.profile_update_failed_general);
                        }

                        /*
                            * error alert
                            */
                        final String alertMsg = message;
                        Log.d(TAG, alertMsg);

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                dialog.dismiss();

                                Toast.makeText(getContext(), alertMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException excep) {

                    Crashlytics.logException(excep);
                    Log.d(TAG, excep.toString());
                    excep.printStackTrace();
                    // In this branch the dialog is closed directly, not through runOnUiThread as
                    // in the other branches.
                    dialog.dismiss();
                    Toast.makeText(getActivity(), R.string.profile_update_failed_general, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /*  **********************************************************************************************
    *
    * Connector
    *
    *********************************************************************************************** */
    public void setmListener(OnActorProfileDialogListener mListener) {
        // The host must call this before the user can press any button in this view.
        this.mListener = mListener;
    }

    /**
     * Callbacks for navigation requested from this fragment.
     */
    public interface OnActorProfileDialogListener {
        /**
         * Called after Cancel, and after a successful Save when the box office was not requested.
         */
        void launchNavigationScreen();
        /**
         * Called from the account tab's launchBoxOffice, and after a successful Save once
         * isLaunchBoxOffice is true.
         */
        void showBoxOffice();
        /**
         * Forwarded unchanged from the account tab's tickets button.
         */
        void openWhatAreTicketsUsedForLayout();
    }
}
