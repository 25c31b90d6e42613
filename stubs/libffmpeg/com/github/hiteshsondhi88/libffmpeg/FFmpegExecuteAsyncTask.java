// Stand-in for FFmpegAndroid's com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteAsyncTask (FFmpeg
// wrapper library): runs one command with Debian's ffmpeg from the PATH.
package com.github.hiteshsondhi88.libffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One command given to FFmpeg.execute. run() is called on FFmpeg's command thread; every callback
 * of the handler is posted to the main thread, in order. ffmpeg's error output is merged into its
 * standard output, and its standard input is empty, so a prompt such as "Overwrite? [y/N]" is
 * answered no.
 * A command cancelled by FFmpeg.killRunningProcesses reports nothing more: no onSuccess, onFailure
 * or onFinish.
 */
class FFmpegExecuteAsyncTask {

    final static String FFMPEG_BINARY = "ffmpeg";

    private final FFmpeg mFFmpeg;
    private final String[] mCommand;
    private final ExecuteBinaryResponseHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mCancelled = false;

    /**
     * The running ffmpeg, null before it starts and after it ends by itself. After a kill it stays
     * set. The app reads this field by reflection under this name: keep it.
     */
    private Process process;

    FFmpegExecuteAsyncTask(FFmpeg pFFmpeg, String[] pCommand, ExecuteBinaryResponseHandler pHandler) {
        mFFmpeg = pFFmpeg;
        mCommand = pCommand.clone();
        mHandler = pHandler;
    }

    void run() {
        if (isCancelled()) {
            mFFmpeg.taskEnded(this);
            return;
        }
        List<String> wCommand = new ArrayList<>();
        wCommand.add(FFMPEG_BINARY);
        wCommand.addAll(Arrays.asList(mCommand));
        ProcessBuilder wBuilder = new ProcessBuilder(wCommand)
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));

        post(new Runnable() {
            @Override
            public void run() {
                mHandler.onStart();
            }
        });

        StringBuilder wOutput = new StringBuilder();
        boolean wSuccess = false;
        try {
            Process wProcess = null;
            synchronized (this) {
                if (!mCancelled) {
                    wProcess = new FFmpegProcess(wBuilder.start());
                    process = wProcess;
                }
            }
            if (wProcess == null) {
                mFFmpeg.taskEnded(this);
                return;
            }
            // readLine also ends a line at '\r', which ffmpeg writes after each progress report.
            BufferedReader wReader = new BufferedReader(new InputStreamReader(wProcess.getInputStream()));
            String wLine;
            while ((wLine = wReader.readLine()) != null) {
                wOutput.append(wLine).append('\n');
                final String wProgressLine = wLine;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.onProgress(wProgressLine);
                    }
                });
            }
            wSuccess = wProcess.waitFor() == 0;
        } catch (IOException e) {
            wOutput.append(e.toString()).append('\n');
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            wOutput.append(e.toString()).append('\n');
        }

        boolean wKilled;
        synchronized (this) {
            wKilled = mCancelled;
            if (!wKilled) {
                process = null;
            }
        }
        // The task leaves the running list before its last callbacks, so isFFmpegCommandRunning
        // is false inside them unless another command is waiting.
        mFFmpeg.taskEnded(this);
        if (wKilled) {
            return;
        }

        final String wMessage = wOutput.toString();
        final boolean wFinalSuccess = wSuccess;
        post(new Runnable() {
            @Override
            public void run() {
                if (wFinalSuccess) {
                    mHandler.onSuccess(wMessage);
                } else {
                    mHandler.onFailure(wMessage);
                }
                mHandler.onFinish();
            }
        });
    }

    /**
     * Stops the command: a waiting one never starts and a running one's ffmpeg is destroyed.
     */
    synchronized void cancel() {
        mCancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    synchronized boolean isCancelled() {
        return mCancelled;
    }

    private void post(Runnable pRunnable) {
        mMainHandler.post(pRunnable);
    }

    /**
     * The ffmpeg process as a device presents it: a Process whose class has an int field "pid",
     * which the app reads by reflection to signal it.
     */
    private static final class FFmpegProcess extends Process {

        private final Process mProcess;
        private final int pid;

        FFmpegProcess(Process pProcess) {
            mProcess = pProcess;
            pid = (int) pProcess.pid();
        }

        @Override
        public OutputStream getOutputStream() {
            return mProcess.getOutputStream();
        }

        @Override
        public InputStream getInputStream() {
            return mProcess.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return mProcess.getErrorStream();
        }

        @Override
        public int waitFor() throws InterruptedException {
            return mProcess.waitFor();
        }

        @Override
        public boolean waitFor(long pTimeout, TimeUnit pUnit) throws InterruptedException {
            return mProcess.waitFor(pTimeout, pUnit);
        }

        @Override
        public int exitValue() {
            return mProcess.exitValue();
        }

        @Override
        public boolean isAlive() {
            return mProcess.isAlive();
        }

        @Override
        public long pid() {
            return pid;
        }

        @Override
        public void destroy() {
            mProcess.destroy();
        }
    }
}
