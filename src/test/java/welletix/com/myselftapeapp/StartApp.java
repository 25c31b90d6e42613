package welletix.com.myselftapeapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welletix.com.myselftapeapp.Splash.SplashActivity;

/**
 * The app's start (README): the server from stubs/, then the launcher activity under Robolectric,
 * printing each screen it reaches. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startDevice();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        screen = AppHost.next(screen);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
    }
}
