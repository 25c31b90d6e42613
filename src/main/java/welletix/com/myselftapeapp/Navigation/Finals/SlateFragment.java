/*
 * Runs a three-step flow, slate info, then recipient info, then a confirm screen, for sending a
 * project's last Finals entry to encoding. Each step is a child fragment swapped into one
 * container by display(), while updateScreenUI() sets the header, progress strip and the shared
 * Next button for that step. The Finals being edited is passed between steps through
 * SettingsSingleton: child screens save it and the Next handler reloads it. On the confirm step a
 * ticket request runs through confirmTickets(), and four flags decide which alert, box office call
 * or encoding callback the Next button triggers. Leaving the flow or finishing it reports to the
 * listener set by setmListener, which must be set before any button is pressed.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.EmailUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Slate dialog fragment for multipurpose
 * - Confirm tickets screen
 * - Enter slate info
 * - Enter recipient info
 */
public class SlateFragment extends Fragment {

    private static final int PERMISSION_RQ = 84;
    /**
     * Ticket count read from SettingsSingleton after a successful ticket request. Only exactly
     * zero is treated as "no tickets".
     */
    private int mTickets;
    /**
     * Project passed in the "Project" argument. Its Finals list is updated in place and handed
     * back to the listener when the flow is cancelled or finished.
     */
    private Project mProject;
    /**
     * Same list the project returns from getmFinalses(), fetched again on each onResume. Its last
     * element is the entry this flow edits.
     */
    private ArrayList<Finals> mFinalses;
    /**
     * Working copy of the Finals being edited. It is reloaded from SettingsSingleton whenever a
     * child screen may have changed it.
     */
    private Finals mFinals;
    private FFmpeg mFFmpeg;

    private LinearLayout mSlateInfoLayout, mRecipientInfoLayout, mConfirmLayout;
    private TextView mSlateInfoTextView, mRecipientInfoTextView, mConfirmTextView, mHeaderTextView;
    private Button mNextButton, mBackButton, mCancelButton;
    private Fragment mFragment;
    /**
     * Receiver for cancel, box office, encoding and ticket-info events. It is dereferenced without
     * a null check, so it must be set before the view is used.
     */
    private OnSlateDialogListener mListener;
    private FragmentManager mChildFragmentManager;
    private String mTag;
    private SettingsSingleton mSettingsSingleton;

    // Remember the Screen activeScreen
    private final int SLATE_INFO = 0, RECIPIENT_INFO = 1, SLATE_CONFIRM = 2;
    /**
     * Current step. It is changed only in updateScreenUI, and it survives configuration changes
     * because the instance is retained.
     */
    private int mScreenId = SLATE_INFO;
    /**
     * Set by the confirm screen's scroll callback and reset when leaving the confirm step
     * backwards, so each visit needs a fresh scroll to the bottom.
     */
    private boolean didScrollToBottom = false;
    /**
     * Derived in updateButtonView: false when the loaded count is zero, true once it is nonzero.
     */
    private boolean isTicketAvailable = false;
    /**
     * True while a ticket request is in flight. It is checked before every other flag so a pending
     * request always wins.
     */
    private boolean isConfirmingTickets = false;
    /**
     * True only after the latest ticket request succeeded. Every new request clears it first.
     */
    private boolean didConfirmTickets = false;
    private final String TAG = SlateFragment.class.getSimpleName();
    private final String FRAGMENT_SLATE_INFO = "fragment_slate_info";
    private final String FRAGMENT_SLATE_RECIPIENT = "fragment_slate_recipient";
    private final String FRAGMENT_SLATE_CONFIRM = "fragment_slate_confirm";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the current step, the flags and the working Finals across
        // configuration changes, so the flow resumes on the same step.
        setRetainInstance(true);
        // The arguments must hold a "Project" entry, otherwise the cast result is null and
        // onResume fails when it reads the Finals list.
        mProject = (Project) this.getArguments().getSerializable("Project");

