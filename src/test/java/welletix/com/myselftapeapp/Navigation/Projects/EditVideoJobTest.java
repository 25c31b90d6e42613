package welletix.com.myselftapeapp.Navigation.Projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Custom.VideoSeekBarView;
import welletix.com.myselftapeapp.Custom.VideoTimelineView;
import welletix.com.myselftapeapp.HostVideoView;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/**
 * Trim a take: from a take's Edit on the takes screen, the edit screen sets a range with the
 * timeline's handles, moves the playhead, plays the range and saves it as a new take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostVideoView.class)
public class EditVideoJobTest {

    @Test
    public void trimATakeIntoANewTake() throws Exception {
        NavigationActivity nav = projectWithATake("Tess");
        Take source = SettingsSingleton.getInstance().loadProjects(nav).get(0).getmTakes().get(0);
        TextView title = nav.findViewById(R.id.toolbarTitle);
        String screenTitle = title.getText().toString();

        // The first Edit shows the editing-time notice; "don't show again" is kept.
        tapEdit(nav, 0);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nav.getString(R.string.android_editing_time_alert_title), shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(SettingsSingleton.getInstance().loadEditPopupDonState(nav));
        ActivityController<EditVideoActivity> editor = openEditor(nav, source);

        // Cancel comes back to the takes screen as it was (the camera's request code is the same).
        click(editor.get().findViewById(R.id.cancelBtn));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor.get()).getResultCode());
        returnFrom(nav, editor);
        assertEquals(1, SettingsSingleton.getInstance().loadProjects(nav).get(0).getmTakes().size());
        assertEquals(1, takesGrid(nav).getAdapter().getCount());
        assertEquals(screenTitle, title.getText().toString());

        // Edit again: no notice now.
        tapEdit(nav, 0);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        editor = openEditor(nav, source);
        EditVideoActivity edit = editor.get();
        TextView left = edit.findViewById(R.id.left_pointer);
        TextView right = edit.findViewById(R.id.right_pointer);
        TextView time = edit.findViewById(R.id.play_duration);
        VideoTimelineView timeline = edit.findViewById(R.id.video_timeline_view);
        VideoSeekBarView seekBar = edit.findViewById(R.id.video_seekbar);
        VideoView video = edit.findViewById(R.id.video);
        int duration = video.getDuration();
        assertEquals("00:00", left.getText().toString());
        assertEquals("00:03", right.getText().toString());

        // The handles set the range: left to about 40%, right to about 85%.
        dragHandle(timeline, 0, 0.4f);
        dragHandle(timeline, 1, 0.85f);
        int min = (int) (timeline.getLeftProgress() * (float) duration);
        int max = (int) (timeline.getRightProgress() * (float) duration);
        assertTrue(min > 1000 && max < 2700);
        assertEquals(EditVideoActivity.getTimeForTrackFormat(min, true), left.getText().toString());
        assertEquals(EditVideoActivity.getTimeForTrackFormat(max, true), right.getText().toString());

        // The playhead moves between the handles: moving it seeks and shows the time.
        press(seekBar, MotionEvent.ACTION_DOWN, thumbCenter(seekBar));
        press(seekBar, MotionEvent.ACTION_MOVE, 0.6f * seekBar.getWidth());
        int at = (int) (seekBar.getProgress() * duration);
        assertEquals(at, video.getCurrentPosition());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(EditVideoActivity.getTimeForTrackFormat(at, true), time.getText().toString());
        press(seekBar, MotionEvent.ACTION_MOVE, seekBar.getWidth());
        assertEquals(timeline.getRightProgress(), seekBar.getProgress(), 0);
        assertEquals(max, video.getCurrentPosition());
        press(seekBar, MotionEvent.ACTION_UP, seekBar.getWidth());
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());

        // Play plays the range (from its start, the playhead being at its end) and stops after it.
        Button play = edit.findViewById(R.id.video_control_btn);
        click(play);
        assertEquals(edit.getString(R.string.action_edit_pause), play.getText().toString());
        assertTrue(video.isPlaying());
        assertEquals(min, video.getCurrentPosition(), 20);
        String playTitle = edit.getString(R.string.edit_play_action_play_title);
        AppHost.waitFor("the end of the range", () -> play.getText().toString().equals(playTitle));
        assertFalse(video.isPlaying());
        assertTrue(video.getCurrentPosition() > max);

        // Trim > create new cuts the range into a new take.
        trimIntoNewTake(edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<Take> result = (ArrayList<Take>) shadowOf(edit).getResultIntent().getSerializableExtra("RESULT");
        assertEquals(2, result.size());
        returnFrom(nav, editor);

        Project after = SettingsSingleton.getInstance().loadProjects(nav).get(0);
        assertEquals(2, after.getmTakes().size());
        assertEquals(source.getmVideoFilePath(), after.getmTakes().get(0).getmVideoFilePath());
        Take trimmed = after.getmTakes().get(1);
        assertTrue(trimmed.getmVideoFileName().matches("video_\\d{8}_\\d{6}_" + after.getProjectName() + "\\.mp4"));
        assertTrue(file(trimmed.getmImageFilePath()).length() > 0);
        assertEquals((max - min) / 1000.0, AppHost.durationSeconds(file(trimmed.getmVideoFilePath())), 0.05);
        assertEquals(EditVideoActivity.getTimeForTrackFormat(max - min, true), trimmed.getmTimeDuration());
        GridView grid = takesGrid(nav);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(trimmed.getmTimeDuration(),
                ((TextView) grid.getChildAt(1).findViewById(R.id.videoTimeDurationTextView)).getText().toString());
        assertEquals(screenTitle, title.getText().toString());
        assertNull(shadowOf(nav).peekNextStartedActivity());
        // The thumbnails shown were read from their files, which are closed again.
        assertEquals(0, openDescriptors(file(source.getmImageFilePath())) + openDescriptors(file(trimmed.getmImageFilePath())));

        // Turned while playing, the edit screen is destroyed by the system; its playback ends
        // with it and its pending updates fail nothing.
        tapEdit(nav, 0);
        editor = openEditor(nav, source);
        click(editor.get().findViewById(R.id.video_control_btn));
        Thread.sleep(300);
        editor.pause().stop().destroy();
        Thread.sleep(300);
        idle();
    }

    /* ---------- Steps ---------- */

    /** A signed-in actor's new project "Our Town" (Emily) with one recorded take, on its takes screen. */
    static NavigationActivity projectWithATake(String firstName) throws Exception {
        NavigationActivity nav = AppHost.signIn(firstName);
        AppHost.newProject(nav, "Our Town", "Emily");
        takesGrid(nav);
        return nav;
    }

    /** Taps the take to show its actions if hidden, then Edit, then Edit in the list. */
    static void tapEdit(NavigationActivity nav, int position) {
        GridView grid = takesGrid(nav);
        if (!grid.getChildAt(position).findViewById(R.id.editButton).isShown()) {
            grid.performItemClick(grid.getChildAt(position), position, position);
            idle();
        }
        click(grid.getChildAt(position).findViewById(R.id.editButton));
        Fragment dialog = screen(nav).getChildFragmentManager().findFragmentByTag("fragment_list_dialog");
        ListView list = dialog.getView().findViewById(R.id.listView);
        assertEquals(nav.getString(R.string.edit_play_action_edit_title),
                ((TextView) list.getChildAt(1).findViewById(R.id.listItemButton)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
    }

    /** The edit screen the takes screen started, for the take, run with its video prepared. */
    /** Trim > the first choice (create new), until the editor finishes. */
    static void trimIntoNewTake(EditVideoActivity edit) {
        click(edit.findViewById(R.id.trimButton));
        Fragment choice = edit.getSupportFragmentManager().findFragmentByTag("fragment_list_dialog");
        ListView list = choice.getView().findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        AppHost.waitFor("the trimmed take", edit::isFinishing);
    }

    static ActivityController<EditVideoActivity> openEditor(NavigationActivity nav, Take take) {
        Intent intent = shadowOf(nav).peekNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(take.getmVideoFilePath(), ((Take) intent.getSerializableExtra("Take")).getmVideoFilePath());
        // The intent reaches the new screen as a copy, its extras parcelled, as on a device.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(nav);
        ActivityController<EditVideoActivity> editor = Robolectric.buildActivity(EditVideoActivity.class, delivered).setup();
        ReflectionHelpers.callInstanceMethod(Activity.class, nav, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "edit screen"));
        VideoView video = editor.get().findViewById(R.id.video);
        AppHost.waitFor("the video", () -> video.getDuration() > 0);
        drawWindow(editor.get());
        return editor;
    }

    /**
     * The edit screen has finished: the takes screen comes back with its result, as on a device,
     * and starts nothing and shows no dialog for it.
     */
    static void returnFrom(NavigationActivity nav, ActivityController<EditVideoActivity> editor) {
        EditVideoActivity edit = editor.get();
        assertTrue(edit.isFinishing());
        Intent started = shadowOf(nav).getNextStartedActivity();
        Dialog shown = ShadowDialog.getLatestDialog();
        editor.pause();
        ReflectionHelpers.callInstanceMethod(Activity.class, nav, "performRestart",
                ClassParameter.from(boolean.class, true));
        shadowOf(nav).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        ReflectionHelpers.callInstanceMethod(Activity.class, nav, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back from edit"));
        idle();
        editor.stop().destroy();
        idle();
        assertNull(shadowOf(nav).peekNextStartedActivity());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    /* ---------- Touches ---------- */

    static float dp(View view, int dp) {
        return dp * view.getResources().getDisplayMetrics().density;
    }

    /** Where the seek bar draws its thumb's centre. */
    static float thumbCenter(VideoSeekBarView seekBar) {
        float thumb = dp(seekBar, 8);
        return thumb / 2 + (seekBar.getWidth() - thumb) * seekBar.getProgress();
    }

    /**
     * Drags the timeline's left (0) or right (1) handle from where it is drawn to the fraction of
     * the track its touches measure.
     */
    static void dragHandle(VideoTimelineView timeline, int handle, float to) {
        float border = dp(timeline, 4);
        float pick = dp(timeline, 16);
        float frames = timeline.getWidth() - 2 * border;
        float from = handle == 0 ? frames * timeline.getLeftProgress() + border
                : frames * timeline.getRightProgress() - border;
        drag(timeline, from, pick + to * (timeline.getWidth() - 2 * pick));
    }

    /**
     * A File the app stored, as a whole path: Gson restores a File's path without its prefix, so
     * this JVM would resolve it against its working folder (a device's is "/").
     */
    static File file(File stored) {
        return new File(stored.getPath());
    }

    /** How many of this process's open file descriptors are on the file. */
    static long openDescriptors(File file) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file.toPath());
                } catch (IOException closedMeanwhile) {
                    return false;
                }
            }).count();
        }
    }

    static void drag(View view, float from, float to) {
        press(view, MotionEvent.ACTION_DOWN, from);
        press(view, MotionEvent.ACTION_MOVE, to);
        press(view, MotionEvent.ACTION_UP, to);
    }

    static void press(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Draws the screen once, as a device does after each change. */
    static void drawWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment screen(NavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static GridView takesGrid(NavigationActivity nav) {
        assertTrue(screen(nav) instanceof TakesFragment);
        return screen(nav).getView().findViewById(R.id.projectGridView);
    }
}
