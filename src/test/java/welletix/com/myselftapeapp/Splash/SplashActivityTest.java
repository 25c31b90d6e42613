/*
 * Robolectric tests of where the splash screen leads. With no setup flags stored, it shows the
 * version and opens the welcome login screen. With both setup flags stored, it goes to the
 * projects screen. AppHost.next returns the activity the splash started.
 */
package welletix.com.myselftapeapp.Splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welletix.com.myselftapeapp.AppHost;
import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Login.WelcomeLoginActivity;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each splash starts on a freshly started device.
        AppHost.startDevice();
    }

    @Test
    public void freshInstallShowsVersionAndLandsOnWelcome() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String copyright = ((TextView) splash.findViewById(R.id.splash_copyright_text)).getText().toString();
        assertTrue(copyright, copyright.contains("1.0.0"));

        Activity next = AppHost.next(splash);
        assertEquals(WelcomeLoginActivity.class, next.getClass());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bothSetupFlagsStoredLandOnProjects() throws Exception {
        // Built without setup, so onCreate has not run; it only supplies a context for saving the
        // flags.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).get();
        SettingsSingleton.getInstance().saveInitialSetup(splash.getApplicationContext(), true);
        SettingsSingleton.getInstance().saveInitialProfileSetup(splash.getApplicationContext(), true);
        // A fresh splash is created after the flags are saved, so it reads them at startup.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(NavigationActivity.class, AppHost.next(splash).getClass());
    }
}