        // A "Finals" argument means a new entry is being created. Appending it makes it the last
        // element, which is the one onResume picks up for editing. Without it, the existing last
        // entry is edited.
        if (this.getArguments().getSerializable("Finals") != null) {
            Finals newFinal = (Finals) this.getArguments().getSerializable("Finals");
            mProject.getmFinalses().add(newFinal);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the host activity's toolbar and floating button layout so the flow uses the full
        // screen with its own header.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().findViewById(R.id.floatingButtonLayout).setVisibility(View.GONE);

        View view = inflater.inflate(R.layout.fragment_slate_dialog, container, false);

        mBackButton = (Button) view.findViewById(R.id.back_button);
        mHeaderTextView = (TextView) view.findViewById(R.id.headerTextView);
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
        mSlateInfoLayout = (LinearLayout) view.findViewById(R.id.slateInfoLayout);
        mSlateInfoTextView = (TextView) view.findViewById(R.id.slateInfoTextView);
        mRecipientInfoLayout = (LinearLayout) view.findViewById(R.id.recipientInfoLayout);
        mRecipientInfoTextView = (TextView) view.findViewById(R.id.recipientInfoTextView);
        mConfirmLayout = (LinearLayout) view.findViewById(R.id.confirmLayout);
        mConfirmTextView = (TextView) view.findViewById(R.id.confirmTextView);
        mNextButton = (Button) view.findViewById(R.id.nextButton);

        // Next handler. Its action depends on mScreenId: advance from slate info, validate and
        // advance from recipients, or on the confirm step act on the ticket state.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the current storage write permission state on every press. The result does
                // not affect the flow.
                Log.d("VIDEO", "<video><perm>" + ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE));
                // Clearing focus first makes any field the child screen is editing drop focus
                // before the saved Finals is reloaded below.
                if (getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }

                // Close keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);

