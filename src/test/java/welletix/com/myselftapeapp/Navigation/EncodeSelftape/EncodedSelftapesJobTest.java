/*
 * Runs one selftape from encoding and sending through every later action, using AppHost to sign
 * in, create the project and encode and send. The selftape is played from the takes screen and
 * from the drawer's grid, exported to the public Movies folder and resent with a ticket bought
 * through the REST client. The test then checks the server's sent history with its thumbnails and
 * deletes both selftapes from the project's list. Resending shares the original files, so the
 * video's modification time must not change, and the files disappear only with the second
 * deletion. The static helpers drain the main looper after each click and locate the screen in
 * frame_container. The class runs with Robolectric's native graphics mode.
 */
package welletix.com.myselftapeapp.Navigation.EncodeSelftape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Navigation.Projects.ProjectFragment;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.InAppPurchases.Purchase;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * The encoded selftapes and the sent history after a selftape was encoded and sent: play, export,
 * resend and delete from the drawer's encoded selftapes (play from the takes screen's segment too),
 * and the history the server keeps, with its thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodedSelftapesJobTest {

    private final SettingsSingleton settings = SettingsSingleton.getInstance();

    static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment screen(NavigationActivity nav) {
        // The fragment currently filling frame_container, which changes with each navigation.
        return nav.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Opens the drawer, which counts again, until the encoded selftapes row's badge shows the count. */
    static void assertBadge(NavigationActivity nav, String count) {
        AppHost.openDrawer(nav);
        ListView list = nav.findViewById(R.id.list_slidermenu);
        AppHost.waitFor("the badge " + count, () -> {
            // Each poll builds row 3 anew from the adapter, so it reflects the drawer's latest
            // count rather than a stale view.
            View row = list.getAdapter().getView(3, null, list);
            return row.findViewById(R.id.badge_layout).getVisibility() == View.VISIBLE && count.equals(text(row, R.id.badge_count));
        });
    }

    /** The cell of the grid at the position, tapped so its overlay (Play, Export, Resend, Delete) shows. */
    static View tapCell(GridView grid, int position) {
        // The child view is passed so the click handler gets the on-screen cell whose overlay it
        // shows.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        View cell = grid.getChildAt(position);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.overlay_layout).getVisibility());
        return cell;
    }

    /**
     * Checks the play intent is a view of any video type, with a read grant, on a content URI.
     */
    static void assertPlays(NavigationActivity nav, View cell, File video) throws Exception {
        cell.findViewById(R.id.play_layout).performClick();
        Intent play = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", play.getData().getScheme());
        try (InputStream in = nav.getContentResolver().openInputStream(play.getData())) {
            // Reading the whole stream and matching the file's length shows the URI resolves to
            // the encoded video.
            assertEquals(video.length(), in.readAllBytes().length);
        }
    }

    /** Taps Delete on the grid's cell and confirms. */
    static void delete(GridView grid, int position) {
        tapCell(grid, position).findViewById(R.id.delete_layout).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void playExportResendDeleteAndHistory() throws Exception {
        NavigationActivity nav = AppHost.signIn("Robin");
        AppHost.newProject(nav, "Our Town", "Emily");
        AppHost.encodeAndSend(nav, "Emily - Our Town", "casting@example.com");
        screen(nav).getView().findViewById(R.id.back_to_project_button).performClick();
        idle();
        // The first project's first selftape is the one just sent.
        Finals sent = settings.loadProjects(nav).get(0).getmFinalses().get(0);
        File video = sent.getmCombinedVideoFilePath();
        File thumbnail = sent.getmThumbnailFilePath();
        // Kept to show later that resending reuses the file instead of encoding it again.
        long made = video.lastModified();

        // The takes screen's "my selftapes" segment plays it through the FileProvider.
        assertPlays(nav, tapCell(screen(nav).getView().findViewById(R.id.mySelfTapeGridView), 0), video);

        // A second upload needs a ticket: a paid pack, reported from the test as the box office does.
        boolean[] bought = {false};
        // The token includes System.nanoTime so the server credits this five-pack.
        MySelftapeAppRestClient.postPurchase(nav, new Purchase("{\"productId\":\"tickets_5\",\"purchaseToken\":\"t"
                + System.nanoTime() + "\",\"orderId\":\"o1\",\"purchaseState\":0}", "signed"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                bought[0] = true;
            }
        });
        // Waits until onSuccess has run, that is, the server accepted the purchase.
        AppHost.waitFor("the paid pack", () -> bought[0]);

        // Back to projects; the drawer counts the one selftape and lists it.
        Toolbar toolbar = nav.findViewById(R.id.toolbar);
        // Clicks every ImageButton among the toolbar's children, which includes its navigation
        // button, to go back.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        // After the first send the drawer counts one encoded selftape.
        assertBadge(nav, "1");
        AppHost.pickDrawerRow(nav, 3);
        GridView grid = screen(nav).getView().findViewById(R.id.grid_view);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getChildAt(0);
        assertEquals("1", text(cell, R.id.index_text));
        assertEquals(sent.getmDuration(), text(cell, R.id.duration_text));
        assertEquals("Our Town", text(cell, R.id.project_title_text));
        assertEquals("Emily", text(cell, R.id.role_text));
        assertEquals(sent.getmDateEncoded(), text(cell, R.id.date_encoded_text));
        assertNotNull(((ImageView) cell.findViewById(R.id.encode_image)).getDrawable());
        // The overlay stays hidden until the cell is tapped.
        assertEquals(View.GONE, cell.findViewById(R.id.overlay_layout).getVisibility());

        cell = tapCell(grid, 0);
        assertPlays(nav, cell, video);
        ShadowToast.reset();
        cell.findViewById(R.id.export_layout).performClick();
        // The export finishes asynchronously and reports only through a toast.
        AppHost.waitFor("the export", () -> ShadowToast.getLatestToast() != null);
        assertEquals(nav.getString(R.string.takes_photos_export_success_title), ShadowToast.getTextOfLatestToast());
        File[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        // Exactly one file lands in Movies, a byte-for-byte copy of the video, and the media
        // scanner is told about its path.
        assertEquals(1, movies.length);
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(movies[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movies[0].getAbsolutePath()));

        // Resend: the slate screens with this selftape; the same file goes again, not encoded again.
        cell.findViewById(R.id.resend_layout).performClick();
        // Lets the resend open the slate screens before AppHost fills them in.
        idle();
        AppHost.encodeAndSend(nav, "Emily - Our Town, again", "director@example.com");
        // An unchanged modification time means the existing file was sent again.
        assertEquals(made, video.lastModified());
        // The five bought tickets less the one the resend used leaves four.
        AppHost.waitFor("the ticket count", () -> settings.loadTickets(nav) == 4);
        screen(nav).getView().findViewById(R.id.back_to_project_button).performClick();
        idle();
        assertTrue(screen(nav) instanceof ProjectFragment);
        // The resent selftape counts on its own, so the badge reads 2.
        assertBadge(nav, "2");

        // The history: what the server recorded, newest first, thumbnails from its thumb_url.
        AppHost.pickDrawerRow(nav, 4);
        // The history screen fills in from the server, so it must be awaited.
        GridView history = screen(nav).getView().findViewById(R.id.grid_view);
        // Both the adapter count and the laid-out children are awaited, because the entries are
        // read as children.
        AppHost.waitFor("the history", () -> history.getAdapter().getCount() == 2 && history.getChildCount() == 2);
        // Newest first: the resend's recipient comes before the first send's.
        String[] recipients = {"director@example.com", "casting@example.com"};
        for (int i = 0; i < 2; i++) {
            View entry = history.getChildAt(i);
            assertEquals("Our Town", text(entry, R.id.project_title_text));
            assertEquals("Emily", text(entry, R.id.role_text));
            // Both entries show the original encode date, because the same file was sent twice.
            assertEquals(sent.getmDateEncoded(), text(entry, R.id.date_encoded_text));
            assertEquals(recipients[i], text(entry, R.id.email_recipients_text));
            // Thumbnails load asynchronously; the image layout shows and the progress layout hides
            // once one has arrived.
            AppHost.waitFor("thumbnail " + i, () -> entry.findViewById(R.id.image_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, entry.findViewById(R.id.indeterminate_progress_layout).getVisibility());
            assertNotNull(((ImageView) entry.findViewById(R.id.history_image)).getDrawable());
        }

        // Delete, from the project's "my selftapes": both selftapes share the files, which go with the last.
        AppHost.openDrawer(nav);
        // The drawer's logo leads to the projects screen.
        nav.findViewById(R.id.logo).performClick();
        AppHost.waitFor("projects", () -> screen(nav) instanceof ProjectFragment);
        GridView projects = screen(nav).getView().findViewById(R.id.projectGridView);
        // The project is tapped at grid position 1.
        projects.performItemClick(projects.getChildAt(1), 1, 1);
        idle();
        ((RadioButton) screen(nav).getView().findViewById(R.id.my_selftape_radio_button)).setChecked(true);
        // Drains the work from checking the radio button so the my-selftapes grid is populated.
        idle();
        GridView mine = screen(nav).getView().findViewById(R.id.mySelfTapeGridView);
        // The first send and the resend are both listed and share one video and one thumbnail.
        assertEquals(2, mine.getAdapter().getCount());
        delete(mine, 0);
        assertEquals(nav.getString(R.string.selftape_delete_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(1, mine.getAdapter().getCount());
        assertEquals(1, settings.loadProjects(nav).get(0).getmFinalses().size());
        // After the first deletion the remaining selftape still uses the files, so they stay.
        assertTrue(video.exists() && thumbnail.exists());
        delete(mine, 0);
        assertEquals(0, settings.loadProjects(nav).get(0).getmFinalses().size());
        // The second deletion removes the last user of the files, and both are gone.
        assertFalse(video.exists() || thumbnail.exists());
    }
}
