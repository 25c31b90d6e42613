/*
 * Checks that a project saved with SettingsSingleton.saveProjects comes back from loadProjects
 * with its role and its one take. The store starts empty in the fresh Robolectric application, so
 * after one save the project read back must be the one written here.
 */
package welletix.com.myselftapeapp.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.ProjectRole;
import welletix.com.myselftapeapp.Models.Take;

@RunWith(RobolectricTestRunner.class)
public class SettingsSingletonTest {

    @Test
    public void projectsWithTakesSurviveSaveAndLoad() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsSingleton settings = SettingsSingleton.getInstance();
        // An empty list at the start means that index 0 after the save can only be this test's
        // project.
        assertTrue(settings.loadProjects(context).isEmpty());

        Take take = new Take();
        take.setmVideoFileName("video_1_Hamlet.mp4");
        take.setmVideoFilePath(new File("/sdcard/video/video_1_Hamlet.mp4"));
        take.setmTimeDuration("00:03");
        ProjectRole role = new ProjectRole();
        role.setmProjectTitle("Hamlet");
        role.setmRoleInProject("Ophelia");
        Project project = new Project();
        project.setmProjectRole(role);
        project.setmTakes(new ArrayList<>(java.util.Collections.singletonList(take)));
        ArrayList<Project> projects = new ArrayList<>();
        projects.add(project);

        // saveProjects reports success as a boolean, and the test requires true before it reads
        // anything back.
        assertTrue(settings.saveProjects(context, projects));
        Project loaded = settings.loadProjects(context).get(0);
        assertEquals("Ophelia", loaded.getmProjectRole().getmRoleInProject());
        // The path is compared as a File, so the take's file path must survive the round trip as a
        // path and not only as its file name.
        assertEquals(new File("/sdcard/video/video_1_Hamlet.mp4"), loaded.getmTakes().get(0).getmVideoFilePath());
        assertEquals("00:03", loaded.getmTakes().get(0).getmTimeDuration());
    }
}
