/*
 * Plays a take's video and lets the user mark a slice with two timeline handles, then trims that
 * slice with FFmpeg into a new take or over the existing one. onCreate reads the Project and Take
 * from the intent, wires the views, and starts loading the FFmpeg binary. The timeline and
 * seek-bar delegates keep the slice bounds and the playhead in milliseconds and clamp the playhead
 * between the handles. During playback a background thread posts UI updates every 100 ms and
 * pauses at the right bound. Before the trim command runs, a flag records which path was chosen;
 * on success, creatNewTake or overWriteTake saves the project list through SettingsSingleton and
 * finishes with the take list as the result.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.VideoSeekBarView;
import welletix.com.myselftapeapp.Custom.VideoTimelineView;
import welletix.com.myselftapeapp.Models.ListDialogItem;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Mp4Tasks.FFmpegExtension;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;
import welletix.com.myselftapeapp.Utility.TimeUtilility;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class EditVideoActivity extends AppCompatActivity {

    private static final String TAG = EditVideoActivity.class.getSimpleName();
    TextView mTextViewLeft;
    TextView mTextViewRight;
    VideoView mVideoView;
    Button mVideoControlBtn;
    Button mTrimBtn;
    Button mCancelBtn;

    private Handler mHandler;
    /**
     * The polling thread from the latest startTimeThread call; interruptThread signals only this
     * one.
     */
    private Thread mThread;
    /**
     * Set only in the VideoView's onPrepared callback and nulled in onDestroy. The polling tick
     * checks it for null.
     */
    private MediaPlayer mMediaPlayer;
    private VideoSeekBarView mVideoSeekBarView;
    private VideoTimelineView mVideoTimelineView;
    private TextView mPlayDuration;

    private FFmpeg mFFmpeg;

    /**
     * Playhead position in milliseconds, shared by the delegates, the play button and the polling
     * thread.
     */
    private int mVideoSeekBarValue = 0;
    /**
     * Slice bounds in milliseconds, each a timeline fraction times the duration. For example, left
     * 0.25 on a 12000 ms video gives 3000.
     */
    private int mMinVideoSliceSeekBarValue = 0;
    private int mMaxVideoSliceSeekBarValue = 0;
    /**
     * Bounds from the previous updateSeekBarChange call, so an unchanged bound causes no seek and
     * no label update.
     */
    private int mLastMinVideoSliceSeekBarValue = 0;
    private int mLastMaxVideoSliceSeekBarValue = 0;

    /**
     * Set just before a trim command runs and read in its onSuccess to choose overWriteTake or
     * creatNewTake.
     */
    private Boolean isOverWrite = false;
    private Boolean isCreateNew = false;

    private float lastProgress = 0;

    private Project mProject;
    private Take mTake;
    private String mPresentPlayTime;
    private String mTakeVideoFileName;
    private String mTakeImageFileName;
    /**
     * Output file of the create-new command, which creatNewTake reads after FFmpeg succeeds.
     */
    private File mNewVideoFilePath;

    /**
     * Created in the command's onStart and dismissed and nulled in onFinish, so it exists only
     * while a command runs.
     */
    private ProgressDialog mProgressDialog;

    private final Object mSync = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        DeviceUtility.setStatusBarSetup(this);

        mTextViewLeft = findViewById(R.id.left_pointer);
        mTextViewRight = findViewById(R.id.right_pointer);
        mVideoView = findViewById(R.id.video);
        mVideoControlBtn = findViewById(R.id.video_control_btn);
        mTrimBtn = findViewById(R.id.trimButton);
        mCancelBtn = findViewById(R.id.cancelBtn);
        mPlayDuration = findViewById(R.id.play_duration);

        mVideoTimelineView = findViewById(R.id.video_timeline_view);
        mVideoSeekBarView = findViewById(R.id.video_seekbar);

        // Both extras must be present, because initVideoView reads mTake right away.
        mProject = (Project)getIntent().getSerializableExtra("Project");
        mTake = (Take)getIntent().getSerializableExtra("Take");
        mHandler = new Handler();

        // Setting the video URI inside initVideoView starts preparation. onPrepared later supplies
        // mMediaPlayer, which the delegates use for the duration.
        initVideoView();

        loadFFMpegBinary();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The screen stays on only while the activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mVideoTimelineView.clearFrames();
    }

    @Override
    public void onPause(){
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    public void onDestroy(){
        // The polling thread stops with the screen, also when the system destroys it during
        // playback (a rotation), so it posts no more ticks to the released player.
        interruptThread();
        if (mVideoTimelineView != null) {
            mVideoTimelineView.destroy();
        }
        // Stop and release run under one catch, so a player in a bad state is logged and destroy
        // still finishes.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Stops polling before closing. No result is set, so the caller receives RESULT_CANCELED.
        interruptThread();
        finish();
    }

    private void initVideoView() {
        mVideoTimelineView.setVideoPath(mTake.getmVideoFilePath().toString());
        VideoTimelineView videoTimelineView = mVideoTimelineView;
        videoTimelineView.setDelegate(new VideoTimelineView.VideoTimelineViewDelegate() {
            // Converts the left handle fraction to the slice start and then pulls the seek bar
            // inside the handles. For example, 0.25 × 12000 ms gives a min of 3000.
            public void onLeftProgressChanged(final float progress) {
                Log.d("TAG", "<video> onLeftProgressChanged:" + progress);
                updateSeekBarChange((int) (EditVideoActivity.this.mVideoTimelineView.getLeftProgress() * ((float) mMediaPlayer.getDuration())), null, null);
                if (EditVideoActivity.this.mVideoSeekBarView.getProgress() < EditVideoActivity.this.mVideoTimelineView.getLeftProgress()) {
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(EditVideoActivity.this.mVideoTimelineView.getLeftProgress());
                } else if (EditVideoActivity.this.mVideoSeekBarView.getProgress() > EditVideoActivity.this.mVideoTimelineView.getRightProgress()) {
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(EditVideoActivity.this.mVideoTimelineView.getRightProgress());
                }
            }

            // Same as the left handle but for the slice end, such as 0.75 × 12000 ms = 9000, with
            // the same clamp of the seek bar.
            public void onRightProgressChanged(final float progress) {
                Log.d("TAG", "<video> onRightProgressChanged:" + progress);
                updateSeekBarChange(null, (int) (((float) mMediaPlayer.getDuration()) * EditVideoActivity.this.mVideoTimelineView.getRightProgress()), null);
                if (EditVideoActivity.this.mVideoSeekBarView.getProgress() < EditVideoActivity.this.mVideoTimelineView.getLeftProgress()) {
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(EditVideoActivity.this.mVideoTimelineView.getLeftProgress());
                } else if (EditVideoActivity.this.mVideoSeekBarView.getProgress() > EditVideoActivity.this.mVideoTimelineView.getRightProgress()) {
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(EditVideoActivity.this.mVideoTimelineView.getRightProgress());
                }
            }

            // When the left handle is released, its fraction becomes the seek bar's start
            // boundary, and a playing video is paused and its polling stopped.
            @Override
            public void onLeftProgressSettled(float progress) {
                Log.d("TAG", "<video> onLeftProgressSettled:" + progress);
                EditVideoActivity.this.mVideoSeekBarView.setStartBoundary(progress);

                if (EditVideoActivity.this.mVideoView == null) {
                    return;
                }

                try {
                    if (EditVideoActivity.this.mVideoView.isPlaying()) {
                        interruptThread();
                        updatePlaySequence();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            // Mirrors onLeftProgressSettled for the end boundary.
            @Override
            public void onRightProgressSettled(float progress) {
                Log.d("TAG", "<video> onLeftProgressSettled:" + progress);
                EditVideoActivity.this.mVideoSeekBarView.setEndBoundary(progress);

                if (EditVideoActivity.this.mVideoView == null) {
                    return;
                }

                try {
                    if (EditVideoActivity.this.mVideoView.isPlaying()) {
                        interruptThread();
                        updatePlaySequence();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        });

        mVideoSeekBarView.delegate = new VideoSeekBarView.SeekBarDelegate() {
            @Override
            public void onSeekBarDrag(float progress) {
                Log.d("TAG", "<video> onSeekBarDrag:" + progress);

                if (EditVideoActivity.this.mVideoView == null) {
                    return;
                }

                if (EditVideoActivity.this.mVideoView.isPlaying()) {
                    interruptThread();
                }

                updatePlaySequence();


            }

            @Override
            public void onSeekBarMove(float progress) {
                Log.d("TAG", "<video> onSeekBarMove:" + progress);
                if (progress < EditVideoActivity.this.mVideoTimelineView.getLeftProgress()) {
                    progress = EditVideoActivity.this.mVideoTimelineView.getLeftProgress();
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(progress);
                    Log.d("TAG", "<video> onSeekBarMove left:" + progress);
                } else if (progress > EditVideoActivity.this.mVideoTimelineView.getRightProgress()) {
                    progress = EditVideoActivity.this.mVideoTimelineView.getRightProgress();
                    EditVideoActivity.this.mVideoSeekBarView.setProgress(progress);
                    Log.d("TAG", "<video> onSeekBarMove right:" + progress);
                }
                updatePlayUiWhenPlaying();
                updateSeekBarChange(null, null, (int) (((float) mMediaPlayer.getDuration()) * progress));

            }
        };


        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Keeps the prepared player for later duration and position reads, and sets a frame
            // from the file as the view's background so a still shows before playback.
            // updateSeekBarChange and the play button clear that background.
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer = mp;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                retriever.setDataSource(EditVideoActivity.this.mTake.getmVideoFilePath().toString());

                try {
                    Bitmap frame = retriever.getFrameAtTime(mp.getCurrentPosition());
                    EditVideoActivity.this.mVideoView.setBackground(new BitmapDrawable(getResources(), frame));
                } catch (OutOfMemoryError ex) {
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
                // The initial slice end comes from the right handle, for example 1.0 × 8000 ms =
                // 8000. The slice start keeps its initial 0.
                mMaxVideoSliceSeekBarValue = (int) (((float) mMediaPlayer.getDuration()) * EditVideoActivity.this.mVideoTimelineView.getRightProgress());
                mVideoSeekBarValue = EditVideoActivity.this.mMediaPlayer.getCurrentPosition();
                // A position of 0 is raised to 1 ms before seeking.
                if (mVideoSeekBarValue == 0) {
                    mVideoSeekBarValue = 1;
                }
                EditVideoActivity.this.mVideoView.seekTo(EditVideoActivity.this.mVideoSeekBarValue);


                Log.d(TAG, "<video>" + "Current Position3: " + mVideoSeekBarValue);

            }
        });

        mVideoControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performVideoViewClick();
            }
        });

        mTrimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback polling stops before the choice dialog opens.
                interruptThread();

                ListDialogFragment listDialogFragment = new ListDialogFragment();
                // The dialog receives its items, title and title color from
                // populateTakeEditListItems.
                listDialogFragment.setArguments(populateTakeEditListItems());

                listDialogFragment.setmTakeEditListener(new ListDialogFragment.OnListTakeEditDialogListener() {
                    @Override
                    public void createNewClicked(int position) {
                        // Set before the command runs so that its onSuccess takes the creatNewTake
                        // path.
                        isCreateNew = true;

                        // The name takes the form video_<timestamp>_<project name>.mp4, and the
                        // thumbnail name is built the same way with image and .png.
                        mTakeVideoFileName = String.format("%s_%s_%s.mp4",
                                "video", FileUtility.getTimeStamp(),
                                mProject.getProjectName());

                        mTakeImageFileName = String.format("%s_%s_%s.png",
                                "image", FileUtility.getTimeStamp(),
                                mProject.getProjectName());

                        File takeFile = mTake.getmVideoFilePath();

                        mNewVideoFilePath = FileUtility.getFile(getApplicationContext(),
                                "video", mTakeVideoFileName);

                        // The slice bounds are held in milliseconds and passed as seconds with
                        // their fraction, so the cut is the range. For example, min 2500 ms and
                        // max 7900 ms give "-ss 2.5" and "-t 5.4". Placing -ss
                        // before -i makes it an input seek. Arguments are joined with ^ and handed
                        // to commandFromCaretString as one string.
                        execFFmpegBinary("-ss^" + mMinVideoSliceSeekBarValue / 1000.0 +
                                "^-i^" + takeFile.toString() + "^-t^" +
                                (mMaxVideoSliceSeekBarValue - mMinVideoSliceSeekBarValue) / 1000.0
                                + "^-preset^ultrafast^" + mNewVideoFilePath.toString());

                    }

                    @Override
                    public void overwriteClicked(int position) {
                        // The trim goes to temp.mp4 first. overWriteTake then deletes the original
                        // and renames this file to the take's name.
                        isOverWrite = true;

                        File tempVideoFile = FileUtility.getFile(getApplicationContext(),
                                "video", "temp.mp4");
                        // These bounds are divided by the int 1000, so they pass as whole seconds,
                        // and -c copy copies the streams as they are. For example, min 2500 and
                        // max 7900 give -ss 2 and -t 5.
                        execFFmpegBinary("-ss^" + mMinVideoSliceSeekBarValue / 1000 + "^-i^" +
                                mTake.getmVideoFilePath().getAbsolutePath() + "^-t^" +
                                (mMaxVideoSliceSeekBarValue - mMinVideoSliceSeekBarValue) / 1000 +
                                "^-c^copy^" + tempVideoFile.getAbsolutePath());
                    }

                });

                FragmentUtility.createDialogChildFragment(getSupportFragmentManager(), listDialogFragment, "fragment_list_dialog");
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel works like back: polling stops and the activity finishes without a
                // result.
                interruptThread();
                finish();
            }
        });

        // The left label starts at 00:00, and the right label shows the duration string stored
        // with the take.
        mVideoView.setVideoURI(Uri.parse(mTake.getmVideoFilePath().toString()));
        Log.d(TAG, "<video> mTextViewLeft.setText: " + getTimeForTrackFormat(0,true));
        mTextViewLeft.setText(getTimeForTrackFormat(0,true));
        mTextViewRight.setText(mTake.getmTimeDuration());
    }

    /**
     * Formats milliseconds as minutes:seconds and drops the remainder under one second. For
     * example, 125000 gives "02:05" when padded and "2:05" when not. Minutes are not wrapped into
     * hours, so 3725000 gives "62:05".
     */
    public static String getTimeForTrackFormat(int millis, boolean padMinutes) {
        int minutes = millis / 60000;
        int seconds = (millis - minutes * 60 * 1000) / 1000;

        String time = "";
        if (padMinutes && minutes < 10) {
            time = time + "0";
        }
        time = time + minutes + ":";

        if (seconds < 10) {
            time = time + "0";
        }
        return time + seconds;
    }

    /**
     * Toggles playback. When it is playing, polling stops and the video pauses; otherwise playback
     * starts from the playhead and polling begins.
     */
    private void performVideoViewClick(){
        if (mVideoView.isPlaying()) {
            interruptThread();
            updatePlaySequence();
        } else {
            // Called from a click on the main thread, so the block runs at once. The video is
            // therefore started before startTimeThread reads the player position.
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d(TAG, "<video>" + "Current Position2: " + mVideoSeekBarValue);
                    EditVideoActivity.this.mVideoView.setBackground(null);
                    EditVideoActivity.this.mVideoView.seekTo(EditVideoActivity.this.mVideoSeekBarValue);
                    EditVideoActivity.this.mVideoView.start();
                    EditVideoActivity.this.mVideoControlBtn.setText(R.string.action_edit_pause);
                }
            });
            updatePlayUiWhenPlaying();
            startTimeThread();
        }
    }

    /**
     * Runs after FFmpeg writes mNewVideoFilePath. The project list is loaded fresh, so the save
     * keeps the other stored projects.
     */
    private void creatNewTake(){
        SettingsSingleton settingsSingleton = SettingsSingleton.getInstance();
        ArrayList<Project> projects = settingsSingleton.loadProjects(getApplicationContext());

        // The thumbnail is made from the new trimmed file under the new image name.
        File takeImageFile = MediaPlayerUtility.saveVideoThumbnail(getApplicationContext(),
                mNewVideoFilePath, mTakeImageFileName);

        // The same mTake object is repointed to the new file and appended, so the new take enters
        // the list as this Take instance.
        mTake.setmVideoFileName(mTakeVideoFileName);
        mTake.setmImageFileName(mTakeImageFileName);
        mTake.setmImageFilePath(takeImageFile);
        mTake.setmVideoFilePath(mNewVideoFilePath);

        mTake.setmTimeDuration(MediaPlayerUtility.
                getVideoTimeDuration(getApplicationContext(),mTake.getmVideoFilePath().toString()));

        mTake.setIsImageLayoutTapped(true);
        mProject.getmTakes().add(mTake);

        // The stored project is found with indexOf. If nothing matches, the index is -1 and
        // ArrayList.set throws.
        projects.set(projects.indexOf(mProject),mProject);

        settingsSingleton.saveProjects(getApplicationContext(),projects);
        // Returns the project's whole take list to the caller and closes the screen.
        setFinishResultIntent(mProject.getmTakes());
    }

    /**
     * Runs after FFmpeg has written temp.mp4. The take keeps its file and image names but gets new
     * content, a new thumbnail and a new duration.
     */
    public void overWriteTake() {
        SettingsSingleton settingsSingleton = SettingsSingleton.getInstance();
        ArrayList<Project> projects = settingsSingleton.loadProjects(getApplicationContext());

        // Delete existing video file before overwriting
        FileUtility.deleteFileAtPath(getApplicationContext(), mTake.getmVideoFilePath());
        // Rename the trimmed temp video to the take's file name
        FileUtility.renameFile(getApplicationContext(), "video",
                "temp.mp4", mTake.getmVideoFileName());

        // The thumbnail is re-saved under the take's existing image name.
        MediaPlayerUtility.saveVideoThumbnail(getApplicationContext(),
                mTake.getmVideoFilePath(), mTake.getmImageFileName());

        mTake.setmTimeDuration(MediaPlayerUtility.
                getVideoTimeDuration(getApplicationContext(),mTake.getmVideoFilePath().toString()));

        // The updated take replaces the stored one at its index in the project's list.
        mProject.getmTakes().set(mProject.getmTakes().indexOf(mTake), mTake);

        projects.set(projects.indexOf(mProject),mProject);

        settingsSingleton.saveProjects(getApplicationContext(),projects);
        setFinishResultIntent(mProject.getmTakes());
    }

    /**
     * Builds the dialog arguments: the list under "ListItems", a two-paragraph title separated by
     * a blank line under "Title", and the color under "TitleColor".
     */
    private Bundle populateTakeEditListItems() {
        Bundle bundle = new Bundle();

        // The array holds one entry, the create-new choice.
        String [] listItemsText = { getApplicationContext().getString(R.string.take_edit_result_choice_create_new)};
        ArrayList<ListDialogItem> items = new ArrayList<>();
        for (int i = 0; i < listItemsText.length; i++) {
            ListDialogItem item = new ListDialogItem();
            item.setmListText(listItemsText[i]);
            // Each item carries the take's index in the project, so the dialog can report which
            // take it concerns.
            item.setmTakePosition(mProject.getmTakes().indexOf(mTake));

            // Second entry is shown in red text
            if(i == 1){
                item.setmTextColor(Color.RED);
            }
            items.add(item);
        }

        bundle.putSerializable("ListItems", items);
        bundle.putString("Title", String.format("%s\n\n%s",
                getApplicationContext().getString(R.string.take_edit_result_choice_message_para_1),
                getApplicationContext().getString(R.string.take_edit_result_choice_message_para_2)));
        bundle.putInt("TitleColor", Color.BLACK);

        return bundle;
    }

    /**
     * Creates the FFmpeg instance once and asks it to load its binary asynchronously. Both
     * outcomes are only logged, so the trim button stays usable either way.
     */
    private void loadFFMpegBinary() {

        try {
            if (mFFmpeg == null) {
                Log.d(TAG, "mFFmpeg : is null, creating");
                mFFmpeg = FFmpeg.getInstance(this);
            }
            mFFmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Log.d(TAG, "Failure");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "mFFmpeg : correct Loaded");

                }
            });
        } catch (FFmpegNotSupportedException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.d(TAG, "Failure");

        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            Log.d(TAG, "Exception no control : " + e);
        }

    }

    /**
     * Any command still running is killed first. The caret-joined string is then split into an
     * argument array, and the command is run with callbacks that drive the progress dialog and the
     * save step.
     */
    private void execFFmpegBinary(final String command) {

        if (mFFmpeg.isFFmpegCommandRunning()) {
            Log.d(TAG, "ffmpeg Kill Running Processes");
            mFFmpeg.killRunningProcesses();
        }

        try {
            final String[] commandArray = FFmpegExtension.commandFromCaretString(command);

            Log.d(TAG,"Executing ffmpeg command: " + Arrays.toString(commandArray));

            mFFmpeg.execute(commandArray, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d(TAG, "FAILED with output : " + s);
                }

                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "SUCCESS with output : " + s);

                    // Each flag is cleared before its save runs, so a later successful command
                    // does not repeat that save.
                    if (EditVideoActivity.this.isOverWrite) {
                        EditVideoActivity.this.isOverWrite = false;
                        EditVideoActivity.this.overWriteTake();
                    }
                    if (EditVideoActivity.this.isCreateNew) {
                        EditVideoActivity.this.isCreateNew = false;
                        EditVideoActivity.this.creatNewTake();
                    }
                }

                @Override
                public void onProgress(String message) {
                    Log.d(TAG, message);

                    // FFmpeg's status lines carry the processed time. The text between "time=" and
                    // " bitrate" is converted to seconds for the progress bar; for example,
                    // "time=00:00:03.20 bitrate=…" yields "00:00:03.20".
                    if (message.contains("time=")) {

                        String time = message.substring(message.indexOf("time=") + 5, message.indexOf(" bitrate"));

                        Log.d(TAG, "Current Time: "+time);
                        try {
                            int remtime = (int)TimeUtilility.timeStringToSeconds(time);
                            mProgressDialog.setProgress(remtime);
                        }catch(Exception e){
                            Crashlytics.logException(e);
                        }
                    }
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "Started command : mFFmpeg " + commandArray);
                    mProgressDialog = new ProgressDialog(EditVideoActivity.this);
                    mProgressDialog.setTitle(null);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setIndeterminate(false);
                    mProgressDialog.setMessage("Processing...");
                    // Both bounds are divided as ints before the cast. For example, 7900 and 2500
                    // give 7 − 2 = 5.
                    double max = (double) (EditVideoActivity.this.mMaxVideoSliceSeekBarValue / 1000);
                    double min = (double) (EditVideoActivity.this.mMinVideoSliceSeekBarValue / 1000);
                    mProgressDialog.setMax((int) (max - min));
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.show();

                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back during processing stops the FFmpeg process.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (mFFmpeg.isFFmpegCommandRunning()) {
                                    Log.d(TAG, "ffmpeg Attempting to Kill Running Processes from back button press");
                                    mFFmpeg.killRunningProcesses();
                                }
                            }
                            return false; // pass on to be processed as normal
                        }
                    });
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "Finished command : ffmpeg " + commandArray);

                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * The take list travels under the "RESULT" extra with RESULT_OK, and the activity then
     * finishes.
     */
    private void setFinishResultIntent(ArrayList<Take> takes) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("RESULT", takes);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Each non-null argument updates its own value: max first, then min, then the playhead, and
     * the video seeks after each, so the last seek wins. For example, moving min to 3000 while the
     * playhead is at 1000 also moves the playhead to 3000.
     */
    private void updateSeekBarChange(Integer minValue, Integer maxValue, Integer seekBarValue) {

        Log.d(TAG, "<video>" + "updateSeekBarChange1 minValue: " + minValue);
        Log.d(TAG, "<video>" + "updateSeekBarChange1 maxValue: " + maxValue);
        Log.d(TAG, "<video>" + "updateSeekBarChange1 seekBarValue: " + seekBarValue);

        // Clears the still frame from onPrepared so the seeked video frame shows.
        mVideoView.setBackground(null);

        if (maxValue != null) {
            mMaxVideoSliceSeekBarValue = maxValue;
            // The seek and label change happen only when the bound differs from the previous call.
            if (mLastMaxVideoSliceSeekBarValue != mMaxVideoSliceSeekBarValue) {
                mVideoView.seekTo(mMaxVideoSliceSeekBarValue);
                mTextViewRight.setText(getTimeForTrackFormat(maxValue, true));
            }
        }

        if (minValue != null) {
            mMinVideoSliceSeekBarValue = minValue;
            if (mLastMinVideoSliceSeekBarValue != mMinVideoSliceSeekBarValue) {
                mVideoView.seekTo(mMinVideoSliceSeekBarValue);

                if (mVideoSeekBarValue < mMinVideoSliceSeekBarValue) {
                    mVideoSeekBarValue = mMinVideoSliceSeekBarValue;
                    mVideoView.seekTo(mVideoSeekBarValue);

                    Log.d(TAG, "<video>" + "Current Position4: " + mVideoSeekBarValue);
                }


                Log.d(TAG, "<video>" + "updateSeekBarChange: " + getTimeForTrackFormat(minValue, true));
                Log.d(TAG, "<video>" + "updateSeekBarChange current: " + mVideoView.getCurrentPosition());

                mTextViewLeft.setText(getTimeForTrackFormat(minValue, true));
            }
        }

        if (seekBarValue != null) {
            mVideoSeekBarValue = seekBarValue;
            Log.d(TAG, "<video>" + "mVideoView.seekTo: " + mVideoSeekBarValue);
            Log.d(TAG, "<video>" + "Current Position3: " + mVideoSeekBarValue);
            mVideoView.seekTo(mVideoSeekBarValue);
            mPlayDuration.setText(EditVideoActivity.getTimeForTrackFormat(seekBarValue, true));
        }

        // The current bounds become the previous ones for the next call's comparison.
        mLastMinVideoSliceSeekBarValue = mMinVideoSliceSeekBarValue;
        mLastMaxVideoSliceSeekBarValue = mMaxVideoSliceSeekBarValue;
    }

    /**
     * Pauses the video and restores the Play label and the two bound labels. The view changes go
     * through runOnUiThread because the polling thread also calls this.
     */
    private void updatePlaySequence() {
        mVideoView.pause();

        runOnUiThread(new Runnable() {
            public void run() {
                EditVideoActivity.this.mVideoControlBtn.setText(R.string.edit_play_action_play_title);
                EditVideoActivity.this.mPlayDuration.setVisibility(View.GONE);
                EditVideoActivity.this.mTextViewLeft.setVisibility(View.VISIBLE);
                EditVideoActivity.this.mTextViewRight.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the bound labels and shows the playhead time in their place. The time is formatted
     * inside the posted block, so it reflects the playhead when the block runs.
     */
    private void updatePlayUiWhenPlaying() {
        runOnUiThread(new Runnable() {
            public void run() {
                mPresentPlayTime = EditVideoActivity.getTimeForTrackFormat(mVideoSeekBarValue, true);
                EditVideoActivity.this.mPlayDuration.setVisibility(View.VISIBLE);
                EditVideoActivity.this.mTextViewLeft.setVisibility(View.GONE);
                EditVideoActivity.this.mTextViewRight.setVisibility(View.GONE);
                EditVideoActivity.this.mPlayDuration.setText(mPresentPlayTime);
            }
        });
    }

    private void startTimeThread() {
        // If the playhead is before the left bound, or at or past the right one, playback starts
        // from the left bound. Both the VideoView and the MediaPlayer are moved there.
        mVideoSeekBarValue = mMediaPlayer.getCurrentPosition();
        if (mVideoSeekBarValue < mMinVideoSliceSeekBarValue || mVideoSeekBarValue >= mMaxVideoSliceSeekBarValue) {
            mVideoSeekBarValue = mMinVideoSliceSeekBarValue;
            mVideoView.seekTo(mVideoSeekBarValue);
            mMediaPlayer.seekTo(mVideoSeekBarValue);
            Log.d(TAG, "<video>" + "Current Position5: " + mVideoView.getCurrentPosition());
            Log.d(TAG, "<video>" + "Current Position6: " + mMinVideoSliceSeekBarValue);
        }
        // Each play creates a new thread and replaces mThread.
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // This polls the player every 100 ms and stops once the position passes the
                    // right slice bound or the video has played to its end. The UI work is posted
                    // to the main thread, because views and the player are touched there.
                    do {
                        // The interrupt flag is checked once per tick. An interrupt during the
                        // sleep instead throws InterruptedException, which the outer catch logs,
                        // and the loop then ends without calling updatePlaySequence.
                        if (mThread.isInterrupted())
                            return;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A tick posted before onDestroy released the player does nothing.
                                if (EditVideoActivity.this.mMediaPlayer == null) {
                                    return;
                                }

                                // The playhead comes from the player, so the loop condition below
                                // sees the position from the last tick that has run.
                                mVideoSeekBarValue = EditVideoActivity.this.mMediaPlayer.getCurrentPosition();

                                Log.d(TAG, "<video>" + "Current Position7: " + mMinVideoSliceSeekBarValue);
                                Log.d(TAG, "<video>" + "Current Position8: " + mVideoSeekBarValue);
                                Log.d(TAG, "<video>" + "Current Position1: " + mVideoView.getCurrentPosition());

                                Log.d(TAG, String.format("Current Position: %d", mVideoSeekBarValue));

                                mPresentPlayTime = EditVideoActivity.getTimeForTrackFormat(mVideoSeekBarValue, true);

                                mPlayDuration.setText(mPresentPlayTime);

                                // The playhead is turned into a seek-bar fraction. For example,
                                // 4500 of 9000 ms gives 0.5.
                                float progress = (float) mVideoSeekBarValue / mMediaPlayer.getDuration();

                                Log.d(TAG, String.format("Progress Value: %f", progress));

                                EditVideoActivity.this.mVideoSeekBarView.setProgress(progress);
                            }
                        });

                        // Sets the 100 ms polling rate.
                        Thread.sleep(100);

                    } while (mVideoSeekBarValue <= mMaxVideoSliceSeekBarValue && mVideoView.isPlaying());

                    Log.d(TAG, "Completed do while loop");
                    // The loop has passed the right bound or the video ended, so the player is
                    // paused and the Play label restored.
                    interruptThread();
                    updatePlaySequence();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

            }
        });
        mThread.start();
    }

    /**
     * Only sets the interrupt flag. The thread ends at its next check or sleep, and nothing
     * happens before the first play.
     */
    private void interruptThread() {
        if (mThread != null) {
            mThread.interrupt();
            Log.d(TAG, "Interrupted the thread");
        }
    }
}
