/*
 * Shows a single email-notification consent toggle for a user. The LoginCredentials come in
 * through newInstance and are read back in onCreate. onCreateView binds a label and a checkbox,
 * and tapping the label flips the checkbox. Each checkbox change writes 1 or 0 into the
 * credential's email consent, refreshes the label, passes the credential to the registered
 * OnNotificationFragmentListener and posts it with MySelftapeAppRestClient.postEmailNotification.
 * A non-cancelable progress dialog covers the request, and the response callbacks close it with a
 * toast. The listener must be set through setmListener before the first toggle, because the change
 * handler calls it directly.
 */
package welletix.com.myselftapeapp.Navigation.Notification;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Navigation.Projects.ProjectGridItemAdapter;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NotificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationFragment extends Fragment {

    /**
     * Log tag used by every Log.d call in this fragment, including the calls inside the request
     * handler.
     */
    private final String TAG = NotificationFragment.class.getSimpleName();

    // the fragment initialization parameters, e.g. ARG_PARAM1
    private static final String ARG_PARAM1 = "param1";


    /**
     * Receives the updated credential after each toggle. The host sets it through setmListener,
     * and onDetach clears it.
     */
    private OnNotificationFragmentListener       mListener;
    private ProjectGridItemAdapter               mProductGridItemAdapter;
    /**
     * Its isEmailConsent value drives both the checkbox and the label: 1 means on, and any other
     * value means off. The checkbox handler changes it in place before handing it to the listener
     * and the REST client.
     */
    private LoginCredentials                     mLoginCredential;

    private TextView                             mNotificationText;
    private CheckBox                             mNotificationCheckBox;

    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment NotificationFragment.
     */
    public static NotificationFragment newInstance(LoginCredentials loginCredential) {

        NotificationFragment fragment = new NotificationFragment();
        Bundle bundle = new Bundle();

        // login credential
        bundle.putSerializable(ARG_PARAM1, loginCredential);

        // Arguments travel with the fragment, so onCreate can read the credential again after the
        // system recreates it. putSerializable needs LoginCredentials to be Serializable, which
        // the cast in onCreate mirrors.
        fragment.setArguments(bundle);

        return fragment;
    }

    /* **********************************************************************************************
    *
    * Inherited From Super Class
    *
    *********************************************************************************************** */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mLoginCredential stays null. onCreateView reads it unconditionally, so
        // instances need to come from newInstance.
        if (getArguments() != null) {

            mLoginCredential = (LoginCredentials) getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_notification, container, false);

        mNotificationText =  (TextView)v.findViewById(R.id.notification_text);
        // The label works as a larger tap target. Flipping the checkbox fires the change listener
        // below exactly as a direct tap would. mNotificationCheckBox is assigned a few lines
        // later, which is fine because this click can only run after onCreateView returns.
        mNotificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mNotificationCheckBox.setChecked(!mNotificationCheckBox.isChecked());
            }
        });

        mNotificationCheckBox = (CheckBox)v.findViewById(R.id.notification_checkbox);
        // Set before the listener is attached, so showing the stored consent posts nothing.
        updateCheckBox();

        mNotificationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Trace: the box is unchecked with consent 0 and the user taps it. isChecked is
                // true, so consent becomes 1, the label switches to the on subtitle, and the
                // credential holding 1 goes to the listener and then to the server.
                if (isChecked)
                {
                    mLoginCredential.setIsEmailConsent(1);
                }
                else
                {
                    mLoginCredential.setIsEmailConsent(0);
                }

                updateNotificationEmailText();

                // update credential
                mListener.onUpdateLoginCredentials(mLoginCredential);

                // post credential
                MySelftapeAppRestClient.postEmailNotification(getActivity(), mLoginCredential, new JsonHttpResponseHandler() {
                    // Built together with the handler object, before onStart runs, using the
                    // activity current at that moment. The callbacks below dismiss this same
                    // dialog.
                    final ProgressDialog dialog = new ProgressDialog(getActivity());

                    @Override
                    public void onStart() {

                        dialog.setTitle(R.string.notification_settings_updating);
                        dialog.setMessage(null);
                        dialog.setIndeterminate(true);
                        // Not cancelable, so the screen stays blocked until a response callback
                        // dismisses the dialog.
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        Log.d(TAG, "<api><login>onSuccess: " + response);

                        // getActivity() returns null once the user has left this screen.
                        if (getActivity() == null)
                        {
                            return;
                        }

                        // runOnUiThread runs the block at once when already on the main thread and
                        // posts it otherwise, so the dialog and toast are handled on the UI thread
                        // either way.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dialog.dismiss();
                                // This string is only logged. The toast below uses the resource id
                                // directly.
                                final String message = getActivity().getString(R.string.notification_settings_updating_success);
                                Log.d(TAG, message);
                                Toast.makeText(getActivity(), R.string.notification_settings_updating_success , Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        // Handles error responses whose body is not JSON. It always shows the
                        // general notification-update failure text.
                        Log.d(TAG, "<api><login>onFailure: " + throwable);

                        if (getActivity() == null)
                        {
                            return;
                        }

                        dialog.dismiss();
                        Toast.makeText(getActivity(), R.string.notification_settings_updating_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                        // Handles error responses with a parsed JSON body, or with null when there
                        // is no body.
                        Log.d(TAG, "<api><login>onFailure: " + response);

                        if (getActivity() == null)
                        {
                            return;
                        }

                        try {
                            // With no body there is no error code to look up, so a fixed message
                            // is toasted and only the dialog is closed.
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
                                // getInt throws JSONException if "code" is missing or not numeric,
                                // which sends control to the catch block below and its general
                                // failure toast.
                                int errorCode = response.getInt("code");
                                final String errorMessage = MySelftapeAppRestClient.messageForErrorCode(getContext(), errorCode);

                                String message = errorMessage;
                                // An empty message for the code falls back to the general
                                // notification-update failure text, so a blank toast is never
                                // shown.
                                if (message.equals(""))
                                {
                                    message = getResources().getString(R.string.notification_settings_updating_failed);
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
                            dialog.dismiss();
                            Toast.makeText(getActivity(), R.string.notification_settings_updating_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


                // The consent was already set from isChecked, so setChecked finds the box already
                // in that state. CompoundButton notifies its listener only when the state actually
                // changes, so this call does not re-enter the handler.
                updateCheckBox();
                updateNotificationEmailText();
            }
        });

        // Sets the initial label from the stored consent, so it matches the checkbox state set
        // above.
        updateNotificationEmailText();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this the listener stays null until setmListener is called again.
        mListener = null;
    }

    private void updateCheckBox() {

        // Only the exact value 1 checks the box, while 0, -1 or any other value leaves it
        // unchecked. intValue requires isEmailConsent to return a non-null value.
        if (mLoginCredential.isEmailConsent().intValue() == 1)
        {
            mNotificationCheckBox.setChecked(true);
        }
        else
        {
            mNotificationCheckBox.setChecked(false);
        }
    }

    private void updateNotificationEmailText() {

        // Uses the same equals-1 test as updateCheckBox, so the label and the box always agree.
        if (mLoginCredential.isEmailConsent().intValue() == 1)
        {
            mNotificationText.setText(getActivity().getString(R.string.notification_settings_toggle_on_subtitle));
        }
        else
        {
            mNotificationText.setText(getActivity().getString(R.string.notification_settings_toggle_off_subtitle));
        }
    }

    /*  **********************************************************************************************
        *
        * Connector
        *
        *********************************************************************************************** */
    public void setmListener(OnNotificationFragmentListener mListener) {
        // The host must call this before the user can toggle the box.
        this.mListener = mListener;
    }

    /**
     * Callback for passing updated login credentials out of this fragment.
     */
    public interface OnNotificationFragmentListener {

        /**
         * Receives the same credential object this fragment changed, after its consent is updated
         * and before the network request starts.
         */
        void onUpdateLoginCredentials(LoginCredentials mLoginCredentials);
    }

}
