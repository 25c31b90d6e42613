/*
 * Drives the whole encode-and-send flow through the app host with Robolectric. A signed-in actor's
 * project with recorded takes goes to the slate screens, is encoded with ffmpeg and is uploaded.
 * The tests then check the stored final, the merged video file and its frames, the server's ticket
 * count and history, and the takes screen afterwards. Other tests make the upload fail in
 * different ways: the server refuses it, answers with an error page, answers after the screen has
 * gone, or the user leaves during ffmpeg. The static helpers here are also imported by
 * SlateFragmentTest, so changing their signatures affects both classes.
 */
package welletix.com.myselftapeapp.Navigation.Finals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Navigation.BoxOffice.BoxOfficeFragment;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Navigation.Projects.TakesFragment;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.FragmentUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * Encode and send: takes in the encode strip, through the slate screens, encoded with the slates
 * drawn from layout_slate (real drawing, so the slate images hold their text) and sent to the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodeSelftapeJobTest {

    /**
     * Runs the main looper's pending tasks, so posted fragment transactions, dialogs and callbacks
     * take effect before the next assertion reads the UI.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now shown in the activity's main container; this is null when none is attached.
     */
    static Fragment screen(NavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Robolectric's most recent dialog, cast to AlertDialog; this throws if the latest dialog is
     * of another kind.
     */
    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** A signed-in actor's new project "Our Town" (Emily) with two takes recorded, on its takes screen. */
    static NavigationActivity projectWithTwoTakes(String firstName) throws Exception {
        // The takes-screen assertion makes a setup that landed elsewhere fail here, rather than
        // later in a confusing step.
        NavigationActivity nav = AppHost.signIn(firstName);
        AppHost.newProject(nav, "Our Town", "Emily");
        AppHost.recordTake(nav);
        assertTrue(screen(nav) instanceof TakesFragment);
        return nav;
    }

    /** Stages lit in the upload screen's progress: rows drawn in the primary colour. */
    static int litStages(NavigationActivity nav, TextView progress) {
        // The progress text must be a Spanned, because a plain String would fail this cast. Each
        // ForegroundColorSpan in the primary colour counts once: with four coloured rows of which
        // two are primary, the result is 2.
        Spanned text = (Spanned) progress.getText();
        int lit = 0;
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == nav.getResources().getColor(R.color.primary_app_color)) {
                lit++;
            }
        }
        return lit;
    }

    static File mergedVideo(NavigationActivity nav) {
        // Only a single match is returned, so zero files and duplicate merged videos both give
        // null and fail the caller's assertNotNull.
        File[] videos = nav.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("JamieActor-"));
        return videos.length == 1 ? videos[0] : null;
    }

    @Test
    public void encodeAndSendSelftape() throws Exception {
        NavigationActivity nav = projectWithTwoTakes("Jamie");
        View slate = AppHost.encodeAllTakes(nav);
        // The slate shows the project title and role entered at project creation, and the phone
        // number of the signed-in profile.
        assertEquals("Our Town", ((TextView) slate.findViewById(R.id.projectTitleTextView)).getText().toString());
        assertEquals("Emily", ((TextView) slate.findViewById(R.id.roleInProjectTextView)).getText().toString());
        assertEquals("555-0100", ((TextView) slate.findViewById(R.id.phoneNumberTextView)).getText().toString());

        Button next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        // Next, before the summary has been scrolled through, only raises the scroll-to-bottom
        // alert; after readSummary the button shows the one ticket the account holds.
        next.performClick();
        assertEquals(nav.getString(R.string.encode_confirm_final_scroll_bottom_alert_title), title(alert()));
        alert().dismiss();
        AppHost.readSummary(slate);
        assertTrue(next.getText().toString(), next.getText().toString().endsWith("(1 remaining)"));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every MediaPlayer created from here on, so the stinger's playback
        // can be checked once the congratulations screen appears.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The negative choice in the encode popup must leave the stored popup state false.
        AppHost.startEncoding(nav, slate, next, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(SettingsSingleton.getInstance().loadEncodePopupDonState(nav));
        TextView progress = screen(nav).getView().findViewById(R.id.upload_encoding_tv_progress_feedback);
        // Each poll of the wait adds the current count of lit rows. The TreeSet keeps each
        // distinct count once, so the final check proves the progress passed through stages 1, 2
        // and 4.
        TreeSet<Integer> stages = new TreeSet<>();
        AppHost.waitFor("the congratulations", () -> {
            stages.add(litStages(nav, progress));
            return screen(nav) instanceof EncodeCongratulationsFragment;
        });
        assertTrue(stages.toString(), stages.containsAll(List.of(1, 2, 4)));
        assertTrue(progress.getText().toString(), progress.getText().toString().contains("MB ("));
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.orchestral_transition_positive_stinger_02
                && p.getState() == ShadowMediaPlayer.State.STARTED));

        File video = mergedVideo(nav);
        assertNotNull(video);
        // The name is the actor prefix, the title with its space made an underscore, the role,
        // then digits and dots, for example JamieActor-Our_Town-Emily_12.5.mp4.
        assertTrue(video.getName(), video.getName().matches("JamieActor-Our_Town-Emily_[0-9.]+\\.mp4"));
        Project project = SettingsSingleton.getInstance().loadProjects(nav).get(0);
        Finals sent = project.getmFinalses().get(0);
        assertEquals(video, sent.getmCombinedVideoFilePath());
        assertTrue(sent.getmThumbnailFilePath().length() > 0);
        // Shown as minutes and seconds, which agrees with the 21-second length checked on the file
        // itself.
        assertEquals("00:21", sent.getmDuration());
        assertNotNull(sent.getmDateEncoded());
        // The camera stand-in's takes are 3 s each: the selftape is both takes plus 15 s of slates.
        assertEquals(21.0, AppHost.durationSeconds(video), 0.5);
        // The opening slate's text, white on the black card, is in the video's first seconds.
        AppHost.feedMedia(video);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video.getPath());
        // Frame at 2,000,000 microseconds, that is 2 s in, which falls within the opening slate.
        Bitmap opening = retriever.getFrameAtTime(2000000);
        int light = 0;
        // Samples every fourth pixel in both directions and counts those with red above 200. The
        // black card's pixels fall below that, so the count is of the white text; a 640×360 frame
        // gives 160×90 = 14,400 samples, and more than 100 must be light.
        for (int x = 0; x < opening.getWidth(); x += 4) {
            for (int y = 0; y < opening.getHeight(); y += 4) {
                light += Color.red(opening.getPixel(x, y)) > 200 ? 1 : 0;
            }
        }
        assertTrue(light > 100);
        // The server used the ticket and keeps the sent selftape in the history.
        AppHost.waitFor("the ticket count", () -> SettingsSingleton.getInstance().loadTickets(nav) == 0);
        // A one-element array lets the anonymous handler store a result into a local the lambda
        // below can read.
        JSONArray[] history = {null};
        MySelftapeAppRestClient.getHistory(nav, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optJSONArray gives null when "data" is missing or is not an array, and the wait
                // below would then time out.
                history[0] = response.optJSONArray("data");
            }
        });
        AppHost.waitFor("the history", () -> history[0] != null);
        // The newest entry, at index 0, must be this selftape with the recipient entered on the
        // slate.
        assertEquals("Our Town", history[0].getJSONObject(0).getString("title"));
        assertEquals("casting@example.com", history[0].getJSONObject(0).getString("emailRecipients"));

        screen(nav).getView().findViewById(R.id.back_to_project_button).performClick();
        idle();
        View takes = screen(nav).getView();
        // After the send the takes screen opens on My Selftape, with the encode strip emptied and
        // the one new final listed.
        assertTrue(((RadioButton) takes.findViewById(R.id.my_selftape_radio_button)).isChecked());
        assertEquals(0, ((GridView) takes.findViewById(R.id.encodeGridView)).getAdapter().getCount());
        assertEquals(1, ((GridView) takes.findViewById(R.id.mySelfTapeGridView)).getAdapter().getCount());

        // No ticket left: the next encode goes to the box office instead.
        ((RadioButton) takes.findViewById(R.id.takes_radio_button)).setChecked(true);
        // Switching back to the takes tab lets the same takes be encoded again, and the account
        // now holds zero tickets.
        slate = AppHost.encodeAllTakes(nav);
        next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        next.performClick();
        idle();
        assertTrue(screen(nav) instanceof BoxOfficeFragment);
    }

    @Test
    public void refusedUploadShowsServerMessageAndReturnsToTakes() throws Exception {
        NavigationActivity nav = projectWithTwoTakes("Jamie");
        View slate = AppHost.encodeAllTakes(nav);
        Button next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        // Meanwhile the account's one ticket goes on a selftape sent from another device.
        Project project = SettingsSingleton.getInstance().loadProjects(nav).get(0);
        Finals other = new Finals();
        other.setmProjectTitle("Elsewhere");
        boolean[] spent = {false};
        MySelftapeAppRestClient.postFinal(nav, other, project.getmTakes().get(0).getmVideoFilePath(),
                project.getmTakes().get(0).getmImageFilePath(), "casting@example.com", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        spent[0] = true;
                    }
                });
        // Waiting here makes sure the ticket is spent before this device's upload starts, so the
        // server must refuse it.
        AppHost.waitFor("the other device's upload", () -> spent[0]);

        ShadowToast.reset();
        AppHost.startEncoding(nav, slate, next, DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor("the takes screen", () -> screen(nav) instanceof TakesFragment);
        idle();
        // The refusal's server code surfaces as the matching error string in a toast.
        assertEquals(nav.getString(R.string.err_code_2), ShadowToast.getTextOfLatestToast());
        // The selftape made for the refused upload is not left behind.
        assertNull(mergedVideo(nav));
        // No thumbnail_ file is left either, along with no merged video.
        assertEquals(0, nav.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("thumbnail_")).length);
        // Takes as before the encode: its toolbar and record button, and no selftape.
        assertEquals(View.VISIBLE, nav.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, nav.findViewById(R.id.floatingButtonLayout).getVisibility());
        assertEquals(View.GONE, screen(nav).getView().findViewById(R.id.segmented).getVisibility());
    }

    @Test
    public void uploadAnsweredWithAnErrorPageReturnsToTakes() throws Exception {
        NavigationActivity nav = projectWithTwoTakes("Jamie");
        View slate = AppHost.encodeAllTakes(nav);
        Button next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        ShadowToast.reset();
        // The server's answers are an error page, not JSON.
        try (AppHost.ServerAnswer page = new AppHost.ServerAnswer(502, "<html>Bad Gateway</html>", false)) {
            AppHost.startEncoding(nav, slate, next, DialogInterface.BUTTON_POSITIVE);
            AppHost.waitFor("the takes screen", () -> screen(nav) instanceof TakesFragment);
        }
        // A non-JSON reply gives the generic upload-failed toast, not a server error code.
        assertEquals(nav.getString(R.string.encoding_in_progress_failed_upload), ShadowToast.getTextOfLatestToast());
        assertNull(mergedVideo(nav));
    }

    @Test
    public void ticketCountRefusedAfterLeavingTheCongratulations() throws Exception {
        NavigationActivity nav = AppHost.signIn("Jamie");
        // Gives Robolectric's media player info for the stinger resource: 3000 ms of duration and
        // no preparation delay, so the congratulations screen can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + nav.getPackageName() + "/"
                + R.raw.orchestral_transition_positive_stinger_02), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The congratulations as the upload opens it (its own way there is encodeAndSendSelftape's);
        // Back before the server refuses the ticket count it asked for.
        try (AppHost.ServerAnswer refused = new AppHost.ServerAnswer(404, "{\"code\":1}", true)) {
            // Shows the congratulations screen directly, which makes it ask the server for the
            // ticket count.
            FragmentUtility.replaceFragment(nav.getSupportFragmentManager(), EncodeCongratulationsFragment.newInstance(),
                    "fragment_encode_congratulations", R.id.frame_container);
            idle();
            Fragment shown = screen(nav);
            nav.onBackPressed();
            // The shown fragment has no activity once Back has detached it, and only then is the
            // held refusal released.
            AppHost.waitFor("the projects screen", () -> shown.getActivity() == null);
            refused.letGo();
        }
        // A request made now is answered after the refusal was handled.
        AppHost.serverTickets(nav);
    }

    @Test
    public void leavingDuringEncodeStopsIt() throws Exception {
        NavigationActivity nav = projectWithTwoTakes("Jamie");
        View slate = AppHost.encodeAllTakes(nav);
        Button next = AppHost.slateToConfirm(nav, slate, "Emily - Our Town", "casting@example.com");
        AppHost.startEncoding(nav, slate, next, DialogInterface.BUTTON_POSITIVE);
        TextView progress = screen(nav).getView().findViewById(R.id.upload_encoding_tv_progress_feedback);
        // The same FFmpeg instance the encode uses, so its running state can be read.
        FFmpeg ffmpeg = FFmpeg.getInstance(nav);
        // The closing slate fills the slate stage's second half, 50% to 99%; ffmpeg has started
        // drawing it once its file is there.
        File closingSlate = new File(nav.getExternalFilesDir(null), "post_slate_video.mp4");
        // The (?s) flag lets .* span the progress text's lines. "slates (73%)" matches, while
        // "slates (49%)" and "slates (100%)" do not.
        AppHost.waitFor("the closing slate", () -> ffmpeg.isFFmpegCommandRunning() && closingSlate.exists()
                && progress.getText().toString().matches("(?s).*slates \\((5\\d|[6-9]\\d)%\\).*"));
        // The user leaves the app while ffmpeg draws the closing slate; memory is reclaimed.
        System.gc();
        // Only onPause is called, with no stop or destroy, so the encode must be stopped at pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
        idle();
        // After the pause ffmpeg is not running and the opening slate's intermediate file has been
        // deleted; the slate screen stays shown, so the user can start again.
        assertFalse(ffmpeg.isFFmpegCommandRunning());
        assertFalse(new File(nav.getExternalFilesDir(null), "pre_slate_video.mp4").exists());
        assertTrue(screen(nav) instanceof SlateFragment);
    }
}
