/*
 * Builds one slated video from a project's takes and uploads it, showing four progress stages in a
 * single text view. When the latest Finals has no merged video yet, onViewCreated starts a chain
 * of FFmpegExtension jobs, each stage begun from the success callback of the one before: an
 * opening slate clip, a closing slate clip, one intermediate file per clip, then a merge into a
 * timestamped file, after which the upload starts. When a merged video already exists, only the
 * upload runs. The upload sends the video, thumbnail and recipient emails through
 * MySelftapeAppRestClient, saves the updated project on success and calls the listener.
 * mIsEncodingCompleteOrErrorOccurred and mShouldRemovePathsFromFinal decide what onPause, the
 * error paths and deleteSelftape undo: leaving before an outcome stops the work, deletes files and
 * pops the back stack.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.RecipientEmailItem;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Mp4Tasks.FFmpegExtension;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.AlertDialogUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.MediaPlayerUtility;
import welletix.com.myselftapeapp.Utility.TimeUtilility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEncodingFragment extends Fragment {

    private static final String TAG = UploadEncodingFragment.class.getSimpleName();

    /**
     * Divisor for the upload byte counts: 1024*1024 = 1048576, so 5,242,880 bytes shows as 5.00.
     */
    private static final double BYTES_TO_MEGABYTES = 1024*1024;

    private SettingsSingleton mSettingsSingleton;

    private Project mProject;
    /**
     * The last entry of the project's finals list; updateProject writes it back into that same
     * last slot, and onPause and the error dialogs clear its four media fields when this run
     * created them.
     */
    private Finals mFinals;
    /**
     * All saved projects, loaded in onCreate; updateProject replaces the entry equal to mProject
     * and saves the whole list.
     */
    private ArrayList<Project> mProjects;
    /**
     * Receives the two outcomes. It must be set before the upload succeeds, since onSuccess calls
     * it without a null check, while launchTakesAfterFailure does nothing when it is null.
     */
    private OnUploadEncodeFragmentListener mListener;

    private static final String ARG_PROJECT = "ARG_PROJECT";
    private TextView mTVProgress;

    private String mProjectTitle;
    private String mProjectRole;

    /**
     * This becomes true after a successful or failed upload, or once the error dialog is
     * dismissed. onPause then leaves mFinals and the back stack alone.
     */
    private boolean mIsEncodingCompleteOrErrorOccurred = false;

    /**
     * Names and files of the merged video and its thumbnail, filled by updateMediaFilePath either
     * freshly generated or copied from mFinals, and read by the merge, the upload and
     * deleteSelftape.
     */
    private String mFinalVideoName;
    private String mFinalThumbnailName;
    private File mFinalVideoPath;
    private File mFinalThumbnailFilePath;
    /**
     * Created in updateUploadInformationAndExecute; onPause cancels it through killAsync.
     */
    private EncodeVideoAsyncTask mEncodeVideoAsyncTask;

    /**
     * Points only at the most recently created FFmpegExtension, since each stage and each pass of
     * the loop in createIntermediateFiles replaces it; onPause kills that process and drops the
     * reference.
     */
    private WeakReference<FFmpegExtension> mFFmpegExtension;

    /**
     * Static, so the count is shared by every instance of this fragment; createIntermediateFiles
     * resets it to zero, and each intermediate success reads it and then increments it.
     */
    private static int mSuccessIntermediateConversionCount = 0;
    private static int mSuccessConvertVideoResCount = 0;

    /**
     * True only when onViewCreated found no merged video, meaning this run generates the file
     * names. It makes onPause, the error dialog and deleteSelftape clear those names and delete
     * the files, while a run that reuses an earlier merged video leaves them.
     */
    private boolean mShouldRemovePathsFromFinal = false;

    public UploadEncodingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UploadEncodingFragment.
     */
    public static UploadEncodingFragment newInstance(Project myProject) {
        UploadEncodingFragment fragment = new UploadEncodingFragment();
        Bundle args = new Bundle();
        // The project travels as a Serializable argument, and onCreate reads it back from this
        // Bundle.
        args.putSerializable(ARG_PROJECT, myProject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the host activity's toolbar and floating button; both are looked up in the
        // activity, so its layout must contain both ids.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().findViewById(R.id.floatingButtonLayout).setVisibility(View.GONE);

        if (getArguments() != null) {
            mProject = (Project) getArguments().getSerializable(ARG_PROJECT);
            // The last Finals is the one encoded. The list must not be empty, because size()-1
            // would then be -1 and get would throw.
            mFinals = mProject.getmFinalses().get(mProject.getmFinalses().size()-1);

            mProjectTitle = mProject.getmProjectRole().getmProjectTitle();
            mProjectRole = mProject.getmProjectRole().getmRoleInProject();

            mSettingsSingleton = SettingsSingleton.getInstance();
            mProjects = mSettingsSingleton.loadProjects(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upload_encoding, container, false);

        mTVProgress = (TextView) view.findViewById(R.id.upload_encoding_tv_progress_feedback);

        // Making the root focusable and giving it focus makes it the view that receives key
        // events, so the listener below sees the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "keyCode: " + keyCode);
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Reports the back key's down event as handled and its up event as not; every
                    // other key falls through unhandled.
                    return event.getAction() == KeyEvent.ACTION_DOWN;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears slate and intermediate files left by an earlier run before anything new is
        // written under the same fixed names.
        deleteTemporaryFiles();

        // A null merged path means nothing has been encoded for this Finals, so the whole chain
        // runs from the opening slate; otherwise the earlier file is uploaded again, with the
        // display starting at stage 2 and both slates and encoding shown as 100%.
        if (mFinals.getmCombinedVideoFilePath() == null) {
            mShouldRemovePathsFromFinal = true;
            updateProgress(1,0,0,0,0);
            createPreSlate();
        } else {
            updateProgress(2,100,100,0,0);
            updateUploadInformationAndExecute();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on only while this fragment is resumed; onPause clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Stops the FFmpeg job that mFFmpegExtension refers to, if that object still exists, then
        // drops the reference.
        if (mFFmpegExtension != null && mFFmpegExtension.get() != null) {
            mFFmpegExtension.get().killRunningProcess();
            mFFmpegExtension = null;
        }

        // Cancels this activity's requests through MySelftapeAppRestClient, then the task that
        // starts the upload.
        MySelftapeAppRestClient.cancel(getActivity(), true);
        killAsync(mEncodeVideoAsyncTask);

        // deleteSelftape removes the merged video and thumbnail only when this run made them and
        // the job is neither finished nor failed.
        cleanUpAllFiles();

        // With no outcome yet, leaving the screen abandons the run: the paths this run wrote into
        // mFinals are cleared so the next visit encodes again, and the fragment is popped. After a
        // success or a dismissed error, the flag is set and both steps are skipped.
        if (!mIsEncodingCompleteOrErrorOccurred) {
            if (mShouldRemovePathsFromFinal) {
                mFinals.setmCombinedVideoFileName(null);
                mFinals.setmThumbnailFileName(null);
                mFinals.setmCombinedVideoFilePath(null);
                mFinals.setmThumbnailFilePath(null);
            }
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, launchTakesAfterFailure finds no listener and changes no screen.
        mListener = null;
    }

    /**
     * Rebuilds the whole progress text on each call. Stage picks how many of the four lines are
     * drawn in the primary colour: a line is coloured when stage exceeds its position 0 to 3, so
     * stage 2 colours the slate and encoding lines and leaves uploading and confirmation white.
     */
    private void updateProgress(int stage, double slateStagePercentage, double encodingStagePercentage, double uploadedNumber, double expectedTotalNumber) {
        // substring(3) drops the first three characters, so a colour string in the #AARRGGBB form
        // loses its # and alpha digits and is prefixed with # again, giving #RRGGBB for the HTML
        // font tag.
        String primaryColorString = "#" + getResources().getString(R.color.primary_app_color).substring(3);
        String noColorString = "#" + getResources().getString(R.color.white).substring(3);



        // %.00f prints no decimals, so a percentage of 52.4 shows as 52 in the slate and encoding
        // lines.
        StringBuilder sb = new StringBuilder()
                .append(String.format("<br/>"))
                .append(String.format("<font color='%s'>%s (%.00f%%)</font><br/>",stage > 0 ? primaryColorString : noColorString,getString(R.string.encode_selftape_creating_slates), slateStagePercentage))
                .append(String.format("<font color='%s'>%s (%.00f%%)</font><br/>", stage > 1 ? primaryColorString : noColorString, getString(R.string.encode_selftape_encoding_videos), encodingStagePercentage));

                // Once bytes have been sent, the line reads sent/total in megabytes with two
                // decimals plus the ratio as a percent, such as 2.50/10.00 at 25%. At zero it
                // shows ?? for both amounts and 0%, so the division never runs with a zero total.
                String uploadingText = uploadedNumber > 0 ? String.format("%s<br/>%.02f%s/%.02f%s (%.0f%%)", getString(R.string.encode_selftape_uploading),
                        uploadedNumber,
                        getString(R.string.encode_selftape_megabytes_short_form),
                        expectedTotalNumber,
                        getString(R.string.encode_selftape_megabytes_short_form),
                        (uploadedNumber / expectedTotalNumber) * 100) :
                        String.format("%s<br/>??%s/??%s (0%%)", getString(R.string.encode_selftape_uploading),
                                getString(R.string.encode_selftape_megabytes_short_form),
                                getString(R.string.encode_selftape_megabytes_short_form));

                sb.append(String.format("<font color='%s'>%s</font><br/>", stage > 2 ? primaryColorString : noColorString, uploadingText))
                .append(String.format("<font color='%s'>%s</font>", stage > 3 ? primaryColorString : noColorString, getString(R.string.encode_selftape_waiting_for_server_confirmation)));

        // Html.fromHtml turns the font tags and line breaks into spans for the TextView.
        mTVProgress.setText(Html.fromHtml(sb.toString()), TextView.BufferType.SPANNABLE);
    }

    private void createPreSlate() {
        MySelftapeAppRestClient.postLogs(getContext(), "createPreSlate", "encode", "info");
        // Opening slate text: the full name, a blank line, the trimmed project title in quotes,
        // then the role between dashes.
        String slateId = String.format("%s %s\n\n\"%s\"\n-%s-",
                mProject.getmProjectRole().getmLoginCredentials().getFirstName(),
                mProject.getmProjectRole().getmLoginCredentials().getLastName(),
                mProject.getmProjectRole().getmProjectTitle().trim(),
                mProject.getmProjectRole().getmRoleInProject());

        // Fixed file names, shared with constructEncodeVideoFilePaths and deleteTemporaryFiles,
        // which rebuild the same files from the same names.
        final File preSlateImageFile = FileUtility.getFile(getActivity(), "image", "pre_slate_image.jpg");
        final File preSlateVideoFile = FileUtility.getFile(getActivity(), "video", "pre_slate_video.mp4");

        // Renders the slate layout with this text into the JPEG that the FFmpeg command reads
        // next; the opening slate passes true for the first flag, while the closing slate passes
        // false for both.
        MediaPlayerUtility.createImageFromLayout(getActivity(), R.layout.layout_slate, preSlateImageFile.toString(), slateId, true, false);


        FFmpegExtension ffmpegExtension = new FFmpegExtension(getContext());
        // Only a weak reference is kept, so onPause can kill the job if the object still exists
        // without this field holding on to it.
        mFFmpegExtension = new WeakReference<FFmpegExtension>(ffmpegExtension);

        // The 5 here and the 10 for the closing slate add up to the 15 that mergeVideo adds to the
        // takes' total duration.
        ffmpegExtension.setImageToMovieCommand(preSlateImageFile.toString(), preSlateVideoFile.toString(), 5);
        ffmpegExtension.setmListener(new FFmpegExtension.OnFFmpegListemer() {
            @Override
            public void ffmpegSuccess(String result) {
                MySelftapeAppRestClient.postLogs(getContext(), "createPreSlate success", "encode", "info");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(1, 50, 0, 0, 0);
                    }
                });

                Log.d(TAG, "Pre Slate Video Created Successfully");
                // The closing slate starts only from this success callback, so the two slate jobs
                // never run at the same time.
                createPostSlate();
            }

            @Override
            public void ffmpegPercentComplete(final double percentComplete) {
                // percentComplete is treated as a fraction that fills the first half of the slate
                // line: 0.4 gives 20%.
                final double updatedPercentComplete = percentComplete * 50;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(1, updatedPercentComplete, 0, 0, 0);
                    }
                });
            }

            @Override
            public void ffmpegFailed(String errorMessage) {
                MySelftapeAppRestClient.postLogs(getContext(), "createPreSlate error:" + errorMessage, "encode", "error");
                Log.d(TAG, "Pre Slate Video Creation Failed" + " - MESSAGE: " + errorMessage);
                sendToCrashlytics("Failed to create pre-slate" + " - MESSAGE: " + errorMessage);

                showSomethingWentWrongDialogAndCleanUpFiles(errorMessage);
            }

            @Override
            public void ffmpegDidKillProcess() {

            }
        });
    }

    private void createPostSlate() {
        MySelftapeAppRestClient.postLogs(getContext(), "createPostSlate ", "encode", "info");
        final File postSlateImageFile = FileUtility.getFile(getActivity(), "image", "post_slate_image.jpg");
        final File postSlateVideoFile = FileUtility.getFile(getActivity(), "video", "post_slate_video.mp4");

        // Construct Text
        String slateId;
        // A represented performer's closing slate shows the agency name, the agent's name and the
        // agency phone; otherwise it shows the performer's own name and phone.
        if (mProject.getmProfileCredentials().getIsRepresented()) {
            slateId = String.format("%s\n\n%s %s\n%s",
                    mProject.getmProfileCredentials().getAgencyName(),
                    mProject.getmProfileCredentials().getAgentFirstName(),
                    mProject.getmProfileCredentials().getAgentLastName(),
                    mProject.getmProfileCredentials().getAgencyPhonenNumber());
        } else {
            slateId = String.format("%s %s\n\n%s",
                    mProject.getmProjectRole().getmLoginCredentials().getFirstName(),
                    mProject.getmProjectRole().getmLoginCredentials().getLastName(),
                    mProject.getmProfileCredentials().getUnrepresentedPhonenNumber());
        }

        Boolean plainTextSlate = false;
        MediaPlayerUtility.createImageFromLayout(getActivity(), R.layout.layout_slate, postSlateImageFile.toString(), slateId, plainTextSlate, plainTextSlate);
        FFmpegExtension postSlateExtension = new FFmpegExtension(this.getContext());
        mFFmpegExtension = new WeakReference<FFmpegExtension>(postSlateExtension);
        postSlateExtension.setImageToMovieCommand(postSlateImageFile.toString(), postSlateVideoFile.toString(), 10);
        postSlateExtension.setmListener(new FFmpegExtension.OnFFmpegListemer() {
            @Override
            public void ffmpegSuccess(String result) {
                Log.d(TAG, "Post Slate Video Created Successfully");
                MySelftapeAppRestClient.postLogs(getContext(), "createPostSlate success", "encode", "info");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(1, 100, 0, 0, 0);
                    }
                });

                // Intermediate conversion begins only once both slate videos exist, because its
                // clip list starts and ends with them.
                createIntermediateFiles();
            }

            @Override
            public void ffmpegPercentComplete(final double percentComplete) {
                // The closing slate fills the second half of the line: 50 plus the fraction times
                // 50, so 0.4 gives 70%.
                final double updatedPercentComplete = 50 + (percentComplete * 50);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(1, updatedPercentComplete, 0, 0, 0);
                    }
                });
            }

            @Override
            public void ffmpegFailed(String errorMessage) {
                Log.e(TAG, "Post Slate Video Creation Failed" + " - MESSAGE: " + errorMessage);
                MySelftapeAppRestClient.postLogs(getContext(), "createPostSlate error:" + errorMessage, "encode", "error");
                sendToCrashlytics("Failed to create post-slate" + " - MESSAGE: " + errorMessage);
                showSomethingWentWrongDialogAndCleanUpFiles(errorMessage);
            }

            @Override
            public void ffmpegDidKillProcess() {

            }
        });
    }

    private void createIntermediateFiles() {
        MySelftapeAppRestClient.postLogs(getContext(), "createIntermediateFiles", "encode", "info");
        // Reset before any job starts, so that counts from an earlier run, or from another
        // instance sharing this static field, do not carry over.
        mSuccessIntermediateConversionCount = 0;

        // The path and name lists are built in the same order (opening slate, takes, closing
        // slate), so index i in each refers to the same clip.
        final ArrayList<String> videoFilePaths = constructEncodeVideoFilePaths();
        ArrayList<String> videoFileNames = constructEncodeVideoFileNames();

        // Every conversion is created in this loop rather than one after another, so their success
        // callbacks can arrive in any order; progress therefore counts successes instead of using
        // the index.
        for (int i=0; i < videoFilePaths.size();i++) {
            FFmpegExtension intermediateConversionffmpegExtension = new FFmpegExtension(getContext());
            mFFmpegExtension = new WeakReference<>(intermediateConversionffmpegExtension);

            intermediateConversionffmpegExtension.setCreateIntermediateFileCommand(videoFilePaths.get(i), videoFileNames.get(i));
            intermediateConversionffmpegExtension.setmListener(new FFmpegExtension.OnFFmpegListemer() {
                @Override
                public void ffmpegSuccess(String result) {
                    MySelftapeAppRestClient.postLogs(getContext(), "createIntermediateFiles success", "encode", "info");
                    String logString = String.format(Locale.ENGLISH,"Intermediate file: %d created successfully", mSuccessIntermediateConversionCount);
                    Log.d(TAG, logString);

                    double successIntermediateCurrentCount = mSuccessIntermediateConversionCount;
                    // The share of finished files is scaled to the first 5% of the encoding line.
                    // With two takes there are four clips: successes read counts 0, 1, 2 and 3,
                    // giving 0, 1.67, 3.33 and 5%. The list always holds both slates, so size()-1
                    // is at least 1.
                    double intermediateCompletePercent = (successIntermediateCurrentCount / ((double) videoFilePaths.size()-1)) * 5;
                    updateProgress(2, 100, intermediateCompletePercent, 0, 0);

                    // The count is read before it is incremented, so it equals size()-1 on the
                    // last success; the merge therefore starts once, after every clip has
                    // converted.
                    if (mSuccessIntermediateConversionCount == (videoFilePaths.size()-1)) {
                        mergeVideo();
                    }
                    mSuccessIntermediateConversionCount++;
                }

                @Override
                public void ffmpegPercentComplete(double percentComplete) {

                }

                @Override
                public void ffmpegFailed(String errorMessage) {
                    MySelftapeAppRestClient.postLogs(getContext(), "createIntermediateFiles error:" + errorMessage, "encode", "error");
                    String logString = String.format(Locale.ENGLISH,"Intermediate file:%d failed to create %s", mSuccessIntermediateConversionCount, errorMessage);
                    Log.e(TAG, logString);
                    // Reports the successes so far plus one against the number of clips, such as 2
                    // / 4 when one file had converted before the failure.
                    String crashLyticsMessage = String.format(Locale.ENGLISH,"Failed to Create Intermediate Files. %d / %d Complete - MESSAGE: %s", mSuccessIntermediateConversionCount+1,videoFilePaths.size(), errorMessage);
                    sendToCrashlytics(crashLyticsMessage);
                    showSomethingWentWrongDialogAndCleanUpFiles(errorMessage);
                }

                @Override
                public void ffmpegDidKillProcess() {

                }
            });
        }

    }

    /**
     * Adds up each encode take's duration string as converted to seconds by TimeUtilility; an
     * empty take list gives 0.
     */
    private double durationOfTakesInSeconds() {
        double numberOfSeconds = 0;

        for (Take take : mProject.getmEncodeTakes()) {
            numberOfSeconds += TimeUtilility.timeStringToSeconds(take.getmTimeDuration());
        }

        return numberOfSeconds;
    }

    private void mergeVideo() {
        MySelftapeAppRestClient.postLogs(getContext(), "mergeVideo", "encode", "info");
        // Expected length of the merged video, in seconds: the takes plus the 15 seconds of
        // slates. It is passed to the merge command along with the clip lists.
        final double totalVideoTimeDuration = durationOfTakesInSeconds() + 15;
        // On a new run this generates the timestamped names and stores them in mFinals before the
        // merge writes to mFinalVideoPath.
        updateMediaFilePath();

        FFmpegExtension ffmpegExtension = new FFmpegExtension(getContext());
        mFFmpegExtension = new WeakReference<>(ffmpegExtension);

        ffmpegExtension.setMergeVideoCommand(constructEncodeVideoFilePaths(), constructEncodeVideoFileNames(), mFinalVideoPath.toString(), totalVideoTimeDuration);
        ffmpegExtension.setmListener(new FFmpegExtension.OnFFmpegListemer() {
            @Override
            public void ffmpegSuccess(String result) {
                MySelftapeAppRestClient.postLogs(getContext(), "mergeVideo success", "encode", "info");
                Log.d(TAG, "Merge Video Successful");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(2, 100, 100, 0, 0);
                    }
                });

                // The thumbnail is saved from the merged file under mFinalThumbnailName before the
                // size check runs.
                MediaPlayerUtility.saveVideoThumbnail(getActivity(), mFinalVideoPath, mFinalThumbnailName);

                // An output that is missing or zero bytes long counts as a failure; File.length()
                // returns 0 for a missing file, so both cases take the else branch.
                if (mFinalVideoPath != null && mFinalVideoPath.length() > 0) {
                    updateUploadInformationAndExecute();
                } else {
                    // The empty selftape goes, and its paths with the dialog, so the next run
                    // encodes again.
                    cleanUpAllFiles();
                    AlertDialogUtility.createOkAlertDialog(getActivity(),
                            getString(R.string.encode_selftape_alert_something_went_wrong_title),
                            getString(R.string.encode_selftape_alert_something_went_wrong_msg),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsEncodingCompleteOrErrorOccurred = true;
                                    mFinals.setmCombinedVideoFileName(null);
                                    mFinals.setmThumbnailFileName(null);
                                    mFinals.setmCombinedVideoFilePath(null);
                                    mFinals.setmThumbnailFilePath(null);
                                    if (getFragmentManager() != null)
                                        getFragmentManager().popBackStack();
                                }
                            }).show();
                }
            }

            @Override
            public void ffmpegPercentComplete(final double percentComplete) {
                // The merge fills the encoding line from 5% on: 5 plus the fraction times 95, so
                // 0.5 gives 52.5%. Values above 100 are shown as 100.
                final double updatedPercentComplete = 5 + (percentComplete * (double) 95);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (updatedPercentComplete > 100) {
                            updateProgress(2, 100, 100, 0, 0);
                        } else {
                            updateProgress(2, 100, updatedPercentComplete, 0, 0);
                        }
                    }
                });
            }

            @Override
            public void ffmpegFailed(String errorMessage) {
                MySelftapeAppRestClient.postLogs(getContext(), "mergeVideo error:" + errorMessage, "encode", "error");
                String mergeVideoMessage = String.format(Locale.ENGLISH,"Failed to merge Videos. - MESSAGE: %s", errorMessage);
                Log.e(TAG, mergeVideoMessage);
                String crashLyticsMessage = String.format(Locale.ENGLISH, "Failed to Merge Videos. - MESSAGE : %s", errorMessage);
                sendToCrashlytics(crashLyticsMessage);
                showSomethingWentWrongDialogAndCleanUpFiles(errorMessage);
            }

            @Override
            public void ffmpegDidKillProcess() {

            }
        });
    }

    /**
     * Full input paths: the opening slate video, each encode take's video path, then the closing
     * slate video.
     */
    private ArrayList<String> constructEncodeVideoFilePaths() {
        ArrayList<String> videoFilePathArray = new ArrayList<>();

        File preSlateVideoFile = FileUtility.getFile(getActivity(), "video", "pre_slate_video.mp4");
        File postSlateVideoFile = FileUtility.getFile(getActivity(), "video", "post_slate_video.mp4");

        videoFilePathArray.add(preSlateVideoFile.toString());
        for (Take t : mProject.getmEncodeTakes()) {
            videoFilePathArray.add(t.getmVideoFilePath().toString());
        }
        videoFilePathArray.add(postSlateVideoFile.toString());

        return videoFilePathArray;
    }

    /**
     * Bare names in the same order as constructEncodeVideoFilePaths; they also give the
     * intermediate file names, as deleteIntermediateFiles shows.
     */
    private ArrayList<String> constructEncodeVideoFileNames() { // Intermediate files
        ArrayList<String> videoFileNameArray = new ArrayList<>();
        videoFileNameArray.add("pre_slate_video.mp4");

        for (Take t : mProject.getmEncodeTakes()) {
            videoFileNameArray.add(t.getmVideoFileName());
        }
        videoFileNameArray.add("post_slate_video.mp4");
        return videoFileNameArray;
    }

    /**
     * Joins the addresses with commas and no trailing comma: three items give a,b,c, one item
     * gives just that address, and an empty list gives an empty string.
     */
    private String concatenateRecipientEmails(ArrayList<RecipientEmailItem> itemArray) {
        String emailString = "";

        int index = 0;
        Iterator<RecipientEmailItem> iterator = itemArray.iterator();
        while (iterator.hasNext()) {
            emailString += iterator.next().getmEmail();
            // Stops after the last item so that no comma follows it.
            if (index == itemArray.size() - 1) break;
            emailString += ",";
            index += 1;
        }

        return emailString;
    }

    /**
     * Copies the four generated names and files into mFinals; a later updateMediaFilePath call
     * then reads them back instead of making new ones.
     */
    private void saveMediaInformation() {
        mFinals.setmCombinedVideoFileName(mFinalVideoName);
        mFinals.setmThumbnailFileName(mFinalThumbnailName);
        mFinals.setmCombinedVideoFilePath(mFinalVideoPath);
        mFinals.setmThumbnailFilePath(mFinalThumbnailFilePath);
    }

    private void updateMediaFilePath() {
        if (mFinals.getmCombinedVideoFilePath() == null) {
            String thumbnailFormat = "yyyy.MM.dd.HH.mm.ss";
            // The thumbnail name is thumbnail_ plus the current time in the pattern
            // yyyy.MM.dd.HH.mm.ss, with no file extension.
            String thumbnailName = "thumbnail_" + new SimpleDateFormat(thumbnailFormat).format(new Date());

            mFinalThumbnailName = thumbnailName;
            mFinalThumbnailFilePath = FileUtility.getFile(getActivity(), "image", mFinalThumbnailName);

            // The video name joins first and last name, title, role and the same timestamp
            // pattern. Every character other than a letter, digit, dot or dash then becomes an
            // underscore, so first name Jo, last name Ng, title Big Day! and role Lead give
            // JoNg-Big_Day_-Lead_ followed by the timestamp and .mp4.
            String dateFormat = "yyyy.MM.dd.HH.mm.ss";
            // FirstNameLastName-ProjectTitle-ProjectRole_date.mp4
            String videoName = String.format("%s%s-%s-%s_%s.mp4",
                    mProject.getmProjectRole().getmLoginCredentials().getFirstName(),
                    mProject.getmProjectRole().getmLoginCredentials().getLastName(),
                    mProjectTitle,
                    mProjectRole,
                    new SimpleDateFormat(dateFormat).format(new Date())
            ).replaceAll("[^a-zA-Z0-9.-]", "_");

            mFinalVideoName = videoName;
            mFinalVideoPath = FileUtility.getFile(getActivity(), "video", mFinalVideoName);
            // Saving here means the call from updateUploadInformationAndExecute after the merge
            // takes the else branch and uploads the very file the merge wrote.
            saveMediaInformation();
        } else {
            // A relaunch, or the second call within the same run, reuses the stored names and
            // files.
            mFinalVideoName = mFinals.getmCombinedVideoFileName();
            mFinalThumbnailName = mFinals.getmThumbnailFileName();
            mFinalVideoPath = mFinals.getmCombinedVideoFilePath();
            mFinalThumbnailFilePath = mFinals.getmThumbnailFilePath();
        }
    }

    /**
     * Reached both after a merge and directly from onViewCreated when a merged file already
     * exists.
     */
    private void updateUploadInformationAndExecute() {
        // Setup File Names
        updateMediaFilePath();
        mEncodeVideoAsyncTask = new EncodeVideoAsyncTask();
        mEncodeVideoAsyncTask.execute();
    }

    /**
     * Called only after a successful upload. Records the merged video's duration and the encoding
     * date, written in English as the full month name, a two-digit day and a four-digit year.
     */
    private void updateProject() {
        Date dateEncoded = new Date();
        final DateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        mFinals.setmDuration(MediaPlayerUtility.getVideoTimeDuration(getContext(), mFinals.getmCombinedVideoFilePath().toString()));
        mFinals.setmDateEncoded(sdf.format(dateEncoded));

        ArrayList<Finals> finalArray = mProject.getmFinalses();
        // mFinals came from the last slot in onCreate, so it goes back into that slot.
        finalArray.set(finalArray.size()-1, mFinals);
        mProject.setmFinalses(finalArray);
        mProject.setmLaunchFinal(true);

        // indexOf matches by equals; if no saved project equals mProject, it returns -1 and set
        // throws IndexOutOfBoundsException before anything is saved.
        mProjects.set(mProjects.indexOf(mProject), mProject);
        mSettingsSingleton.saveProjects(getActivity(), mProjects);
    }

    public void setmListener(OnUploadEncodeFragmentListener listener) {
        mListener = listener;
    }

    /**
     * The background step only schedules work back on the UI thread, where postFinal starts the
     * request; the upload's progress and result arrive in the response handler, not in
     * onPostExecute.
     */
    private class EncodeVideoAsyncTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(final Void... params) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String recipientEmails = concatenateRecipientEmails(mFinals.getmRecipientEmails());
                    MySelftapeAppRestClient.postLogs(getContext(), "EncodeVideoAsyncTask", "upload", "info");
                    // Sends the Finals, the merged video, the thumbnail and the comma-joined
                    // recipient list in one request.
                    MySelftapeAppRestClient.postFinal(getActivity(), mFinals, mFinalVideoPath, mFinalThumbnailFilePath, recipientEmails, new JsonHttpResponseHandler() {
                        // Time of the last progress redraw, shared by every onProgress call of
                        // this handler.
                        Date lastUIUpdate = new Date();
                        long UI_UPDATE_INTERVAL = 1000;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            Log.d(TAG, "<api>Successfully Uploaded Finals: " + response);
                            MySelftapeAppRestClient.postLogs(getContext(), "EncodeVideoAsyncTask success", "upload", "info");
                            // The project is saved before the listener switches screens.
                            updateProject();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set first so that onPause, when it runs, keeps
                                    // the merged file and paths and does not pop the back stack.
                                    mIsEncodingCompleteOrErrorOccurred = true;
                                    mListener.launchEncodeCongratulationsScreen();
                                }
                            });

                        }

                        @Override
                        public void onProgress(final long bytesWritten, final long totalSize) {
                            super.onProgress(bytesWritten, totalSize);

                            // Byte counts become megabytes for display.
                            final double uploadedNumber = (double) bytesWritten / BYTES_TO_MEGABYTES;
                            final double expectedTotalNumber = (double) totalSize / BYTES_TO_MEGABYTES;

                            // Throttle UI updates to one per UI_UPDATE_INTERVAL, except for the final one
                            Date currentUIUpdate = new Date();
                            // Redraws at most about once per second, but always when the byte
                            // counts match, so the final state is shown even if the previous
                            // redraw was recent.
                            if ((currentUIUpdate.getTime() - lastUIUpdate.getTime()) > UI_UPDATE_INTERVAL || uploadedNumber == expectedTotalNumber) {
                                lastUIUpdate = currentUIUpdate;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgress(3, 100, 100, uploadedNumber, expectedTotalNumber);
                                        // When every byte has been written, the confirmation line
                                        // is coloured as well while the request waits for the
                                        // server's answer.
                                        if (uploadedNumber == expectedTotalNumber ) {
                                            updateProgress(4,100, 100, uploadedNumber, expectedTotalNumber);
                                        }
                                    }
                                });

                            }
                        }

                        // Response 1 | FAILURE
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String
                                responseString, Throwable throwable) {

                            // This variant receives the raw response text; it shows the generic
                            // upload failure toast.
                            super.onFailure(statusCode, headers, responseString, throwable);
                            MySelftapeAppRestClient.postLogs(getContext(), "EncodeVideoAsyncTask error:" + responseString + ", throwable" + throwable + "statusCode: " + statusCode , "encode", "error");
                            Log.d(TAG, "<api>Failed to upload finals1: " + responseString + ", throwable" + throwable + "statusCode: " + statusCode);
                            final String displayMessage = getActivity().getResources().getString(R.string.encoding_in_progress_failed_upload);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), displayMessage, Toast.LENGTH_SHORT).show();
                                }
                            });

                            // This failure too ends on the takes screen, as a JSON failure does.
                            launchTakesAfterFailure();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable
                                throwable, JSONObject errorResponse) {
                            Log.d(TAG, "<api>Failed to upload finals2: " + errorResponse + ", throwable" + throwable + "statusCode: " + statusCode);
                            MySelftapeAppRestClient.postLogs(getContext(), "EncodeVideoAsyncTask error:" + errorResponse + ", throwable" + throwable + "statusCode: " + statusCode , "encode", "error");
                            try {
                                // With a JSON body, the numeric code field is mapped to a message;
                                // an empty mapped message falls back to the generic upload failure
                                // text.
                                if (errorResponse != null) {

                                    // getInt throws JSONException when there is no usable code
                                    // field, which leads to the catch below.
                                    int errorCode = errorResponse.getInt("code");
                                    String errorMessage = MySelftapeAppRestClient.messageForErrorCode(getActivity(), errorCode);
                                    Log.d(TAG, errorMessage);
                                    final String displayMessage = errorMessage.equals("") ? getActivity().getResources().getString(R.string.encoding_in_progress_failed_upload) : errorMessage ;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), displayMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else { // error response null
                                    // A failure with no body at all shows a different fixed
                                    // message.
                                    Log.d(TAG, getString(R.string.encode_confirm_final_confirming_tickets_failed_msg));
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), R.string.encode_confirm_final_confirming_tickets_failed_msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // After the exception the dialog path runs, and
                                // launchTakesAfterFailure below still follows, because the catch
                                // does not return.
                                Crashlytics.logException(e);
                                e.printStackTrace();
                                showSomethingWentWrongDialogAndCleanUpFiles("FAILED UPLOAD FILES");
                            }

                            // Every JSON failure ends on the takes screen, whether or not a
                            // message was shown.
                            launchTakesAfterFailure();
                        }

                        @Override
                        public void onFinish() {
                            // Runs after either success or failure and removes the slate and
                            // intermediate files; the merged video and thumbnail stay.
                            deleteTemporaryFiles();
                        }

                        @Override
                        public boolean getUseSynchronousMode() {
                            return false;
                        }
                    });
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnUploadEncodeFragmentListener {
        void launchEncodeCongratulationsScreen();
        void launchTakesFragmentAfterFailure();
    }

    /**
     * Cancels the task, interrupting it if running, when it exists and is not already cancelled,
     * and returns what cancel reports; a null or already cancelled task gives false.
     */
    private boolean killAsync(AsyncTask asyncTask) {
        if (asyncTask!=null && asyncTask.isCancelled() == false )
            return asyncTask.cancel(true);

        return false;
    }

    /**
     * A failed upload ends on the takes screen. The files go first: onPause leaves them once the
     * flag is set.
     */
    private void launchTakesAfterFailure() {
        // Without a listener nothing happens here: the files stay and the flag stays false, so a
        // later onPause cleans up and pops the fragment.
        if (mListener != null) {
            cleanUpAllFiles();
            mIsEncodingCompleteOrErrorOccurred = true;
            mListener.launchTakesFragmentAfterFailure();
        }
    }

    /**
     * Files are deleted before the dialog, while the flag is still false, so deleteSelftape
     * removes a merged video that this run created.
     */
    private void showSomethingWentWrongDialogAndCleanUpFiles(String errorMessage) {
        cleanUpAllFiles();
        try { // Just in case the fragment isn't active
            AlertDialogUtility.createOkAlertDialog(getActivity(),
                    getString(R.string.encode_selftape_alert_something_went_wrong_title),
                    getString(R.string.encode_selftape_alert_something_went_wrong_msg),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fragment pops itself here, and the flag stops the onPause that
                            // follows from popping a second time.
                            mIsEncodingCompleteOrErrorOccurred = true;

                            // Only a run that generated the names clears them, so the next visit
                            // encodes again; a relaunch keeps pointing at the earlier merged file.
                            if (mShouldRemovePathsFromFinal) {
                                mFinals.setmCombinedVideoFileName(null);
                                mFinals.setmThumbnailFileName(null);
                                mFinals.setmCombinedVideoFilePath(null);
                                mFinals.setmThumbnailFilePath(null);
                            }

                            if (getFragmentManager() != null)
                                getFragmentManager().popBackStack();
                        }
                    }).show();
        }catch (IllegalStateException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Writes the text, prefixed with Message:, to the Crashlytics log; no exception is reported.
     */
    private void sendToCrashlytics(String crashLyticsMessage) {
        Crashlytics.log(String.format(Locale.ENGLISH, "Message: %s", crashLyticsMessage));
    }

    /**
     * Removes everything a run may leave behind: slates, intermediate files and, under
     * deleteSelftape's conditions, the merged video and thumbnail.
     */
    private void cleanUpAllFiles() {
        deleteTemporaryFiles(); // Intermediate files included
        deleteIntermediateFiles();
        deleteSelftape();
    }

    /**
     * New temporary files need to be added to this method.
     *
     * Files that are being deleted:
     *
     * - pre-slate (image + video)
     * - post-slate (image + video)
     * - intermediate files
     *
     * */
    private void deleteTemporaryFiles() {
        // DELETE Slates (pre + post)
        File preSlateImageFile = FileUtility.getFile(getActivity(), "image", "pre_slate_image.jpg");
        File preSlateVideoFile = FileUtility.getFile(getActivity(), "video", "pre_slate_video.mp4");
        File postSlateImageFile = FileUtility.getFile(getActivity(), "image", "post_slate_image.jpg");
        File postSlateVideoFile = FileUtility.getFile(getActivity(), "video", "post_slate_video.mp4");

        FileUtility.deleteFileAtPath(getActivity(), preSlateImageFile);
        FileUtility.deleteFileAtPath(getActivity(), preSlateVideoFile);
        FileUtility.deleteFileAtPath(getActivity(), postSlateImageFile);
        FileUtility.deleteFileAtPath(getActivity(), postSlateVideoFile);

        // Delete Intermediate files (if they still exist)
        deleteIntermediateFiles();
    }

    /**
     * Each intermediate path is rebuilt from a clip name and the intermediate.ts suffix through
     * FileUtility.getNewFilePath, so the result depends on the take list in mProject at the time
     * of the call.
     */
    private void deleteIntermediateFiles() {
        ArrayList<String> videoNameArray = constructEncodeVideoFileNames();

        for(int i=0; i < videoNameArray.size(); i++) {
            String intermediateVideoName = videoNameArray.get(i);
            String path = FileUtility.getNewFilePath(getActivity(), intermediateVideoName, "intermediate.ts");
            // Delete all intermediate Files
            FileUtility.deleteFileIfItExists(getActivity(), path);
        }
    }

    /**
     * A relaunch run did not create the merged video, so that file is kept even when the upload
     * fails.
     */
    private void deleteSelftape() {
        // Delete selftape (only when newly created vs relaunch)
        if (mShouldRemovePathsFromFinal && !mIsEncodingCompleteOrErrorOccurred) {
            FileUtility.deleteFileAtPath(getActivity(), mFinalVideoPath);
            FileUtility.deleteFileAtPath(getActivity(), mFinalThumbnailFilePath);
        }
    }
}
