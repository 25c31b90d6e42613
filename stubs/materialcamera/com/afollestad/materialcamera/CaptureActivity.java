// Stand-in for com.afollestad.materialcamera's capture screen and the camera device behind it:
// records a short test picture with a tone, made by Debian's ffmpeg, instead of the camera and
// microphone.
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a 3-second recording (H.264 video and AAC audio in .mp4, preferred height by aspect) as
 * VID_yyyyMMdd_HHmmss.mp4 into the save folder, off the main thread, then finishes with RESULT_OK
 * and the file's Uri as data. If ffmpeg fails it finishes with RESULT_CANCELED. It shows no
 * layout.
 */
public class CaptureActivity extends Activity {

    final static private String TAG = "CaptureActivity";

    final static String EXTRA_SAVE_DIR = "com.afollestad.materialcamera.SAVE_DIR";
    final static String EXTRA_VIDEO_PREFERRED_HEIGHT = "com.afollestad.materialcamera.VIDEO_PREFERRED_HEIGHT";
    final static String EXTRA_VIDEO_PREFERRED_ASPECT = "com.afollestad.materialcamera.VIDEO_PREFERRED_ASPECT";

    final static private int RECORDING_SECONDS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final File wSaveDir = new File(getIntent().getStringExtra(EXTRA_SAVE_DIR));
        int wHeight = getIntent().getIntExtra(EXTRA_VIDEO_PREFERRED_HEIGHT, 720);
        float wAspect = getIntent().getFloatExtra(EXTRA_VIDEO_PREFERRED_ASPECT, 16f / 9f);
        // H.264 in yuv420p needs even sizes: 720 at 16:9 gives 1280x720.
        final int wVideoHeight = wHeight / 2 * 2;
        final int wVideoWidth = Math.round(wHeight * wAspect) / 2 * 2;
        final File wVideoFile = new File(wSaveDir, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");

        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean wRecorded = record(wSaveDir, wVideoFile, wVideoWidth, wVideoHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (wRecorded) {
                            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(wVideoFile)));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }, "capture-recording").start();
    }

    /**
     * Returns whether ffmpeg wrote the file.
     */
    private static boolean record(File pSaveDir, File pVideoFile, int pWidth, int pHeight) {
        pSaveDir.mkdirs();
        String wSize = pWidth + "x" + pHeight;
        ProcessBuilder wBuilder = new ProcessBuilder("ffmpeg", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + wSize + ":rate=30:duration=" + RECORDING_SECONDS,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + RECORDING_SECONDS,
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                pVideoFile.getAbsolutePath())
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        try {
            Process wProcess = wBuilder.start();
            InputStream wInput = wProcess.getInputStream();
            byte[] wBuffer = new byte[4096];
            while (wInput.read(wBuffer) != -1) {
                // ffmpeg's report is not needed; it is read so ffmpeg never blocks on output.
            }
            int wExitCode = wProcess.waitFor();
            if (wExitCode != 0) {
                Log.e(TAG, "ffmpeg exited with " + wExitCode + " recording " + pVideoFile);
            }
            return wExitCode == 0 && pVideoFile.length() > 0;
        } catch (IOException e) {
            Log.e(TAG, "ffmpeg cannot be run", e);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
