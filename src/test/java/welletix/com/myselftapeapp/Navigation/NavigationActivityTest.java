/*
 * Tests the navigation drawer and Back handling of the signed-in main activity. One test checks
 * that opening the drawer refreshes the ticket count from the server and that the badges follow
 * the stored projects, then moves between screens by row, logo and menu. The other test opens each
 * row in turn and checks that the top fragment's tag and mScreenId match getTagForScreenId for
 * that position. Row 5 is the exception: it starts the guided tour for a result instead.
 */
package welletix.com.myselftapeapp.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.Navigation.Tour.GuidedTourActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    /**
     * The process-wide settings store, used to seed and read the stored tickets and projects.
     */
    private final SettingsSingleton settings = SettingsSingleton.getInstance();

    @Test
    public void drawerShowsFreshCountsOpensScreensAndBackLeavesFromProjects() throws Exception {
        NavigationActivity nav = AppHost.signIn("Drew");
        AppHost.waitFor("the first ticket count", () -> settings.loadTickets(nav) == 1);
        // Overwrites the stored count with a stale 7 and stores two projects, one with 2 finals
        // and one with 1.
        settings.saveTickets(nav, 7);
        ArrayList<Project> projects = new ArrayList<>();
        projects.add(project("Hamlet", 2));
        projects.add(project("Macbeth", 1));
        settings.saveProjects(nav, projects);

        // Opening the drawer asks the server again: the stale 7 gives way to its 1. The row already
        // read 1 from the first answer, so the wait is for the stored count, which the client sets
        // in the same callback that rebuilds the rows.
        AppHost.openDrawer(nav);
        AppHost.waitFor("the drawer's own ticket refresh", () -> settings.loadTickets(nav) == 1);
        assertEquals("1", rowText(nav, 7, R.id.number_of_tickets));
        assertEquals(1, settings.loadTickets(nav));
        // Row 2's badge counts projects, 2, and row 3's badge counts finals across them, 2 + 1 =
        // 3.
        assertEquals("2", rowText(nav, 2, R.id.badge_count));
        assertEquals("3", rowText(nav, 3, R.id.badge_count));

        AppHost.pickDrawerRow(nav, 4);
        assertScreen(nav, 4);
        AppHost.openDrawer(nav);
        // The drawer's logo goes back to projects, which is screen 2.
        nav.findViewById(R.id.logo).performClick();
        AppHost.waitFor("projects", () -> "fragment_project".equals(topTag(nav)));
        assertScreen(nav, 2);

        AppHost.pickDrawerRow(nav, 6);
        assertScreen(nav, 6);
        nav.onBackPressed();
        AppHost.waitFor("projects after Back", () -> "fragment_project".equals(topTag(nav)));

        shadowOf(nav).clickMenuItem(R.id.action_profile);
        AppHost.waitFor("the profile", () -> "fragment_actor_profile".equals(topTag(nav)));
        nav.onBackPressed();
        AppHost.waitFor("projects after Back", () -> "fragment_project".equals(topTag(nav)));
        assertScreen(nav, 2);

        // Back on projects finishes the activity and does not open another screen.
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void eachDrawerRowOpensTheScreenOfItsPosition() throws Exception {
        NavigationActivity nav = AppHost.signIn("Rowan");
        for (int row = 0; row <= 8; row++) {
            AppHost.pickDrawerRow(nav, row);
            if (row == 5) {
                // Row 5 starts GuidedTourActivity for result with request code 101. The same start
                // is also taken from the plain started-activity queue, so the final null check
                // sees only other rows' starts.
                ShadowActivity.IntentForResult tour = shadowOf(nav).getNextStartedActivityForResult();
                assertEquals(GuidedTourActivity.class.getName(), tour.intent.getComponent().getClassName());
                assertEquals(101, tour.requestCode);
                shadowOf(nav).getNextStartedActivity();
                continue;
            }
            // A copy of the loop variable that the lambda can capture.
            int screen = row;
            AppHost.waitFor("screen " + row, () -> nav.getTagForScreenId(screen).equals(topTag(nav)));
            assertScreen(nav, row);
            // Back on projects would finish the activity and end the loop early.
            if (row == 2) {
                // Projects is where the rows are picked from; Back there leaves the app.
                continue;
            }
            nav.onBackPressed();
            AppHost.waitFor("projects again", () -> "fragment_project".equals(topTag(nav)));
        }
        // None of the other rows may have started an activity.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }

    /**
     * Both the top fragment's tag and the activity's mScreenId field must agree with the position.
     */
    private static void assertScreen(NavigationActivity nav, int screenId) {
        assertEquals(nav.getTagForScreenId(screenId), topTag(nav));
        assertEquals(screenId, nav.mScreenId);
    }

    /**
     * Null when the container holds no fragment.
     */
    private static String topTag(NavigationActivity nav) {
        android.support.v4.app.Fragment top = nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return top == null ? null : top.getTag();
    }

    /** The text of a view in the drawer's row as the list shows it; null while it or its badge is hidden. */
    private static String rowText(NavigationActivity nav, int row, int id) {
        // getView with no view to reuse builds a fresh row from the adapter's current data, so the
        // result shows what the list would now draw.
        ListView list = nav.findViewById(R.id.list_slidermenu);
        View view = list.getAdapter().getView(row, null, list);
        // A view counts as shown only if both it and its parent are visible.
        return view.findViewById(id).getVisibility() == View.VISIBLE
                && ((View) view.findViewById(id).getParent()).getVisibility() == View.VISIBLE
                ? ((TextView) view.findViewById(id)).getText().toString() : null;
    }

    /**
     * Only the title, role and number of empty Finals matter to the drawer; the empty takes lists
     * stand in for a project with no recordings.
     */
    private static Project project(String title, int finals) {
        Project project = new Project();
        project.setProjectName("project_" + title);
        ProjectRole role = new ProjectRole();
        role.setmProjectTitle(title);
        role.setmRoleInProject("Lead");
        project.setmProjectRole(role);
        project.setmTakes(new ArrayList<>());
        project.setmEncodeTakes(new ArrayList<>());
        ArrayList<Finals> list = new ArrayList<>();
        for (int i = 0; i < finals; i++) {
            list.add(new Finals());
        }
        project.setmFinalses(list);
        return project;
    }
}
