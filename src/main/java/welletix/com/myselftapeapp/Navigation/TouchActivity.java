/*
 * Abstract base activity that overlays a draggable record button and a sliding help panel on a
 * subclass layout, and runs the capture flow started from that button. A short tap either hands
 * off to the subclass's recording-info screen or walks a storage, camera and audio permission
 * chain that ends in a MaterialCamera launch. The camera result is renamed and thumbnailed on a
 * background task, then control returns to the subclass through launchTakes, launchNewSelfTape or
 * setupActionBar. Screen ids and back-stack names are kept in step by one ordered tag list.
 * Subclasses supply the layout and must set mFragmentManager before any back-stack lookup runs.
 */
package welletix.com.myselftapeapp.Navigation;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Navigation.Projects.TakesFragment;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;

import com.afollestad.materialcamera.MaterialCamera;
import com.bigkoo.svprogresshud.SVProgressHUD;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Touches on the floating button arrive through this class's own onTouch, because
 * updateFloatingButtonPosition registers the activity as the button's listener.
 */
public abstract class TouchActivity extends AppCompatActivity implements View.OnTouchListener {

    private static final String TAG = TouchActivity.class.getSimpleName();
    /**
     * onTouch casts the button's params to RelativeLayout.LayoutParams, so this container has to
     * keep them as that type, as a RelativeLayout does.
     */
    public ViewGroup mFloatingButtonLayout;

    protected abstract int getLayoutResourceId();
    private AppBarLayout mAppBarLayout;
    private Button mFloatingButton;
    private RelativeLayout mHelpLayout;
    private RelativeLayout mMasterHelpLayout;
    /**
     * Offset from the finger's raw screen position to the button's margins, captured on
     * ACTION_DOWN so that dragging keeps the button at the same spot under the finger.
     */
    private int mXDelta;
    private int mYDelta;
    /**
     * A press released within this many milliseconds of its ACTION_DOWN counts as a tap; longer
     * presses only drag.
     */
    private final int MAX_CLICK_DURATION = 200;
    private long mStartClickTime = 0;

    /**
     * Fragment tags double as back-stack entry names; getTag reads them back and getScreenIdForTag
     * turns them into the screen ids below.
     */
    public static final String FRAGMENT_NEW_SELF_TAPE = "fragment_new_selftape";

    public static final String FRAGMENT_ACTOR_PROFILE = "fragment_actor_profile";

    public static final String FRAGMENT_PROJECT = "fragment_project";

    public static final String FRAGMENT_ENCODE_SELFTAPE = "fragment_encode_selftape";

    public static final String FRAGMENT_HISTORY = "fragment_history";

    public static final String FRAGMENT_FAQ= "fragment_faq";

    public static final String FRAGMENT_BOX_OFFICE= "fragment_box_office";

    public static final String FRAGMENT_NOTIFICATIONS= "fragment_notifications";

    public static final String FRAGMENT_TAKES = "fragment_takes";

    public static final String FRAGMENT_SLATE = "fragment_slate";

    public static final String FRAGMENT_UPLOAD = "fragment_upload";

    public static final String FRAGMENT_ENCODE_CONGRATULATIONS = "fragment_encode_congratulations";

    public static final String FRAGMENT_TAKE_RECORDING = "fragment_take_recording";

    public static final String FRAGMENT_BOX_OFFICE_ACTOR_PROFILE = "fragment_box_office_actor_profile";

    public static final String FRAGMENT_BOX_OFFICE_SLATE = "fragment_box_office_slate";

    public static final String FRAGMENT_BOX_OFFICE_CONGRATULATION = "fragment_box_office_congratulation";

    public static final String PREFS_NAME = "selftape";

    /**
     * Each screen id equals the position of its tag in the list built by getScreenIdForTag and
     * getTagForScreenId, so changing either side means changing both.
     */
    public static final int NEW_SELF_TAPE = 0;
    public static final int MY_PROFILE = 1;
    public static final int MY_PROJECTS = 2;
    public static final int ENCODED_SELFTAPES = 3;
    public static final int SEND_SELFTAPE_HISTORY = 4;
    public static final int TOUR = 5;
    public static final int FAQ = 6;
    public static final int BUY_TICKETS = 7;
    public static final int NOTIFICATION_SETTINGS = 8;
    public static final int TAKES = 9;
    public static final int SLATE = 10;
    public static final int UPLOAD = 11;
    public static final int ENCODE_CONGRATULATION = 12;
    public static final int RECORDING_INFO = 13;
    public static final int BUY_TICKETS_FROM_ACTOR_PROFILE = 14;
    public static final int BUY_TICKETS_FROM_SLATE = 15;

