/*
 * Robolectric tests of recording from the projects screen. A signed-in NavigationActivity is
 * driven through AppHost helpers and the local click helper. Results are read from the shadow's
 * permission requests, the latest toast, the next started activity and the files in the app's
 * external files folder. One test refuses each of three permission prompts in turn. The other
 * records, checks the saved video and its still, cancels the project, and then expects the camera
 * to open directly.
 */
package welletix.com.myselftapeapp.Navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialcamera.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class TouchActivityTest {

    @Test
    public void aRefusedPermissionShowsItsToastAndStopsTheRecording() throws Exception {
        NavigationActivity nav = AppHost.signIn("Pat");

        refuseLastOf(nav, R.string.android_save_takes_permission_text,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage was granted in the call before, so the test expects the prompts to start from
        // the next permission not yet granted, and likewise camera in the call after.
        refuseLastOf(nav, R.string.android_record_video_permission_text,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        refuseLastOf(nav, R.string.android_record_audio_permission_text,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Record, the asked permissions granted in turn but the last refused: no camera follows. */
    private static void refuseLastOf(NavigationActivity nav, int toast, String... asked) {
        AppHost.tapRecordButton(nav);
        // The record page shown by tapRecordButton has its own Record button, and this click
        // starts the permission prompts.
        click(nav.findViewById(R.id.recordButton));
        // Kept outside the loop so the request that was refused can be compared once the loop
        // ends.
        ShadowActivity.PermissionsRequest request = null;
        for (int i = 0; i < asked.length; i++) {
            request = shadowOf(nav).getLastRequestedPermission();
            assertArrayEquals(new String[]{asked[i]}, request.requestedPermissions);
            // Grants every prompt but the last; with two asked, i = 0 grants and i = 1 refuses.
            AppHost.answerPermission(nav, i < asked.length - 1);
        }
        assertEquals(nav.getString(toast), ShadowToast.getTextOfLatestToast());
        // The refused request is still the last one, so no further prompt followed the refusal.
        assertEquals(request, shadowOf(nav).getLastRequestedPermission());
        assertNull(shadowOf(nav).peekNextStartedActivity());
    }

    @Test
    public void recordingBecomesVideoMp4WithItsMiddleFrameAsImagePngUntilCancelled() throws Exception {
        NavigationActivity nav = AppHost.signIn("Kim");
        File folder = nav.getExternalFilesDir(null);

        // "Don't show again" records as Record does, and the page stays away afterwards.
        AppHost.tapRecordButton(nav);
        click(nav.findViewById(R.id.dontShowAgainButton));
        AppHost.finishRecording(nav);

        String[] files = folder.list();
        Arrays.sort(files);
        assertArrayEquals(new String[]{"image.png", "video.mp4"}, files);
        File video = new File(folder, "video.mp4");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        // The duration metadata is in milliseconds, and getFrameAtTime takes microseconds.
        long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
        // Truncates to whole seconds before halving: 3.5 s gives 3500000 µs, then 3000000, then a
        // frame at 1500000 µs (1.5 s).
        Bitmap middle = retriever.getFrameAtTime(durationUs / 1000000 * 1000000 / 2);
        Bitmap image = BitmapFactory.decodeFile(new File(folder, "image.png").getPath());
        assertEquals(1280, image.getWidth());
        assertEquals(720, image.getHeight());
        assertEquals(middle.getPixel(640, 600), image.getPixel(640, 600));
        // Differs from the first frame, so the still is not simply the opening frame.
        assertNotEquals(retriever.getFrameAtTime(0).getPixel(640, 600), image.getPixel(640, 600));
        assertTrue(nav.findViewById(R.id.projectTitleEditText).isShown());

        click(nav.findViewById(R.id.cancelButton));
        // Cancelling deletes both the video and the image.
        assertEquals(0, folder.list().length);
        assertTrue(nav.findViewById(R.id.projectGridView).isShown());
        assertTrue(SettingsSingleton.getInstance().loadProjects(nav).isEmpty());

        AppHost.tapRecordButton(nav);
        // The record page stays away, so the tap starts the camera at once.
        assertNull(nav.findViewById(R.id.recordButton));
        Intent camera = shadowOf(nav).peekNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), camera.getComponent().getClassName());
    }

    private static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        // Runs the work the click posted to the main looper, so the assertions that follow see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
