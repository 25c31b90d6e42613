// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.FFmpeg (FFmpeg wrapper library,
// which runs an Android ffmpeg binary copied out of its assets): hands each command to Debian's
// ffmpeg from the PATH instead.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs ffmpeg commands, one at a time. A command given while another runs waits for it, so
 * commands run in the order they were given. Results reach the handlers on the main thread.
 */
public class FFmpeg {

    final static private String TAG = "FFmpeg";

    private static FFmpeg sInstance;

    private final ExecutorService mCommandExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ffmpeg-execute"));
    private final ExecutorService mLoadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("ffmpeg-load"));

    /**
     * Commands given and not yet ended: the running one, then the waiting ones.
     */
    private final List<FFmpegExecuteAsyncTask> mTasks = new ArrayList<>();

    /**
     * The command that started last. The app reads this field by reflection under this name, and
     * the "process" field of the task it holds: keep both.
     */
    private volatile FFmpegExecuteAsyncTask ffmpegExecuteAsyncTask;

    /**
     * Whether `ffmpeg -version` ran, null until loadBinary first checks.
     */
    private Boolean mBinaryRunnable;

    private FFmpeg() {
    }

    /**
     * The one instance; the context is not needed, since the binary is not copied out of assets.
     */
    public static synchronized FFmpeg getInstance(Context pContext) {
        if (sInstance == null) {
            sInstance = new FFmpeg();
        }
        return sInstance;
    }

    /**
     * Checks off the main thread that ffmpeg can be run, then reports onStart, onSuccess or
     * onFailure, and onFinish on the main thread, never before this method returns.
     */
    public void loadBinary(final LoadBinaryResponseHandler pHandler) throws FFmpegNotSupportedException {
        final Handler wMainHandler = new Handler(Looper.getMainLooper());
        mLoadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                wMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pHandler.onStart();
                    }
                });
                final boolean wRunnable = isBinaryRunnable();
                wMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (wRunnable) {
                            pHandler.onSuccess();
                        } else {
                            pHandler.onFailure();
                        }
                        pHandler.onFinish();
                    }
                });
            }
        });
    }

    /**
     * Runs `ffmpeg` with the given arguments (the binary's name is not part of them), after the
     * commands given before it. Never throws FFmpegCommandAlreadyRunningException: the command
     * waits instead.
     */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler ffmpegExecuteResponseHandler) throws FFmpegCommandAlreadyRunningException {
        final FFmpegExecuteAsyncTask wTask = new FFmpegExecuteAsyncTask(this, cmd, ffmpegExecuteResponseHandler);
        synchronized (mTasks) {
            mTasks.add(wTask);
        }
        mCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (!wTask.isCancelled()) {
                    ffmpegExecuteAsyncTask = wTask;
                }
                wTask.run();
            }
        });
    }

    /**
     * True while a command runs or waits to run.
     */
    public boolean isFFmpegCommandRunning() {
        synchronized (mTasks) {
            return !mTasks.isEmpty();
        }
    }

    /**
     * Destroys the running ffmpeg and drops the waiting commands. None of them reports anything
     * more. Returns whether there was a command to stop.
     */
    public boolean killRunningProcesses() {
        List<FFmpegExecuteAsyncTask> wTasks;
        synchronized (mTasks) {
            wTasks = new ArrayList<>(mTasks);
            mTasks.clear();
        }
        for (FFmpegExecuteAsyncTask wTask : wTasks) {
            wTask.cancel();
        }
        if (!wTasks.isEmpty()) {
            Log.d(TAG, "Killed " + wTasks.size() + " ffmpeg command(s)");
        }
        return !wTasks.isEmpty();
    }

    void taskEnded(FFmpegExecuteAsyncTask pTask) {
        synchronized (mTasks) {
            mTasks.remove(pTask);
        }
    }

    private synchronized boolean isBinaryRunnable() {
        if (mBinaryRunnable == null) {
            try {
                Process wProcess = new ProcessBuilder(FFmpegExecuteAsyncTask.FFMPEG_BINARY, "-version")
                        .redirectErrorStream(true)
                        .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                        .start();
                InputStream wInput = wProcess.getInputStream();
                byte[] wBuffer = new byte[4096];
                while (wInput.read(wBuffer) != -1) {
                    // The version text is not needed; it is read so ffmpeg never blocks on output.
                }
                mBinaryRunnable = wProcess.waitFor() == 0;
            } catch (IOException e) {
                Log.e(TAG, "ffmpeg cannot be run", e);
                mBinaryRunnable = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return mBinaryRunnable;
    }

    /**
     * Daemon threads, so a waiting command never keeps the process alive.
     */
    private static final class NamedThreadFactory implements ThreadFactory {

        private final String mName;

        NamedThreadFactory(String pName) {
            mName = pName;
        }

        @Override
        public Thread newThread(Runnable pRunnable) {
            Thread wThread = new Thread(pRunnable, mName);
            wThread.setDaemon(true);
            return wThread;
        }
    }
}