    /**
     * Request codes for the three permission prompts; onRequestPermissionsResult uses them to
     * decide which prompt comes next.
     */
    private static final int REQUEST_WRITE_EXTERNAL_PERMISSION = 100;
    private static final int REQUEST_CAMERA_RECORD_PERMISSION = 101;
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 102;

    private static final int VIDEO_RESULT_CODE = 103;

    public int mScreenId = MY_PROJECTS;

    /**
     * Not assigned in this class; subclasses must set it before launchScreen, getTag,
     * getTagAfterOnBackPress or getBackStackCount run.
     */
    public FragmentManager mFragmentManager;

    public final int GUIDED_TOUR_REQUEST_CODE = 101;

    public final int RC_REQUEST = 10001;

    /**
     * Set while a camera session is open and cleared when its capture result returns, so repeated
     * taps cannot start a second camera.
     */
    protected boolean isCameraLaunched = false;

    /**
     * Hooks the subclass implements: launchScreen calls setupActionBar, launchNewSelfTape and
     * launchTakes, and onTouch calls launchTakeRecordingInfo.
     */
    protected abstract void setupActionBar(int screenId);

    protected abstract void launchNewSelfTape();

    protected abstract void launchTakeRecordingInfo();

    protected abstract void launchTakes();

    public SettingsSingleton mSettingsSingleton;

    /**
     * Button sizes in dp; the helpers pass them through DeviceUtility.getPixelValueFromDp before
     * using them as layout sizes.
     */
    private static final int WIDTH_OF_RECORD_BUTTON = 100;
    private static final int HEIGHT_OF_RECORD_BUTTON = 100;

    private static final int SCALED_WIDTH_OF_RECORD_BUTTON = 150;
    private static final int SCALED_HEIGHT_OF_RECORD_BUTTON = 150;

    /**
     * True while the help panel is closed; helpButtonTapped flips it after starting each slide
     * animation.
     */
    private Boolean isHelpToggle = true;

    private final int SLIDE_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below and must hold appBarLayout,
        // floatingButtonLayout, and master_help_layout with helpLayout inside it, or later calls
        // on these fields fail.
        setContentView(getLayoutResourceId());

        mAppBarLayout = (AppBarLayout)findViewById(R.id.appBarLayout);

        mFloatingButtonLayout = (ViewGroup) findViewById(R.id.floatingButtonLayout);

        mSettingsSingleton = SettingsSingleton.getInstance();

        // Created here so updateFloatingButtonPosition has a button to replace; that method builds
        // the one actually shown.
        mFloatingButton = new Button(this);
        mFloatingButton.setBackgroundResource(R.drawable.ic_record);

        mMasterHelpLayout = (RelativeLayout)findViewById(R.id.master_help_layout);
        mHelpLayout = (RelativeLayout)mMasterHelpLayout.findViewById(R.id.helpLayout);

        updateFloatingButtonPosition();

