package welletix.com.myselftapeapp.Navigation.History;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass showing the sent selftape history in a grid.
 * Use the {@link HistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";

    private final String DEBUG = "DEBUG";
    private final String TAG = HistoryFragment.class.getSimpleName();

    /*
    *Listener notified of interaction events
     */
    private OnFragmentInteractionListener mListener;

    public HistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before onCreateView, so the adapter is built on a non-null list; the
        // request started below fills this same list later.
        mFinalsItems = new ArrayList<>();

        /*
        Fetch History items
         */
        MySelftapeAppRestClient.getHistory(getActivity(), new JsonHttpResponseHandler() {
            // One dialog per request: onStart shows it, and every success or failure path
            // dismisses it, or onDestroy when the screen goes first.
            final ProgressDialog dialog = mProgressDialog = new ProgressDialog(getActivity());
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                Log.d(DEBUG, "<api>Success: " + response);
                // An answer that comes after the screen is gone has nothing left to show.
                if (getActivity() == null) {
                    return;
                }

                // Switches to the UI thread before touching the dialog and the adapter.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        try {
                            JSONArray dataJSONArray = response.getJSONArray("data");

                            // An empty array leaves the list untouched, but the grid is still
                            // refreshed below.
                            if(dataJSONArray.length() > 0){
                                // populateFinalItems appends to the list it is given and returns
                                // that same list.
                                mFinalsItems = populateFinalItems(mFinalsItems, dataJSONArray);
                            }

                        } catch (JSONException e) {
                            // Reached when "data" is missing or is not an array; the list stays as
                            // it was.
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }

                        // Runs even after a parse failure, so the grid always reflects the current
                        // list.
                        mHistoryGridAdapter.setmFinalsItems(mFinalsItems);
                        mHistoryGridAdapter.notifyDataSetChanged();
                    }
                });
            }



            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A body that is no JSON, such as an error page, fails as no body does.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(DEBUG, "<api>Failed to load history error: "+errorResponse);
                if (getActivity() == null) {
                    return;
                }
                //Handle failure here
                if (errorResponse == null) {

                    // A failure with no JSON body shows the connection message.
                    Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            Toast.makeText(getContext(),
                                    R.string.encode_confirm_final_confirming_tickets_failed_msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The server's message for its code, or the general one when the code has none.
                    final String message = MySelftapeAppRestClient.messageForErrorCode(getActivity(), errorResponse.optInt("code"));
                    //Dismiss the busy spinner(Indeterminate progress dialog)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dialog.dismiss();
                            Toast.makeText(getContext(), message.isEmpty() ? getString(R.string.welcome_account_failed_create_general) : message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onStart() {
                //Show busy spinner dialog
                dialog.setTitle(R.string.sent_selftape_history_loading_history);
                dialog.setMessage(null);
                dialog.setIndeterminate(true);
                // Not cancelable, so the spinner stays until onSuccess, onFailure or onDestroy
                // dismisses it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    /*used to inflate the gridview*/
    private LayoutInflater mLayoutInflater;
    private GridView mHistoryGridView;
    private HistoryGridAdapter mHistoryGridAdapter;

    /*Holds reference to HistoryFragment's layout*/
    private View mView;

    /*Holds reference to all the Finals item needed to be populate the gridview*/
    private ArrayList<Finals> mFinalsItems;

    /*The busy spinner of the history request*/
    private ProgressDialog mProgressDialog;

    /**
     * Column width is the device width divided by the column count, using integer division. For
     * example, 1080 across 3 columns gives 360 each, while 1080 across 7 gives 154 and leaves 2
     * pixels unused.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the activity's inflater rather than the one passed in.
        mLayoutInflater = getActivity().getLayoutInflater();

        /*
        *Inflate the fragment layout
         */
        mView = mLayoutInflater.inflate(
                R.layout.fragment_history, container, false);
        /*
        *Get reference to the grids view so it can populate items.
         */
        mHistoryGridView = (GridView) mView.findViewById(R.id.grid_view);
        /*Get reference to device size(width)*/
        int deviceWidth = DeviceUtility.getDeviceWidth(getActivity());
        /*Get the number of columns/rows of the grid in HISTORY screen*/
        int numberofCols = DeviceUtility.getNumberofCols2(getActivity());
        /*Compute the width of columns that is needed*/
        int gridViewColumnSize = deviceWidth/numberofCols;

        /*Set number of columns for the grids*/
        mHistoryGridView.setNumColumns(numberofCols);
        /*Set the computed width of the columns of the grid*/
        mHistoryGridView.setColumnWidth(gridViewColumnSize);
        /*Create/instantiate a new Grid Adatper in charge of populating the gridview*/
        mHistoryGridAdapter = new HistoryGridAdapter(getActivity(),
                R.layout.layout_history_grid_item,
                mFinalsItems);

        /*Set the grid view adatper*/
        mHistoryGridView.setAdapter(mHistoryGridAdapter);

        return mView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The spinner goes with the screen, so no window is left on a destroyed activity.
        mProgressDialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onButtonPressed then does nothing.
        mListener = null;
    }

    /**
     * This interface allows an interaction in this fragment to be
     * communicated to the activity and potentially other fragments
     * contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Appends one Finals per entry of dataJSONArray to finalsItems and returns the same list.
     * Every entry needs string values for title, role, thumb_url, date and emailRecipients. A
     * missing key stops the loop, keeping the entries already added.
     */
    public ArrayList<Finals> populateFinalItems(ArrayList<Finals> finalsItems, JSONArray dataJSONArray) {
        try {
            for(int currentIndex = 0; currentIndex<dataJSONArray.length(); currentIndex++){
                JSONObject finalJSONObject;

                finalJSONObject = (JSONObject) dataJSONArray.get(currentIndex);

                Finals mFinalsItem = new Finals();
                mFinalsItem.setmProjectTitle(finalJSONObject.getString("title"));
                mFinalsItem.setmRoleInProject(finalJSONObject.getString("role"));
                mFinalsItem.setmThumbUrl(finalJSONObject.getString("thumb_url"));
                mFinalsItem.setmDateEncoded(parseDate(finalJSONObject.getString("date")));

                // The whole recipients string becomes a single RecipientEmailItem; the grid
                // adapter splits it on commas for display.
                String emailRecipientsString = finalJSONObject.getString("emailRecipients");
                ArrayList<RecipientEmailItem> recipientEmailItems = new ArrayList<>();
                RecipientEmailItem recipientEmailItem;

                recipientEmailItem = new RecipientEmailItem();
                recipientEmailItem.setmEmail(emailRecipientsString);

                recipientEmailItems.add(recipientEmailItem);
                mFinalsItem.setmRecipientEmails(recipientEmailItems);

                finalsItems.add(mFinalsItem);
            }
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return finalsItems;
    }

    /**
     * Reformats a date like "yyyy-MM-dd'T'HH:mm:ssZZZ" as "MMMM dd, yyyy".
     * Returns the given string unchanged if it cannot be parsed.
     */
    private String parseDate(String date){
        // Built on each call, so no SimpleDateFormat instance, which is not thread-safe, is
        // shared. Locale.ENGLISH keeps month names in English whatever the device language. ZZZ
        // reads an offset such as +0000 or -0500.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.ENGLISH);
        SimpleDateFormat sdf2 = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);

        String dateString;
        try {
            dateString = sdf2.format(sdf.parse(date));
        } catch (ParseException e) {
            // An unparseable date is shown exactly as the server sent it.
            dateString = date;
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return dateString;
    }
}
