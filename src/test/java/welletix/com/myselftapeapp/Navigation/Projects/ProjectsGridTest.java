/*
 * Checks that the projects grid shows the ticket image only on the cell of the project that holds
 * a final, including cells reused while scrolling. Nine projects are stored directly through
 * SettingsSingleton before AppHost signs in, so the projects screen loads them. The test then
 * reads the grid's visible cells, scrolls by one cell height and lets settle run the main looper
 * so that reused cells are bound again before the next check.
 */
package welletix.com.myselftapeapp.Navigation.Projects;

import static org.junit.Assert.assertEquals;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.grid;
import static welletix.com.myselftapeapp.Navigation.Projects.TakesJobTest.settle;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

/** The projects screen's cells: the ticket shows which projects have a selftape. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsGridTest {

    @Test
    public void theTicketMarksOnlyProjectsWithASelftapeAlsoInCellsScrolledIntoView() throws Exception {
        // Nine stored projects (more than the screen holds), the first with a sent selftape.
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Project> projects = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            Project project = new Project();
            project.setProjectName("project_" + i);
            ProjectRole role = new ProjectRole();
            role.setmProjectTitle("Play " + i);
            role.setmRoleInProject("Role " + i);
            project.setmProjectRole(role);
            project.setmTakes(new ArrayList<>());
            project.setmEncodeTakes(new ArrayList<>());
            project.setmFinalses(new ArrayList<>());
            projects.add(project);
        }
        Finals sent = new Finals();
        // The final's files are never created here; the test relies only on the first project
        // listing this final.
        sent.setmCombinedVideoFileName("sent.mp4");
        sent.setmCombinedVideoFilePath(new File("sent.mp4"));
        sent.setmThumbnailFileName("sent");
        sent.setmThumbnailFilePath(new File("sent"));
        projects.get(0).getmFinalses().add(sent);
        // Saving has to come before sign-in so that the grid is built from these nine projects.
        SettingsSingleton.getInstance().saveProjects(context, projects);

        NavigationActivity nav = AppHost.signIn("Rosa");
        GridView grid = grid(nav, R.id.projectGridView);
        // Cells scrolled out are used again for the cells scrolling in.
        for (int scrolled = 0; scrolled < 3; scrolled++) {
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Child indexes count from the first visible cell, so the first visible position
                // is added to get the adapter position.
                int position = grid.getFirstVisiblePosition() + i;
                // Position 0 is the new selftape cell, so position p shows stored project p - 1
                // and only the cell at position 1 should carry the ticket.
                if (position > 0) {
                    boolean hasSelftape = position == 1;
                    assertEquals("project " + position, hasSelftape,
                            grid.getChildAt(i).findViewById(R.id.ticket_image_view).getVisibility() == View.VISIBLE);
                }
            }
            grid.scrollListBy(grid.getChildAt(0).getHeight());
            settle();
        }
        // Proves that the scrolls moved the grid, so the later passes checked cells that were
        // scrolled into view.
        assertEquals(4, grid.getFirstVisiblePosition());
    }
}