        // While the panel is open, any touch on the overlay closes it and is consumed; while
        // closed the listener returns false and lets the touch go on.
        mMasterHelpLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isHelpToggle){
                    helpButtonTapped();
                    return true;
                }else{
                    return false;
                }


            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "<video> onActivityResult: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch on the request code that produced this result.
        switch (requestCode) {
            case MediaPlayerUtility.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE:
                // Cleared first, on every outcome, so the next tap can open the camera again.
                isCameraLaunched = false;
                if (resultCode == RESULT_OK) {
                    // The progress task is built before the URI check; its HUD appears only once
                    // execute runs.
                    CreateTakeAsyncTask createTakeAsyncTask = new CreateTakeAsyncTask(this, getString(R.string.takes_fragment_progress_status_saving_take_text));
                    Log.d("TAG", "<video> video result: " + data.getStringExtra("com.jmolsmobile.extraoutputfilename"));
                    if (data.getData() != null) {
                        File videoFile = new File(data.getData().getPath());
                        // The capture is renamed to video.mp4 in the video directory and then
                        // looked up again by that name, so the thumbnail step always works on the
                        // file at that fixed path.
                        FileUtility.renameFile(getApplicationContext(), "video", videoFile.getName(), "video.mp4");
                        videoFile = FileUtility.getFile(getApplicationContext(), "video", "video.mp4");
                        createTakeAsyncTask.execute(videoFile);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // On cancel there is no new take, so only the action bar is rebuilt for
                    // whichever fragment tops the back stack.
                    launchScreen(false);
                }
                break;
            case MediaPlayerUtility.CAMERA_OVERLAY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // An accepted overlay moves straight on to the camera; setupCameraIntent does
                    // nothing if a session is already open.
                    setupCameraIntent();
                } else if (resultCode == RESULT_CANCELED) {
                    launchScreen(false);
                }
                break;
            default:

                break;
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm: 1536 bytes gives about 1.06, so digitGroups is
     * 1 and the result is 1.5 KB. Zero or negative sizes return early as bytes, which also keeps
     * log10 away from non-positive input.
     */
    private String readableFileSize(long size) {
        if (size <= 0) return size + " B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private String fileSize(File file) {
        return readableFileSize(file.length());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Each grant asks for the next permission: storage, then camera, then audio, and the audio
        // grant launches the camera. A denial, or an empty result array from a cancelled prompt,
        // shows a toast and ends the chain, so the user must tap again to restart it.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RECORD_PERMISSION);
                } else {
                    Toast.makeText(this, R.string.android_save_takes_permission_text, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case REQUEST_CAMERA_RECORD_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    Toast.makeText(this, R.string.android_record_video_permission_text, Toast.LENGTH_LONG).show();
                }
                return;
            }

            case REQUEST_RECORD_AUDIO_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAppropriateIntent();
                } else {
                    Toast.makeText(this, R.string.android_record_audio_permission_text, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Raw coordinates are screen-relative, so the stored offsets stay valid while the button
        // itself moves under the finger.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        // The cast holds because scaleDownFloatingButton always gives the button
        // RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        RelativeLayout.LayoutParams appBarLayoutParams = (RelativeLayout.LayoutParams)mAppBarLayout.getLayoutParams();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Example: a press at raw X 500 on a button with left margin 300 stores 200;
                // moving to X 620 then sets the margin to 420.
                mXDelta = X - layoutParams.leftMargin;
                mYDelta = Y - layoutParams.topMargin;
                mStartClickTime = Calendar.getInstance().getTimeInMillis();
                Log.d("Debug", "Button Press");
                break;
            case MotionEvent.ACTION_UP:
                long clickDuration = Calendar.getInstance().getTimeInMillis() - mStartClickTime;
                // Only the time between down and up decides a tap, so a quick press that also
                // moved the button still counts as one.
                if(clickDuration < MAX_CLICK_DURATION) {
                    // When loadDontShowAgainState returns true the camera path starts at once;
                    // otherwise the subclass shows its recording-info screen first.
                    if(mSettingsSingleton.loadDontShowAgainState(getApplicationContext())){
                        showResolutionWarning();
                    }else{
                        launchTakeRecordingInfo();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                layoutParams.leftMargin = X - mXDelta;
                layoutParams.topMargin = Y - mYDelta;
                view.setLayoutParams(layoutParams);
                break;
        }
        // Returning true for every action keeps the MOVE and UP events coming to this listener
        // after the DOWN.
        mFloatingButtonLayout.invalidate();
        return true;
    }

    /**
     * Builds fresh params centred horizontally near the bottom edge; the left margin subtracts
     * half the height, which with equal sizes, as here, is half the width. Example: if the
     * converted size is 300 px on a 1080 by 1920 device, the left margin is 540 - 150 = 390 and
     * the top margin is 1920 - 300 - 50 = 1570.
     */
    private ViewGroup.LayoutParams scaleDownFloatingButton(int width, int height){
        int realWidth = DeviceUtility.getPixelValueFromDp(getApplicationContext(),width);
        int realHeight = DeviceUtility.getPixelValueFromDp(getApplicationContext(),height);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(realWidth,realHeight);

        int deviceHeight = DeviceUtility.getDeviceHeight(getApplicationContext());
        int deviceWidth = DeviceUtility.getDeviceWidth(getApplicationContext());

        int leftMargin = (deviceWidth / 2) - (realHeight / 2);
        int topMargin = deviceHeight - realWidth - (50);
        Log.d("Debug",String.format(String.format("Left Margin: %d",leftMargin)));
        Log.d("Debug",String.format(String.format("Top Margin: %d",topMargin)));

        lp.leftMargin = leftMargin;

        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Repositions the given params in place for the 150 dp size, flush with the bottom edge with
     * no 50 px gap, changing only the margins and not the width and height. Example: 450 px on a
     * 1080 by 1920 device gives margins 315 and 1470.
     */
    private ViewGroup.LayoutParams scaleUpFloatingButton(RelativeLayout.LayoutParams layoutParams){
        int realWidth = DeviceUtility.getPixelValueFromDp(getApplicationContext(),SCALED_WIDTH_OF_RECORD_BUTTON);
        int realHeight = DeviceUtility.getPixelValueFromDp(getApplicationContext(),SCALED_HEIGHT_OF_RECORD_BUTTON);

        int deviceHeight = DeviceUtility.getDeviceHeight(getApplicationContext());
        int deviceWidth = DeviceUtility.getDeviceWidth(getApplicationContext());

        int leftMargin = (deviceWidth / 2) - (realHeight / 2);
        int topMargin = deviceHeight - realWidth;
        Log.d("Debug",String.format(String.format("Left Margin: %d",leftMargin)));
        Log.d("Debug",String.format(String.format("Top Margin: %d",topMargin)));

        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;

        return layoutParams;
    }

    public void setupCameraIntent() {
        // The flag is set before the camera starts, so a second call before onActivityResult
        // clears it is ignored.
        if (!isCameraLaunched) {
            isCameraLaunched = true;
            // Captures go into the app's video directory, the same one onActivityResult renames
            // inside.
            File saveDir = FileUtility.getFile(getApplicationContext(), "video", null);
            // The camera reports back through onActivityResult with
            // CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE, which clears isCameraLaunched and starts the
            // thumbnail task.
            new MaterialCamera(this)
                    .allowRetry(false)
                    .autoSubmit(true)
                    .saveDir(saveDir)
                    .primaryColorAttr(R.attr.colorPrimary)
                    .showPortraitWarning(false)
                    .defaultToFrontFacing(false)
                    .retryExits(false)
                    .restartTimerOnRetry(false)
                    .continueTimerInPlayback(false)
                    .videoEncodingBitRate(2400000)
                    .audioEncodingBitRate(50000)
                    .videoPreferredHeight(720)
                    .videoPreferredAspect(16f / 9f)
                    .iconRecord(R.drawable.mcam_action_capture)
                    .iconStop(R.drawable.mcam_action_stop)
                    .iconFrontCamera(R.drawable.mcam_camera_front)
                    .iconRearCamera(R.drawable.mcam_camera_rear)
                    .iconPlay(R.drawable.evp_action_play)
                    .iconPause(R.drawable.evp_action_pause)
                    .iconRestart(R.drawable.evp_action_restart)
                    .labelRetry(R.string.mcam_retry)
                    .labelConfirm(R.string.mcam_use_video)
                    .audioDisabled(false)
                    .forceCamera1()
                    .start(MediaPlayerUtility.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
    }

    public void showResolutionWarning() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Whatever the stored flag holds, both branches go on to the permission check.
        Boolean skipResolutionWarning = sharedPreferences.getBoolean("skip_resolution_warning", false);

        if (!skipResolutionWarning) {
            checkForCameraPermissions();
        } else {
            checkForCameraPermissions();
        }
    }

    /**
     * Checks storage, camera and audio in that order and prompts only for the first missing one;
     * onRequestPermissionsResult continues the chain from there, and with all three already
     * granted the camera opens directly.
     */
    public void checkForCameraPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_PERMISSION);
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_RECORD_PERMISSION);
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
                } else {
                    launchAppropriateIntent();
                }
            }
        }
    }

    public void updateFloatingButtonPosition() {
        // mFloatingButton is non-null here after onCreate, so each call drops the old button and
        // adds a new one at the default spot, discarding any position the user dragged it to.
        if (mFloatingButton != null) {
            mFloatingButtonLayout.removeView(mFloatingButton);
            mFloatingButton = new Button(this);
            mFloatingButton.setBackgroundResource(R.drawable.ic_record);
        }
        mFloatingButton.setLayoutParams(scaleDownFloatingButton(WIDTH_OF_RECORD_BUTTON,HEIGHT_OF_RECORD_BUTTON));
        // Registering the activity itself routes the button's drags and taps into onTouch.
        mFloatingButton.setOnTouchListener(TouchActivity.this);
        mFloatingButtonLayout.addView(mFloatingButton);
    }

    /**
     * Opens or closes the help panel depending on isHelpToggle. Opening shows the overlay and
     * slides the panel from a translation equal to the screen width, off the right edge, to minus
     * the slider width; closing runs the same slide backwards and hides the overlay when it ends.
     */
    public void helpButtonTapped(){
        int width = DeviceUtility.getDeviceWidth(getApplicationContext());

        // The screen width is already in pixels, as translationX is.
        int realWidth = width;

        // getDimension returns pixels, matching the screen width used above.
        int sliderWidth = (int) getResources().getDimension(R.dimen.help_slider_width);

        ActionBar actionBar = getSupportActionBar();

        if(isHelpToggle){

            mMasterHelpLayout.setVisibility(View.VISIBLE);
            ObjectAnimator mover = ObjectAnimator.ofFloat(mHelpLayout, "translationX", realWidth, -sliderWidth);

            mover.setDuration(SLIDE_DELAY).start();//animation duration in ms

            mover.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }else{
            ObjectAnimator animator = ObjectAnimator.ofFloat(mHelpLayout, "translationX", -sliderWidth,realWidth);
            animator.setDuration(SLIDE_DELAY).start();

            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The overlay is hidden once the panel has slid out, unless it was opened
                    // again meanwhile.
                    if (isHelpToggle) {
                        mMasterHelpLayout.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

        }

        // The flag flips right after the animation starts, so the end listener sees the new state;
        // the home button is enabled only while the panel is closed.
        isHelpToggle = !isHelpToggle;
        actionBar.setHomeButtonEnabled(isHelpToggle);

    }

    /**
     * With true, used after a take is saved, it goes to the takes screen if a TakesFragment is
     * current and otherwise to a new self-tape. With false it only rebuilds the action bar for the
     * top back-stack entry; an empty stack gives NO TAG, which maps to screen id -1.
     */
    private void launchScreen(boolean checkCurrentFragment){
        if(checkCurrentFragment){
            Fragment currentFragment = FragmentUtility.getCurrentFragment(mFragmentManager);
            if(currentFragment != null && currentFragment instanceof TakesFragment){
                launchTakes();
            }else{
                launchNewSelfTape();
            }
        }else{
            String currentFragmentTag = getTag(getBackStackCount());
            int currentFragmentID = getScreenIdForTag(currentFragmentTag);
            setupActionBar(currentFragmentID);
        }
    }

    /**
     * Single entry point once every permission is granted, reached both from
     * checkForCameraPermissions and from the last permission result.
     */
    public void launchAppropriateIntent(){
        setupCameraIntent();
    }

    /**
     * Shows a progress HUD on the main thread, writes the take's thumbnail as image.png off the
     * main thread, then dismisses the HUD and navigates. Only the first file argument is used, and
     * as an inner class it calls back into this activity for the context and launchScreen.
     */
    private class CreateTakeAsyncTask extends AsyncTask<File, Void, Void> {
        SVProgressHUD svProgressHUD;
        String mStatusMessage;

        public CreateTakeAsyncTask(Context context, String statusMessage) {
            svProgressHUD = new SVProgressHUD(context);
            mStatusMessage = statusMessage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            svProgressHUD.showWithStatus(mStatusMessage);
        }

        @Override
        protected Void doInBackground(File... params) {
            File videoFile = params[0];
            MediaPlayerUtility.saveVideoThumbnail(getApplicationContext(), videoFile, "image.png");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            svProgressHUD.dismiss();
            // Runs on the main thread after the thumbnail call has returned, so the fragment
            // change happens there.
            launchScreen(true);
        }
    }

    /**
     * Returns the tag's index in the list, which is its screen id; an unknown tag, NO TAG, or
     * FRAGMENT_BOX_OFFICE_CONGRATULATION, which has no slot, gives -1. The ACTIVITY_TOUR string
     * fills slot 5 so that TOUR lines up.
     */
    public int getScreenIdForTag(String tag) {
        String[] fragmentTagsAsArray = {
                FRAGMENT_NEW_SELF_TAPE,
                FRAGMENT_ACTOR_PROFILE,
                FRAGMENT_PROJECT,
                FRAGMENT_ENCODE_SELFTAPE,
                FRAGMENT_HISTORY,
                "ACTIVITY_TOUR",
                FRAGMENT_FAQ,
                FRAGMENT_BOX_OFFICE,
                FRAGMENT_NOTIFICATIONS,
                FRAGMENT_TAKES,
                FRAGMENT_SLATE,
                FRAGMENT_UPLOAD,
                FRAGMENT_ENCODE_CONGRATULATIONS,
                FRAGMENT_TAKE_RECORDING,
                FRAGMENT_BOX_OFFICE_ACTOR_PROFILE,
                FRAGMENT_BOX_OFFICE_SLATE

        };
        ArrayList<String> tagsList = new ArrayList<>(Arrays.asList(fragmentTagsAsArray));
        Log.d(TAG, "Fragment Tag: " + tag);
        return tagsList.indexOf(tag);
    }

    /**
     * Inverse of getScreenIdForTag over the same list; ids outside 0 to 15, including -1, throw
     * IndexOutOfBoundsException from get.
     */
    public String getTagForScreenId(int screenId) {
        String[] fragmentTagsAsArray = {
                FRAGMENT_NEW_SELF_TAPE,
                FRAGMENT_ACTOR_PROFILE,
                FRAGMENT_PROJECT,
                FRAGMENT_ENCODE_SELFTAPE,
                FRAGMENT_HISTORY,
                "ACTIVITY_TOUR",
                FRAGMENT_FAQ,
                FRAGMENT_BOX_OFFICE,
                FRAGMENT_NOTIFICATIONS,
                FRAGMENT_TAKES,
                FRAGMENT_SLATE,
                FRAGMENT_UPLOAD,
                FRAGMENT_ENCODE_CONGRATULATIONS,
                FRAGMENT_TAKE_RECORDING,
                FRAGMENT_BOX_OFFICE_ACTOR_PROFILE,
                FRAGMENT_BOX_OFFICE_SLATE

        };
        ArrayList<String> tagsList = new ArrayList<>(Arrays.asList(fragmentTagsAsArray));
        return tagsList.get(screenId);
    }


    /**
     * Reads the name of the top back-stack entry, which is the tag only when transactions were
     * added with the tag as their back-stack name. Example: with 3 entries it reads index 2; with
     * none it returns NO TAG.
     */
    public String getTag(int backstackEntryCount) {

        String tag;
        if(backstackEntryCount > 0){
            FragmentManager.BackStackEntry backEntry = mFragmentManager.getBackStackEntryAt(backstackEntryCount - 1);
            tag = backEntry.getName();
            Log.d(TAG, "Fragment Tag: " + tag);
        }else{
            tag = "NO TAG";
        }

        return tag;
    }

    /**
     * Gives the entry that will be on top after a back press: with 3 entries it reads index 1.
     * With only one entry it returns that entry's own name, and with none NO TAG.
     */
    public String getTagAfterOnBackPress(int backstackEntryCount) {
        String tag;

        if(backstackEntryCount > 1){
            FragmentManager.BackStackEntry backEntry = mFragmentManager.getBackStackEntryAt(backstackEntryCount - 2);
            tag = backEntry.getName();
        }else if(backstackEntryCount > 0 ){
            FragmentManager.BackStackEntry backEntry = mFragmentManager.getBackStackEntryAt(backstackEntryCount - 1);
            tag = backEntry.getName();
        }else{
            tag = "NO TAG";
        }
        Log.d(TAG, "Fragment Tag: " + tag);
        return tag;
    }

    /**
     * Needs mFragmentManager to be set; the log label reuses the tag wording but prints the count.
     */
    public int getBackStackCount() {
        int count = mFragmentManager.getBackStackEntryCount();
        Log.d(TAG, "Fragment Tag: " + count);
        return count;

    }
}
