/*
 * Puts selftapes backed by small real files under one saved project, opens the drawer's
 * encoded-selftapes grid, and works each cell through its overlay actions. Two selftapes made with
 * the same name point at the same video and thumbnail files. Deleting the first must therefore
 * keep the files, and deleting the second must remove them. An export whose video file was removed
 * must report the export-failed toast.
 */
package welletix.com.myselftapeapp.Navigation.EncodeSelftape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/**
 * The drawer's encoded selftapes over stored selftapes: a resent selftape shares its files with
 * the one it was sent from, so deleting removes the files only with the last selftape using them;
 * an export whose video is gone says so.
 */
@RunWith(RobolectricTestRunner.class)
public class EncodeSelftapeFragmentTest {

    /**
     * The app's shared settings singleton, used both to seed the projects and to read them back
     * after deletion.
     */
    private final SettingsSingleton settings = SettingsSingleton.getInstance();

    /** A selftape with its video and thumbnail in the app's files folder. */
    private static Finals selftape(NavigationActivity nav, String name) throws Exception {
        Finals finals = new Finals();
        finals.setmProjectTitle("Our Town");
        finals.setmRoleInProject("Emily");
        finals.setmCombinedVideoFileName(name + ".mp4");
        // Files.write creates or overwrites, so a second selftape with the same name ends up with
        // the same paths, and with new File objects for them.
        finals.setmCombinedVideoFilePath(Files.write(new File(nav.getExternalFilesDir(null), name + ".mp4").toPath(), new byte[] {1, 2, 3}).toFile());
        finals.setmThumbnailFileName("thumbnail_" + name);
        finals.setmThumbnailFilePath(Files.write(new File(nav.getExternalFilesDir(null), "thumbnail_" + name).toPath(), new byte[] {4}).toFile());
        return finals;
    }

    /** The signed-in actor's one project holding the selftapes, and the drawer's encoded selftapes. */
    private GridView encodedSelftapes(NavigationActivity nav, Finals... finals) {
        // The project's title and role match the selftape's, and its name is the title prefixed
        // with project_.
        Project project = new Project();
        project.setProjectName("project_Our Town");
        ProjectRole role = new ProjectRole();
        role.setmProjectTitle("Our Town");
        role.setmRoleInProject("Emily");
        project.setmProjectRole(role);
        // Takes and encode takes are empty lists rather than absent.
        project.setmTakes(new ArrayList<>());
        project.setmEncodeTakes(new ArrayList<>());
        // Arrays.asList is fixed-size, so it is copied into an ArrayList that deletion can shrink.
        project.setmFinalses(new ArrayList<>(java.util.Arrays.asList(finals)));
        ArrayList<Project> projects = new ArrayList<>();
        projects.add(project);
        // Saved before the drawer row is picked, so the grid loads these selftapes.
        settings.saveProjects(nav, projects);
        AppHost.pickDrawerRow(nav, 3);
        // The grid inside whatever fragment now fills frame_container.
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(R.id.grid_view);
    }

    /** Taps the cell, then the overlay's action. */
    private static void tapAction(GridView grid, int position, int action) {
        // The first tap shows the cell's overlay; the idle lets that take effect before the action
        // is clicked.
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The action is found on the view the adapter builds for the position, not on an on-screen
        // child.
        grid.getAdapter().getView(position, null, grid).findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void delete(GridView grid, int position) {
        tapAction(grid, position, R.id.delete_layout);
        // Confirms the delete dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharedFilesGoWithTheLastSelftapeUsingThem() throws Exception {
        NavigationActivity nav = AppHost.signIn("Sam");
        Finals sent = selftape(nav, "sent");
        Finals resent = selftape(nav, "sent");
        Finals other = selftape(nav, "other");
        GridView grid = encodedSelftapes(nav, sent, resent, other);
        assertEquals(3, grid.getAdapter().getCount());

        // Position 0 is the first selftape, sent.
        delete(grid, 0);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, settings.loadProjects(nav).get(0).getmFinalses().size());
        // Its files stay because resent still points at them.
        assertTrue(sent.getmCombinedVideoFilePath().exists() && sent.getmThumbnailFilePath().exists());

        // The resent selftape is now at position 0; as the last one using the files, its deletion
        // removes them.
        delete(grid, 0);
        assertEquals(1, settings.loadProjects(nav).get(0).getmFinalses().size());
        assertFalse(sent.getmCombinedVideoFilePath().exists() || sent.getmThumbnailFilePath().exists());
        // Files of an unrelated selftape are never touched.
        assertTrue(other.getmCombinedVideoFilePath().exists() && other.getmThumbnailFilePath().exists());
    }

    @Test
    public void exportOfAVideoNoLongerThereReportsFailure() throws Exception {
        NavigationActivity nav = AppHost.signIn("Kim");
        Finals gone = selftape(nav, "gone");
        GridView grid = encodedSelftapes(nav, gone);
        // Removed after the grid is built, so the cell still shows but its export finds no video.
        assertTrue(gone.getmCombinedVideoFilePath().delete());
        // Clears earlier toasts so the wait ends only on the export's own message.
        ShadowToast.reset();
        tapAction(grid, 0, R.id.export_layout);
        AppHost.waitFor("the export", () -> ShadowToast.getLatestToast() != null);
        assertEquals(nav.getString(R.string.takes_photos_export_failed_title), ShadowToast.getTextOfLatestToast());
    }
}
