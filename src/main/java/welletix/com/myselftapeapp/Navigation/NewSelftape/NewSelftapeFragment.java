/*
 * Runs the new selftape flow as a container of child fragments that are all placed in
 * R.id.container and shown or hidden by tag. A segmented control switches between a two-step form
 * and a project picker. The form's first step is ProjectRoleFragment; its next button leads to
 * ActorProfileLoginFragment. isActorProfileScreen records which step is current, and the cancel
 * button and back key either step back from the profile to the role form or leave the flow.
 * Results are forwarded to the OnNewSelfTapeListener: finish with the edited project, cancel, or
 * add to a chosen project. The fragment needs "Project" and "IsEdit" arguments and a listener set
 * before the user acts.
 */
package welletix.com.myselftapeapp.Navigation.NewSelftape;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Login.ActorProfileLoginFragment;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.KeyboardUtility;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class NewSelftapeFragment extends Fragment {

    /**
     * These tags name the child fragments in the child fragment manager; the show and hide calls
     * find the children only through them.
     */
    private final String ROLE_TAG = "ROLE";
    private final String NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG = "new_self_tape_project_role_fragment";
    private final String NEW_SELFTAPE_ACTOR_PROFILE_FRAGMENT_TAG = "new_self_tape_actor_profile_fragment";
    private final String ADD_TO_PROJECT_FRAGMENT_TAG = "add_to_project_fragment";
    private final String TAG = NewSelftapeFragment.class.getSimpleName();

    private OnNewSelfTapeListener mListener;

    private Button mCancelButton;
    private TextView mHeaderTextView;
    private RadioButton mAddToProjectRadioButton,mNewSelftapeRadioButton;
    private SegmentedGroup mSegmentedGroup;
    private SettingsSingleton mSettingsSingleton;
    private Project mProject;
    private ArrayList<Project> mProjects;
    private ProjectRole mProjectRole;
    /**
     * Each child is created once, on first use, and later calls only show or hide it.
     */
    private ProjectRoleFragment mProjectRoleFragment;
    private AddToProjectFragment mAddToProjectFragment;
    private ActorProfileLoginFragment mActorProfileLoginFragment;
    /**
     * One value per instance; the retained instance keeps it when the activity is recreated. The
     * finish and cancel paths reset it to false.
     */
    private Boolean isActorProfileScreen = false;
    /**
     * Read from the "IsEdit" argument in onCreateView; it is passed on to both form steps and
     * picks the header title.
     */
    private Boolean isEditNewSelfTape;

    public NewSelftapeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the child fragment fields and the profile screen flag
        // intact when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_selftape, container, false);
        mCancelButton = (Button)view.findViewById(R.id.cancelButton);
        mSegmentedGroup = (SegmentedGroup)view.findViewById(R.id.segmented);
        mNewSelftapeRadioButton = (RadioButton)view.findViewById(R.id.new_selftape_radio_button);
        mAddToProjectRadioButton = (RadioButton)view.findViewById(R.id.add_to_project_radio_button);
        mSettingsSingleton = SettingsSingleton.getInstance();
        // Arguments are read without a null check, so the fragment must be created with a bundle
        // holding a non-null "Project"; updateSegmentControlUI dereferences it straight away.
        mProject = (Project)getArguments().getSerializable("Project");
        mProjects = mSettingsSingleton.loadProjects(getActivity());
        // Bundle.getBoolean gives false when the key is absent, so a missing flag means a new
        // selftape rather than an edit.
        isEditNewSelfTape = getArguments().getBoolean("IsEdit");

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButtonPressed();
                KeyboardUtility.hideKeyBoard(getActivity(),v);
            }
        });

        mHeaderTextView = (TextView)view.findViewById(R.id.headerTextView);

        // mHeaderTextView is looked up just above because this call writes to it.
        updateTitleInNewProjectScreen();

        mSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.new_selftape_radio_button){
                    updateNewSelfTape();
                }
                else if (checkedId == R.id.add_to_project_radio_button){
                    initialiseAddToProject();
                }
            }
        });

        // If checking the button fires the listener above, updateNewSelfTape runs twice. The
        // second call finds mProjectRoleFragment set and only shows or hides children, so the form
        // is never added twice.
        mNewSelftapeRadioButton.setChecked(true);
        updateSegmentControlUI();
        updateNewSelfTape();
        // The root view must be focusable and focused to receive the back key through the listener
        // below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener(new View.OnKeyListener(){

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG,"keyCode: " + keyCode);
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Only the key-down event steps back and is consumed. Without this check a
                    // single press would call cancelButtonPressed a second time on key-up and
                    // leave the flow from the profile step.
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        Log.i(TAG, "onKey Back listener is working!!!");
                        cancelButtonPressed();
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
    }

    // The segment control is shown only when recording a new selftape and saved projects exist
    private void updateSegmentControlUI(){
        // E.g. recording a new selftape with zero saved projects hides the control; editing hides
        // it whatever the number of projects.
        if (mProject.getIsRecordNewSelftape()){
            if (mProjects.size() >= 1)
                mSegmentedGroup.setVisibility(View.VISIBLE);
            else
                mSegmentedGroup.setVisibility(View.GONE);
        }
        else
            mSegmentedGroup.setVisibility(View.GONE);
    }

    /**
     * The first call builds the role form from the project and the edit flag and adds it. Each
     * later call hides the picker and shows whichever form step isActorProfileScreen marks as
     * current. For instance, with the flag true the profile is shown and the role form hidden.
     */
    private void updateNewSelfTape(){
        if (mProjectRoleFragment == null){
            Bundle bundle = new Bundle();
            bundle.putSerializable("Project",mProject);
            bundle.putBoolean("IsEdit",isEditNewSelfTape);
            mProjectRoleFragment = new ProjectRoleFragment();
            mProjectRoleFragment.setArguments(bundle);
            mProjectRoleFragment.setListener(new ProjectRoleFragment.OnNextButtonSelectedListener() {
                @Override
                public void nextButtonClickListener(ProjectRole projectRole) {
                    // The flag is set before launchActorProfile, whose re-show path goes through
                    // updateNewSelfTape and needs it to pick the profile step.
                    isActorProfileScreen = true;
                    mProjectRole = projectRole;
                    launchActorProfile();
                }
            });
            FragmentUtility.addChildFragment(getChildFragmentManager(),mProjectRoleFragment, NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG,R.id.container);
        }
        else {
            if (null != mAddToProjectFragment)
                FragmentUtility.hideFragment(getChildFragmentManager(),ADD_TO_PROJECT_FRAGMENT_TAG);
            if (null != mActorProfileLoginFragment){
                if (isActorProfileScreen)
                    FragmentUtility.showFragment(getChildFragmentManager(),NEW_SELFTAPE_ACTOR_PROFILE_FRAGMENT_TAG);
                else
                    FragmentUtility.hideFragment(getChildFragmentManager(),NEW_SELFTAPE_ACTOR_PROFILE_FRAGMENT_TAG);
            }
            if (isActorProfileScreen)
                FragmentUtility.hideFragment(getChildFragmentManager(), NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG);
            else
                FragmentUtility.showFragment(getChildFragmentManager(),NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG);
        }
    }

    /**
     * The picker is created from mProjects on first use. In both branches the current form step is
     * hidden so that only the picker is visible in the container.
     */
    private void initialiseAddToProject(){
        if (mAddToProjectFragment == null){
            mAddToProjectFragment = AddToProjectFragment.newInstance(mProjects);
            FragmentUtility.addChildFragment(getChildFragmentManager(),mAddToProjectFragment, ADD_TO_PROJECT_FRAGMENT_TAG,R.id.container);
            mAddToProjectFragment.setmListener(new AddToProjectFragment.OnAddToProjectFragmenListener() {
                @Override
                public void addToProjectButtonPressed(Project project) {
                    // Every child is removed before the chosen project goes to the outer listener,
                    // so none is left in the container when the flow ends.
                    removeChildFragment();
                    mListener.addToProjectButtonPressed(project);
                }
            });
            hideNewSelftapeFragment();
        }
        else {
            FragmentUtility.showFragment(getChildFragmentManager(),ADD_TO_PROJECT_FRAGMENT_TAG);
            hideNewSelftapeFragment();
        }
    }

    /**
     * Hides whichever form step is current, so switching back to the form tab can restore it
     * through updateNewSelfTape.
     */
    private void hideNewSelftapeFragment(){
        if (isActorProfileScreen)
            FragmentUtility.hideFragment(getChildFragmentManager(),NEW_SELFTAPE_ACTOR_PROFILE_FRAGMENT_TAG);
        else
            FragmentUtility.hideFragment(getChildFragmentManager(),NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG);
    }

    /**
     * Each child that has been created is removed from the child fragment manager; the fields
     * themselves are not cleared here.
     */
    public void removeChildFragment(){
        if (null != mAddToProjectFragment)
            FragmentUtility.removeChildFragment(getChildFragmentManager(),mAddToProjectFragment);
        if (null != mActorProfileLoginFragment)
            FragmentUtility.removeChildFragment(getChildFragmentManager(),mActorProfileLoginFragment);
        if (null != mProjectRoleFragment)
            FragmentUtility.removeChildFragment(getChildFragmentManager(),mProjectRoleFragment);
    }

    /**
     * The first call builds the profile fragment from the project, which now holds the role, and
     * hides the role form. Later calls put the new role on mProject and let updateNewSelfTape show
     * the profile, since isActorProfileScreen is already true. Both paths then hide the segmented
     * control and turn the cancel button into a back button.
     */
    private void launchActorProfile(){
        if (mActorProfileLoginFragment == null){
            // The role just returned by the form is stored on the project the profile gets.
            mProject.setmProjectRole(mProjectRole);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Project",mProject);
            mActorProfileLoginFragment = new ActorProfileLoginFragment();
            mActorProfileLoginFragment.setArguments(bundle);
            mActorProfileLoginFragment.setIsNewSelfTape(true);
            mActorProfileLoginFragment.setIsEditFromProject(isEditNewSelfTape);
            mActorProfileLoginFragment.setListener(new ActorProfileLoginFragment.OnFinishButtonSelectedListener() {
                @Override
                public void finishButtonClickListener(Project project) {
                    removeChildFragment();
                    isActorProfileScreen = false;
                    // The finished project replaces mProject before it is forwarded, and
                    // saveProject below keeps mProject in step with the profile screen's edits in
                    // the meantime.
                    mProject = project;
                    mListener.finishButtonClickListener(mProject);
                }

                @Override
                public void saveProject(Project project) {
                    mProject = project;
                }
            });
            FragmentUtility.addChildFragment(getChildFragmentManager(),mActorProfileLoginFragment, NEW_SELFTAPE_ACTOR_PROFILE_FRAGMENT_TAG,R.id.container);
            FragmentUtility.hideFragment(getChildFragmentManager(),NEW_SELFTAPE_PROJECT_ROLE_FRAGMENT_TAG);
        }
        else {
            // The role is set on mProject again because the user may have changed the form since
            // the profile fragment was first created.
            mProject.setmProjectRole(mProjectRole);
            updateNewSelfTape();
        }
        mSegmentedGroup.setVisibility(View.GONE);
        mCancelButton.setText(R.string.back);
        mHeaderTextView.setText(R.string.project_create_slate_info_title);
    }

    /**
     * Forwarded only while the picker tab is checked and the picker exists; otherwise there is no
     * grid on screen to resize.
     */
    public void resizeGridItems(){
        if(mAddToProjectRadioButton.isChecked()){
            if(mAddToProjectFragment != null)
                mAddToProjectFragment.resizeGridItems();
        }
    }

    /**
     * On the profile step this goes back to the role form: the flag is cleared first so
     * updateNewSelfTape shows the role form. The label, title and segmented control, all changed
     * by launchActorProfile, are then restored. On the role form or picker it removes every child
     * and reports cancel to the listener.
     */
    private void cancelButtonPressed() {
        if (isActorProfileScreen){
            isActorProfileScreen = false;
            updateNewSelfTape();
            mCancelButton.setText(R.string.edit_cancel);
            updateTitleInNewProjectScreen();
            updateSegmentControlUI();
        }
        else{
            removeChildFragment();
            mListener.cancelButtonClickListener();
        }
    }

    private void updateTitleInNewProjectScreen(){
        // isEditNewSelfTape is unboxed here, so it must already be set from the arguments, as
        // onCreateView does before calling this.
        if (isEditNewSelfTape)
            mHeaderTextView.setText(R.string.project_editing_details_title);
        else
            mHeaderTextView.setText(R.string.project_create_title);
    }

    public void setListener(OnNewSelfTapeListener newSelfTapeListener){
        this.mListener = newSelfTapeListener;
    }

    public interface OnNewSelfTapeListener{
        void finishButtonClickListener(Project project);
        void cancelButtonClickListener();
        void addToProjectButtonPressed(Project project);
    }
}
