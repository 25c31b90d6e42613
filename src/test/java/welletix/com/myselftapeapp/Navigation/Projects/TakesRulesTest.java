package welletix.com.myselftapeapp.Navigation.Projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.confirm;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.grid;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.menu;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.pickListRow;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.projectWithTakes;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.recordAnotherTake;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.recordProject;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.screen;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.settle;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.stored;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.tapCell;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.takeAction;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.toolbarNavigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/** The rules the takes screen rests on: where a dragged take lands, where a take can move, what a delete removes. */
@RunWith(RobolectricTestRunner.class)
public class TakesRulesTest {

    /**
     * Long-presses the take (the grid starts the drag) and drops it on the target grid at x, as
     * Android's drag and drop delivers it: started, then the drop with the dragged view as local state.
     */
    static void drag(View take, GridView target, float x) {
        GridView from = (GridView) take.getParent();
        assertTrue("a detached view cannot start a drag", take.isAttachedToWindow());
        float cx = take.getLeft() + take.getWidth() / 2f;
        float cy = take.getTop() + take.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        from.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, cx, cy, 0));
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x)
                    .setY(target.getHeight() / 2f).setLocalState(take).build());
        }
        settle();
    }

    /**
     * Runs the main looper for the time, drawing the window at each frame as a device does (a
     * smooth scroll moves only while drawn; Robolectric draws nothing by itself).
     */
    static void drawFrames(NavigationActivity nav, int millis) {
        View window = nav.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < millis / 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    /**
     * Stores a selftape with the project as a finished encode leaves it (its video and thumbnail
     * files, copies of the project's first take).
     */
    static Finals storeSelftape(NavigationActivity nav, int project) throws Exception {
        ArrayList<Project> projects = stored(nav);
        Take take = projects.get(project).getmTakes().get(0);
        Finals finals = new Finals();
        finals.setmProjectTitle(projects.get(project).getmProjectRole().getmProjectTitle());
        finals.setmRoleInProject(projects.get(project).getmProjectRole().getmRoleInProject());
        finals.setmDuration(take.getmTimeDuration());
        finals.setmCombinedVideoFileName("Selftape_" + System.nanoTime() + ".mp4");
        finals.setmCombinedVideoFilePath(new File(nav.getExternalFilesDir(null), finals.getmCombinedVideoFileName()));
        finals.setmThumbnailFilePath(new File(nav.getExternalFilesDir(null), "thumbnail_" + System.nanoTime()));
        Files.copy(new File(take.getmVideoFilePath().getPath()).toPath(), finals.getmCombinedVideoFilePath().toPath());
        Files.copy(new File(take.getmImageFilePath().getPath()).toPath(), finals.getmThumbnailFilePath().toPath());
        projects.get(project).getmFinalses().add(finals);
        SettingsSingleton.getInstance().saveProjects(nav, projects);
        return finals;
    }

    /** The strip's takes by their number in the takes grid. */
    static String strip(GridView strip) {
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            numbers.append(((TextView) strip.getChildAt(i).findViewById(R.id.idTextView)).getText());
        }
        return numbers.toString();
    }

    /** The stored strip's takes by their number in the project. */
    static String storedStrip(NavigationActivity nav) {
        Project project = stored(nav).get(stored(nav).size() - 1);
        StringBuilder numbers = new StringBuilder();
        for (Take take : project.getmEncodeTakes()) {
            numbers.append(project.getmTakes().indexOf(take) + 1);
        }
        return numbers.toString();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aDraggedTakeLandsInTheGapItIsDroppedInAndTheStripShowsItsNewestTake() throws Exception {
        NavigationActivity nav = projectWithTakes("Nell", 4);
        GridView takes = grid(nav, R.id.projectGridView);
        GridView strip = grid(nav, R.id.encodeGridView);

        // Into the strip: anywhere while it is empty, then in the gap between the takes' middles.
        drag(takes.getChildAt(2), strip, 10);
        drag(takes.getChildAt(0), strip, 10);
        drag(takes.getChildAt(1), strip, strip.getWidth() - 5);
        assertEquals("132", strip(strip));
        assertEquals(nav.getString(R.string.action_remove), ((TextView) takes.getChildAt(2).findViewById(R.id.reelButton)).getText());

        // Add makes the takes overflow the strip; it scrolls to show the newest at its end.
        takeAction(takes, 3, R.id.reelButton);
        HorizontalScrollView scroll = screen(nav).getView().findViewById(R.id.horizontalScrollView);
        drawFrames(nav, 2000);
        assertEquals("1324", strip(strip));
        assertTrue(strip.getWidth() > scroll.getWidth());
        assertEquals(strip.getWidth() - scroll.getWidth(), scroll.getScrollX());

        // Reorder: a drop on the take's own right half leaves it; the gap after the next take
        // puts it there; the front.
        int width = strip.getChildAt(0).getWidth();
        drag(strip.getChildAt(0), strip, width * 0.7f);
        assertEquals("1324", strip(strip));
        drag(strip.getChildAt(0), strip, width * 2f);
        assertEquals("3124", strip(strip));
        drag(strip.getChildAt(3), strip, 5);
        assertEquals("4312", strip(strip));
        assertEquals("4312", storedStrip(nav));

        // Out: dragged back onto the takes grid, or its large delete button; each cell fills its column.
        drag(strip.getChildAt(1), takes, 100);
        assertEquals("412", strip(strip));
        assertEquals(nav.getString(R.string.action_add), ((TextView) takes.getChildAt(2).findViewById(R.id.reelButton)).getText());
        assertEquals(strip.getColumnWidth(), strip.getChildAt(0).getWidth());
        tapCell(strip, 2);
        View delete = strip.getChildAt(2).findViewById(R.id.large_delete_button);
        assertTrue(delete.isShown());
        delete.performClick();
        settle();
        assertEquals("41", strip(strip));
        assertEquals("41", storedStrip(nav));
    }

    @Test
    public void moveListsTheOtherProjectsAndMovesTheTakeThere() throws Exception {
        NavigationActivity nav = AppHost.signIn("Olga");
        // Two projects without takes, from the new selftape cell; one has this project's title
        // and role in other letters.
        for (String[] project : new String[][]{{"Macbeth", "Witch"}, {"HAMLET", "ophelia"}}) {
            grid(nav, R.id.projectGridView).performItemClick(null, 0, 0);
            settle();
            ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText(project[0]);
            ((EditText) nav.findViewById(R.id.projectRoleEditText)).setText(project[1]);
            nav.findViewById(R.id.nextButton).performClick();
            settle();
            nav.findViewById(R.id.finishButton).performClick();
            settle();
            nav.onBackPressed();
            settle();
            toolbarNavigation(nav);
        }
        recordProject(nav, "Hamlet", "Ophelia");
        recordAnotherTake(nav);

        // The project has a selftape, deleted on its screen before the move.
        Finals sent = storeSelftape(nav, 2);
        toolbarNavigation(nav);
        grid(nav, R.id.projectGridView).performItemClick(null, 3, 3);
        settle();
        screen(nav).getView().findViewById(R.id.my_selftape_radio_button).performClick();
        settle();
        GridView selftapes = grid(nav, R.id.mySelfTapeGridView);
        tapCell(selftapes, 0);
        selftapes.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        settle();
        confirm();
        assertFalse(sent.getmCombinedVideoFilePath().exists());
        screen(nav).getView().findViewById(R.id.takes_radio_button).performClick();
        settle();

        GridView takes = grid(nav, R.id.projectGridView);
        takeAction(takes, 1, R.id.reelButton);
        Take moved = stored(nav).get(2).getmTakes().get(1);

        takeAction(takes, 1, R.id.moveButton);
        ListView list = screen(nav).getChildFragmentManager().findFragmentByTag("fragment_list_dialog")
                .getView().findViewById(R.id.listView);
        assertEquals(1, list.getChildCount());
        assertEquals("Macbeth - Witch", ((TextView) list.getChildAt(0).findViewById(R.id.listItemButton)).getText().toString());
        pickListRow(nav, "Macbeth - Witch");

        assertEquals(1, takes.getChildCount());
        assertEquals(0, grid(nav, R.id.encodeGridView).getChildCount());
        ArrayList<Project> projects = stored(nav);
        assertEquals(List.of(moved), projects.get(0).getmTakes());
        assertTrue(new File(projects.get(0).getmTakes().get(0).getmVideoFilePath().getPath()).exists());
        assertEquals(1, projects.get(2).getmTakes().size());
        assertTrue(projects.get(2).getmEncodeTakes().isEmpty());
        assertTrue(projects.get(2).getmFinalses().isEmpty());
        assertTrue(projects.get(1).getmTakes().isEmpty());
    }

    @Test
    public void deletesRemoveTheFilesOfTakesAndSelftapes() throws Exception {
        NavigationActivity nav = projectWithTakes("Pia", 2);
        Finals sent = storeSelftape(nav, 0);
        View screen = screen(nav).getView();
        GridView takes = grid(nav, R.id.projectGridView);
        GridView strip = grid(nav, R.id.encodeGridView);
        takeAction(takes, 0, R.id.reelButton);
        takeAction(takes, 1, R.id.reelButton);

        // A take in the strip: its files go and it leaves both lists.
        List<Take> recorded = stored(nav).get(0).getmTakes();
        takeAction(takes, 0, R.id.deleteButton);
        confirm();
        assertFalse(recorded.get(0).getmVideoFilePath().exists());
        assertFalse(recorded.get(0).getmImageFilePath().exists());
        assertTrue(recorded.get(1).getmVideoFilePath().exists());
        assertEquals(1, takes.getChildCount());
        assertEquals("2", strip(strip));
        assertEquals(List.of(recorded.get(1)), stored(nav).get(0).getmTakes());
        assertEquals(List.of(recorded.get(1)), stored(nav).get(0).getmEncodeTakes());

        // Delete all takes: the files go, both lists empty, the strip shows its hint again.
        menu(nav, R.id.action_delete_all_takes);
        confirm();
        assertFalse(recorded.get(1).getmVideoFilePath().exists());
        assertFalse(recorded.get(1).getmImageFilePath().exists());
        assertEquals(0, takes.getChildCount());
        assertEquals(0, strip.getChildCount());
        assertTrue(screen.findViewById(R.id.addTakesText).isShown());
        assertFalse(screen.findViewById(R.id.encodeButton).isShown());
        assertTrue(stored(nav).get(0).getmTakes().isEmpty());
        assertTrue(stored(nav).get(0).getmEncodeTakes().isEmpty());

        // Delete project: its selftapes' files go with it.
        menu(nav, R.id.action_delete_project);
        confirm();
        assertFalse(sent.getmCombinedVideoFilePath().exists());
        assertFalse(sent.getmThumbnailFilePath().exists());
        assertTrue(stored(nav).isEmpty());
    }
}