                if (mScreenId == SLATE_INFO) {
                    // Reloads the Finals saved by the slate info screen so the recipient check
                    // below sees the latest edits.
                    mFinals = mSettingsSingleton.loadFinal(getActivity());
                    display(RECIPIENT_INFO);

                    // Recolors the Next button for the recipient step at once: primary colour when
                    // the form already passes, light gray when it does not.
                    if (checkRecipientInfoForm(mFinals)) {
                        mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                    }
                    else {
                        mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                    }
                }
                else if (mScreenId == RECIPIENT_INFO) {
                    // Reloads the Finals the recipient screen saved on each edit, then allows
                    // moving on only when the subject and all addresses pass
                    // checkRecipientInfoForm.
                    mFinals = mSettingsSingleton.loadFinal(getActivity());
                    if (checkRecipientInfoForm(mFinals)) {
                        display(SLATE_CONFIRM);
                    }
                    else {
                        new AlertDialog.Builder(getActivity()).
                                setTitle(R.string.encoding_recipient_incomplete_title).
                                setMessage(R.string.encoding_recipient_incomplete_msg).
                                setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
                else if (mScreenId == SLATE_CONFIRM) {

                    // The active network is read on each press. A null result, meaning no
                    // connection, is handled the same as a non-wifi network further down.
                    ConnectivityManager connManager =
                            (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mWifi =
                            connManager.getActiveNetworkInfo();

                    // The branches run in the same order as updateButtonView. For example, a
                    // pending request shows the wait alert, a failed one starts a new request,
                    // zero tickets opens the box office, and a missing scroll shows the scroll
                    // alert. Only after all of these does the network check run.
                    if (isConfirmingTickets) { // need the condition check above didConfirmTickets to show proper alerts
                        // Show Confirming tickets
                        AlertDialogUtility.showOkAlertDialog(getActivity(),
                                getString(R.string.encode_confirm_final_confirming_tickets),
                                getString(R.string.encode_confirm_final_patient),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else if (!didConfirmTickets) {
                        // Tickets failed.
                        confirmTickets();
                    }
                    else if (!isTicketAvailable) {
                        //No tickets, lets load BoxOffice
                        // Update Finals
                        mFinalses.set(mFinalses.size() - 1, mFinals);
                        mProject.setmFinalses(mFinalses);

                        // Call back to Navigation Activity
                        mListener.showBoxOffice();
                    }
                    else if (!didScrollToBottom) {
                        // Tell user to scroll down to the bottom
                        AlertDialogUtility.showOkAlertDialog(getActivity(),
                                getString(R.string.encode_confirm_final_scroll_bottom_alert_title),
                                getString(R.string.encode_confirm_final_scroll_bottom_alert_msg),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                    else if (mWifi == null || mWifi.getType() != ConnectivityManager.TYPE_WIFI) {

                        // On a non-wifi or absent network the user must agree before encoding
                        // starts. The positive button stores the edited Finals and starts
                        // encoding; the negative button does nothing further.
                        AlertDialogUtility.showAlertDialog(getActivity(),
                                getActivity().getString(R.string.encode_confirm_final_not_on_wifi_title),
                                getActivity().getString(R.string.encode_confirm_final_not_on_wifi_msg),
                                getActivity().getString(R.string.encode_confirm_final_not_on_wifi_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // User confirm to use cellular.

                                        mProject.getmFinalses().set(mFinalses.size() - 1, mFinals);

                                        // Call back to start encoding
                                        mListener.createEncodedVideo(mProject);

                                    }
                                },
                                getActivity().getString(R.string.encode_confirm_final_not_on_wifi_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                },
                                false);
                    }
                    else {

                        // Update Finals
                        mFinalses.set(mFinalses.size() - 1, mFinals);
                        mProject.setmFinalses(mFinalses);

                        // Call back to start encoding
                        mListener.createEncodedVideo(mProject);
                    }
                }

            }
        });


        // Back and Cancel share processBackButtonPress. Cancel also hides the keyboard itself, and
        // processBackButtonPress hides it again in either case.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }

                processBackButtonPress();
            }

        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity().getCurrentFocus() != null) {
                    getActivity().getCurrentFocus().clearFocus();
                }

                // Close keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), v);

                processBackButtonPress();

            }

        });




        // Handling hardware back button click
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "keyCode: " + keyCode);
                // Only the back key's ACTION_DOWN is consumed and handled. The matching ACTION_UP
                // and all other keys return false and pass on.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {

                    if( event.getAction() == KeyEvent.ACTION_DOWN ) {

                        Log.i(TAG, "onKey Back listener is working!!!");
                        processBackButtonPress();

                        return true;
                    }
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The singleton, the Finals list and the child fragment manager are fetched again on every
        // resume, not kept from an earlier one.
        mSettingsSingleton = SettingsSingleton.getInstance();

        // Get finals, the last one is the one being edited
        mFinalses = mProject.getmFinalses();
        mChildFragmentManager = getChildFragmentManager();

        // The finals list must not be empty here, or this index is -1 and the call throws. On a
        // later resume the Finals saved by the child screens holds the user's edits.
        mFinals = mFinals == null ? mFinalses.get(mFinalses.size() - 1) : mSettingsSingleton.loadFinal(getActivity());
        // A Finals with no recipient list gets one blank address with id 0, because temp.size() is
        // still 0 when the id is set. The recipient screen then has one field to show, and
        // checkRecipientInfoForm has a list to loop over.
        if (mFinals.getmRecipientEmails() == null) {
            // Create empty list
            ArrayList<RecipientEmailItem> temp = new ArrayList<>();

            // Create email item
            RecipientEmailItem emailItem = new RecipientEmailItem();
            emailItem.setmEmail("");
            emailItem.setmEmailId(temp.size());

            // Add email item to list
            temp.add(emailItem);

            // Prefetch data before getting it from user
            mFinals.setmRecipientEmails(temp);
        }

        // Update info
        mFinals.setmProjectTitle(mProject.getmProjectRole().getmProjectTitle());
        mFinals.setmRoleInProject(mProject.getmProjectRole().getmRoleInProject());
        mFinals.setmActorFirstName(mProject.getmProjectRole().getmLoginCredentials().getFirstName());
        mFinals.setmActorLastName(mProject.getmProjectRole().getmLoginCredentials().getLastName());
        mFinals.setRepresented(mProject.getmProfileCredentials().getIsRepresented());

        // The phone number source depends on representation. An unrepresented actor gets their own
        // number, while a represented one gets the agency name, agent name and agency number.
        if(!mProject.getmProfileCredentials().getIsRepresented()) {
            mFinals.setmPhoneNumber(mProject.getmProfileCredentials().getUnrepresentedPhonenNumber());
        } else {
            mFinals.setAgencyName(mProject.getmProfileCredentials().getAgencyName());
            mFinals.setAgentFirstName(mProject.getmProfileCredentials().getAgentFirstName());
            mFinals.setAgentLastName(mProject.getmProfileCredentials().getAgentLastName());
            mFinals.setmPhoneNumber(mProject.getmProfileCredentials().getAgencyPhonenNumber());
        }

        // Save state
        mSettingsSingleton.saveFinal(getActivity(), mFinals);

        // Proceed to Slate Screen
        if (mChildFragmentManager.findFragmentByTag(FRAGMENT_SLATE_CONFIRM) == null) {
            display(this.mScreenId);
        } else {
            updateScreenUI(this.mScreenId);
        }
    }

    /**
     *  Display the different input screens for encoding purchase
     *
     * @param id
     */
    public void display(final int id) {


        // Next button is now showing always
        mNextButton.setVisibility(View.VISIBLE);

        // Fig out tag
        switch (id) {
            case RECIPIENT_INFO: mTag = FRAGMENT_SLATE_RECIPIENT;

                // The callbacks are attached only when the fragment is created here. A fragment
                // found by tag keeps the listener it was given earlier.
                SlateRecipientInfoFragment slateRecipientInfoFragment = (SlateRecipientInfoFragment)
                        mChildFragmentManager.findFragmentByTag(mTag);

                if(slateRecipientInfoFragment == null) {
                    slateRecipientInfoFragment = new SlateRecipientInfoFragment();
                    slateRecipientInfoFragment.setmListener(new SlateRecipientInfoFragment.OnSlateRecipientInfoFragmentListener() {

                        @Override
                        public boolean checkRecipientInfoFormComplete(Finals finals) {
                            // Save state
                            mSettingsSingleton.saveFinal(getActivity(), finals);

                            if (checkRecipientInfoForm(finals)) {
                                mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                                return true;
                            } else {
                                mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                                return false;
                            }
                        }
                    });
                }

                mFragment = slateRecipientInfoFragment;
                break;

            case SLATE_CONFIRM: mTag = FRAGMENT_SLATE_CONFIRM;

                SlateConfirmFragment slateConfirmFragment = (SlateConfirmFragment) mChildFragmentManager.findFragmentByTag(mTag);
                if(slateConfirmFragment == null) {
                    slateConfirmFragment = new SlateConfirmFragment();
                    slateConfirmFragment.setmListener(new SlateConfirmFragment.OnSlateConfirmFragmentListener() {
                        @Override
                        public void whatAreTicketsUsedForButtonClicked() {
                            mListener.ticketsUsedForButtonClicked();
                        }

                        @Override
                        public void scrollViewReachedBottom() {
                            didScrollToBottom = true;
                            updateButtonView();
                        }
                    });
                }

                mFragment = slateConfirmFragment;
                break;

            case SLATE_INFO: mTag = FRAGMENT_SLATE_INFO;
                SlateInfoFragment slateInfoFragment = (SlateInfoFragment) mChildFragmentManager.findFragmentByTag(mTag);
                if(slateInfoFragment == null) {
                    slateInfoFragment = new SlateInfoFragment();
                }
                mFragment = slateInfoFragment;
        }

        FragmentUtility.replaceFragment(mChildFragmentManager, mFragment, mTag, R.id.container);
        updateScreenUI(id);
    }

    /**
     * Returns the shared Next button. It is null before onCreateView has run.
     */
    public Button getNextButton() {
        return mNextButton;
    }

    /**
     * Update screen UI for different screen
     * @param id
     */
    private void updateScreenUI(int id) {
        // Update screen id
        mScreenId = id;

        switch (id) {
            // The progress strip colors each step up to and including the current one in the
            // primary colour and later steps in light gray. On this step slate info and recipients
            // are lit and confirm is gray.
            case RECIPIENT_INFO:

                mHeaderTextView.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);

                // Update text
                mNextButton.setText(getActivity().getString(R.string.encode_recipients_proceed));

                // Update Action bar title
                mBackButton.setText(getActivity().getString(R.string.encode_recipients_title));

                // Update action bar progress
                mRecipientInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mRecipientInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));

                if (checkRecipientInfoForm(mFinals)) {
                    mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                }
                else {
                    mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                }

                mSlateInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mSlateInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mConfirmLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                mConfirmTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

                mCancelButton.setVisibility(View.GONE);


                break;

            // This branch does not set the Next text. confirmTickets sets it through
            // updateButtonView, starting with the "confirming tickets" label, and every entry into
            // this step sends a new ticket request.
            case SLATE_CONFIRM:
                mHeaderTextView.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);

                // Update Action bar title
                mBackButton.setText(getActivity().getString(R.string.encode_confirm_purchase_title));

                // Update action bar progress
                mRecipientInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mRecipientInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mSlateInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mSlateInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mConfirmLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mConfirmTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));

                mCancelButton.setVisibility(View.GONE);

                // Confirm tickets
                confirmTickets();

                break;


            case SLATE_INFO:

                mCancelButton.setVisibility(View.VISIBLE);
                mHeaderTextView.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.GONE);

                // Update text
                mNextButton.setText(getActivity().getString(R.string.encode_confirm_slate_info_proceed));
                mHeaderTextView.setText(getActivity().getString(R.string.encode_confirm_slate_info_title));

                // Update action bar progress
                mConfirmLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                mConfirmTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                mRecipientInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                mRecipientInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_light));
                mSlateInfoLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
                mSlateInfoTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));

                // On the first step the Next button is always enabled-looking, with no form check.
                mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
        }
    }

    /**
     * Checks that the email subject is filled in and that every recipient address
     * is a valid one.
     */
    private boolean checkRecipientInfoForm(Finals mFinals) {
        // Returns true only when the subject is non-empty and the recipient list holds at least
        // one address, all of them valid. An empty recipient list gives false. The recipient list
        // must not be null.
        boolean isEmailTextValid = false;
        boolean isComplete = false;

        if (mFinals.getmEmailSubject() != null && !mFinals.getmEmailSubject().isEmpty()) {
            isEmailTextValid = true;
        }

        boolean didInputEmailAddress = false;

        // The flag is set by any non-empty address, but a rejected address clears it and ends the
        // loop. So one bad entry, even after good ones, makes the result false.
        for (RecipientEmailItem mRecipientEmailItem : mFinals.getmRecipientEmails()) {

            String email = mRecipientEmailItem.getmEmail();

            if (email != null && !email.isEmpty()) {
                didInputEmailAddress = true;
            }

            // An invalid or empty address makes the whole list incomplete
            if (!EmailUtility.isEmailValid(email)) {
                didInputEmailAddress = false;
                break;
            }
        }

        // Both conditions must hold for a complete form.
        if (isEmailTextValid == false ||
                didInputEmailAddress == false) {
            isComplete = false;
        }
        else {
            isComplete = true;
        }

        return isComplete;
    }

    /**
     * Make a call to the server to determine how many tickets are left. Sets the "use ticket" button accordingly
     */
    private void confirmTickets() {
        // Flags are set before the request so the immediate updateButtonView call at the end shows
        // the loading label. The Next handler shows the wait alert until a response arrives.
        isConfirmingTickets = true;
        didConfirmTickets = false;
        MySelftapeAppRestClient.getTickets(getActivity(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response body is only logged. The count comes from
                // SettingsSingleton.loadTickets, so the button shows whatever count is stored
                // there.
                Log.d("DEBUG", "<api>" + "Success: " + response);

                // Remove alert dialog and reset button
                didConfirmTickets = true;
                isConfirmingTickets = false;

                // Update title to start encoding
                if (getActivity() == null) {
                    return;
                }
                mTickets = SettingsSingleton.getInstance().loadTickets(getActivity());
                updateButtonView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A text body is handed to the JSON failure overload below, so both failure forms
                // share one path that resets the flags and shows the failure label.
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.d("DEBUG", "<api>" + "Failure: " + responseString);
                // A body that is no JSON, such as an error page, fails as no body does.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("DEBUG", "<api>" + "errorResponse: " + errorResponse);

                // Remove loading indicator and show failure message
                didConfirmTickets = false;
                isConfirmingTickets = false;
                if (getActivity() == null) {
                    return;
                }
                updateButtonView();
            }
        });
        // Runs synchronously right after the request starts, before any response, so the button
        // first shows the confirming state.
        updateButtonView();
    }

    /**
     * Update the state of the "use ticket" button depending on the ticketing state
     */
    private void updateButtonView() {
        // Sets the Next label and colour from the ticket state in a fixed order: pending, failed,
        // zero tickets, not scrolled, ready. Only the ready state gets the primary colour. It also
        // sets isTicketAvailable, which the Next handler reads.
        if (isConfirmingTickets) {
            // Loading indicator
            mNextButton.setText(spanButtonText(getString(R.string.encode_confirm_final_confirming_tickets), getString(R.string.encode_confirm_final_patient)));
            mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

        } else if (!didConfirmTickets) {
            // Failure
            mNextButton.setText(spanButtonText(getString(R.string.encode_confirm_final_confirming_tickets_failed_title), getString(R.string.encode_confirm_final_confirming_tickets_failed_msg)));
            mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

        } else if (mTickets == 0){
            // Tickets not available => Give option to purchase tickets
            isTicketAvailable = false;
            // With a zero count this builds the second line as the no-tickets text followed by "(0
            // ...)" and the remaining text.
            String purchaseAdditional = String.format("%s (%d %s)", getString(R.string.encode_confirm_final_no_tickets), mTickets, getString(R.string.encode_confirm_final_remaining));
            Log.d(TAG, purchaseAdditional);
            mNextButton.setText(spanButtonText(getString(R.string.encode_confirm_final_need_tickets), purchaseAdditional));
            mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

        } else if (!didScrollToBottom) {
            // Scroll to bottom
            isTicketAvailable = true;
            mNextButton.setText(spanButtonText(getString(R.string.encode_confirm_final_scroll_bottom_title), getString(R.string.encode_confirm_final_scroll_bottom_msg)));
            mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.gray_light));

        } else {
            // Have at least 1 ticket => Use ticket to encode
            isTicketAvailable = true;
            // With a count of 3 the second line reads as the use-ticket text followed by "(3 ...)"
            // and the remaining text. Any nonzero count, including a negative one, reaches this
            // branch once scrolled.
            String useAdditional = String.format("%s (%d %s)", getString(R.string.encode_confirm_final_use_ticket), mTickets, getString(R.string.encode_confirm_final_remaining));
            Log.d(TAG, useAdditional);
            mNextButton.setText(spanButtonText(getString(R.string.encode_confirm_final_start_encoding), useAdditional));
            mNextButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));
        }

    }

    /**
     * Handle back button
     */
    private void processBackButtonPress() {
        // From the first step this cancels the whole flow. From a later step it pops the child
        // back stack and moves the chrome one step back without calling display, so the shown
        // fragment comes from the popped back stack.
        KeyboardUtility.hideKeyBoard(getActivity(), getView());
        if (mScreenId == SLATE_INFO) {
            // Remove finals, only the one this screen added; without one the entry was edited
            if (this.getArguments().getSerializable("Finals") != null) {
                mFinalses.remove(mFinalses.size() - 1);
            }

            // Update project
            mProject.setmFinalses(mFinalses);

            //Call observer
            mListener.cancelButtonClicked(mProject);
        }
        else {
            mChildFragmentManager.popBackStack();

            // Move pagination and nav bar
            if (mScreenId == SLATE_CONFIRM) {
                // Leaving the confirm step clears the scroll flag, so on return the user must
                // scroll to the bottom again before encoding.
                didScrollToBottom = false;
                updateScreenUI(RECIPIENT_INFO);
            }
            else if (mScreenId == RECIPIENT_INFO) {
                updateScreenUI(SLATE_INFO);
            }
        }

    }

    /**
     * Build two-line button text with the second line at half size
     * @param primaryText
     * @param secondaryText
     * @return
     */
    private Spannable spanButtonText(String primaryText, String secondaryText) {
        // The half-size span starts at the newline and ends at the full text length. For example,
        // "Start" plus "Use 3" gives an 11-character string, and the span covers characters 5 to
        // 11.
        int secondaryTextStart = primaryText.length();
        int secondaryTextLength = secondaryText.length() + primaryText.length() + 1;

        Spannable sb = new SpannableString(primaryText + '\n' + secondaryText);
        sb.setSpan(new RelativeSizeSpan(0.5f), secondaryTextStart, secondaryTextLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // Span to set text size
        return sb;
    }

    public void setmListener(OnSlateDialogListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Callbacks to the host. The two methods that take a project receive the same project instance
     * with its Finals list updated in place.
     */
    public interface OnSlateDialogListener {
        void ticketsUsedForButtonClicked();
        void createEncodedVideo(Project project);
        void showBoxOffice();
        void cancelButtonClicked(Project project);
    }

}
