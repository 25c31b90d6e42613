/*
 * Builds FFmpeg command lines for three jobs (a still image turned into a clip with a silent
 * soundtrack, a clip rewritten as an MPEG-TS intermediate, and intermediates joined into one file)
 * and runs them through the FFmpeg library, reporting to an OnFFmpegListemer. The constructor
 * starts loading the binary, and commands set before the load succeeds wait in Commands until the
 * load's success callback starts the first one. Each finished command reports the outcome its
 * handler stored in mSuccess and mLastMessage, then starts the next queued command. Progress
 * output is parsed for the current time and reported as a fraction of the expected duration.
 */
package welletix.com.myselftapeapp.Mp4Tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Utility.ProcessUtils;
import welletix.com.myselftapeapp.Utility.TimeUtilility;

import com.crashlytics.android.Crashlytics;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegExtension {

    private FFmpeg mFFmpeg;

    private Context mContext;
    private String[] mCommand;
    /**
     * Outcome of the running command, written by onSuccess or onFailure and read in onFinish; one
     * field serves every command because commands run one at a time.
     */
    private boolean mSuccess = false;
    private OnFFmpegListemer mListener;
    /**
     * The library's output text for the last command, handed to the listener unchanged.
     */
    private String mLastMessage;

    /**
     * A command waiting for the binary to load, with the expected output length in seconds used
     * for progress; 0 means no progress is reported.
     */
    private class Command
    {
        public String Command;
        public double Duration;
    }
    /**
     * First-in, first-out queue, filled only while loaded is false and drained one entry per call
     * of execNextCommand.
     */
    private List<Command> Commands = new ArrayList<>();

    final static private String TAG = "FFMPEG";

    /**
     * -loop 1 repeats the still image without end, so -t (the whole-second duration, filled
     * through %d) ends the output; the second input is the bundled silent WAV, which gives the
     * clip an AAC audio track, and the picture is scaled to 1280x720 in yuv420p.
     */
    final private String IMAGE_TO_MOVIE_COMMAND = "-loop^1^-i^%s^-i^%s^-c:v^libx264^-crf^23^-t^%d^-pix_fmt^yuv420p^-c:a^aac^-strict^-2^-b:a^192k^-b:v^2400000^-s^1280x720^-shortest^%s";
    /**
     * Copies the streams unchanged into an MPEG-TS file; h264_mp4toannexb rewrites the H.264
     * stream into the form MPEG-TS carries, so the concat protocol in MERGE_VIDEO_COMMAND can join
     * such files.
     */
    final private String CONVERT_TO_INTERMEDIATE_FILE_COMMAND = "-i^%s^-c^copy^-bsf:v^h264_mp4toannexb^-f^mpegts^%s";
    final private String MERGE_VIDEO_COMMAND = "-i^concat:%s^-c:a^aac^-b:v^2400000^-preset^ultrafast^%s";
    final private String REDUCE_MEDIA_FILE_SIZE_COMMAND = "-i %s^-b:v 1000000^-strict^-2^-preset ultrafast^%s";

    public interface OnFFmpegListemer {
        void ffmpegSuccess(String message);
        void ffmpegFailed(String message);
        void ffmpegPercentComplete(double percent);
        void ffmpegDidKillProcess();
    }

    /**
     * Arguments are separated by ^ rather than spaces so a path with spaces stays one argument:
     * "-i^my clip.mp4^out.mp4" gives [-i, my clip.mp4, out.mp4]. A ^ inside a path splits it as
     * well.
     */
    public static String[] commandFromCaretString(String commandString){
        return commandString.split("\\^");
    }

    public FFmpegExtension(Context pContext){
        mContext = pContext;
        loadFFMpegBinary();

    }

    /**
     * pDuration serves both as the -t length and as the divisor for progress. Once the binary is
     * loaded the command runs at once, so a call made while another command is still running ends
     * in ffmpegFailed; callers wait for the previous result first.
     */
    public void setImageToMovieCommand(String pImageFilPath, String pOutPutFilePath, int pDuration){
        String wStringCommand = String.format(IMAGE_TO_MOVIE_COMMAND, pImageFilPath, FileUtility.getAssetsFile(mContext, "silence.wav").toString(), pDuration, pOutPutFilePath);
        if (loaded){
            execFFmpegBinary(wStringCommand, pDuration);
        } else {
            Command wCommand = new Command();
            wCommand.Command = wStringCommand;
            wCommand.Duration = pDuration;
            Commands.add(wCommand);
        }
    }

    public void setCreateIntermediateFileCommand(String pVideofilePath, String pIntermediateFilePath) {
        // The output path is built by the same getNewFilePath call, with the name intermediate.ts,
        // that setMergeVideoCommand uses for each input, so pIntermediateFilePath must match the
        // entries later passed as pMp4_path.
        String wStringCommand = String.format(CONVERT_TO_INTERMEDIATE_FILE_COMMAND, pVideofilePath, FileUtility.getNewFilePath(mContext, pIntermediateFilePath, "intermediate.ts"));
        if (loaded){
            execFFmpegBinary(wStringCommand, 0);
        } else {
            Command wCommand = new Command();
            wCommand.Command = wStringCommand;
            wCommand.Duration = 0.0;
            Commands.add(wCommand);
        }
    }

    /**
     * The size of pSegment_files sets how many entries of pMp4_path are read, so pMp4_path needs
     * at least that many. Two entries give "X|Y", X and Y being the intermediate paths built from
     * the first two pMp4_path entries, with no trailing |; no entries give an empty input list.
     */
    public void setMergeVideoCommand(ArrayList<String> pSegment_files, ArrayList<String> pMp4_path, String pOutPutFile, double pDuration){
        String wInputFiles = "";
        for (int wi = 0; wi < pSegment_files.size(); wi++) {
            wInputFiles += FileUtility.getNewFilePath(mContext,pMp4_path.get(wi), "intermediate.ts");
            if (wi < pSegment_files.size() - 1){
                wInputFiles += "|";
            } else{
                break;
            }
        }
        String wStringCommand = String.format(MERGE_VIDEO_COMMAND, wInputFiles, pOutPutFile);
        if (loaded){
            execFFmpegBinary(wStringCommand, pDuration);
        } else {
            Command wCommand = new Command();
            wCommand.Command = wStringCommand;
            wCommand.Duration = pDuration;
            Commands.add(wCommand);
        }
    }

    /**
     * Set once, when the load succeeds; from then on the set methods run commands instead of
     * queueing them.
     */
    private boolean loaded = false;
    private void loadFFMpegBinary() {
        try {
            if (mFFmpeg == null) {
                mFFmpeg = FFmpeg.getInstance(mContext);
            }

            mFFmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                    // loaded stays false here, so queued commands never start and later set calls
                    // keep queueing.
                    Log.d(TAG, "<ffmpeg>Failure");
                    if (mListener != null) {
                        mListener.ffmpegFailed("FFmpeg binary failed to load");
                    }
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "<ffmpeg>mFFmpeg : correct Loaded");
                    loaded = true;
                    // The library runs one command at a time: the first queued one starts here,
                    // each next one when the one before has finished.
                    execNextCommand();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Crashlytics.logException(e);
            Log.d(TAG, "<ffmpeg>FFmpegNotSupportedException: " + e.getMessage());
            // The listener is set after the constructor returns, so the failure reaches it from
            // the main thread, as a failed load does.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.ffmpegFailed("FFmpeg is not supported on this device");
                    }
                }
            });
        } catch (Exception e) {
            // Any other exception is only logged: the listener is not told and loaded stays false.
            Crashlytics.logException(e);
            Log.d(TAG, "<ffmpeg>Exception no control: " + e.getMessage());
        }
    }

    /** Runs the first queued command, if any, taking it off the queue. */
    private void execNextCommand() {
        if (Commands.size() > 0) {
            Command wCommand = Commands.remove(0);
            execFFmpegBinary(wCommand.Command, wCommand.Duration);
        }
    }

    /**
     * Every command, direct or queued, starts here.
     */
    private void execFFmpegBinary(final String pStrCommand, final double pDuration) {
        execFFmpegBinaryOld(pStrCommand, pDuration);
    }

    private void execFFmpegBinaryOld(final String pStrCommand, final double pDuration) {


        final String[] command = commandFromCaretString(pStrCommand);
        Log.d(TAG, "<ffmpeg>Executing ffmpeg command: " + Arrays.toString(command));
        try {
            // The library calls onSuccess or onFailure, which only store the outcome, and then
            // onFinish, which reports it to the listener.
            mFFmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d(TAG, "<ffmpeg>FAILED with output : " + s);
                    mSuccess = false;
                    mLastMessage = s;
                }

                @Override
                public void onSuccess(String s) {
                    Log.d(TAG, "<ffmpeg>SUCCESS with output : " + s);
                    mSuccess = true;
                    mLastMessage = s;
                }

                @Override
                public void onProgress(String message) {
                    if (message.contains("time=")){
                        // For a progress line such as "... time=00:00:05.00 bitrate=..." the text
                        // between "time=" and " bitrate" is taken; if it converts to 5 seconds and
                        // pDuration is 10, the listener receives 0.5, a fraction rather than a
                        // percent.
                        int startIndex = message.indexOf("time=") + 5;
                        int endIndex = message.indexOf(" bitrate");

                        String wCurrentTime = message.substring(startIndex, endIndex);
                        Log.d(TAG, "<ffmpeg>Current Time: " + wCurrentTime);

                        try {
                            double wCurrentSeconds = TimeUtilility.timeStringToSeconds(wCurrentTime);
                            // mListener is dereferenced without a null check, so setmListener must
                            // be called before any command runs. A command without an expected
                            // length (the intermediate file's) has no ratio to report.
                            if (pDuration > 0) {
                                mListener.ffmpegPercentComplete(wCurrentSeconds / pDuration);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "<ffmpeg>Started command : mFFmpeg " + Arrays.toString(command));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "<ffmpeg>Finished command : mFFmpeg " + Arrays.toString(command));
                    if (mSuccess){
                        mListener.ffmpegSuccess(mLastMessage);
                    } else {
                        mListener.ffmpegFailed(mLastMessage);
                    }
                    // The listener gets this command's result before the next queued command
                    // starts.
                    execNextCommand();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            // The command is dropped rather than queued, and no next command is started from here.
            mListener.ffmpegFailed("FFmpegCommandAlreadyRunningException");
        }
    }

    /**
     * Returns whether an FFmpeg command is running.
     */
    public boolean isRunning(){
        // False also when the library instance was never obtained.
        return mFFmpeg != null && mFFmpeg.isFFmpegCommandRunning();
    }

    /**
     * Kills current task.
     */
    public void killRunningProcess() {

        if (null == mFFmpeg) {
            return;
        }

        // The library is asked to stop its task first, and the reflection below then kills the
        // underlying Process as well.
        mFFmpeg.killRunningProcesses();

        // The library has no getter for the running Process, so it is
        // obtained through reflection and killed directly.
        try {
            // These are private field names inside the library; a missing field, a denied access
            // or a wrong type reaches the caller as an unchecked RuntimeException.
            Field ffmpegExecuteAsyncTaskField = mFFmpeg.getClass().getDeclaredField("ffmpegExecuteAsyncTask");
            ffmpegExecuteAsyncTaskField.setAccessible(true);
            Object executeTaskInstance = ffmpegExecuteAsyncTaskField.get(mFFmpeg);

            if(executeTaskInstance!=null) {
                Field processField = executeTaskInstance.getClass().getDeclaredField("process");
                processField.setAccessible(true);
                java.lang.Process process = (java.lang.Process) processField.get(executeTaskInstance);

                if(process!=null) {
                    ProcessUtils.killProcess(process);
                    if (null != mListener) {
                        // Only sent when a Process was actually found and killed.
                        mListener.ffmpegDidKillProcess();
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Callbacks read mListener when they fire, so a listener set after the constructor still
     * receives the load result.
     */
    public void setmListener(OnFFmpegListemer pListener){
        mListener = pListener;
    }
}
