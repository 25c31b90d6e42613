/*
 * Drives the new-selftape flow end to end under Robolectric. Each test signs in through AppHost,
 * fills the two-step form (Next, then Finish) and checks both what SettingsSingleton.loadProjects
 * stores and what the takes grid shows. Every tap goes through click, which fails on a hidden view
 * and then idles the main looper, so posted work and fragment changes have run before the next
 * lookup. The first test records a take and then edits the project, the second checks Back and
 * Cancel on the form, and the third fills an empty project and then adds a second take from
 * outside it.
 */
package welletix.com.myselftapeapp.Navigation.NewSelftape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Navigation.Projects.TakesFragment;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.FileUtility;

@RunWith(RobolectricTestRunner.class)
public class NewSelftapeFlowTest {

    @Test
    public void recordTakeAndMakeNewSelftapeProject() throws Exception {
        // The name given to signIn is the one the form later shows prefilled as the actor's first
        // name.
        NavigationActivity nav = AppHost.signIn("Rita");
        AppHost.tapRecordButton(nav);
        WebView info = nav.findViewById(R.id.webView);
        assertEquals("file:///android_asset/video_capture_info.html", shadowOf(info).getLastLoadedUrl());
        // Opening and closing the asset proves the page exists in the app's assets, not only that
        // the WebView was asked for its URL.
        nav.getAssets().open("video_capture_info.html").close();
        AppHost.finishRecording(nav);

        // Once recording finishes, the project form hides the segmented control and prefills the
        // first name.
        assertEquals(View.GONE, nav.findViewById(R.id.segmented).getVisibility());
        assertEquals("Rita", ((EditText) nav.findViewById(R.id.actorFirstNameEditText)).getText().toString());
        ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText("Hamlet");
        ((EditText) nav.findViewById(R.id.projectRoleEditText)).setText("Ophelia");
        ((EditText) nav.findViewById(R.id.actorLastNameEditText)).setText("Stone");
        // Next leaves the first step, and Finish on the second step saves the project with the
        // recorded take.
        click(nav.findViewById(R.id.nextButton));
        click(nav.findViewById(R.id.finishButton));

        assertEquals(nav.getString(R.string.project_success_toast), ShadowToast.getTextOfLatestToast());
        // Only one project has been made, so index 0 is that project.
        Project project = SettingsSingleton.getInstance().loadProjects(nav).get(0);
        assertEquals("Hamlet", project.getmProjectRole().getmProjectTitle());
        assertEquals(1, project.getmTakes().size());
        Take take = project.getmTakes().get(0);
        // A stamp is eight digits, an underscore and six digits, for example 12345678_123456.
        String stamp = "\\d{8}_\\d{6}";
        assertTrue(project.getProjectName().matches("project_" + stamp));
        // The take's name carries its own stamp and then the whole project name, e.g.
        // video_<stamp>_project_<stamp>.mp4, so take names differ across projects and seconds.
        assertTrue(take.getmVideoFileName().matches("video_" + stamp + "_" + project.getProjectName() + "\\.mp4"));
        assertTrue(take.getmImageFileName().matches("image_" + stamp + "_" + project.getProjectName() + "\\.png"));
        // The video sits directly in the app's external files directory, under the take's own file
        // name.
        assertEquals(new File(nav.getExternalFilesDir(null), take.getmVideoFileName()), take.getmVideoFilePath());
        assertTrue(take.getmVideoFilePath().length() > 0);
        assertTrue(take.getmImageFilePath().length() > 0);
        // The recording AppHost makes is stored with the duration text 00:03.
        assertEquals("00:03", take.getmTimeDuration());
        // checkPathExists finds nothing under the generic names video.mp4 and image.png, so the
        // take's files exist only under their stamped names.
        assertFalse(FileUtility.checkPathExists(nav, "video", "video.mp4"));
        assertFalse(FileUtility.checkPathExists(nav, "image", "image.png"));
        // The screen is now the project's takes screen, with one cell for the one take.
        assertEquals(1, takesGrid(nav).getAdapter().getCount());

        // Editing only the first name keeps the role's own last name.
        ((Toolbar) nav.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_edit_project, 0);
        // The menu action changes screens through posted work, so the looper must idle before the
        // edit form's fields can be found.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) nav.findViewById(R.id.actorFirstNameEditText)).setText("Rina");
        click(nav.findViewById(R.id.nextButton));
        click(nav.findViewById(R.id.finishButton));
        LoginCredentials actor = SettingsSingleton.getInstance().loadProjects(nav).get(0).getmProjectRole().getmLoginCredentials();
        // Only the first name was changed, yet the stored actor still carries the last name Stone
        // that the first save stored.
        assertEquals("Rina Stone", actor.getFirstName() + " " + actor.getLastName());
    }

