/*
 * Shows a read-only confirmation of the saved finals record: project, role, actor name, optional
 * agency and agent, phone, email subject and body, and one row per recipient email. It also
 * reports to a host listener once the user has been able to see all of the content. The record is
 * loaded from SettingsSingleton each time onCreateView runs. The host must call setmListener
 * before the view is laid out or clicked, because three callbacks call mListener directly. The
 * fragment also writes HTML into a WebView that lives in the hosting activity's layout, not in its
 * own view.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.InteractiveScrollView;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

import java.util.ArrayList;

public class SlateConfirmFragment extends Fragment {
    private final String TAG = "Debug";

    private LinearLayout mWharAreTicketsUsedForLayout;

    private SettingsSingleton mSettingsSingleton;
    private Finals mFinals;

    private TextView mWhatAreTicketsUsedForText;
    private TextView mProjectTitleTextView;
    private TextView mProjectRoleTextView;
    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;
    private TextView mPhoneNumberTextView;
    private TextView mEmailSubjectTextView;
    private TextView mEmailBodyTextView;
    private TextView mFooterNote;
    private LinearLayout mAddRecipientListViewLayout;
    private InteractiveScrollView mInteractiveScrollView;

    /**
     * Host callbacks supplied through setmListener. They are used by the tickets-info click, by
     * the scroll view's bottom-reached callback, and by the one-time layout check.
     */
    private OnSlateConfirmFragmentListener mListener;

    /**
     * scrollViewReachedBottom can come from two sources: the scroll view reaching its bottom, or
     * the layout check finding that the content already fits on screen.
     */
    public interface OnSlateConfirmFragmentListener {
        public void scrollViewReachedBottom();
        public void whatAreTicketsUsedForButtonClicked();
    }

    public SlateConfirmFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_slate_confirm, container, false);

        mProjectTitleTextView = (TextView) rootView.findViewById(R.id.projectTitleTextView);
        mAddRecipientListViewLayout = (LinearLayout) rootView.findViewById(R.id.addRecipientListViewLayout);
        mProjectRoleTextView = (TextView) rootView.findViewById(R.id.projectRoleTextView);
        mFirstNameTextView = (TextView) rootView.findViewById(R.id.firstNameTextView);
        mLastNameTextView = (TextView) rootView.findViewById(R.id.lastNameTextView);
        mPhoneNumberTextView = (TextView) rootView.findViewById(R.id.phoneNumberTextView);
        mEmailSubjectTextView = (TextView) rootView.findViewById(R.id.emailSubjectTextView);
        mEmailBodyTextView = (TextView) rootView.findViewById(R.id.emailBodyTextView);
        mWharAreTicketsUsedForLayout = (LinearLayout) rootView.findViewById(R.id.what_are_used_for_layout);
        mFooterNote = (TextView) rootView.findViewById(R.id.footerNote);
        mWhatAreTicketsUsedForText = (TextView) rootView.findViewById(R.id.what_are_ticket_used_for_text);
        mInteractiveScrollView = (InteractiveScrollView) rootView.findViewById(R.id.interactive_scroll_view);

        String whatAreTicketsUsedForString =  getActivity().getString(R.string.encode_promo_what_are_tickets);
        SpannableString spannableString = new SpannableString( whatAreTicketsUsedForString);
        // Underlines the whole string, from 0 to its length, so the label reads like a link. The
        // flag value 0 is passed as the span flags.
        spannableString.setSpan(new UnderlineSpan(), 0, whatAreTicketsUsedForString.length(), 0);

        mWhatAreTicketsUsedForText.setText(spannableString);

        // Found through getActivity(), not rootView, so the host activity's layout must contain
        // info_window_webview. Otherwise this is null and the next calls fail.
        WebView textWebView = (WebView) getActivity().findViewById(R.id.info_window_webview);
        // Wraps the string resource in a minimal HTML page with white body text and a blue body
        // background.
        final String ticketsUsedFor = "<html><head><style type=\"text/css\">body{color: #ffffff;}</style></head><body style=\"background-color:#159DEB;\">"
                + getActivity().getString(R.string.encoding_confirm_final_info_window_text)
                + "</body></html>";

        // A null base URL means relative links in the resource text are not resolved against any
        // site. The HTML is passed as UTF-8 text/html.
        textWebView.loadDataWithBaseURL(null, ticketsUsedFor, "text/html", "UTF-8", null);
        textWebView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.primary_app_color));


        // Set On Click Listeners
        mWharAreTicketsUsedForLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.whatAreTicketsUsedForButtonClicked();
            }
        });

        mSettingsSingleton = SettingsSingleton.getInstance();
        // Reads the persisted finals record through the activity context. Everything shown below
        // comes from this one object.
        mFinals = mSettingsSingleton.loadFinal(getActivity());

        mProjectTitleTextView.setText(mFinals.getmProjectTitle());
        mProjectRoleTextView.setText(mFinals.getmRoleInProject());
        mFirstNameTextView.setText(mFinals.getmActorFirstName());
        mLastNameTextView.setText(mFinals.getmActorLastName());

        // When represented, the agency and agent fields are filled in. The label textView5 is
        // switched to the agency phone string, so the phone number shown later is labelled as the
        // agency's. Otherwise, both titles and values of the three agent fields are set to GONE.
        if (mFinals.isRepresented()) {
            TextView agencyNameTextView = (TextView) rootView.findViewById(R.id.agencyNameTextView);
            agencyNameTextView.setText(mFinals.getAgencyName());

            TextView agentFirstNameTextView = (TextView) rootView.findViewById(R.id.agentFirstNameTextView);
            agentFirstNameTextView.setText(mFinals.getAgentFirstName());

            TextView agentLastNameTextView = (TextView) rootView.findViewById(R.id.agentLastNameTextView);
            agentLastNameTextView.setText(mFinals.getAgentLastName());

            TextView phoneNumberInfoTextView = (TextView) rootView.findViewById(R.id.textView5);
            phoneNumberInfoTextView.setText(R.string.encoding_confirm_slate_info_agency_phone_number);
        } else {
            // Hide fields
            rootView.findViewById(R.id.agencyNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agencyNameTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentFirstNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentFirstNameTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentLastNameTitleTextView).setVisibility(View.GONE);
            rootView.findViewById(R.id.agentLastNameTextView).setVisibility(View.GONE);
        }

        mPhoneNumberTextView.setText(mFinals.getmPhoneNumber());
        mEmailSubjectTextView.setText(mFinals.getmEmailSubject());
        mEmailBodyTextView.setText(mFinals.getmEmailBody());

        mInteractiveScrollView.setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
                Log.d(TAG, "Bottom Reached");
                mListener.scrollViewReachedBottom();
            }
        });

        // Waits for the first global layout so that child heights are measured. The listener
        // removes itself first, so the check runs once per view. If the content is no taller than
        // the device, the user cannot scroll to the bottom, so bottom-reached is reported at once.
        mInteractiveScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                mInteractiveScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!checkScrollViewHeightGreaterThanDeviceHeight()) {
                    mListener.scrollViewReachedBottom();
                }

            }
        });

        // Must run after mAddRecipientListViewLayout is bound. It appends rows, so calling it
        // twice would duplicate them.
        populateRow(mFinals.getmRecipientEmails());

        String disclaimerNote = getActivity().getString(R.string.encode_promo_agree_above_correct_disclaimer_note);
        String disclaimerNoteOutput = disclaimerNote;
        String disclaimerOutput = getActivity().getString(R.string.encode_promo_agree_above_correct_disclaimer);

        // Builds "note: disclaimer" from two resources. The bold span covers the note, and the
        // normal span runs from the end of the note to one character before the end. Example: note
        // "Note" and disclaimer "Yes" give "Note: Yes" of length 9. Bold covers 0 to 4, and normal
        // covers 4 to 8.
        String footerNote = String.format("%s: %s", disclaimerNote, disclaimerOutput);
        SpannableStringBuilder disclaimerNoteText = new SpannableStringBuilder(footerNote);
        StyleSpan b = new StyleSpan(Typeface.BOLD);
        StyleSpan n = new StyleSpan(Typeface.NORMAL);
        disclaimerNoteText.setSpan(b, 0, disclaimerNoteOutput.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        disclaimerNoteText.setSpan(n, disclaimerNoteOutput.length(), footerNote.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mFooterNote.setText(disclaimerNoteText);

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Hides the soft keyboard while getView() still returns this fragment's view, before the
        // superclass tears it down.
        KeyboardUtility.hideKeyBoard(getActivity(), getView());
        super.onDestroyView();
    }

    /**
     * Inflates one row per recipient, in list order, and appends each row to the recipient layout.
     * An empty list adds nothing. Inflating with a null parent means the row's root layout_
     * attributes are ignored, and addView uses the LinearLayout's default params.
     */
    private void populateRow(ArrayList<RecipientEmailItem> emails) {
        for (RecipientEmailItem item : emails) {
            View rowView = getActivity().getLayoutInflater().inflate(R.layout.layout_email_recipient_list_item, null);
            TextView emailTxt = (TextView) rowView.findViewById(R.id.email_text_view);
            emailTxt.setText(item.getmEmail());

            mAddRecipientListViewLayout.addView(rowView);
        }
    }

    /**
     * Estimates the total on-screen height as the scroll view's first child height plus the
     * header, button and padding dimensions. getDimension returns pixels, and each value is cut to
     * int. Example: child 1500 + header 120 + button 150 + padding 32 = 1802, which is not greater
     * than a device height of 1920, so the result is false. The scroll view must have at least one
     * child.
     */
    public Boolean checkScrollViewHeightGreaterThanDeviceHeight() {
        final int scrollViewHeight = mInteractiveScrollView.getChildAt(0).getHeight()
                + (int) getResources().getDimension(R.dimen.slate_fragment_header_height)
                + (int) getResources().getDimension(R.dimen.slate_fragment_button_height)
                + (int) getResources().getDimension(R.dimen.interactive_scroll_view_padding);

        Log.d(TAG, "Scroll View Height: " + scrollViewHeight);
        Log.d(TAG, "Device Height: " + DeviceUtility.getDeviceHeight(getActivity()));

        // Strictly greater: a total equal to the device height counts as fitting, which triggers
        // the immediate bottom-reached report.
        if (scrollViewHeight > DeviceUtility.getDeviceHeight(getActivity())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any previous listener. Must be set before the view is shown.
     */
    public void setmListener(OnSlateConfirmFragmentListener mListener) {
        this.mListener = mListener;
    }
}
