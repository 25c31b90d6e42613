/*
 * Robolectric test of the guided tour opened from the navigation drawer. It opens the FAQ screen
 * first, then the tour row, and builds the tour from the intent nav started for a result. It walks
 * every pager page and checks its title. After Done, it hands the result back by hand and expects
 * nav to return to the FAQ screen.
 */
package welletix.com.myselftapeapp.Navigation.Tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class GuidedTourActivityTest {

    @Test
    public void tourFromTheDrawerShowsItsPagesAndDoneReturnsToTheScreenBefore() throws Exception {
        NavigationActivity nav = AppHost.signIn("Tove");
        // Row 6 opens the FAQ screen, which must come back after the tour; row 5 starts the tour.
        AppHost.pickDrawerRow(nav, 6);
        AppHost.pickDrawerRow(nav, 5);
        ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
        GuidedTourActivity tour = Robolectric.buildActivity(GuidedTourActivity.class, started.intent).setup().get();

        ViewPager pager = tour.findViewById(R.id.guided_tour_view_pager);
        assertEquals(11, pager.getAdapter().getCount());
        int[] titles = {R.string.intro_welcome_title, R.string.intro_step_get_ready_record_title,
                R.string.intro_step_one_title, R.string.intro_step_one_tip_title, R.string.intro_step_two_title,
                R.string.intro_step_three_title, R.string.intro_step_four_title, R.string.intro_step_five_title,
                R.string.intro_step_six_title, R.string.intro_step_seven_title, R.string.intro_step_six_tip_title};
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page, false);
            // The page fragment is built after setCurrentItem returns, so the title is polled
            // until pageTitle stops returning null.
            AppHost.waitFor("page " + page, () -> pageTitle(tour, pager) != null);
            assertEquals(tour.getString(titles[page]), pageTitle(tour, pager));
        }

        tour.findViewById(R.id.guided_tour_button_done).performClick();
        assertTrue(tour.isFinishing());
        // The tour is a separate Robolectric activity, so its result is delivered to nav here.
        shadowOf(nav).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        AppHost.waitForDrawer(nav, false);
        // Screen 6 is the FAQ screen picked before the tour.
        assertEquals(6, nav.mScreenId);
        assertEquals("fragment_faq", nav.getSupportFragmentManager().findFragmentById(R.id.frame_container).getTag());
    }

    /** The title of the page shown, or null before it is built. */
    private static String pageTitle(GuidedTourActivity tour, ViewPager pager) {
        android.support.v4.app.Fragment page = tour.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        // Null while the fragment is not yet added or its view is not yet created.
        return page == null || page.getView() == null ? null
                : ((TextView) page.getView().findViewById(R.id.guided_tour_text_title)).getText().toString();
    }
}
