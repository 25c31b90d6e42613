/*
 * Runs a form where an actor says whether they are represented, then enters either agency and
 * agent details or their own phone number. It serves three flows chosen by setter flags before the
 * view is built: creating a new self tape, editing from the actor profile, or finishing login.
 * onCreateView reads the project argument, then updateUI picks where the credentials come from and
 * fills the fields, and only then setupListeners attaches handlers. Each edit writes into one
 * shared credentials object and calls saveInformation, which stores it according to the flow and
 * recolors the finish button. The finish button either hands the project to the host or saves the
 * credentials and opens NavigationActivity.
 */
package welletix.com.myselftapeapp.Login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.AutoCompleteTextBackEvent;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * The host must call the flag setters and setListener before the view is created, because
 * updateUI, onViewCreated and the handlers read them; with no flags set the login flow runs.
 */
public class ActorProfileLoginFragment extends Fragment {

    private static final String TAG = ActorProfileLoginFragment.class.getSimpleName();

    /*********** Class Fields **********/
    private Boolean isNewSelfTape = false;
    /**
     * Read only on a completed Finish outside the new self tape flow: true shows a dialog before
     * NavigationActivity opens, false opens it at once.
     */
    private boolean isAccountNew = false;
    /**
     * When true the finish button is hidden and stays hidden, edits go to a temporary copy of the
     * credentials, and onDestroy removes that copy.
     */
    private Boolean isPresentedFromActorProfile = false;
    /**
     * Only changes the finish button label, and only in the new self tape flow when updateUI runs.
     */
    private boolean isEditFromProject = false;
    /**
     * Called on Finish and on every save in the new self tape flow, so it must be set before that
     * flow starts.
     */
    private OnFinishButtonSelectedListener mListener; //listener field

    /*********** UI Elements **********/
    private TextView mActorProfileTextView;
    private TextView mActorProfileHeaderTextView;
    private LinearLayout mRepresentedLayout;
    private AutoCompleteTextBackEvent mAgencyNameEditText;
    private AutoCompleteTextBackEvent mAgentFirstNameEditText;
    private AutoCompleteTextBackEvent mAgentLastNameEditText;
    private AutoCompleteTextBackEvent mAgencyPhoneNumberEditText;
    private AutoCompleteTextBackEvent mUnrepresentedPhoneNumberEditText;
    private LinearLayout mUnrepresentedLayout;
    private RadioButton mRepresentedRadioButton;
    private RadioButton mUnrepresentedRadioButton;
    private SegmentedGroup mSegmentedGroup;
    private Button mFinishButton;

    /*********** Class Variables **********/
    private ProfileCredentials mProfileCredentials;
    private SettingsSingleton mSettingsSingleton;
    /**
     * Filled from the "Project" argument only when the host passes it, and used only in the new
     * self tape flow.
     */
    private Project mProject;

