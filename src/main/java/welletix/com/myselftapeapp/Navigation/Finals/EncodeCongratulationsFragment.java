/*
 * Congratulations screen shown after encoding. When its view is created it sends a ticket request
 * to the server, plays a short sound, and wires a button that reports back through
 * OnBackToProjectsListener. The host sets the listener with setmListener, and onDetach clears it.
 * A successful ticket response is only logged. On a JSON failure response a toast shows either the
 * message mapped from the server's error code or a general message, and nothing is shown once the
 * fragment has no activity.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class EncodeCongratulationsFragment extends Fragment {

    /*
    Interface
     */
    public interface OnBackToProjectsListener {
        /**
         * Called each time the back-to-projects button is clicked.
         */
        void onBackToProjectsButtonClicked();
    }

    /*
    Instance Variables
     */
    private final String TAG = EncodeCongratulationsFragment.class.getSimpleName();
    private Button mBackToProjectButton;
    /**
     * Set by the host with setmListener and cleared in onDetach; the button's click handler calls
     * it without a null check.
     */
    private OnBackToProjectsListener mListener;

    public EncodeCongratulationsFragment (){

    }

    /**
     * Takes no arguments, so the listener has to be set separately after construction.
     */
    public static EncodeCongratulationsFragment newInstance () {
        return new EncodeCongratulationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate layout for the fragment
        View view = inflater.inflate(R.layout.fragment_encode_congratulations, container, false);
        // The request goes out each time onCreateView runs, not just once per fragment instance.
        getTickets();

        mBackToProjectButton = (Button) view.findViewById(R.id.back_to_project_button);

        // MediaPlayer.create returns an already prepared player, so start() can follow directly.
        // The player is not kept in a field; it is released once the sound has played.
        MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.orchestral_transition_positive_stinger_02);
        mp.start();
        mp.setOnCompletionListener(MediaPlayerUtility.RELEASE_WHEN_PLAYED);

        mBackToProjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v)
            {
                // Forwards the click to the host through the listener.
                mListener.onBackToProjectsButtonClicked();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the fragment keeps no reference to the host listener.
        mListener = null;
    }

    public void setmListener (OnBackToProjectsListener listener) {
        this.mListener = listener;
    }

    /**
     * Sends the request through MySelftapeAppRestClient; the JsonHttpResponseHandler overrides
     * below receive the result.
     */
    public void getTickets() {
        MySelftapeAppRestClient.getTickets(getActivity(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("DEBUG", "<api>Success: " + response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This overload handles a failure whose body is not JSON; it is only logged.
                super.onFailure(statusCode, headers, responseString, throwable);

                Log.d("DEBUG", "<api>Failure: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                // errorResponse may carry a "code" that maps to a user message
                Log.d("DEBUG","<api>Failure: "+ errorResponse);
                // Once the user has left the screen there is no one to tell.
                if (getActivity() == null) {
                    return;
                }

                try
                {
                    // No JSON error body, so no code to map; the fixed tickets-failed message is
                    // shown.
                    if(errorResponse == null)
                    {
                        // server error
                        Toast.makeText(getActivity(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                        Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));
                    }
                    else
                    {
                        // getInt throws JSONException when "code" is missing or not a number; the
                        // catch below then logs it and shows no toast.
                        int errorCode = errorResponse.getInt("code");

                        String errorMessage = (MySelftapeAppRestClient.messageForErrorCode(getActivity(), errorCode));
                        // An empty string from messageForErrorCode means the code has no mapped
                        // message, so the general message is used.
                        if(errorMessage.equals(""))
                        {
                            // general error message for errors which return code from server
                            errorMessage = getResources().getString(R.string.welcome_account_failed_create_general);
                        }

                        // Final copy so the Runnable below can capture it.
                        final String message = errorMessage;

                        Log.d(TAG, errorMessage);

                        // Activity.runOnUiThread runs the toast at once when already on the UI
                        // thread, and otherwise posts it there.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                    // Reports the JSON parsing failure to Crashlytics as a non-fatal exception.
                    Crashlytics.logException(e);
                    Log.d(TAG, e.toString());
                    e.printStackTrace();
                }

            }
        });

    }

}
