/*
 * Hosts the app's main screens as fragments in one container and moves between them through a
 * navigation drawer, the toolbar and the back button. displayView maps a screen id to a fragment
 * tag, then creates or restores that fragment and adjusts the back stack. It then calls
 * actionBarSetup, which records mScreenId and styles the toolbar for that screen. Fragment
 * listeners installed by the present* methods call back into the activity, which loads the project
 * list from the settings singleton, changes it, saves it and then navigates. The chosen project is
 * shared through the static one-based mSelectedProjectPosition, and two box office flags change
 * both back stack handling and the toolbar's navigation button.
 */
package welletix.com.myselftapeapp.Navigation;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.BoxOffice.BoxOfficeCongratulationFragment;
import welletix.com.myselftapeapp.Navigation.BoxOffice.BoxOfficeFragment;
import welletix.com.myselftapeapp.Navigation.EncodeSelftape.EncodeSelftapeFragment;
import welletix.com.myselftapeapp.Navigation.FAQ.FAQFragment;
import welletix.com.myselftapeapp.Navigation.Finals.EncodeCongratulationsFragment;
import welletix.com.myselftapeapp.Navigation.Finals.SlateConfirmFragment;
import welletix.com.myselftapeapp.Navigation.Finals.SlateFragment;
import welletix.com.myselftapeapp.Navigation.Finals.UploadEncodingFragment;
import welletix.com.myselftapeapp.Navigation.History.HistoryFragment;
import welletix.com.myselftapeapp.Navigation.NewSelftape.NewSelftapeFragment;
import welletix.com.myselftapeapp.Navigation.Notification.NotificationFragment;
import welletix.com.myselftapeapp.Navigation.Profile.ActorProfileFragment;
import welletix.com.myselftapeapp.Navigation.Projects.EditVideoActivity;
import welletix.com.myselftapeapp.Navigation.Projects.ProjectFragment;
import welletix.com.myselftapeapp.Navigation.Projects.TakeRecordingInfoDialogFragment;
import welletix.com.myselftapeapp.Navigation.Projects.TakesFragment;
import welletix.com.myselftapeapp.Navigation.Tour.GuidedTourActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;
import welletix.com.myselftapeapp.Webservice.ConnectionManagerAndroid;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the box office callbacks: a finished purchase replaces the container with a
 * congratulation screen, and its continue button pops back out of that screen.
 */