    /********************************************************************
     * Override Methods
     ********************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_actor_profile_login, container, false);

        /************************* Setup the UI elements **********************/
        mActorProfileTextView = (TextView) view.findViewById(R.id.actorProfileTextView);
        mActorProfileHeaderTextView = (TextView) view.findViewById(R.id.actorProfileHeaderTextView);
        mAgencyNameEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.agencyNameEditText);
        mAgentFirstNameEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.agentFirstNameEditText);
        mAgentLastNameEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.agentLastNameEditText);
        mAgencyPhoneNumberEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.agencyPhoneNumberEditText);
        mUnrepresentedPhoneNumberEditText = (AutoCompleteTextBackEvent) view.findViewById(R.id.unrepresentedPhoneNumberEditText);
        mSegmentedGroup = (SegmentedGroup) view.findViewById(R.id.segmented);
        mRepresentedRadioButton = (RadioButton) view.findViewById(R.id.representedRadioButton);
        mUnrepresentedRadioButton = (RadioButton) view.findViewById(R.id.unrepresentedRadioButton);
        mRepresentedLayout = (LinearLayout) view.findViewById(R.id.representedLayout);
        mUnrepresentedLayout = (LinearLayout) view.findViewById(R.id.unrepresentedLayout);
        mFinishButton = (Button) view.findViewById(R.id.finishButton);

        // Instantiate class variables.
        mSettingsSingleton = SettingsSingleton.getInstance();

        // Get project from the arguments passed in from project fragment.
        if (getArguments() != null) {
            if (getArguments().getSerializable("Project") != null) {
                mProject = (Project) getArguments().getSerializable("Project");
            }
        }

        // Update the UI and setup any listeners.
        updateUI();
        setupListeners();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In the actor profile flow the fields get no back-button or focus-change handling from
        // these helpers; the editor action and done-click setup below applies in every flow.
        if (!isPresentedFromActorProfile) {
            // Handle the soft keyboard back button and focus changes for the text fields.
            AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mAgencyNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mAgencyNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mAgentFirstNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mAgentFirstNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mAgentLastNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mAgentLastNameEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mAgencyPhoneNumberEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mAgencyPhoneNumberEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldImeBackButton(mUnrepresentedPhoneNumberEditText, mFinishButton, !isPresentedFromActorProfile);
            AutoCompleteTextBackEvent.Helpers.setUpFieldForFocusChange(mUnrepresentedPhoneNumberEditText, mFinishButton, !isPresentedFromActorProfile);
        }

        // The name fields get only the shared default action listener; the two phone fields are
        // wired to the finish button and the activity through setUpFieldDoneClick.
        mAgencyNameEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        mAgentFirstNameEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        mAgentLastNameEditText.setOnEditorActionListener(AutoCompleteTextBackEvent.Helpers.DEFAULT_ACTION_LISTENER);
        AutoCompleteTextBackEvent.Helpers.setUpFieldDoneClick(mAgencyPhoneNumberEditText, mFinishButton, getActivity(), !isPresentedFromActorProfile);
        AutoCompleteTextBackEvent.Helpers.setUpFieldDoneClick(mUnrepresentedPhoneNumberEditText, mFinishButton, getActivity(), !isPresentedFromActorProfile);

    }

    /********************************************************************
     * Helper Methods
     ********************************************************************/
    private boolean isActorProfileLoginCredentialFormCompleted() {
        Boolean isCompleted = false;

        if (mProfileCredentials.getIsRepresented()) {
            if (mProfileCredentials.getAgencyName() != null && !mProfileCredentials.getAgencyName().isEmpty()) {
                if (mProfileCredentials.getAgentFirstName() != null && !mProfileCredentials.getAgentFirstName().isEmpty()) {
                    if (mProfileCredentials.getAgentLastName() != null && !mProfileCredentials.getAgentLastName().isEmpty()) {
                        if (mProfileCredentials.getAgencyPhonenNumber() != null && !mProfileCredentials.getAgencyPhonenNumber().isEmpty()) {
                            isCompleted = true;
                        }
                    }
                }
            }
        } else {
            if (mProfileCredentials.getUnrepresentedPhonenNumber() != null && !mProfileCredentials.getUnrepresentedPhonenNumber().isEmpty()) {
                isCompleted = true;
            }
        }

        Log.d(TAG, isCompleted.toString());
        return isCompleted;
    }

    /**
     * Copies each non-null stored value into its field, then checks the matching segment and shows
     * only its layout, then colors the finish button. It is reached only from updateUI, before any
     * watcher exists.
     */
    private void populateProfileCredentials() {

        if (mProfileCredentials != null) {
            if (mProfileCredentials.getAgencyName() != null) {
                mAgencyNameEditText.setText(mProfileCredentials.getAgencyName());
            }

            if (mProfileCredentials.getAgentFirstName() != null) {
                mAgentFirstNameEditText.setText(mProfileCredentials.getAgentFirstName());
            }

            if (mProfileCredentials.getAgentLastName() != null) {
                mAgentLastNameEditText.setText(mProfileCredentials.getAgentLastName());
            }

            if (mProfileCredentials.getAgencyPhonenNumber() != null) {
                mAgencyPhoneNumberEditText.setText(mProfileCredentials.getAgencyPhonenNumber());
            }

            if (mProfileCredentials.getUnrepresentedPhonenNumber() != null) {
                mUnrepresentedPhoneNumberEditText.setText(mProfileCredentials.getUnrepresentedPhonenNumber());
            }
        }

        if (mProfileCredentials.getIsRepresented()) {
            mRepresentedRadioButton.setChecked(true);
            mRepresentedLayout.setVisibility(View.VISIBLE);
            mUnrepresentedLayout.setVisibility(View.GONE);
        } else {
            mUnrepresentedRadioButton.setChecked(true);
            mRepresentedLayout.setVisibility(View.GONE);
            mUnrepresentedLayout.setVisibility(View.VISIBLE);
        }

        // Verify if the form is completed or not. Use the color to change the button from gray to blue.
        if (isActorProfileLoginCredentialFormCompleted()) {
            mFinishButton.setBackgroundResource(R.color.primary_app_color);
        } else {
            mFinishButton.setBackgroundResource(R.color.gray_light);
        }
    }

    /**
     * Tries the flows in order: new self tape, then actor profile, then login. If both of the
     * first two flags are set, the new self tape branch wins. updateProfileLayout at the end reads
     * the represented flag of whichever credentials the branch left in place.
     */
    private void updateUI() {

        // Check if the user is redirected here from the project fragment.
        if (isNewSelfTape) {

            mActorProfileTextView.setText(R.string.project_create_new_slate_info_header_title);
            mActorProfileHeaderTextView.setText(R.string.project_create_new_slate_info_header_msg);
            mActorProfileHeaderTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            // Check if the project already has profile credentials
            if (mProject != null && mProject.getmProfileCredentials() != null) {
                mProfileCredentials = mProject.getmProfileCredentials();
                populateProfileCredentials();
                mFinishButton.setVisibility(View.VISIBLE);
            }

            // Only relabels the finish button; a click still passes the project to the listener as
            // in any new self tape.
            if (isEditFromProject) {
                mFinishButton.setText(R.string.project_edit_editing);
            }
        }

        // The user was redirected here from the actor profile.
        else if (isPresentedFromActorProfile) {

            // Load the profile credentials.
            mProfileCredentials = mSettingsSingleton.loadTempActorProfileCredentials(getActivity());

            mActorProfileTextView.setVisibility(View.GONE);

            // The segment listener never shows the button in this flow either, so changes here are
            // kept only through the temporary copy.
            mFinishButton.setVisibility(View.GONE);

            // The temporary copy is tried first, so if the view is rebuilt while the fragment
            // lives, unsaved edits come back; the saved credentials are used when no copy exists.
            if (mProfileCredentials == null) {
                mProfileCredentials = mSettingsSingleton.loadActorProfileCredentials(getContext());
            }

            // The header names the current choice, and the segment listener refreshes it on each
            // change in this flow.
            updateRepresentedUnrepresentedHeaderText();

            populateProfileCredentials();
        }

        // User was redirected the Login tree.
        else {

            // On a first build the field starts null, so the saved credentials are loaded; on a
            // rebuilt view the object from before is reused.
            if (mProfileCredentials == null) {
                mProfileCredentials = mSettingsSingleton.loadActorProfileCredentials(getContext());
            }

            // A null flag means no choice was stored yet. The flag defaults to represented, no
            // field is filled and no segment is checked here, and the finish button is not made
            // visible here.
            if (mProfileCredentials.getIsRepresented() == null) {
                mProfileCredentials.setIsRepresented(true);
            } else {
                // A stored choice is shown with its values, so the form shows what the checks use.
                populateProfileCredentials();
                mFinishButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the profile layout to show the represented or unrepresented layout.
        updateProfileLayout();
    }

    /**
     * Every handler here edits mProfileCredentials in place, so updateUI must have assigned it
     * before the user can interact.
     */
    private void setupListeners() {

        // -------------------- OPTION 1: Finish button click listener -------------------- //
        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Verify is the user has introduced the correct user profile information.
                if (isActorProfileLoginCredentialFormCompleted()) {

                    // If this is a new self tape, return the project to the listener.
                    if (isNewSelfTape) {

                        // Interface Callback -> Pass the project to the Activity.
                        mListener.finishButtonClickListener(mProject);
                    }

                    // Otherwise navigate to the navigation activity
                    else {

                        // Store these credentials in the Settings Singleton
                        mSettingsSingleton.saveInitialProfileSetup(getActivity(), true);
                        mSettingsSingleton.saveActorProfileCredentials(getActivity(), mProfileCredentials);

                        // The account is new
                        if (isAccountNew) {
                            // For a new account, navigation waits for OK in the dialog; if the
                            // dialog is cancelled another way, the user stays on this screen with
                            // the credentials already saved.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            dialog.setTitle(R.string.login_complete_one_ticket_popup_title)
                                    .setMessage(R.string.login_complete_one_ticket_popup_msg)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int id) {
                                            dialogInterface.dismiss();
                                            Intent intent = new Intent(getActivity(), NavigationActivity.class);
                                            intent.putExtra("LAUNCH_TOUR", true);
                                            startActivity(intent);
                                            getActivity().finish();
                                        }
                                    });
                            dialog.create().show();
                        }
                        // The account already exists so take the user straight to the navigation activity
                        else {
                            Intent intent = new Intent(getActivity(), NavigationActivity.class);
                            intent.putExtra("LAUNCH_TOUR", true);
                            startActivity(intent);
                            getActivity().finish();
                        }

                    }
                }
                // Inform the user the correct fields have not been entered.
                else {
                    // Shown for any incomplete form, whatever the flow; its only action is to
                    // dismiss.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.slate_info_alert_required_title)
                            .setMessage(R.string.slate_info_alert_required_msg)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }

                // Close the keyboard
                KeyboardUtility.hideKeyBoard(getActivity(), view);
            }
        });

        // -------------------- OPTION 2: Represented or unrepresented listener -------------------- //
        mSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Show the finish button once the user make a selection.
                if (!isPresentedFromActorProfile) {
                    mFinishButton.setVisibility(View.VISIBLE);
                }

                // Logic
                if (i == R.id.representedRadioButton) {
                    mProfileCredentials.setIsRepresented(true);

                } else if (i == R.id.unrepresentedRadioButton) {
                    mProfileCredentials.setIsRepresented(false);

                }

                // Persist the changes depending on the use case.
                if (isNewSelfTape) {
                    // In the new self tape flow the choice goes into the project, and
                    // saveInformation() below passes the project to the listener. In the actor
                    // profile it stays in the temporary copy until Save; in the login flow the
                    // choice is written to the saved profile credentials at once.
                    mProject.setmProfileCredentials(mProfileCredentials);
                } else {

                    if (isPresentedFromActorProfile) {
                        updateRepresentedUnrepresentedHeaderText();
                    } else {
                        // Store these credentials in the Settings Singleton
                        mSettingsSingleton.saveActorProfileCredentials(getActivity(), mProfileCredentials);
                    }
                }

                // Update the profile layout.
                updateProfileLayout();
                // saveInformation also recolors the finish button, because switching segments
                // changes which fields the check looks at. For example, switching to unrepresented
                // with only the unrepresented phone filled turns it blue.
                saveInformation();

                KeyboardUtility.hideKeyBoard(getActivity(), radioGroup);
            }
        });

        // -------------------- OPTION 3: Listeners for the text fields -------------------- //
        mAgencyNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each change with the full current text, so every keystroke stores the
                // whole value and triggers a save.
                mProfileCredentials.setAgencyName(s.toString());
                saveInformation();
            }
        });

        mAgentFirstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mProfileCredentials.setAgentFirstName(s.toString());
                saveInformation();
            }
        });

        mAgentLastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mProfileCredentials.setAgentLastName(s.toString());
                saveInformation();
            }
        });

        // Extends the platform phone formatter so the agency number is reformatted as it is typed;
        // each override calls super so that formatting still happens.
        mAgencyPhoneNumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

            int len = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
                // Record the length of the text
                len = mAgencyPhoneNumberEditText.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // super runs first because it rewrites s in place, so the credentials store the
                // formatted text rather than the raw keystrokes.
                super.afterTextChanged(s);
                mProfileCredentials.setAgencyPhonenNumber(s.toString());
                saveInformation();
            }
        });

        // A plain watcher, so the unrepresented number is stored exactly as typed, without
        // formatting.
        mUnrepresentedPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            int len = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Record the length of the text
                len = mUnrepresentedPhoneNumberEditText.getText().toString().length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mProfileCredentials.setUnrepresentedPhonenNumber(s.toString());
                saveInformation();
            }
        });

    }

    /*********** Remove the temporary credentials when leaving the actor profile **********/
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when the fragment itself is destroyed, not just its view, so the temporary
        // copy lasts through view rebuilds; the saved credentials are untouched here.
        if (isPresentedFromActorProfile) {
            mSettingsSingleton.removeTempActorProfileCredentials(getContext());
        }
    }

    /*********** Helper methods **********/
    private void updateRepresentedUnrepresentedHeaderText() {
        if (mProfileCredentials.getIsRepresented()) {
            mActorProfileHeaderTextView.setText(R.string.account_slate_represented_info);
        } else {
            mActorProfileHeaderTextView.setText(R.string.account_slate_unrepresented_info);
        }
    }

    /**
     * Same visibility switch as in populateProfileCredentials but without touching the radio
     * buttons, so the segment listener can call it without changing the selection.
     */
    private void updateProfileLayout() {
        if (mProfileCredentials.getIsRepresented()) {
            mRepresentedLayout.setVisibility(View.VISIBLE);
            mUnrepresentedLayout.setVisibility(View.GONE);
        } else {
            mRepresentedLayout.setVisibility(View.GONE);
            mUnrepresentedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the credentials according to the flow, checking the actor profile flag first. In the
     * login flow it writes nothing, so typed values reach settings only through Finish or a
     * segment change.
     */
    private void saveInformation() {

        // Persist the changes directly depending on the use case.
        // Presented from the actor profile
        if (isPresentedFromActorProfile) {

            // Store these credentials in the Settings Singleton
            mSettingsSingleton.saveTempActorProfileCredentials(getActivity(), mProfileCredentials);
        }
        // ** Actor Profile is part of creating a new self tape **
        else if (isNewSelfTape) {
            mProject.setmProfileCredentials(mProfileCredentials);
            // Called on every keystroke in this flow, so the host saves the project once per edit.
            mListener.saveProject(mProject);
        }

        // Verify if the form is completed or not. Use the color to change the button from gray to blue.
        if (isActorProfileLoginCredentialFormCompleted()) {
            mFinishButton.setBackgroundResource(R.color.primary_app_color);
        } else {
            mFinishButton.setBackgroundResource(R.color.gray_light);
        }
    }

    /********************************************************************
     * Interface Callback's
     ********************************************************************/

    public interface OnFinishButtonSelectedListener
    {
        /* Implemented by the parent activity, which receives the project
         * when the finish button is pressed or when the project should be saved. */
        void finishButtonClickListener(Project mProject);
        /**
         * Called from saveInformation on each edit and segment change in the new self tape flow,
         * while finishButtonClickListener is called only on a completed Finish.
         */
        void saveProject(Project mProject);
    }

    /********************************************************************
     * Setters and Getters
     ********************************************************************/

    // Sets whether the screen is presented from the actor profile.
    public void setIsPresentedFromActorProfile(Boolean presentedFromActorProfile) { isPresentedFromActorProfile = presentedFromActorProfile; }

    // Switch between creating a new self tape or updating the current account info for the user.
    public void setIsNewSelfTape(Boolean newSelfTape) {
        isNewSelfTape = newSelfTape; }

    public void setIsAccountNew(boolean accountNew) { isAccountNew = accountNew; }

    /**
     * Must be set before onCreateView, because only updateUI reads it.
     */
    public void setIsEditFromProject(boolean isEditFromProject) { this.isEditFromProject = isEditFromProject; }

    /**
     * Needed before any new self tape interaction; the other flows never call the listener.
     */
    public void setListener(OnFinishButtonSelectedListener listener) { mListener = listener; }

}
