/*
 * Shows a full-screen message with a ticket count and an image, plays a short sound and sends a
 * tickets request to the server. The count, an image resource id and an encoding flag are read
 * from the arguments that newInstance stores. The back key is swallowed, so the Continue button is
 * the way out: it pops this fragment off the back stack and, when encoding, calls the hosting
 * activity through the listener captured in onAttach. Server failures that carry a JSON body
 * become toasts; other outcomes are only logged.
 */
package welletix.com.myselftapeapp.Navigation.BoxOffice;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxOfficeCongratulationFragment extends Fragment {

    private static final String TAG = BoxOfficeCongratulationFragment.class.getSimpleName();

    // Fragment Arguments
    private static final String ARG_NUMBER_OF_TICKETS = "ARG_NUMBER_OF_TICKETS";
    /**
     * Bundle keys under which newInstance stores the values that onCreate reads back.
     */
    private static final String ARG_DRAWABLE_NAME = "ARG_DRAWABLE_NAME";
    private static final String ARG_IS_ENCODING = "ARG_IS_ENCODING";

    // Encoding Parameters
    private Integer mNumberOfTickets;
    /**
     * Passed straight to setImageResource, so it holds a drawable resource id.
     */
    private Integer mDrawableName;
    /**
     * Chooses what Continue does: true resets the status bar and calls the listener, false applies
     * the box-office status bar only.
     */
    private Boolean isEncoding;

    // Callback Listeners
    private OnBoxOfficeCongratulationListener mCallback;


    /**
     * Android recreates fragments through this no-argument constructor and restores their values
     * from the arguments bundle, so state has to go through newInstance.
     */
    public BoxOfficeCongratulationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BoxOfficeCongratulationFragment.
     */
    public static BoxOfficeCongratulationFragment newInstance(Integer numberOfTickets, Integer drawableName, Boolean isEncoding) {
        BoxOfficeCongratulationFragment fragment = new BoxOfficeCongratulationFragment();

        Bundle args = new Bundle();
        // putInt and putBoolean take primitives, so all three parameters are unboxed here and none
        // may be null.
        args.putInt(ARG_NUMBER_OF_TICKETS, numberOfTickets);
        args.putInt(ARG_DRAWABLE_NAME, drawableName);
        args.putBoolean(ARG_IS_ENCODING, isEncoding);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields stay null; the fragment expects to be built by
        // newInstance.
        if (getArguments() != null) {
            mNumberOfTickets = getArguments().getInt(ARG_NUMBER_OF_TICKETS);
            mDrawableName = getArguments().getInt(ARG_DRAWABLE_NAME);
            isEncoding = getArguments().getBoolean(ARG_IS_ENCODING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_box_office_congratulation, container, false);

        // Back Key Listener
        rootView.setFocusableInTouchMode(true);
        // Key events reach only the focused view, so the view is made focusable and focused for
        // the listener below to see the back key.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "keyCode: " + keyCode);
                // Returning true consumes both the press and the release of back, so back does
                // nothing on this screen; every other key is passed on.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    Log.d(TAG, "onKey Back listener is working!!!");
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Server Call
        getTickets();

        // Hide action bar
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        // Set Status Bar
        DeviceUtility.setStatusBarSetup(getActivity());

        // Set Congrats Title
        if (DeviceUtility.isTablet(getActivity())) {
            // On tablets the title is enlarged to 60 sp, since setTextSize with a single float
            // uses sp.
            TextView ticketsCongratsView = (TextView) rootView.findViewById(R.id.ticket_congrats_title);
            float textFontSize = 60;
            ticketsCongratsView.setTextSize(textFontSize);
        }

        // Set Congrats Message
        TextView ticketsMsgView = (TextView) rootView.findViewById(R.id.congrats_msg_text);
        // The ticket count fills the placeholder in the message string resource through
        // String.format.
        ticketsMsgView.setText(String.format(getActivity().getString(R.string.box_office_congrats_msg), mNumberOfTickets));
        if (DeviceUtility.isTablet(getActivity())) {
            float textFontSize = 28;
            ticketsMsgView.setTextSize(textFontSize);
        }

        // Set Congrats Image
        ImageView ticketsPlaceholderImageView = (ImageView) rootView.findViewById(R.id.tickets_placeholder_image);
        ticketsPlaceholderImageView.setImageResource(mDrawableName);

        // Continue Button
        Button continueButton = (Button) rootView.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept here, since this fragment may be detached once the pop has run.
                FragmentActivity activity = getActivity();
                FragmentManager fm = activity.getSupportFragmentManager();
                // popBackStack only queues the removal; executePendingTransactions runs it now, so
                // the status bar change and the callback below happen after this fragment is gone.
                fm.popBackStack();
                fm.executePendingTransactions();

                if (isEncoding) {
                    // Set Status Bar
                    DeviceUtility.setStatusBarSetup(activity);

                    // mCallback was set in onAttach; the listener is called only in the encoding
                    // case.
                    mCallback.onContinueButtonSelected();
                } else {
                    // Set Status Bar
                    DeviceUtility.setBoxOfficeStatusBarSetup(activity);
                }
            }
        });

        // Sound, released once it has played
        MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.orchestral_transition_positive_stinger_05);
        // The player is held only in this local variable, so the completion listener is the one
        // place it gets released.
        player.start();
        player.setOnCompletionListener(MediaPlayerUtility.RELEASE_WHEN_PLAYED);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise the cast fails and is
            // rethrown with the context's name in the message.
            mCallback = (OnBoxOfficeCongratulationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Sends the tickets request; a successful response body is not read, only logged, and each
     * failure overload below handles its own kind of error.
     */
    public void getTickets() {
        MySelftapeAppRestClient.getTickets(getActivity(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("DEBUG", "<api>" + "Success");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text failures go to the base handler and the log, with nothing shown to
                // the user.
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d("DEBUG", "<api>" + "Failure: " + responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                Log.d("DEBUG", "<api>" + "Failure: " + errorResponse);
                // Once the user has left this screen there is no one to tell.
                if (getActivity() == null) {
                    return;
                }

                try {
                    // With no JSON body the generic ticket-confirmation failure message is shown.
                    if (errorResponse == null) {
                        Toast.makeText(getActivity(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));

                    } else {
                        // A body without a numeric "code" makes getInt throw JSONException, which
                        // the catch below reports to Crashlytics without any toast.
                        int errorCode = errorResponse.getInt("code");
                        String errorMessage = MySelftapeAppRestClient.messageForErrorCode(getActivity(), errorCode);

                        // An empty string from messageForErrorCode means no specific text exists
                        // for this code, so a general failure message is used instead.
                        if (errorMessage.equals("")) {
                            errorMessage = getResources().getString(R.string.welcome_account_failed_create_general);
                        }
                        Log.d(TAG, errorMessage);

                        // UI Thread
                        final String message = errorMessage;
                        // The toast is posted to the UI thread through the activity; the text is
                        // copied to a final local so the Runnable can capture it.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    // Implement to be able to tell the activity that something was selected
    public interface OnBoxOfficeCongratulationListener {
        void onContinueButtonSelected();
    }
}
