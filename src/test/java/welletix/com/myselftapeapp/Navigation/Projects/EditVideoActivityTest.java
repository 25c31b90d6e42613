/*
 * Checks the edit screen when the trim range ends at the end of the take, using EditVideoJobTest's
 * helpers to make a project with one take and open EditVideoActivity. Only the left handle moves,
 * the range is played twice, and it is then trimmed into a new take. loggedCommand reads the
 * ffmpeg arguments back from the activity's log under its class name, so the start and length of
 * the cut can be compared in milliseconds with the timeline. The test runs with HostVideoView as a
 * Robolectric shadow.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welletix.com.myselftapeapp.Navigation.Projects.EditVideoJobTest.click;
import static welletix.com.myselftapeapp.Navigation.Projects.EditVideoJobTest.file;
import static welletix.com.myselftapeapp.Navigation.Projects.EditVideoJobTest.idle;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.VideoTimelineView;
import welletix.com.myselftapeapp.HostVideoView;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/**
 * The edit screen's rules for a range that runs to the end of the take: playing it, and the
 * ffmpeg arguments that cut it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostVideoView.class)
public class EditVideoActivityTest {

    @Test
    public void rangeToTheEndOfTheTakePlaysAgainAndIsCutToTheMillisecond() throws Exception {
        NavigationActivity nav = EditVideoJobTest.projectWithATake("Una");
        Take source = SettingsSingleton.getInstance().loadProjects(nav).get(0).getmTakes().get(0);
        EditVideoJobTest.tapEdit(nav, 0);
        // The positive button of the editing-time notice continues to the editor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Continue keeps the notice for the next time.
        assertTrue(SettingsSingleton.getInstance().loadEditPopupDonState(nav));
        ActivityController<EditVideoActivity> editor = EditVideoJobTest.openEditor(nav, source);
        EditVideoActivity edit = editor.get();
        VideoTimelineView timeline = edit.findViewById(R.id.video_timeline_view);
        VideoView video = edit.findViewById(R.id.video);
        Button play = edit.findViewById(R.id.video_control_btn);
        String playTitle = edit.getString(R.string.edit_play_action_play_title);
        int duration = video.getDuration();
        // Only the left handle moves, to about 30%, and the right one stays at the end of the
        // take.
        EditVideoJobTest.dragHandle(timeline, 0, 0.3f);
        // The range start in milliseconds: for example, a left progress of 0.3 on a 3000 ms take
        // gives 900.
        int min = (int) (timeline.getLeftProgress() * (float) duration);

        // Played to the video's end, the screen shows Play again; Play then plays the range again.
        for (int time = 0; time < 2; time++) {
            click(play);
            assertTrue(video.isPlaying());
            // Each Play starts from the range start, give or take 20 ms.
            assertEquals(min, video.getCurrentPosition(), 20);
            // Reaching the video's end turns the button text back to the play title, and the
            // playback stops.
            AppHost.waitFor("the end of the take", () -> play.getText().toString().equals(playTitle));
            assertFalse(video.isPlaying());
        }

        // Trim > create new: the range in seconds with their fraction.
        ShadowLog.clear();
        EditVideoJobTest.trimIntoNewTake(edit);
        String[] command = loggedCommand();
        assertEquals("-ss", command[0]);
        // The start is written in seconds with a fraction; for example, 0.9 times 1000 rounds back
        // to the 900 ms of the handle.
        assertEquals(min, Math.round(Double.parseDouble(command[1]) * 1000));
        assertEquals(source.getmVideoFilePath().getPath(), command[3]);
        assertEquals("-t", command[4]);
        // The length is the rest of the take: on a 3000 ms take starting at 900 it is 2100 ms,
        // written as 2.1.
        assertEquals(duration - min, Math.round(Double.parseDouble(command[5]) * 1000));
        @SuppressWarnings("unchecked")
        ArrayList<Take> takes = (ArrayList<Take>) shadowOf(edit).getResultIntent().getSerializableExtra("RESULT");
        // The last argument is the output path, which is the video path of the new take at index 1
        // of the RESULT list.
        assertEquals(takes.get(1).getmVideoFilePath().getPath(), command[command.length - 1]);
        // The cut file's real duration matches the range to within 50 ms.
        assertEquals((duration - min) / 1000.0, AppHost.durationSeconds(file(takes.get(1).getmVideoFilePath())), 0.05);
    }

    /** The ffmpeg arguments the edit screen logged as it ran its command. */
    private static String[] loggedCommand() {
        // The matching log line is this prefix, then the arguments in brackets separated by comma
        // and space.
        String prefix = "Executing ffmpeg command: [";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EditVideoActivity.class.getSimpleName())) {
            if (item.msg.startsWith(prefix)) {
                // Uses the first matching line, drops the prefix and the closing bracket, and
                // splits the rest on ", ".
                return item.msg.substring(prefix.length(), item.msg.length() - 1).split(", ");
            }
        }
        // Fails the test if the activity logged no command under its class name.
        throw new AssertionError("no ffmpeg command was run");
    }
}
