/*
 * Runs FFmpegExtension commands through the host's ffmpeg. An image becomes a 2 s clip, the clip
 * becomes an intermediate .ts file, and two copies are merged, with the result checked through
 * ffprobe. Failures are also checked, for a missing input and for an FFmpeg instance whose
 * mBinaryRunnable is false. run builds one command, attaches an Outcome and waits until success or
 * failure is set. tool runs ffmpeg or ffprobe directly to make inputs and to inspect outputs.
 */
package welletix.com.myselftapeapp.Mp4Tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Utility.FileUtility;

/**
 * The commands FFmpegExtension builds, run by ffmpeg, and the progress it reads from ffmpeg's
 * output.
 */
@RunWith(RobolectricTestRunner.class)
public class FFmpegExtensionTest {

    private Context mContext;

    /** What one extension reported to its listener. */
    private static class Outcome implements FFmpegExtension.OnFFmpegListemer {
        /**
         * Every ffmpegPercentComplete value, in the order reported.
         */
        final List<Double> ratios = new ArrayList<>();
        /**
         * success and failure stay null until the run ends, and run waits for either one to be
         * set.
         */
        String success;
        String failure;

        @Override
        public void ffmpegSuccess(String message) {
            success = message;
        }

        @Override
        public void ffmpegFailed(String message) {
            failure = message;
        }

        @Override
        public void ffmpegPercentComplete(double percent) {
            ratios.add(percent);
        }

        /**
         * Kill reports are not checked by these tests.
         */
        @Override
        public void ffmpegDidKillProcess() {
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.startDevice();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Builds a command as the app does (command first, listener after) and waits for its end. */
    private Outcome run(Consumer<FFmpegExtension> command) {
        Outcome outcome = new Outcome();
        FFmpegExtension extension = new FFmpegExtension(mContext);
        command.accept(extension);
        extension.setmListener(outcome);
        // waitFor ends as soon as either message arrives, so a test must check which one it was.
        AppHost.waitFor("ffmpeg", () -> outcome.success != null || outcome.failure != null);
        return outcome;
    }

    /** Runs ffmpeg or ffprobe and gives its output. */
    private static String tool(String... command) throws Exception {
        // stderr is merged into the output, so ffmpeg's errors become the assertion message when
        // the exit code is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Codec of each stream, with the video's size: "h264,1280x720,aac". */
    private static String streams(File video) throws Exception {
        // ffprobe prints "h264,1280,720" and "aac" on two lines. Joining them gives
        // "h264,1280,720,aac", and the regex turns ",1280,720" into ",1280x720".
        return tool("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height",
                "-of", "csv=p=0", video.getPath()).replace('\n', ',').replaceAll(",(\\d+),(\\d+)", ",$1x$2");
    }

    @Test
    public void slateBecomesClipThatMergesWithOtherParts() throws Exception {
        File image = FileUtility.getFile(mContext, "image", "rule_slate.jpg");
        // lavfi generates a single blue 960 by 540 frame, which is saved as the JPEG slate.
        tool("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=blue:s=960x540", "-frames:v", "1", image.getPath());
        File clip = FileUtility.getFile(mContext, "video", "rule_slate.mp4");
        Outcome slate = run(e -> e.setImageToMovieCommand(image.getPath(), clip.getPath(), 2));
        assertNull(slate.failure);
        // Progress is ffmpeg's time= over the expected length: a ratio ending near 1.
        double last = slate.ratios.get(slate.ratios.size() - 1);
        // For a 2 s clip, the last ratio must fall between 0.9 and 1.1.
        assertTrue(slate.ratios.toString(), last > 0.9 && last < 1.1);
        assertNull(run(e -> e.setCreateIntermediateFileCommand(clip.getPath(), clip.getName())).failure);
        // The intermediate file path comes from the clip's name and intermediate.ts, and that file
        // must not be empty.
        assertTrue(new File(FileUtility.getNewFilePath(mContext, clip.getName(), "intermediate.ts")).length() > 0);

        // The parts' .ts files joined in order: here the clip twice.
        File merged = FileUtility.getFile(mContext, "video", "rule_merged.mp4");
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(clip.getPath(), clip.getPath()));
        ArrayList<String> names = new ArrayList<>(Arrays.asList(clip.getName(), clip.getName()));
        assertNull(run(e -> e.setMergeVideoCommand(paths, names, merged.getPath(), 4)).failure);
        // The merge must output 1280 by 720 H.264 with an AAC track, although the source image was
        // 960 by 540.
        assertEquals("h264,1280x720,aac", streams(merged));
        // Two 2 s copies must give about 4 s, within 0.2 s.
        assertEquals(4.0, AppHost.durationSeconds(merged), 0.2);
    }

    @Test
    public void failuresReachListener() throws Exception {
        File missing = FileUtility.getFile(mContext, "video", "no_such_take.mp4");
        Outcome outcome = run(e -> e.setCreateIntermediateFileCommand(missing.getPath(), missing.getName()));
        // The failure text must carry ffmpeg's own "No such file" message.
        assertTrue(outcome.failure, outcome.failure.contains("No such file"));

        // A device whose ffmpeg cannot run: the stand-in's check of the binary said no.
        Field runnable = FFmpeg.class.getDeclaredField("mBinaryRunnable");
        runnable.setAccessible(true);
        FFmpeg ffmpeg = FFmpeg.getInstance(mContext);
        // The private flag is set by reflection on the shared FFmpeg instance, and finally
        // restores it to null so that later tests are unaffected.
        runnable.set(ffmpeg, false);
        try {
            // The paths are never used: the run must fail before any file is read.
            assertNotNull(run(e -> e.setImageToMovieCommand("slate.jpg", "slate.mp4", 5)).failure);
        } finally {
            runnable.set(ffmpeg, null);
        }
    }
}
