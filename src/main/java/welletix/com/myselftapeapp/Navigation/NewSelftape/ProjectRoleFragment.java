/*
 * Shows the first step of the new selftape form: project title, role in the project, and the
 * actor's first and last name. The fields edit the ProjectRole held by the Project in the
 * "Project" argument. Each text watcher writes its field into that role as it changes and
 * recolours the next button to show whether all four values are filled in. Pressing next passes
 * the same role object to the OnNextButtonSelectedListener when the form is complete, and shows an
 * alert otherwise. The Project must hold a non-null role, and a listener must be set before next
 * is pressed.
 */
package welletix.com.myselftapeapp.Navigation.NewSelftape;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

public class ProjectRoleFragment extends Fragment{

    private static final String TAG = ProjectRoleFragment.class.getSimpleName();

    private OnNextButtonSelectedListener mListener;

    private EditText mProjectTitleEditText;
    private EditText mProjectRoleEditText;
    private EditText mActorFirstNameEditText;
    private EditText mActorLastNameEditText;
    private Button mNextButton;
    private Project mProject;
    private ProjectRole mProjectRole;
    private SettingsSingleton mSettingsSingleton;
    private LoginCredentials mLoginCredentials;
    /**
     * Boxed and unboxed in onCreateView without a check, so the "IsEdit" argument must be
     * supplied; Bundle.getBoolean yields false when the key is missing.
     */
    private Boolean isEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mProject stays null and onCreateView fails when it reads the role, so
        // the arguments are required in practice.
        if (getArguments() != null){
            mProject = (Project)getArguments().getSerializable("Project");
            isEdit = getArguments().getBoolean("IsEdit");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_role, container, false);
        mProjectTitleEditText = (EditText)view.findViewById(R.id.projectTitleEditText);
        mProjectRoleEditText = (EditText)view.findViewById(R.id.projectRoleEditText);
        mActorFirstNameEditText = (EditText)view.findViewById(R.id.actorFirstNameEditText);
        mActorLastNameEditText = (EditText)view.findViewById(R.id.actorLastNameEditText);
        mNextButton = (Button)view.findViewById(R.id.nextButton);
        mSettingsSingleton = SettingsSingleton.getInstance();

        // All the edits below go into this role object, which is also what the next button hands
        // to the listener.
        mProjectRole = mProject.getmProjectRole();
        mLoginCredentials = mSettingsSingleton.loadLoginCredentials(getActivity());
        // Credentials saved in the settings fill in only a role that has none. For example, a
        // fresh role takes the stored actor's name, while a role being edited keeps its own names.
        if (null == mProjectRole.getmLoginCredentials()){
            mProjectRole.setmLoginCredentials(mLoginCredentials);
        }
        // Name edits go into the role's own credentials, so a name left unedited keeps its value.
        mLoginCredentials = mProjectRole.getmLoginCredentials();

        // The fields are filled before any watcher is attached. If the watchers came first, these
        // setText calls would run them, writing back into the role and recolouring the button.
        mProjectTitleEditText.setText(mProjectRole.getmProjectTitle());
        mProjectRoleEditText.setText(mProjectRole.getmRoleInProject());
        mActorFirstNameEditText.setText(mProjectRole.getmLoginCredentials().getFirstName());
        mActorLastNameEditText.setText(mProjectRole.getmLoginCredentials().getLastName());

        // In edit mode the fields are expected to be filled already, so the button starts active.
        // Otherwise it keeps its layout background until the first edit recolours it.
        if (isEdit)
            mNextButton.setBackgroundResource(R.color.primary_app_color);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The completeness check runs again on press, so an incomplete form never reaches
                // the listener and gets the required-fields alert instead.
                if (isProjectDescriptionFormCompleted())
                    mListener.nextButtonClickListener(mProjectRole);
                else{
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.project_create_new_alert_required_title)
                            .setMessage(R.string.project_create_new_alert_required_msg)
                            .setNegativeButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                }
                // The keyboard is hidden in both outcomes, so it is out of the way of the alert or
                // of the next step.
                KeyboardUtility.hideKeyBoard(getActivity(),v);
            }
        });

        mProjectTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change is stored at once, so the role always matches the fields, even if
                // next is never pressed.
                mProjectRole.setmProjectTitle(s.toString());
                if (isProjectDescriptionFormCompleted())
                    mNextButton.setBackgroundResource(R.color.primary_app_color);
                else
                    mNextButton.setBackgroundResource(R.color.gray_light);
            }
        });

        mProjectRoleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mProjectRole.setmRoleInProject(s.toString());
                if (isProjectDescriptionFormCompleted())
                    mNextButton.setBackgroundResource(R.color.primary_app_color);
                else
                    mNextButton.setBackgroundResource(R.color.gray_light);
            }
        });

        mActorFirstNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Name edits go into mLoginCredentials, the role's own credentials object.
                mLoginCredentials.setFirstName(s.toString());
                // mLoginCredentials is already the role's own object, so this assignment sets back
                // the same instance.
                mProjectRole.setmLoginCredentials(mLoginCredentials);
                if (isProjectDescriptionFormCompleted())
                    mNextButton.setBackgroundResource(R.color.primary_app_color);
                else
                    mNextButton.setBackgroundResource(R.color.gray_light);
            }
        });

        mActorLastNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same as the first name: the change lands in the role's credentials and the
                // button colour is re-evaluated.
                mLoginCredentials.setLastName(s.toString());
                mProjectRole.setmLoginCredentials(mLoginCredentials);
                if (isProjectDescriptionFormCompleted())
                    mNextButton.setBackgroundResource(R.color.primary_app_color);
                else
                    mNextButton.setBackgroundResource(R.color.gray_light);
            }
        });

        return view;
    }

    /**
     * Complete only when all four strings are non-null and non-empty. The null checks come first
     * so that short-circuit evaluation never calls isEmpty on null. A title of a single space
     * counts as filled, since only length zero fails.
     */
    private boolean isProjectDescriptionFormCompleted(){

        if (mProjectRole.getmProjectTitle() == null || mProjectRole.getmRoleInProject() == null || mProjectRole.getmLoginCredentials().getFirstName() == null
                || mProjectRole.getmLoginCredentials().getLastName() == null || mProjectRole.getmProjectTitle().isEmpty()
                || mProjectRole.getmRoleInProject().isEmpty() || mProjectRole.getmLoginCredentials().getFirstName().isEmpty() || mProjectRole.getmLoginCredentials().getLastName().isEmpty())
            return false;
        else
            return true;
    }

    /**
     * Must be called before the user presses next, since the click handler calls mListener without
     * a check.
     */
    public void setListener(OnNextButtonSelectedListener listener){
        this.mListener = listener;
    }

    public interface OnNextButtonSelectedListener {
        void nextButtonClickListener(ProjectRole projectRole);
    }
}
