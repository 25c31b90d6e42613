package welletix.com.myselftapeapp.Navigation.BoxOffice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.InAppPurchases.Purchase;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.android.vending.billing.InAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Box office: shows the user's ticket count and sells three ticket packs (1, 5 and 10 tickets)
 * through the app store's billing service. A pack is asked for with request code 10001 from the
 * activity, and NavigationActivity hands that result to onActivityResult here. Only a paid answer
 * is stored, sent to the server, which credits the tickets, and followed by the congratulations
 * screen; anything else tells the user the purchase did not complete and adds nothing.
 * Use the {@link BoxOfficeFragment#newInstance} factory method to create an instance.
 */
public class BoxOfficeFragment extends Fragment {

    private static final String TAG = BoxOfficeFragment.class.getSimpleName();

    // Fragment Arguments
    private static final String ARG_LOGIN_CREDENTIALS = "ARG_LOGIN_CREDENTIALS";
    private static final String ARG_IS_FROM_SLATE = "ARG_IS_FROM_SLATE";

    /**
     * Same value as TouchActivity.RC_REQUEST, which NavigationActivity forwards here.
     */
    public static final int RC_REQUEST = 10001;

    // Ticket packs: product ids in the app store, tickets in each, and the image the
    // congratulations screen shows for each. Index i of each array is one pack.
    private static final String[] PACK_SKUS = {"tickets_1", "tickets_5", "tickets_10"};
    private static final int[] PACK_TICKETS = {1, 5, 10};
    private static final int[] PACK_DRAWABLES = {R.drawable.box_office_tickets_1, R.drawable.box_office_tickets_5, R.drawable.box_office_tickets_10};

    private LoginCredentials mLoginCredentials;
    private Boolean isFromSlate = false;
    private OnBoxOfficeListener mListener;
    private SettingsSingleton mSettingsSingleton;

    private TextView mNumberOfTicketsText;

    public BoxOfficeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param loginCredentials the stored user; the email goes with each purchase request.
     * @param fromSlate        true when opened from the slate, so Continue on the congratulations
     *                         screen also leaves the box office.
     * @return A new instance of fragment BoxOfficeFragment.
     */
    public static BoxOfficeFragment newInstance(LoginCredentials loginCredentials, boolean fromSlate) {
        BoxOfficeFragment fragment = new BoxOfficeFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_LOGIN_CREDENTIALS, loginCredentials);
        args.putBoolean(ARG_IS_FROM_SLATE, fromSlate);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsSingleton = SettingsSingleton.getInstance();
        if (getArguments() != null) {
            mLoginCredentials = (LoginCredentials) getArguments().getSerializable(ARG_LOGIN_CREDENTIALS);
            isFromSlate = getArguments().getBoolean(ARG_IS_FROM_SLATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_box_office, container, false);

        // The congratulations screen hides the action bar; Continue comes back here.
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();

        // Set Status Bar
        DeviceUtility.setBoxOfficeStatusBarSetup(getActivity());

        mNumberOfTicketsText = (TextView) rootView.findViewById(R.id.box_office_number_of_tickets_text);
        updateNumberOfTickets();

        Button[] packButtons = {
                (Button) rootView.findViewById(R.id.box_office_tickets_1_button),
                (Button) rootView.findViewById(R.id.box_office_tickets_5_button),
                (Button) rootView.findViewById(R.id.box_office_tickets_10_button)};

        for (int i = 0; i < packButtons.length; i++) {
            final String sku = PACK_SKUS[i];
            packButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchPurchase(sku);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnBoxOfficeListener; a paid purchase ends there.
            mListener = (OnBoxOfficeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnBoxOfficeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called by NavigationActivity with the billing service's answer to request code 10001.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_REQUEST) {
            return;
        }

        Purchase purchase = paidPurchaseFromResult(resultCode, data);

        // Canceled, refused or unreadable: nothing is stored or sent.
        if (purchase == null) {
            Log.d(TAG, "<purchase>not paid: " + resultCode);
            AlertDialogUtility.showOkAlertDialog(getActivity(),
                    getString(R.string.box_office_purchase_not_completed_title),
                    getString(R.string.box_office_purchase_not_completed_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return;
        }

        Log.d(TAG, "<purchase>paid: " + purchase);

        // Keep the record before the server call, so a failed call still leaves it on the device.
        ArrayList<Purchase> purchases = mSettingsSingleton.loadPurchases(getActivity());
        purchases.add(purchase);
        mSettingsSingleton.savePurchases(getActivity(), purchases);

        postPurchase(purchase);
    }

    /********************************************************************
     * Helper Methods
     ********************************************************************/

    private void updateNumberOfTickets() {
        mNumberOfTicketsText.setText(String.format(getString(R.string.box_office_number_of_tickets),
                mSettingsSingleton.loadTickets(getActivity().getApplicationContext())));
    }

    /**
     * Asks the billing service for a pack. Started from the activity, not the fragment, so the
     * request code reaches NavigationActivity unchanged.
     */
    private void launchPurchase(String sku) {
        String developerPayload = mLoginCredentials != null ? mLoginCredentials.getEmail() : null;
        Intent intent = InAppBillingService.getBuyIntent(getActivity(), sku, developerPayload);
        getActivity().startActivityForResult(intent, RC_REQUEST);
    }

    /**
     * A paid answer is RESULT_OK with response code 0, purchase data and a signature, where the
     * data reads as purchased (state 0) and names one of the packs. Returns null for anything else.
     */
    private Purchase paidPurchaseFromResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }

        int responseCode = data.getIntExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
        String purchaseData = data.getStringExtra(InAppBillingService.INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(InAppBillingService.INAPP_DATA_SIGNATURE);

        if (responseCode != InAppBillingService.BILLING_RESPONSE_RESULT_OK || purchaseData == null || dataSignature == null) {
            return null;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData, dataSignature);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            return null;
        }

        if (purchase.getPurchaseState() != 0 || packIndex(purchase.getSku()) < 0) {
            return null;
        }
        return purchase;
    }

    // Index of the pack with this product id, or -1.
    private int packIndex(String sku) {
        for (int i = 0; i < PACK_SKUS.length; i++) {
            if (PACK_SKUS[i].equals(sku)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sends the paid purchase to the server, which credits the pack's tickets, then fetches the new
     * count and opens the congratulations screen.
     */
    private void postPurchase(final Purchase purchase) {
        final int pack = packIndex(purchase.getSku());

        MySelftapeAppRestClient.postPurchase(getActivity(), purchase, new JsonHttpResponseHandler() {
            // One dialog per request: onStart shows it and onFinish dismisses it.
            final ProgressDialog dialog = new ProgressDialog(getActivity());

            @Override
            public void onStart() {
                dialog.setTitle(R.string.box_office_confirming_purchase);
                dialog.setMessage(null);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, "<api><purchase>onSuccess: " + response);
                if (!isAdded()) {
                    return;
                }

                if (response.optString("status").equals("success")) {
                    getTickets(PACK_TICKETS[pack], PACK_DRAWABLES[pack]);
                } else {
                    Toast.makeText(getActivity(), R.string.welcome_account_failed_create_general, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d(TAG, "<api><purchase>onFailure: " + throwable);
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(TAG, "<api><purchase>onFailure: " + errorResponse);
                if (!isAdded()) {
                    return;
                }

                // No JSON body (for example a network error) gets a fixed message. A JSON body is
                // mapped through its "code" field.
                String message = getString(R.string.encode_confirm_final_confirming_tickets_failed_msg);
                if (errorResponse != null) {
                    try {
                        message = MySelftapeAppRestClient.messageForErrorCode(getActivity(), errorResponse.getInt("code"));
                    } catch (JSONException e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                        message = "";
                    }
                    // An empty string means the code has no message of its own.
                    if (message.equals("")) {
                        message = getString(R.string.welcome_account_failed_create_general);
                    }
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Refreshes the stored ticket count (the client saves it) and opens the congratulations screen
     * for the pack. The purchase is already credited, so the screen opens even when the refresh
     * fails; the congratulations screen asks for the count again and reports its own failures.
     */
    private void getTickets(final int ticketsAmount, final int drawableId) {
        MySelftapeAppRestClient.getTickets(getActivity(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, "<api><tickets>onSuccess: " + response);
                if (isAdded()) {
                    updateNumberOfTickets();
                }
                launchCongratulation(ticketsAmount, drawableId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d(TAG, "<api><tickets>onFailure: " + responseString);
                launchCongratulation(ticketsAmount, drawableId);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(TAG, "<api><tickets>onFailure: " + errorResponse);
                launchCongratulation(ticketsAmount, drawableId);
            }
        });
    }

    private void launchCongratulation(int ticketsAmount, int drawableId) {
        if (mListener != null) {
            // NavigationActivity hands the third value to BoxOfficeCongratulationFragment as the
            // flag that makes Continue also leave the box office, i.e. whether it was opened from
            // the slate.
            mListener.launchBoxOfficeCongratulation(ticketsAmount, drawableId, isFromSlate);
        }
    }

    /********************************************************************
     * Interface Callback's
     ********************************************************************/

    // Implemented by the host activity, taken in onAttach.
    public interface OnBoxOfficeListener {
        /**
         * @param ticketsAmount     tickets in the pack bought.
         * @param purchaseType      drawable id of the pack, shown on the congratulations screen.
         * @param isPurchaseSuccess passed on as the congratulations screen's third argument (see
         *                          launchCongratulation).
         */
        void launchBoxOfficeCongratulation(Integer ticketsAmount, Integer purchaseType, Boolean isPurchaseSuccess);
    }
}