    @Test
    public void backFromTheProfileStepThenCancelOnANewSelftapeLeavesIt() throws Exception {
        NavigationActivity nav = AppHost.signIn("Lea");
        GridView projects = nav.findViewById(R.id.projectGridView);
        // Position 0 of the projects grid opens the new-selftape form; the null view and id 0 are
        // enough for the item click listener.
        projects.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText("Lear");
        ((EditText) nav.findViewById(R.id.projectRoleEditText)).setText("Fool");
        click(nav.findViewById(R.id.nextButton));
        // The Finish button being shown proves the form is on its second step.
        assertTrue(nav.findViewById(R.id.finishButton).isShown());
        // Back with a text field focused reaches the activity, not the screen's Back handling.
        nav.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the second step leaves mScreenId at 2.
        assertEquals(2, nav.mScreenId);

        projects.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        click(nav.findViewById(R.id.cancelButton));
        // Cancel on the first step of the form also ends with mScreenId at 2.
        assertEquals(2, nav.mScreenId);
    }

    @Test
    public void newSelftapeCellMakesAnEmptyProjectThatTakesRecordingsFromItsScreenAndAddToProject() throws Exception {
        NavigationActivity nav = AppHost.signIn("Omar");
        GridView projects = nav.findViewById(R.id.projectGridView);
        projects.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText("");
        click(nav.findViewById(R.id.nextButton));
        // An empty title stops Next with the required-field alert instead of moving to the second
        // step.
        AlertDialog required = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nav.getString(R.string.project_create_new_alert_required_title),
                shadowOf(required).getTitle().toString());
        // The alert is closed before typing so the form is usable again; only the title was
        // missing, since the second Next passes.
        required.dismiss();
        ((EditText) nav.findViewById(R.id.projectTitleEditText)).setText("Macbeth");
        ((EditText) nav.findViewById(R.id.projectRoleEditText)).setText("Witch");
        click(nav.findViewById(R.id.nextButton));
        click(nav.findViewById(R.id.finishButton));
        // Finishing without a recording stores the project with an empty take list.
        assertTrue(SettingsSingleton.getInstance().loadProjects(nav).get(0).getmTakes().isEmpty());

        // The empty project's screen starts the recording at once; the take joins the project.
        assertTrue(nav.findViewById(R.id.recordButton).isShown());
        // The recording starts from the project's own screen and adds its take to this project, so
        // the count goes to one.
        AppHost.finishRecording(nav);
        assertEquals(nav.getString(R.string.take_create_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, SettingsSingleton.getInstance().loadProjects(nav).get(0).getmTakes().size());
        assertEquals(1, takesGrid(nav).getAdapter().getCount());

        // A take needs a new second for a name of its own.
        String first = FileUtility.getTimeStamp();
        // File names are stamped to the second, so the second take must wait until getTimeStamp
        // changes or both takes would get the same name.
        AppHost.waitFor("a new second", () -> !FileUtility.getTimeStamp().equals(first));
        // The toolbar's navigation button leaves the takes screen, from where AppHost records a
        // second take.
        click(toolbarNavigationButton(nav));
        AppHost.recordTake(nav);
        click(nav.findViewById(R.id.add_to_project_radio_button));
        ((GridView) nav.findViewById(R.id.add_to_project_grid_view)).performItemClick(null, 0, 0);
        // Choosing "add to project" and then grid position 0 attaches the new take to the one
        // existing project rather than making another one.
        click(nav.findViewById(R.id.add_to_project_button));

        ArrayList<Project> stored = SettingsSingleton.getInstance().loadProjects(nav);
        // Still one project, now holding both takes, and the takes grid shows both of them.
        assertEquals(1, stored.size());
        assertEquals(2, stored.get(0).getmTakes().size());
        assertEquals(2, takesGrid(nav).getAdapter().getCount());
        assertFalse(FileUtility.checkPathExists(nav, "video", "video.mp4"));
    }

    /**
     * Fails unless the fragment in frame_container is a TakesFragment, then searches only that
     * fragment's view, so the projectGridView id resolves to the takes grid even if another view
     * in the activity has the same id.
     */
    private static GridView takesGrid(NavigationActivity nav) {
        Fragment screen = nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(screen instanceof TakesFragment);
        return screen.getView().findViewById(R.id.projectGridView);
    }

    /**
     * The toolbar's navigation button has no id of its own, so the first ImageButton child is
     * taken as that button; with none, the test fails.
     */
    private static View toolbarNavigationButton(NavigationActivity nav) {
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Asserting isShown first makes a tap on a hidden or detached view fail, instead of clicking
     * something a user could not reach.
     */
    private static void click(View view) {
        assertTrue(view.isShown());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
