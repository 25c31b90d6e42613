/*
 * Shows the signed-in user's editable account details (first name, last name, email, email opt-in)
 * and ticket count, and sends ticket-related taps to the host. When the view is built it takes a
 * temporary working copy of the login and profile credentials from SettingsSingleton. If no temp
 * copy exists yet, it copies the stored credentials into one first. Each edit writes the changed
 * field into mLoginCredentials and saves the temp copy right away, so a rebuilt view picks up the
 * edits. onDestroy deletes both temp copies. The two click handlers call the listener passed to
 * setmListener.
 */
package welletix.com.myselftapeapp.Navigation.Profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.R;

public class MyAccountFragment extends Fragment {

    private EditText mProfileFirstNameEditText;
    private EditText mProfileLastNameEditText;
    private EditText mProfileEmailEditText;
    private CheckBox mOptEmailCheckBox;
    private TextView mOptEmailMsgTextView;
    private ImageButton mRedeemTicketsImageButton;
    private TextView mNumberOfTicketsText;
    private TextView mHelpTextView;
    private SettingsSingleton mSettingsSingleton;
    private ProfileCredentials mProfileCredentials;
    private LoginCredentials mLoginCredentials;
    private MyAccountFragment.OnMyFragmentListener mListener;

    public MyAccountFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);

        //Initialize ui elements
        mProfileFirstNameEditText = (EditText)view.findViewById(R.id.profileFirstNameEditText);
        mProfileLastNameEditText = (EditText)view.findViewById(R.id.profileLastNameEditText);
        mProfileEmailEditText = (EditText)view.findViewById(R.id.profileEmailEditText);
        mOptEmailCheckBox = (CheckBox)view.findViewById(R.id.optEmailCheckBox);
        mOptEmailMsgTextView = (TextView) view.findViewById(R.id.optEmailMsgTextView);
        mRedeemTicketsImageButton = (ImageButton)view.findViewById(R.id.redeemTicketsImageButton);
        mHelpTextView = (TextView)view.findViewById(R.id.helpTextView);
        mNumberOfTicketsText = (TextView)view.findViewById(R.id.number_of_tickets_text);
        mSettingsSingleton = SettingsSingleton.getInstance();
        // loadTickets is read once per view creation, so the count shown does not update while
        // this view is on screen.
        mNumberOfTicketsText.setText(String.format("%d", mSettingsSingleton.loadTickets(getActivity().getApplicationContext())));

        //Use the saved login credentials to fill in the profile fields
        this.mLoginCredentials = mSettingsSingleton.loadTempLoginCredentials(getActivity());
        //Check to see if there are any temp. saved credentials
        if (this.mLoginCredentials == null) {
            //Load login credentials from shared preferences
            this.mLoginCredentials = mSettingsSingleton.loadLoginCredentials(getActivity());
            //Store the login credentials as temporary for editing
            mSettingsSingleton.saveTempLoginCredentials(getContext(), this.mLoginCredentials);
        }

        //Load the saved profile credentials
        this.mProfileCredentials = mSettingsSingleton.loadTempActorProfileCredentials(getActivity());
        //Check to see if there are any temp. saved credentials
        if (this.mProfileCredentials == null) {
            //Load profile credentials from shared preferences
            this.mProfileCredentials = mSettingsSingleton.loadActorProfileCredentials(getActivity());
            //Store the profile credentials as temporary for editing
            mSettingsSingleton.saveTempActorProfileCredentials(getContext(), this.mProfileCredentials);
        }

        // If both the temp and the stored load return null, no field is filled and the layout's
        // own text stays.
        if (this.mLoginCredentials != null) {
            // Each field is set only when its value is non-null. These setText calls run before
            // the TextWatchers below are attached, so filling the form does not trigger a save.
            if (this.mLoginCredentials.getFirstName() != null) {
                mProfileFirstNameEditText.setText(this.mLoginCredentials.getFirstName());
            }

            if (this.mLoginCredentials.getLastName() != null) {
                mProfileLastNameEditText.setText(this.mLoginCredentials.getLastName());
            }

            if (this.mLoginCredentials.getEmail() != null) {
                mProfileEmailEditText.setText(this.mLoginCredentials.getEmail());
            }

            // Consent is held as an int. Only 1 means opted in; 0 or any other value shows the
            // unchecked box and the opted-out message.
            if (this.mLoginCredentials.isEmailConsent() == 1) {
                mOptEmailCheckBox.setChecked(true);
                mOptEmailMsgTextView.setText(getActivity().getResources().getString(R.string.profile_email_opt_in_msg_opted_in));

            } else {
                // setChecked here also runs before the checkbox listener is attached, so loading
                // the state saves nothing.
                mOptEmailCheckBox.setChecked(false);
                mOptEmailMsgTextView.setText(getActivity().getResources().getString(R.string.profile_email_opt_in_msg_opted_out));
            }
        }



        // The redeem and help taps only forward to mListener, so the host must call setmListener
        // before the user can tap.
        mRedeemTicketsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.launchBoxOffice();
            }
        });

        //what are tickets used for
        mHelpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.whatAreTicketsUsedForButtonClicked();
            }
        });

        // The watchers act only in afterTextChanged, once the Editable holds the final text of
        // each change.
        mProfileFirstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mLoginCredentials.setFirstName(s.toString());
                // Saving on every change keeps the temp copy in step with the field. When the view
                // is recreated inside the same fragment, the temp load above returns these edits
                // instead of the stored values.
                mSettingsSingleton.saveTempLoginCredentials(getActivity(), mLoginCredentials);
            }
        });

        mProfileLastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Names are stored exactly as typed, spaces included, unlike the email below.
                mLoginCredentials.setLastName(s.toString());
                mSettingsSingleton.saveTempLoginCredentials(getActivity(), mLoginCredentials);
            }
        });

        mProfileEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                mLoginCredentials.setEmail(s.toString().trim());
                mSettingsSingleton.saveTempLoginCredentials(getActivity(), mLoginCredentials);

            }
        });


        mOptEmailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the checkbox itself rather than the isChecked argument; both give the same
                // state inside this callback.
                if (mOptEmailCheckBox.isChecked()) {
                    mLoginCredentials.setIsEmailConsent(1);
                    mOptEmailMsgTextView.setText(getActivity().getResources().getString(R.string.profile_email_opt_in_msg_opted_in));
                } else {
                    mLoginCredentials.setIsEmailConsent(0);
                    mOptEmailMsgTextView.setText(getActivity().getResources().getString(R.string.profile_email_opt_in_msg_opted_out));
                }
                // The consent flag and the message are updated first, then the whole credentials
                // object is saved to the temp copy.
                mSettingsSingleton.saveTempLoginCredentials(getActivity(), mLoginCredentials);
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs in onDestroy rather than when the view is destroyed, so the temp copies
        // outlive view recreation but not the fragment. A new instance finds no temp copy and
        // reloads from the stored credentials.
        mSettingsSingleton.removeTempActorProfileCredentials(getActivity());
        mSettingsSingleton.removeTempLoginCredentials(getActivity());

    }

    public void setmListener(MyAccountFragment.OnMyFragmentListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The host implements this to open the box office and to explain what tickets are for.
     */
    public interface OnMyFragmentListener {

        void launchBoxOffice();
        void whatAreTicketsUsedForButtonClicked();

    }
}
