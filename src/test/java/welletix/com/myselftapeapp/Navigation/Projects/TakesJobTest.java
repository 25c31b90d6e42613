package welletix.com.myselftapeapp.Navigation.Projects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.Finals.SlateFragmentTest;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.FileUtility;

/**
 * Managing the takes of a project on its takes screen: overlays, the encode strip, play, move,
 * delete, the menu and the ways back to the projects screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TakesJobTest {

    /** Runs the main looper for half a second: taps, list refreshes and layout passes land. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Fragment screen(NavigationActivity nav) {
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static GridView grid(NavigationActivity nav, int id) {
        return screen(nav).getView().findViewById(id);
    }

    static ArrayList<Project> stored(NavigationActivity nav) {
        return SettingsSingleton.getInstance().loadProjects(nav);
    }

    /** A finger tap at the point of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    static void tapCell(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        tap(grid, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
    }

    /** Taps the take to open its overlay, then the overlay's button. */
    static void takeAction(GridView grid, int position, int button) {
        tapCell(grid, position);
        View action = grid.getChildAt(position).findViewById(button);
        assertTrue(action.isShown());
        action.performClick();
        settle();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Picks the row of the takes screen's list dialog that shows the text. */
    static void pickListRow(NavigationActivity nav, String text) {
        Fragment dialog = screen(nav).getChildFragmentManager().findFragmentByTag("fragment_list_dialog");
        ListView list = dialog.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.listItemButton)).getText().toString().equals(text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static void menu(NavigationActivity nav, int item) {
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(item).isVisible());
        toolbar.getMenu().performIdentifierAction(item, 0);
        settle();
    }

    static void toolbarNavigation(NavigationActivity nav) {
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Records one more take from the screen shown, a second after the last (take names hold the second). */
    static void recordAnotherTake(NavigationActivity nav) throws Exception {
        String last = FileUtility.getTimeStamp();
        AppHost.waitFor("a new second", () -> !FileUtility.getTimeStamp().equals(last));
        AppHost.recordTake(nav);
        settle();
    }

    /** Records a take from the projects screen into a new project (title - role). */
    static void recordProject(NavigationActivity nav, String title, String role) throws Exception {
        recordAnotherTake(nav);
        ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText(title);
        ((EditText) nav.findViewById(R.id.projectRoleEditText)).setText(role);
        nav.findViewById(R.id.nextButton).performClick();
        settle();
        nav.findViewById(R.id.finishButton).performClick();
        settle();
    }

    /** A signed-in actor's new project with the takes recorded through the camera, on its takes screen. */
    static NavigationActivity projectWithTakes(String firstName, int takes) throws Exception {
        NavigationActivity nav = AppHost.signIn(firstName);
        recordProject(nav, "Hamlet", "Ophelia");
        for (int i = 1; i < takes; i++) {
            recordAnotherTake(nav);
        }
        assertTrue(screen(nav) instanceof TakesFragment);
        assertEquals(takes, grid(nav, R.id.projectGridView).getChildCount());
        return nav;
    }

    static boolean[] overlaysOpen(GridView grid) {
        boolean[] open = new boolean[grid.getChildCount()];
        for (int i = 0; i < open.length; i++) {
            open[i] = grid.getChildAt(i).findViewById(R.id.actionLayout).isShown();
        }
        return open;
    }

    @Test
    public void manageTheTakesOfAProject() throws Exception {
        NavigationActivity nav = projectWithTakes("Quinn", 3);
        GridView takes = grid(nav, R.id.projectGridView);
        GridView strip = grid(nav, R.id.encodeGridView);

        // One overlay at a time; a tap on the grid's empty space closes it.
        tapCell(takes, 0);
        assertArrayEquals(new boolean[]{true, false, false}, overlaysOpen(takes));
        tapCell(takes, 1);
        assertArrayEquals(new boolean[]{false, true, false}, overlaysOpen(takes));
        tap(takes, takes.getWidth() * 0.75f, takes.getChildAt(2).getTop() + 10);
        assertArrayEquals(new boolean[]{false, false, false}, overlaysOpen(takes));

        // Add puts takes 1 and 2 into the strip, kept in the stored project.
        takeAction(takes, 0, R.id.reelButton);
        takeAction(takes, 1, R.id.reelButton);
        assertEquals(2, strip.getChildCount());
        assertEquals(nav.getString(R.string.action_remove), ((TextView) takes.getChildAt(1).findViewById(R.id.reelButton)).getText());
        assertTrue(screen(nav).getView().findViewById(R.id.encodeButton).isShown());
        assertEquals(2, stored(nav).get(0).getmEncodeTakes().size());

        // Edit > Play hands the video to a player through the FileProvider.
        File second = new File(stored(nav).get(0).getmTakes().get(1).getmVideoFilePath().getPath());
        takeAction(takes, 1, R.id.editButton);
        pickListRow(nav, nav.getString(R.string.edit_play_action_play_title));
        Intent play = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(FileProvider.getUriForFile(nav, "welletix.com.myselftapeapp.provider", second), play.getData());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Move with no other project alerts.
        takeAction(takes, 2, R.id.moveButton);
        assertEquals(nav.getString(R.string.take_move_no_projects_title), shadowOf(alert()).getTitle().toString());
        alert().dismiss();

        // Delete take 3, confirmed: its files go, and so does it.
        Take third = stored(nav).get(0).getmTakes().get(2);
        takeAction(takes, 2, R.id.deleteButton);
        confirm();
        assertFalse(third.getmVideoFilePath().exists());
        assertFalse(third.getmImageFilePath().exists());
        assertEquals(2, takes.getChildCount());
        assertEquals(2, stored(nav).get(0).getmTakes().size());

        // The menu: the take options in their colours, Help slides its panel in and a tap on the
        // overlay slides it out.
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        Spanned cancel = (Spanned) toolbar.getMenu().findItem(R.id.action_cancel).getTitle();
        assertEquals(ContextCompat.getColor(nav, R.color.primary_app_color),
                cancel.getSpans(0, cancel.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        View help = nav.findViewById(R.id.helpLayout);
        menu(nav, R.id.help);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int[] at = new int[2];
        help.getLocationOnScreen(at);
        assertTrue(help.isShown());
        assertEquals(nav.getWindow().getDecorView().getWidth() - help.getWidth(), at[0]);
        tap(nav.findViewById(R.id.master_help_layout), 10, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(help.isShown());

        // Edit project: the new selftape screen in edit mode overwrites the details.
        menu(nav, R.id.action_edit_project);
        EditText role = nav.findViewById(R.id.projectRoleEditText);
        assertEquals("Ophelia", role.getText().toString());
        role.setText("Gertrude");
        nav.findViewById(R.id.nextButton).performClick();
        settle();
        nav.findViewById(R.id.finishButton).performClick();
        settle();
        assertTrue(screen(nav) instanceof TakesFragment);
        assertEquals("Gertrude", stored(nav).get(0).getmProjectRole().getmRoleInProject());
        assertEquals(2, stored(nav).get(0).getmTakes().size());

        // Back and the toolbar's back icon both return to the projects screen.
        nav.onBackPressed();
        settle();
        assertTrue(screen(nav) instanceof ProjectFragment);
        grid(nav, R.id.projectGridView).performItemClick(null, 1, 1);
        settle();
        assertTrue(screen(nav) instanceof TakesFragment);
        toolbarNavigation(nav);
        assertTrue(screen(nav) instanceof ProjectFragment);

        // Delete project: its takes' files go, the project goes, the projects screen shows.
        grid(nav, R.id.projectGridView).performItemClick(null, 1, 1);
        settle();
        ArrayList<Take> left = stored(nav).get(0).getmTakes();
        menu(nav, R.id.action_delete_project);
        confirm();
        assertEquals(nav.getString(R.string.take_more_options_delete_project_success), ShadowToast.getTextOfLatestToast());
        assertTrue(stored(nav).isEmpty());
        for (Take take : left) {
            assertFalse(take.getmVideoFilePath().exists());
            assertFalse(take.getmImageFilePath().exists());
        }
        assertTrue(screen(nav) instanceof ProjectFragment);
        assertEquals(1, grid(nav, R.id.projectGridView).getAdapter().getCount());
    }

    @Test
    public void theTakesScreenComesBackHoldingTheTakesAsStored() throws Exception {
        NavigationActivity nav = projectWithTakes("Rosa", 2);
        toolbarNavigation(nav);
        recordProject(nav, "Galileo", "Virginia");
        toolbarNavigation(nav);
        grid(nav, R.id.projectGridView).performItemClick(null, 1, 1);
        settle();
        GridView takes = grid(nav, R.id.projectGridView);

        // Take 1 into the strip, take 2 moved to Galileo, then Edit > Play take 1 and back.
        takeAction(takes, 0, R.id.reelButton);
        Take moved = stored(nav).get(0).getmTakes().get(1);
        takeAction(takes, 1, R.id.moveButton);
        pickListRow(nav, "Galileo - Virginia");
        takeAction(takes, 0, R.id.editButton);
        pickListRow(nav, nav.getString(R.string.edit_play_action_play_title));
        shadowOf(nav).getNextStartedActivity();
        SlateFragmentTest.leaveAndReturn(nav);
        settle();

        assertEquals(1, takes.getChildCount());
        assertEquals(nav.getString(R.string.action_remove), ((TextView) takes.getChildAt(0).findViewById(R.id.reelButton)).getText());
        assertEquals(1, grid(nav, R.id.encodeGridView).getChildCount());
        assertEquals(1, stored(nav).get(0).getmTakes().size());
        assertTrue(stored(nav).get(1).getmTakes().contains(moved));
    }
}