public class NavigationActivity extends TouchActivity
        implements
        BoxOfficeCongratulationFragment.OnBoxOfficeCongratulationListener,
        BoxOfficeFragment.OnBoxOfficeListener {

    private static final String TAG = NavigationActivity.class.getSimpleName();

    /**
     * One-based position of the chosen project in the stored project list, so every read subtracts
     * one; -1 means none chosen yet. It is static, so it is shared by all instances of this
     * activity and outlives a single instance. It is set by the projects grid, by finishing a new
     * selftape (the list size after appending) and by adding to an existing project (its index
     * plus one).
     */
    private static int mSelectedProjectPosition = -1;

    private CharSequence[] mNavTitles;
    private ArrayList<NavDrawerItem> mNavDrawerItems;
    private NavDrawerListAdapter mNavDrawerListAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private Toolbar mActionBarToolBar;
    private RelativeLayout mDrawerRelative;
    private TextView mToolbarTitle;
    /**
     * Toolbar title for the takes screen, taken from the project role when the takes bundle is
     * built or the takes fragment is refreshed; actionBarSetup reads it for TAKES.
     */
    private String mTakeTitle;
    /**
     * mFinals and mSlateProject hold the item and project for the slate screen; they are set just
     * before displayView(SLATE) and read when the slate or upload fragment is built.
     */
    private Finals mFinals;
    private Project mSlateProject;
    private ScrollView mScrollView;
    /**
     * When true, presentNewSelftapeFragment edits the selected project instead of creating one;
     * the finish and cancel callbacks reset it.
     */
    private Boolean isEditNewSelfTape = false;
    /**
     * One-shot flag set by launchNewSelfTape; the next new project built records it and clears it.
     */
    private Boolean isRecordNewSelftape = false;
    /**
     * True while the guided tour that was requested at launch is open, so its result leads to the
     * projects screen instead of the screen under the back stack top.
     */
    private Boolean mLaunchTour = false;
    /**
     * These two flags mark a box office opened from the actor profile or from the slate. While
     * either is set, displayView does not pop the current entry, so the caller stays on the back
     * stack, and the box office toolbar shows a back arrow with the drawer locked.
     */
    private Boolean isBoxOfficeLaunchFromActorProfile = false;
    private Boolean isBoxOfficeLaunchFromSlate = false;

    /**
     * Request code for EditVideoActivity; a RESULT_OK with it makes onActivityResult reload the
     * project into the takes screen.
     */
    private final int EDIT_VIDEO_REQUEST_CODE = 200;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_navigation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionManagerAndroid.initialize(getApplicationContext());
        DeviceUtility.setStatusBarSetup(this);
        mActionBarToolBar = (Toolbar) findViewById(R.id.toolbar);
        mToolbarTitle = (TextView) findViewById(R.id.toolbarTitle);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mActionBarToolBar.setNavigationIcon(R.drawable.menu);
        setSupportActionBar(mActionBarToolBar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        navigationListener();
        setDrawerLayout();
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // With LAUNCH_TOUR the tour activity is started and the projects screen is still
            // placed underneath it, so returning from the tour finds a populated container.
            mLaunchTour = bundle.getBoolean("LAUNCH_TOUR");
            if (mLaunchTour)
            {
                displayView(TOUR, false);
            }
        }

        mFragmentManager = getSupportFragmentManager();
        displayView(MY_PROJECTS, false);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void launchNewSelfTape() {
        isRecordNewSelftape = true;
        displayView(NEW_SELF_TAPE, false);
    }

    @Override
    protected void launchTakes() {
        if (FileUtility.checkPathExists(getApplicationContext(), "video", "video.mp4") &&
                FileUtility.checkPathExists(getApplicationContext(), "image", "image.png")) {
            ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
            // Converts the one-based selection to a list index; for example, position 3 reads
            // projects.get(2).
            Project project = projects.get(mSelectedProjectPosition - 1);
            project.setmTakes(populateTake(project));
            Toast.makeText(getApplicationContext(), R.string.take_create_success, Toast.LENGTH_SHORT).show();
            projects.set(mSelectedProjectPosition - 1, project);
            mSettingsSingleton.saveProjects(getApplicationContext(), projects);
            TakesFragment takesFragment = (TakesFragment) mFragmentManager.findFragmentByTag("fragment_takes");
            if (takesFragment != null) {
                takesFragment.setmProjectTakes(project.getmTakes());
            }
        }
        // Runs whether or not a take was created, so returning from the camera always lands on the
        // takes screen.
        displayView(TAKES, false);
    }

    @Override
    protected void launchTakeRecordingInfo() {
        displayView(RECORDING_INFO, false);
    }

    @Override
    protected void setupActionBar(int screenId) {
        actionBarSetup(screenId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("", "<lifecycle> onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // On the takes screen the project actions and help are shown, with destructive actions in
        // red and the rest in the app colour. On every other screen those actions are hidden, and
        // the profile button appears only on the projects screen.
        if (mScreenId == TAKES) {
            menu.findItem(R.id.action_profile).setVisible(false);
            updateTakeMenuItems(menu, true);
            menu.findItem(R.id.help).setVisible(true);
            styleMenuItemTextColor(menu.findItem(R.id.action_edit_project), ContextCompat.getColor(this, R.color.primary_app_color));
            styleMenuItemTextColor(menu.findItem(R.id.action_encode_selftape), ContextCompat.getColor(this, R.color.primary_app_color));
            styleMenuItemTextColor(menu.findItem(R.id.action_cancel), ContextCompat.getColor(this, R.color.primary_app_color));
            styleMenuItemTextColor(menu.findItem(R.id.action_delete_all_takes), Color.RED);
            styleMenuItemTextColor(menu.findItem(R.id.action_delete_project), Color.RED);
        } else {
            // Show profile button based on screen
            if (mScreenId == MY_PROJECTS) {
                menu.findItem(R.id.action_profile).setVisible(true);
            } else {
                menu.findItem(R.id.action_profile).setVisible(false);
            }
            updateTakeMenuItems(menu, false);
            menu.findItem(R.id.help).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_profile:
                // Launch Actor Profile Screen.
                displayView(MY_PROFILE, false);
                return true;
            case R.id.help:
                helpButtonTapped();
                return true;
            case android.R.id.home:
                // popBackStack is asynchronous, so the back stack count read next still includes
                // the box office entry. The screen beneath is found from that count through
                // getTagAfterOnBackPress. navigationListener is then reinstalled because
                // setSupportActionBar had switched the toolbar's navigation click to this home
                // item.
                if (isBoxOfficeLaunchFromActorProfile || isBoxOfficeLaunchFromSlate) {
                    mFragmentManager.popBackStack();
                    int backCount = getBackStackCount();
                    int screenId = getScreenIdForTag(getTagAfterOnBackPress(backCount));
                    actionBarSetup(screenId);
                    navigationListener();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        android.util.Log.d(TAG, "Navigation onActivityResult " + requestCode + "," + resultCode);
        if (requestCode == 101) {
            int screenId;
            // A tour requested at launch returns to projects and clears the flag. A tour opened
            // later redisplays the screen whose tag is on top of the back stack.
            if (mLaunchTour) {
                mLaunchTour = false;
                screenId = MY_PROJECTS;
            } else {
                screenId = getScreenIdForTag(getTag(getBackStackCount()));
            }
            displayView(screenId, false);
        } else if (requestCode == RC_REQUEST) {
            // The box office can sit under three tags depending on where it was opened from. They
            // are tried in order and the first one found receives the result; if none exists the
            // result is dropped.
            Fragment fragment = mFragmentManager.findFragmentByTag("fragment_box_office");
            android.util.Log.d(TAG, "Navigation onActivityResult FRAGMENT_BOX_OFFICE " + fragment);
            if (fragment == null) {
                fragment = mFragmentManager.findFragmentByTag("fragment_box_office_actor_profile");
                android.util.Log.d(TAG, "Navigation onActivityResult FRAGMENT_BOX_OFFICE_ACTOR_PROFILE " + fragment);
            }
            if (fragment == null) {
                fragment = mFragmentManager.findFragmentByTag("fragment_box_office_slate");
                android.util.Log.d(TAG, "Navigation onActivityResult FRAGMENT_BOX_OFFICE_SLATE " + fragment);
            }
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, returnIntent);
            }
        } else if (requestCode == EDIT_VIDEO_REQUEST_CODE && resultCode == RESULT_OK) {
            Fragment fragment = mFragmentManager.findFragmentByTag("fragment_takes");
            if (fragment != null) {
                ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
                // The project is read again from storage, so the takes screen shows what the edit
                // activity saved rather than its own copy.
                Project project = projects.get(mSelectedProjectPosition - 1);
                ((TakesFragment) fragment).updateProject(project);
            }
        }
    }

    /**
     * Builds the drawer from the title array and starts a ticket refresh. Each row position
     * doubles as a screen id: a click passes it to displayView, and actionBarSetup checks the row
     * at the screen id. The title array order must therefore match the screen id constants. The
     * logo always leads to the projects screen.
     */
    public void setDrawerLayout() {
        View logo = findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(MY_PROJECTS, false);
            }
        });
        // Getting reference to DrawerLayout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Getting reference to the ListView
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // Getting  reference to RelativeLayout
        mDrawerRelative = (RelativeLayout) findViewById(R.id.drawer_relative);

        // Creating an ArrayList
        mNavDrawerItems = new ArrayList<>();

        // Adding items to NavDrawerItem ArrayList
        mNavTitles = getResources().getStringArray(R.array.nav_title_array);

        populateNavDrawerItems();

        // Setting the adapter for the ListView
        mNavDrawerListAdapter = new NavDrawerListAdapter(this, mNavDrawerItems);
        mDrawerList.setAdapter(mNavDrawerListAdapter);

        // The drawer is first filled from stored values, then the ticket request rebuilds it when
        // the server answers.
        getTickets();

        // Click event for the menu list
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
    }

    /**
     * Asks the server for the ticket count and is called again every time the drawer is opened. On
     * success the drawer rows are rebuilt from the settings singleton and the adapter is told to
     * redraw. On failure a message is toasted, chosen from the error code when the body has one.
     */
    public void getTickets() {
        MySelftapeAppRestClient.getTickets(this, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.d("DEBUG", "<api>Success");
                        // The list is cleared before being filled again, because
                        // populateNavDrawerItems only appends and would otherwise double every
                        // row.
                        mNavDrawerItems.clear();
                        populateNavDrawerItems();
                        mNavDrawerListAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.d("DEBUG", "<api>Failure: " + responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.d("DEBUG", "<api>Failure: " + errorResponse);
                        try {
                            // A failure without a JSON body shows the generic ticket failure
                            // message.
                            if (errorResponse == null) {
                                Toast toast = Toast.makeText(getApplicationContext(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT);
                                toast.show();
                                android.util.Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));
                            } else {
                                // A body without an integer "code" throws JSONException, which is
                                // logged and reported to Crashlytics instead of shown. An unknown
                                // code maps to an empty message, which is replaced by the general
                                // failure text.
                                int code = errorResponse.getInt("code");
                                String message = MySelftapeAppRestClient.messageForErrorCode(getApplicationContext(), code);
                                if (message.equals("")) {
                                    message = getResources().getString(R.string.welcome_account_failed_create_general);
                                }
                                android.util.Log.d(TAG, message);
                                final String msg = message;
                                // The toast is posted to the UI thread, so it shows even if this
                                // handler runs on a background thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            try {
                                // Crash reporting is wrapped separately so a failure inside
                                // Crashlytics cannot escape the handler.
                                Crashlytics.logException(e);
                            } catch (Throwable ee) {
                                ee.printStackTrace();
                            }
                            android.util.Log.d(TAG, e.toString());
                            e.printStackTrace();
                        }
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mDrawerLayout.isDrawerOpen(mDrawerRelative);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        int fragmentCount = getBackStackCount();
        android.util.Log.d(TAG, "Fragment count: " + fragmentCount);
        android.util.Log.d(TAG, "Before pop back stack " + getTagAfterOnBackPress(fragmentCount));
        if (fragmentCount > 1) {
            if (mScreenId == ENCODE_CONGRATULATION) {
                // Passing flag 0 keeps the takes entry and removes everything above it, which
                // skips the slate and upload screens. The takes fragment is then refreshed from
                // storage.
                mFragmentManager.popBackStack("fragment_takes", 0);
                actionBarSetup(9);
                updateTakeFragment();
            } else {
                mFragmentManager.popBackStack();
                // popBackStack is asynchronous, so the count read here still includes the entry
                // being removed; getTagAfterOnBackPress is given that count to name the screen
                // that will be shown.
                String nextFragmentTag = getTagAfterOnBackPress(getBackStackCount());
                int screenId = getScreenIdForTag(nextFragmentTag);
                // Leaving a box office that was opened from the profile or slate clears its flag
                // and reinstalls the drawer listener, so the toolbar icon opens the drawer again
                // instead of acting as home.
                if (screenId != BUY_TICKETS_FROM_ACTOR_PROFILE && isBoxOfficeLaunchFromActorProfile) {
                    isBoxOfficeLaunchFromActorProfile = false;
                    navigationListener();
                }
                if (screenId != BUY_TICKETS_FROM_SLATE && isBoxOfficeLaunchFromSlate) {
                    isBoxOfficeLaunchFromSlate = false;
                    navigationListener();
                }
                actionBarSetup(screenId);
            }
        } else {
            // A single remaining entry that is not the projects screen is replaced by projects;
            // backing out of projects closes the activity.
            String nextFragmentTag = getTagAfterOnBackPress(getBackStackCount());
            int screenId = getScreenIdForTag(nextFragmentTag);
            if (screenId != MY_PROJECTS) {
                displayView(MY_PROJECTS, false);
            } else {
                finish();
            }
        }
        fragmentCount = getBackStackCount();
        android.util.Log.d(TAG, "Fragment count: " + fragmentCount);
        android.util.Log.d(TAG, "After pop back stack " + getTagAfterOnBackPress(fragmentCount));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFloatingButtonPosition();
        if (mScreenId == MY_PROJECTS) {
            updateToolBarHeight();
            ProjectFragment fragment = (ProjectFragment) mFragmentManager.findFragmentByTag("fragment_project");
            if (fragment != null) {
                fragment.resizeGridItems();
            }
        } else if (mScreenId == NEW_SELF_TAPE) {
            NewSelftapeFragment fragment = (NewSelftapeFragment) mFragmentManager.findFragmentByTag("fragment_new_selftape");
            if (fragment != null) {
                fragment.resizeGridItems();
            }
        } else if (mScreenId == TAKES) {
            TakesFragment fragment = (TakesFragment) mFragmentManager.findFragmentByTag("fragment_takes");
            if (fragment != null) {
                fragment.resizeGridItems();
            }
        } else if (mScreenId == ENCODED_SELFTAPES) {
            EncodeSelftapeFragment fragment = (EncodeSelftapeFragment) mFragmentManager.findFragmentByTag("fragment_encode_selftape");
            if (fragment != null) {
                fragment.resizeGridItems();
            }
        }
    }

    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        /**
         * The clicked row position is used directly as the screen id.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position, false);
        }
    }

    /**
     * Diplaying fragment view for selected nav drawer list item
     */
    private void displayView(int screenId, boolean skipTagCheck) {
        try {

            Fragment fragment = null;
            // The tour is a separate activity and does not touch the fragment container, the back
            // stack or the toolbar here; its result arrives in onActivityResult with code 101.
            if (screenId == TOUR) {
                Intent localIntent = new Intent(this, GuidedTourActivity.class);
                startActivityForResult(localIntent, 101);
            } else {
                String tag = getTagForScreenId(screenId);

                Fragment savedFragment = mFragmentManager.findFragmentByTag(tag);

                // A new fragment is built when the caller forces it, when the screen is
                // NEW_SELF_TAPE (which is always rebuilt so it gets a fresh or current project),
                // or when nothing is stored under the tag. Otherwise the stored fragment is
                // reused, and if it is already added nothing in the container changes; only the
                // toolbar and menu are redone.
                if (skipTagCheck || screenId == NEW_SELF_TAPE || savedFragment == null) {
                    switch (screenId) {
                        case NEW_SELF_TAPE:
                            fragment = presentNewSelftapeFragment(tag);
                            break;
                        case MY_PROFILE:
                            fragment = presentActorProfileFragment(tag);
                            break;
                        case MY_PROJECTS:
                            fragment = presentProjectFragment(tag);
                            break;
                        case ENCODED_SELFTAPES:
                            fragment = presentEncodeSelftapeFragment(tag);
                            break;
                        case SEND_SELFTAPE_HISTORY:
                            fragment = HistoryFragment.newInstance();
                            break;
                        case FAQ:
                            fragment = new FAQFragment();
                            break;
                        // Buying tickets from the drawer and from the actor profile build the same
                        // box office; only the slate variant passes true.
                        case BUY_TICKETS:
                            // no break.
                        case BUY_TICKETS_FROM_ACTOR_PROFILE:
                            fragment = BoxOfficeFragment.newInstance(mSettingsSingleton.loadLoginCredentials(getApplicationContext()), false);
                            break;
                        case NOTIFICATION_SETTINGS:
                            fragment = NotificationFragment.newInstance(mSettingsSingleton.loadLoginCredentials(getApplicationContext()));
                            ((NotificationFragment) fragment).setmListener(new NotificationFragment.OnNotificationFragmentListener() {
                                @Override
                                public void onUpdateLoginCredentials(LoginCredentials loginCredentials) {
                                    mSettingsSingleton.saveLoginCredentials(getApplicationContext(), loginCredentials);
                                }
                            });
                            break;
                        case TAKES:
                            fragment = presentTakeFragment(tag);
                            break;
                        case SLATE:
                            fragment = presentSlateFragment(mSlateProject, mFinals, tag);
                            break;
                        case UPLOAD:
                            fragment = presentUploadFragment(tag);
                            break;
                        case ENCODE_CONGRATULATION:
                            fragment = presentEncodeCongratulationFragment(tag);
                            break;
                        case RECORDING_INFO:
                            fragment = presenTakeRecordingInfoDialogFragment();
                            break;
                        case BUY_TICKETS_FROM_SLATE:
                            fragment = BoxOfficeFragment.newInstance(mSettingsSingleton.loadLoginCredentials(getApplicationContext()), true);
                            break;
                        default:
                            break;
                    }
                    int fragmentCount = getBackStackCount();
                    android.util.Log.d(TAG, "Fragment count: " + fragmentCount);
                    android.util.Log.d(TAG, "Fragment tag: " + getTagAfterOnBackPress(fragmentCount));
                    // Drawer destinations replace the top back stack entry instead of stacking on
                    // it. For example, going from FAQ to the history screen pops FAQ first, so
                    // back does not return to FAQ. Screens in the list, and any screen opened
                    // while a box office flag is set, are pushed on top so back returns to their
                    // caller.
                    if (!isBoxOfficeLaunchFromActorProfile && !isBoxOfficeLaunchFromSlate && (screenId != MY_PROFILE) && (screenId != NEW_SELF_TAPE) && (screenId != TOUR) && (screenId != TAKES) && (screenId != SLATE) && (screenId != UPLOAD) && (screenId != ENCODE_CONGRATULATION) && (screenId != RECORDING_INFO)) {
                        mFragmentManager.popBackStack();
                    }
                    // A fragment that is already added, or a screen id with no case (fragment
                    // stays null), leaves the container unchanged.
                    if (screenId != TOUR && fragment != null && !fragment.isAdded()) {
                        FragmentUtility.replaceFragment(mFragmentManager, fragment, tag, R.id.frame_container);
                    }
                } else if (screenId != TOUR && savedFragment != null && !savedFragment.isAdded()) {
                    // Restore Fragment from tag
                    if ((mFragmentManager.getBackStackEntryCount() > 0)
                            && FragmentUtility.isTransactionTagInBackstack(mFragmentManager, tag)) {
                        mFragmentManager.popBackStack(tag, 0);
                    } else {
                        if (screenId == MY_PROJECTS) {
                            FragmentUtility.clearBackStack(mFragmentManager);
                        }
                        FragmentUtility.replaceFragment(mFragmentManager, savedFragment, tag, R.id.frame_container);
                    }
                }

                // when it is Takes Screen restore Takes Screen from the Tag
                if ((screenId == TAKES) && tag.equals("fragment_takes")) {
                    updateTakeFragment();
                }
                int fragmentCount = getBackStackCount();
                android.util.Log.d(TAG, "Fragment count: " + fragmentCount);
                android.util.Log.d(TAG, "Fragment tag: " + getTagAfterOnBackPress(fragmentCount));
                // Always runs last, so mScreenId, the drawer selection, the toolbar and the menu
                // all match the screen just chosen.
                actionBarSetup(screenId);
                invalidateOptionsMenu();

            }
        } catch (Throwable e) {
            // Any exception during navigation is only printed, so a failed transition leaves the
            // current screen in place.
            e.printStackTrace();
        }
    }

    /**
     * Turns the camera's fixed output files into a new take added to the given project, and
     * returns the project's take list either way; without both files the list comes back
     * unchanged. The files are renamed to video_<timestamp>_<project name>.mp4 and
     * image_<timestamp>_<project name>.png. Each name calls getTimeStamp separately, so the two
     * stamps may differ. The clip duration is read from the renamed video path.
     */
    private ArrayList<Take> populateTake(Project project) {
        if (FileUtility.checkPathExists(getApplicationContext(), "video", "video.mp4") &&
                FileUtility.checkPathExists(getApplicationContext(), "image", "image.png")) {
// store video path and thumbnail to Take
            String videoName = String.format("%s_%s_%s.mp4", "video", FileUtility.getTimeStamp(), project.getProjectName());
            String imageName = String.format("%s_%s_%s.png", "image", FileUtility.getTimeStamp(), project.getProjectName());
            Take newTake = new Take();
            newTake.setmVideoFilePath(FileUtility.renameFile(getApplicationContext(), "video", "video.mp4", videoName));
            newTake.setmTimeDuration(MediaPlayerUtility.getVideoTimeDuration(getApplicationContext(), newTake.getmVideoFilePath().toString()));
            newTake.setmImageFilePath(FileUtility.renameFile(getApplicationContext(), "image", "image.png", imageName));
            newTake.setmVideoFileName(videoName);
            newTake.setmImageFileName(imageName);
            project.getmTakes().add(newTake);
        }
        return project.getmTakes();
    }

    /**
     * Colours the whole title by wrapping it in a SpannableString with one foreground span from 0
     * to its length; an empty title gets an empty span.
     */
    private void styleMenuItemTextColor(MenuItem item, int color) {
        CharSequence title = item.getTitle();
        SpannableString spanString = new SpannableString(title);
        spanString.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        item.setTitle(spanString);
    }

    /**
     * Appends one row per drawer title and attaches counts to three rows: row 7 gets the stored
     * ticket count, row 2 the number of stored projects, and row 3 the number of encoded selftapes
     * across all projects.
     */
    private void populateNavDrawerItems() {

        for (int i = 0; i < mNavTitles.length; i++) {
            NavDrawerItem navItem = new NavDrawerItem();
            navItem.setTitle(mNavTitles[i].toString());

            if (i == 7) {
                Integer tickets = mSettingsSingleton.loadTickets(getApplicationContext());
                android.util.Log.d("Debug", String.format("Number of tickets %d", tickets));
                navItem.setNumberOfTickets(tickets);
            } else if (i == 2) {
                navItem.setNumberOfProjects(mSettingsSingleton.loadProjects(getApplicationContext()).size());
            } else if (i == 3) {
                navItem.setNumberOfEncodedSelfTapes(populateFinalItems().size());
            }
            mNavDrawerItems.add(navItem);
        }
    }

    /**
     * Flattens the encoded selftapes of every stored project into one list, with each toggle reset
     * to false. The reset applies to the loaded copies only and is not saved.
     */
    private ArrayList<Finals> populateFinalItems() {
        ArrayList<Finals> finalsArrayList = new ArrayList<>();
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
        for (Project project : projects) {
            for (Finals finals : project.getmFinalses()) {
                finals.setmToggle(false);
                finalsArrayList.add(finals);
            }
        }
        return finalsArrayList;
    }

    /**
     * Returns the first stored project holding a Finals equal to the given one by Finals.equals,
     * or null when none does. The project comes from a freshly loaded list, so callers that look
     * it up in another list rely on Project.equals as well.
     */
    private Project getProjectFromFinalItem(Finals finalItem) {
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
        for (Project project : projects) {
            for (Finals finals : project.getmFinalses()) {
                if (finals.equals(finalItem)) {
                    return project;
                }
            }
        }
        return null;
    }

    /**
     * Gives the toolbar a plain coloured background, a title and wrap-content height, which undoes
     * the tall header set for the projects screen.
     */
    private void updateActionToolbar(int title) {
        DeviceUtility.setStatusBarSetup(NavigationActivity.this);
        AppBarLayout.LayoutParams toolBarLayoutParams =
                new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
        mToolbarTitle.setVisibility(View.GONE);
        mActionBarToolBar.setLayoutParams(toolBarLayoutParams);
        mActionBarToolBar.setTitle(title);
        mActionBarToolBar.setBackgroundResource(R.color.primary_app_color);
    }

    /**
     * Same as updateActionToolbar but in the box office colour and status bar style; the
     * navigation icon also depends on where the box office was opened from.
     */
    private void updateBoxOfficeActionToolbar(int title) {
        DeviceUtility.setBoxOfficeStatusBarSetup(NavigationActivity.this);
        AppBarLayout.LayoutParams toolBarLayoutParams = new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
        mToolbarTitle.setVisibility(View.GONE);
        mActionBarToolBar.setLayoutParams(toolBarLayoutParams);
        mActionBarToolBar.setTitle(title);
        mActionBarToolBar.setBackgroundResource(R.color.box_office_color);
        // Opened from the profile or slate, the drawer is locked shut and the icon becomes a back
        // arrow. setSupportActionBar routes that arrow to the android.R.id.home case in
        // onOptionsItemSelected. From the drawer, the menu icon and its drawer listener are
        // restored.
        if (isBoxOfficeLaunchFromActorProfile || isBoxOfficeLaunchFromSlate) {
            // show 'up' button
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mActionBarToolBar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            setSupportActionBar(mActionBarToolBar);
        } else {
            // revert to menu icon
            updateMenuIcon();
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Hides the toolbar and the floating button and locks the drawer closed, for full-screen steps
     * such as recording, the profile and the slate.
     */
    private void removeActionToolBar() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mActionBarToolBar.setVisibility(View.GONE);
        mToolbarTitle.setVisibility(View.GONE);
        mFloatingButtonLayout.setVisibility(View.GONE);
    }

    private void addActionToolBar() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mActionBarToolBar.setVisibility(View.VISIBLE);
        mToolbarTitle.setVisibility(View.VISIBLE);
        mFloatingButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Records the screen in mScreenId, which is later read by the menu, the back button, the
     * navigation icon and configuration changes. It also checks the matching drawer row, closes
     * the drawer and styles the toolbar for that screen. Ids without a case only get the drawer
     * and menu updates.
     */
    public void actionBarSetup(int screenId) {
        this.mScreenId = screenId;
        AppBarLayout.LayoutParams toolBarLayoutParams;
        mDrawerList.setItemChecked(screenId, true);
        mDrawerList.setSelection(screenId);
        mDrawerLayout.closeDrawer(mDrawerRelative);
        // Set up the action bar for the screen
        switch (screenId) {
            case NEW_SELF_TAPE:
                //hide menu button
                // hide Drawer
                removeActionToolBar();
                DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                break;
            case MY_PROFILE:
                removeActionToolBar();
                DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                break;
            // The projects screen uses the tall header image with its height recomputed for the
            // current screen, the separate title view and the menu icon.
            case MY_PROJECTS:
                updateToolBarHeight();
                addActionToolBar();
                DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                mToolbarTitle.setVisibility(View.VISIBLE);
                mActionBarToolBar.setNavigationIcon(R.drawable.menu);
                mActionBarToolBar.setTitle("");
                mActionBarToolBar.setBackgroundResource(R.drawable.header_image);
                mActionBarToolBar.setVisibility(View.VISIBLE);
                break;
            case ENCODED_SELFTAPES:
                addActionToolBar();
                updateActionToolbar(R.string.encoded_selftapes_title);
                break;
            case SEND_SELFTAPE_HISTORY:
                addActionToolBar();
                updateActionToolbar(R.string.sent_selftape_history_title);
                break;
            case TOUR:
                DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                if (isBoxOfficeLaunchFromActorProfile || isBoxOfficeLaunchFromSlate) {
                    updateMenuIcon();
                } else {
                    addActionToolBar();
                    DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                }
                break;
            case FAQ:
                addActionToolBar();
                updateActionToolbar(R.string.title_f__a__q);
                break;
            case BUY_TICKETS:
                // no break
            case BUY_TICKETS_FROM_ACTOR_PROFILE:
                // no break
            case BUY_TICKETS_FROM_SLATE:
                addActionToolBar();
                mFloatingButtonLayout.setVisibility(View.GONE);
                updateBoxOfficeActionToolbar(R.string.box_office_title);
                break;
            case NOTIFICATION_SETTINGS:
                addActionToolBar();
                updateActionToolbar(R.string.notification_settings_title);
                break;
            // The takes toolbar shows the project title from mTakeTitle and a back icon.
            // mTakeTitle has to be set before this runs, which getTakesBundle and
            // updateTakeFragment do. Tapping the icon here returns to projects through
            // navigationListener.
            case TAKES:
                addActionToolBar();
                mToolbarTitle.setVisibility(View.GONE);
                toolBarLayoutParams =
                        new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
                mToolbarTitle.setVisibility(View.GONE);
                mActionBarToolBar.setVisibility(View.VISIBLE);
                mActionBarToolBar.setTitle(mTakeTitle);
                mActionBarToolBar.setBackgroundResource(R.color.primary_app_color);
                mActionBarToolBar.setNavigationIcon(R.drawable.ic_back_director_chair);
                mActionBarToolBar.setLayoutParams(toolBarLayoutParams);
                break;
            case SLATE:
                DeviceUtility.setStatusBarSetup(NavigationActivity.this);
                removeActionToolBar();
                break;
            case RECORDING_INFO:
                removeActionToolBar();
                break;
            default:
                break;
        }
        // Forces onCreateOptionsMenu to run again, so the menu matches the new mScreenId.
        invalidateOptionsMenu();
    }

    /**
     * In edit mode the fragment gets the stored selected project. Otherwise it gets a new project
     * named project_<timestamp>, with empty take, encode and finals lists, a role carrying the
     * stored login credentials and a copy of the stored actor profile. The listener later saves
     * whatever project the fragment returns.
     */
    private NewSelftapeFragment presentNewSelftapeFragment(String tag) {
        NewSelftapeFragment fragment = new NewSelftapeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsEdit", isEditNewSelfTape);
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
        if (isEditNewSelfTape) {
            Project project = projects.get(mSelectedProjectPosition - 1);
            bundle.putSerializable("Project", project);
            fragment.setArguments(bundle);
        } else {
            final Project newProject = new Project();
            String projectName = String.format("project_%s", FileUtility.getTimeStamp());
            newProject.setProjectName(projectName);
            ArrayList<Take> takes = new ArrayList<>();
            newProject.setmTakes(takes);
            ArrayList<Take> encodeTakes = new ArrayList<>();
            newProject.setmEncodeTakes(encodeTakes);
            ArrayList<Finals> finals = new ArrayList<>();
            newProject.setmFinalses(finals);
            ProjectRole myRole = new ProjectRole();
            myRole.setmLoginCredentials(mSettingsSingleton.loadLoginCredentials(getApplicationContext()));
            newProject.setmProjectRole(myRole);
            newProject.setmProfileCredentials(new ProfileCredentials(mSettingsSingleton.loadActorProfileCredentials(getApplicationContext())));
            //added property to indicate whether the project was launched from front screen record button
            if (isRecordNewSelftape) {
                // The one-shot record flag is copied into the project and cleared, so only the
                // first project built after launchNewSelfTape carries it.
                newProject.setIsRecordNewSelftape(true);
                isRecordNewSelftape = false;
            } else {
                newProject.setIsRecordNewSelftape(false);
            }
            projects.add(newProject);
            bundle.putSerializable("Project", newProject);
            fragment.setArguments(bundle);
        }
        fragment.setListener(new NewSelftapeFragment.OnNewSelfTapeListener() {
            @Override
            public void finishButtonClickListener(Project project) {
                // On finish, an edited project replaces its slot. A new one first receives any
                // captured take, is appended and becomes the selection. For example, with 3 stored
                // projects the new one is appended fourth and mSelectedProjectPosition becomes 4.
                ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
                if (isEditNewSelfTape) {
                    isEditNewSelfTape = false;
                    projects.set(mSelectedProjectPosition - 1, project);
                } else {
                    ArrayList<Take> takes = populateTake(project);
                    project.setmTakes(takes);
                    projects.add(project);
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.project_success_toast, Toast.LENGTH_SHORT);
                    toast.show();
                    mSelectedProjectPosition = projects.size();
                }
                mSettingsSingleton.saveProjects(getApplicationContext(), projects);
                // The immediate pop back to the projects entry (flag 0 keeps it) settles the back
                // stack before displayView reads it, so the takes screen is pushed directly above
                // projects.
                mFragmentManager.popBackStackImmediate("fragment_project", 0);
                displayView(TAKES, false);
            }

            @Override
            public void cancelButtonClickListener() {
                // Cancel discards any unsaved capture by deleting the camera's fixed files, then
                // returns to the screen beneath and restores its toolbar.
                if (isEditNewSelfTape) {
                    isEditNewSelfTape = false;
                }
                // check existing video and image and delete existing files
                FileUtility.deleteFileIfItExists(getApplicationContext(), "video", "video.mp4");
                FileUtility.deleteFileIfItExists(getApplicationContext(), "image", "image.png");
                mFragmentManager.popBackStack();
                String nextFragmentTag = getTagAfterOnBackPress(getBackStackCount());
                int screenId = getScreenIdForTag(nextFragmentTag);
                actionBarSetup(screenId);
            }

            @Override
            public void addToProjectButtonPressed(Project project) {
                // The take goes into the stored project equal to the returned one, located with
                // indexOf and so with Project.equals. If no stored project matches, indexOf gives
                // -1 and set throws. That project then becomes the selection as its index plus
                // one.
                ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
                ArrayList<Take> takes = populateTake(project);
                project.setmTakes(takes);
                projects.set(projects.indexOf(project), project);
                mSettingsSingleton.saveProjects(getApplicationContext(), projects);
                mFragmentManager.popBackStack();
                mSelectedProjectPosition = projects.indexOf(project) + 1;
                displayView(TAKES, false);
            }
        }
        );

        return fragment;
    }

    private ActorProfileFragment presentActorProfileFragment(String tag) {
        ActorProfileFragment fragment = new ActorProfileFragment();
        fragment.setmListener(new ActorProfileFragment.OnActorProfileDialogListener() {
            @Override
            public void launchNavigationScreen() {
                // Leaving the profile clears the profile box office flag, pops the profile entry
                // and restores the toolbar of the screen beneath.
                if (isBoxOfficeLaunchFromActorProfile) {
                    isBoxOfficeLaunchFromActorProfile = false;
                }
                mFragmentManager.popBackStack();
                String nextFragmentTag = getTagAfterOnBackPress(getBackStackCount());
                int screenId = getScreenIdForTag(nextFragmentTag);
                actionBarSetup(screenId);
            }

            @Override
            public void showBoxOffice() {
                // The flag is set before displayView so the profile stays on the back stack and
                // the box office gets a back arrow.
                isBoxOfficeLaunchFromActorProfile = true;
                displayView(BUY_TICKETS_FROM_ACTOR_PROFILE, false);
            }

            @Override
            public void openWhatAreTicketsUsedForLayout() {
                // The scroll view is stretched to fill its parent before the help overlay is
                // shown.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mScrollView.setLayoutParams(params);
                helpButtonTapped();
            }
        });
        return fragment;
    }

    private ProjectFragment presentProjectFragment(String tag) {
        ProjectFragment fragment = new ProjectFragment();
        fragment.setListener(new ProjectFragment.OnProjectSelectedListener() {
            @Override
            public void launchNewSelfTapeFragment() {
                isEditNewSelfTape = false;
                displayView(NEW_SELF_TAPE, false);
            }

            @Override
            public void launchTakesFragment(Project project, int selectedProjectPosition) {
                // The projects grid supplies the position already one-based; every later lookup
                // subtracts one.
                mSelectedProjectPosition = selectedProjectPosition;
                displayView(TAKES, false);
            }

        });
        return fragment;
    }

    /**
     * The encoded selftapes screen starts from a flattened list of every project's finals. Opening
     * one for the slate first finds the project that owns it.
     */
    private EncodeSelftapeFragment presentEncodeSelftapeFragment(String tag) {
        EncodeSelftapeFragment fragment = EncodeSelftapeFragment.newInstance(populateFinalItems());
        fragment.setmListener(new EncodeSelftapeFragment.OnEncodeSelftapeFragmentListener() {
            @Override
            public void launchSlateFragment(Finals finals) {
                mSlateProject = getProjectFromFinalItem(finals);
                mFinals = finals;
                displayView(SLATE, false);
            }

            @Override
            public void updateProjectObject(Finals finals) {
                updateProjectObjectAfterRemovalOFSelftape(finals);
            }
        });
        return fragment;
    }

    private TakesFragment presentTakeFragment(String tag) {
        TakesFragment fragment = new TakesFragment();
        fragment.setArguments(getTakesBundle());
        fragment.setListener(new TakesFragment.OnTakesSelectedListener() {
            @Override
            public void launchEditNewSelfTapeFragment() {
                isEditNewSelfTape = true;
                displayView(NEW_SELF_TAPE, false);
            }

            @Override
            public void launchProjectFragment(boolean deleteProject) {
                // Deleting a project first removes the files of each take by name, then those of
                // each encoded selftape by path, skipping null names and paths. Only then is the
                // project dropped from the stored list.
                ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
                Project projectToDelete = projects.get(mSelectedProjectPosition - 1);
                for (Take take : projectToDelete.getmTakes()) {
                    if (take.getmVideoFileName() != null) {
                        FileUtility.deleteFileIfItExists(getApplicationContext(), "video", take.getmVideoFileName());
                    }
                    if (take.getmImageFileName() != null) {
                        FileUtility.deleteFileIfItExists(getApplicationContext(), "image", take.getmImageFileName());
                    }
                }
                for (Finals finals : projectToDelete.getmFinalses()) {
                    if (finals.getmThumbnailFilePath() != null) {
                        FileUtility.deleteFileAtPath(getApplicationContext(), finals.getmThumbnailFilePath());
                    }
                    if (finals.getmCombinedVideoFilePath() != null) {
                        FileUtility.deleteFileAtPath(getApplicationContext(), finals.getmCombinedVideoFilePath());
                    }
                }
                projects.remove(projectToDelete);
                mSettingsSingleton.saveProjects(getApplicationContext(), projects);
                // skipTagCheck is true so a new projects fragment is built, and the grid no longer
                // shows the deleted project.
                displayView(MY_PROJECTS, true);
            }

            @Override
            public void saveTakes(ArrayList<Take> takes, ArrayList<Take> encodeTakes) {
                // The fragment's take and encode lists are written into the selected project and
                // saved, and the fragment then receives the project as stored.
                ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
                Project project = projects.get(mSelectedProjectPosition - 1);
                project.setmTakes(takes);
                project.setmEncodeTakes(encodeTakes);
                projects.set(mSelectedProjectPosition - 1, project);
                mSettingsSingleton.saveProjects(getApplicationContext(), projects);
                fragment.updateProject(project);
            }

            @Override
            public void launchCamera() {

                // Check "Don't Show Again" setting
                if (mSettingsSingleton.loadDontShowAgainState(getApplicationContext())) {
                    // Show resolution warning
                    showResolutionWarning();
                } else {
                    launchTakeRecordingInfo();
                }
            }

            @Override
            public void launchSlateFragment(Project project, Finals finals) {
                mSlateProject = project;
                mFinals = finals;
                displayView(SLATE, false);
            }

            @Override
            public void deleteFinalFilesIfNecessary(Finals finals) {
                updateProjectObjectAfterRemovalOFSelftape(finals);
            }

            @Override
            public void setupEditVideoIntent(Project project, Take take) {
                // The result returns to onActivityResult under EDIT_VIDEO_REQUEST_CODE.
                Intent intent = new Intent(NavigationActivity.this,EditVideoActivity.class);
                intent.putExtra("Project", project);
                intent.putExtra("Take", take);
                startActivityForResult(intent, EDIT_VIDEO_REQUEST_CODE);
            }
        });
        return fragment;
    }

    /**
     * Passes the project and item to the slate through its arguments. Encoding goes to the upload
     * screen, optionally after a warning about encoding time. Cancelling saves the project the
     * slate returns and pops back.
     */
    private SlateFragment presentSlateFragment(Project project, Finals finals, String tag) {
        SlateFragment fragment = new SlateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Project", project);
        bundle.putSerializable("Finals", finals);
        fragment.setArguments(bundle);
        fragment.setmListener(new SlateFragment.OnSlateDialogListener() {
            @Override
            public void createEncodedVideo(Project project) {
                // While the stored popup flag is true, the dialog appears. Both buttons start the
                // upload, and the second also saves the flag as false so the dialog is skipped
                // next time.
                if (mSettingsSingleton.loadEncodePopupDonState(NavigationActivity.this)) {
                    // show popup
                    AlertDialogUtility.showAlertDialog(NavigationActivity.this, getString(R.string.android_encoding_time_alert_title), getString(R.string.android_encoding_time_alert_message), getString(R.string.android_encoding_time_continue_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            launchUpload(project);
                        }
                    }, getString(R.string.android_encoding_time_dont_show_again_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            launchUpload(project);
                            mSettingsSingleton.saveEncodePopupState(NavigationActivity.this, false);
                        }
                    }, false);
                } else {
                    launchUpload(project);
                }
            }

            @Override
            public void cancelButtonClicked(Project project) {
                // The project handed back by the slate replaces the selected slot in storage and
                // is shown on the takes screen.
                updateTakeFragmentWithRemovedFinals(project);
                isBoxOfficeLaunchFromSlate = false;
                mFragmentManager.popBackStack();
                String nextFragmentTag = getTagAfterOnBackPress(getBackStackCount());
                int screenId = getScreenIdForTag(nextFragmentTag);
                actionBarSetup(screenId);
            }

            @Override
            public void ticketsUsedForButtonClicked() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mScrollView.setLayoutParams(params);
                helpButtonTapped();
            }

            @Override
            public void showBoxOffice() {
                isBoxOfficeLaunchFromSlate = true;
                displayView(BUY_TICKETS_FROM_SLATE, false);
            }
        });
        return fragment;
    }

    private UploadEncodingFragment presentUploadFragment(String tag) {
        // Built from mSlateProject, which launchUpload sets just before displayView(UPLOAD).
        UploadEncodingFragment fragment = UploadEncodingFragment.newInstance(mSlateProject);
        fragment.setmListener(new UploadEncodingFragment.OnUploadEncodeFragmentListener() {
            @Override
            public void launchTakesFragmentAfterFailure() {
                // Upload failure returns to takes and keeps the takes entry, discarding slate and
                // upload. Takes shows the stored project again, without the unsent Finals.
                mFragmentManager.popBackStack("fragment_takes", 0);
                updateTakeFragment();
            }

            @Override
            public void launchEncodeCongratulationsScreen() {
                displayView(ENCODE_CONGRATULATION, false);
            }

        });
        return fragment;
    }

    private EncodeCongratulationsFragment presentEncodeCongratulationFragment(String tag) {
        EncodeCongratulationsFragment fragment = EncodeCongratulationsFragment.newInstance();
        fragment.setmListener(new EncodeCongratulationsFragment.OnBackToProjectsListener() {
            @Override
            public void onBackToProjectsButtonClicked() {
                // A resend from the encoded selftapes screen has no takes screen to go back to.
                if (!FragmentUtility.isTransactionTagInBackstack(mFragmentManager, "fragment_takes")) {
                    // Popping null inclusive empties the whole back stack before the projects
                    // screen is shown.
                    mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    displayView(MY_PROJECTS, false);
                    return;
                }
                // With a takes entry present, the congratulation, upload and slate screens are
                // removed and the takes screen is refreshed with its encode state cleared.
                mFragmentManager.popBackStack("fragment_takes", 0);
                actionBarSetup(9);
                updateTakeFragmentAfterEncoding();
            }
        });
        return fragment;
    }

    private TakeRecordingInfoDialogFragment presenTakeRecordingInfoDialogFragment() {
        TakeRecordingInfoDialogFragment fragment = new TakeRecordingInfoDialogFragment();
        fragment.setmListener(new TakeRecordingInfoDialogFragment.OnTakeRecordinginfoListener() {
            @Override
            public void recordButtonPressed() {
                // Closes the info screen, restores the toolbar of the screen beneath, then shows
                // the resolution warning.
                mFragmentManager.popBackStack();
                actionBarSetup(getScreenIdForTag(getTagAfterOnBackPress(getBackStackCount())));
                showResolutionWarning();
            }
        });
        return fragment;
    }

    /**
     * Deletes the video and thumbnail of an encoded selftape only when at most one stored item
     * equal to it exists. The caller runs this before saving its removal, so the item being
     * removed is still counted. For example, a count of 1 means no other project refers to the
     * files and they are deleted, while 2 means another copy still uses them and they are kept.
     */
    private void checkForDeletingSelftapeFiles(Finals finals) {
        int occurrences = 0;
        Finals finalsToDelete = null;
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(this);

        for (Project project : projects) {
            for (Finals finals1 : project.getmFinalses()) {
                if (finals1.equals(finals)) {
                    occurrences++;
                    finalsToDelete = finals1;
                }
            }
        }

        if (finalsToDelete != null) {
            if (occurrences <= 1) {
                FileUtility.deleteFileIfItExists(this, String.valueOf(finalsToDelete.getmCombinedVideoFilePath()));
                FileUtility.deleteFileIfItExists(this, String.valueOf(finalsToDelete.getmThumbnailFilePath()));
            }
        }
    }

    /**
     * finalItem must belong to a stored project; otherwise getProjectFromFinalItem returns null
     * and the next line throws NullPointerException. The owning project comes from a separate
     * load, so its slot in this list is found through Project.equals. Files are checked before the
     * save, as checkForDeletingSelftapeFiles requires.
     */
    private void updateProjectObjectAfterRemovalOFSelftape(Finals finalItem) {
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
        Project project = getProjectFromFinalItem(finalItem);
        project.getmFinalses().remove(finalItem);
        projects.set(projects.indexOf(project), project);
        checkForDeletingSelftapeFiles(finalItem);
        mSettingsSingleton.saveProjects(getApplicationContext(), projects);

    }

    /**
     * Clears the add-take state and marks every take's image as tapped. The list is modified in
     * place, so the project passed in is changed and returned.
     */
    private Project resetTakes(Project _project) {
        ArrayList<Take> takes = _project.getmTakes();
        for (int index = 0; index < takes.size(); index++) {
            Take take = takes.get(index);
            take.setIsAddTakeButtonClicked(false);
            take.setIsImageLayoutTapped(true);
            takes.set(index, take);
        }
        _project.setmTakes(takes);
        return _project;
    }

    /**
     * Turns off the toggle of every encoded selftape in place and returns the same project.
     */
    private Project resetFinals(Project _project) {
        ArrayList<Finals> finalses = _project.getmFinalses();
        for (int index = 0; index < finalses.size(); index++) {
            Finals finals = finalses.get(index);
            finals.setmToggle(false);
            finalses.set(index, finals);
        }
        _project.setmFinalses(finalses);
        return _project;
    }

    /**
     * The toolbar icon has two roles. On the takes screen it acts as back to projects; elsewhere
     * it refreshes tickets and opens the drawer. It has to be set again after every
     * setSupportActionBar call, because that call replaces the toolbar's navigation click
     * listener.
     */
    private void navigationListener() {
        mActionBarToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScreenId == TAKES) {
                    // ensure backstack is popped whenever project screen is launched
                    while (mFragmentManager.getBackStackEntryCount() > 0) {
                        // The immediate pop is needed for this loop: popBackStack alone is
                        // asynchronous, so the count would never drop and the loop would not end.
                        mFragmentManager.popBackStackImmediate();
                    }
                    displayView(MY_PROJECTS, false);
                } else {
                    getTickets();
                    mDrawerLayout.openDrawer(mDrawerRelative);
                }
            }
        });
    }

    /**
     * Shows or hides the five takes actions together.
     */
    private void updateTakeMenuItems(Menu menu, boolean visible) {
        menu.findItem(R.id.action_edit_project).setVisible(visible);   // Edit Project
        menu.findItem(R.id.action_encode_selftape).setVisible(visible);   // Encode Selftape
        menu.findItem(R.id.action_delete_all_takes).setVisible(visible);   // Delete All Takes
        menu.findItem(R.id.action_delete_project).setVisible(visible);   // Delete Project
        menu.findItem(R.id.action_cancel).setVisible(visible);
    }

    /**
     * Sets the projects header to 30% of the screen height on tablets and 20% on phones, then
     * clamps it to the minimum and maximum dimensions for the current orientation. For example, a
     * phone in portrait with a 1920 px screen gets 384 px before clamping. An orientation that is
     * neither portrait nor landscape is left unclamped. The cast to int truncates the fraction.
     */
    private void updateToolBarHeight() {
        int screenHeight = DeviceUtility.getDeviceHeight(NavigationActivity.this);
        double toolBarHeight;
        if (DeviceUtility.isTablet(NavigationActivity.this)) {
            toolBarHeight = screenHeight * 0.3;
            if (DeviceUtility.getScreenOrientationFromSize(getApplicationContext()) == Configuration.ORIENTATION_PORTRAIT) {
                if (toolBarHeight < getResources().getDimension(R.dimen.tablet_portrait_tool_bar_height_min)) {
                    toolBarHeight = getResources().getDimension(R.dimen.tablet_portrait_tool_bar_height_min);
                } else if (toolBarHeight > getResources().getDimension(R.dimen.tablet_portrait_tool_bar_height_max)) {
                    toolBarHeight = getResources().getDimension(R.dimen.tablet_portrait_tool_bar_height_max);
                }
            } else if (DeviceUtility.getScreenOrientationFromSize(getApplicationContext()) == Configuration.ORIENTATION_LANDSCAPE) {
                if (toolBarHeight < getResources().getDimension(R.dimen.tablet_landscape_tool_bar_height_min)) {
                    toolBarHeight = getResources().getDimension(R.dimen.tablet_landscape_tool_bar_height_min);
                } else if (toolBarHeight > getResources().getDimension(R.dimen.tablet_landscape_tool_bar_height_max)) {
                    toolBarHeight = getResources().getDimension(R.dimen.tablet_landscape_tool_bar_height_max);
                }
            }
        } else {
            toolBarHeight = screenHeight * 0.2;
            if (DeviceUtility.getScreenOrientationFromSize(getApplicationContext()) == Configuration.ORIENTATION_PORTRAIT) {
                if (toolBarHeight < getResources().getDimension(R.dimen.portrait_tool_bar_height_min)) {
                    toolBarHeight = getResources().getDimension(R.dimen.portrait_tool_bar_height_min);
                } else if (toolBarHeight > getResources().getDimension(R.dimen.portrait_tool_bar_height_max)) {
                    toolBarHeight = getResources().getDimension(R.dimen.portrait_tool_bar_height_max);
                }
            } else if (DeviceUtility.getScreenOrientationFromSize(getApplicationContext()) == Configuration.ORIENTATION_LANDSCAPE) {
                if (toolBarHeight < getResources().getDimension(R.dimen.landscape_tool_bar_height_min)) {
                    toolBarHeight = getResources().getDimension(R.dimen.landscape_tool_bar_height_min);
                } else if (toolBarHeight > getResources().getDimension(R.dimen.landscape_tool_bar_height_max)) {
                    toolBarHeight = getResources().getDimension(R.dimen.landscape_tool_bar_height_max);
                }
            }
        }
        // The existing layout parameters are assumed to be AppBarLayout ones; only their height is
        // changed.
        AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) mActionBarToolBar.getLayoutParams();
        layoutParams.height = (int) toolBarHeight;
        mActionBarToolBar.setLayoutParams(layoutParams);
    }

    /**
     * Reloads the selected project from storage, refreshes the takes title and hands the project
     * to the takes fragment. Nothing happens when no takes fragment exists. The project is saved
     * back unchanged.
     */
    private void updateTakeFragment() {
        TakesFragment fragment = (TakesFragment) mFragmentManager.findFragmentByTag("fragment_takes");
        if (fragment != null) {
            ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
            Project project = projects.get(mSelectedProjectPosition - 1);
            mTakeTitle = project.getmProjectRole().getmProjectTitle();
            projects.set(mSelectedProjectPosition - 1, project);
            mSettingsSingleton.saveProjects(getApplicationContext(), projects);
            fragment.updateProject(project);
            actionBarSetup(9);
        }
    }

    /**
     * After a finished encoding, the encode list is emptied and every take is reset to its
     * unselected state before saving. The takes fragment is told to show its selftape segment when
     * it resumes.
     */
    private void updateTakeFragmentAfterEncoding() {
        TakesFragment fragment = (TakesFragment) mFragmentManager.findFragmentByTag("fragment_takes");
        if (fragment != null) {
            ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
            Project project = projects.get(mSelectedProjectPosition - 1);
            project.setmEncodeTakes(new ArrayList<Take>());
            ArrayList<Take> takes = project.getmTakes();
            for(Take take:takes)
            {
                take.setIsAddTakeButtonClicked(false);
                take.setIsImageLayoutTapped(true);
            }
            mTakeTitle = project.getmProjectRole().getmProjectTitle();
            projects.set(mSelectedProjectPosition - 1, project);
            mSettingsSingleton.saveProjects(getApplicationContext(), projects);
            fragment.updateProject(project);
            fragment.showSelftapeSegmentOnResume(true);
            actionBarSetup(9);
        }
    }

    /**
     * Writes the given project into the selected slot and shows it on the takes screen; without a
     * takes fragment nothing is saved.
     */
    private void updateTakeFragmentWithRemovedFinals(Project project) {
        TakesFragment fragment = (TakesFragment) mFragmentManager.findFragmentByTag("fragment_takes");
        if (fragment != null) {
            ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
            projects.set(mSelectedProjectPosition - 1, project);
            mSettingsSingleton.saveProjects(getApplicationContext(), projects);
            fragment.updateProject(project);
        }
    }

    /**
     * Prepares the selected project for a new takes screen: encode list emptied, launch-final flag
     * off, take and finals selection reset. It saves that state, so storage and the fragment start
     * out the same. It also sets mTakeTitle for actionBarSetup.
     */
    private Bundle getTakesBundle() {
        Bundle bundle = new Bundle();
        ArrayList<Project> projects = mSettingsSingleton.loadProjects(getApplicationContext());
        Project project = projects.get(mSelectedProjectPosition - 1);
        mTakeTitle = project.getmProjectRole().getmProjectTitle();
        project.getmEncodeTakes().clear();
        project.setmLaunchFinal(false);
        Project savedProject = resetFinals(resetTakes(project));
        projects.set(mSelectedProjectPosition - 1, savedProject);
        mSettingsSingleton.saveProjects(getApplicationContext(), projects);
        bundle.putSerializable("Project", savedProject);
        return bundle;
    }

    /**
     * Restores the hamburger icon. setSupportActionBar runs before navigationListener so the
     * drawer listener is the one left on the toolbar.
     */
    private void updateMenuIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mActionBarToolBar.setNavigationIcon(R.drawable.menu);
        setSupportActionBar(mActionBarToolBar);
        navigationListener();
    }

    @Override
    public void launchBoxOfficeCongratulation(Integer ticketsAmount, Integer purchaseType, Boolean isPurchaseSuccess) {
        android.util.Log.e("IAP", "<purchase>launchBoxOfficeCongratulation: " + ticketsAmount);
        BoxOfficeCongratulationFragment fragment = BoxOfficeCongratulationFragment.newInstance(ticketsAmount, purchaseType, isPurchaseSuccess);
        FragmentUtility.replaceFragment(getSupportFragmentManager(), fragment, "fragment_box_office_congratulation", R.id.frame_container);
    }

    @Override
    public void onContinueButtonSelected() {
        FragmentManager manager = getSupportFragmentManager();
        android.util.Log.i(TAG, "back stack count: " + manager.getBackStackEntryCount());
        manager.popBackStack();

        // Also pop a visible SlateConfirmFragment left on the back stack
        if (manager.getBackStackEntryCount() > 1) {
            List<Fragment> fragments = manager.getFragments();
            if (fragments != null) {
                android.util.Log.i(TAG, "Searching back stack for SlateConfirmFragment: " + manager.getBackStackEntryCount());
                for (Fragment fragment : fragments) {
                    android.util.Log.i(TAG, "class: " + (fragment != null ? fragment.getClass().getCanonicalName() : null));
                    int index = fragments.indexOf(fragment);
                    // The first fragment in the list is skipped. Only a visible
                    // SlateConfirmFragment causes one more pop, and the search stops after it.
                    if (index != 0 && (fragment != null) && fragment.isVisible()) {
                        if (fragment instanceof SlateConfirmFragment) {
                            manager.popBackStack();
                            break;
                        }
                    }
                }
            }
        }
        // Reinstalls the drawer listener and the normal status bar that the box office screens had
        // changed.
        navigationListener();
        DeviceUtility.setStatusBarSetup(NavigationActivity.this);
    }

    /**
     * Stores the project the upload screen will read, then shows that screen.
     */
    private void launchUpload(Project project) {
        mSlateProject = project;
        displayView(UPLOAD, false);

    }
}
