package welletix.com.myselftapeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Splash.SplashActivity;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

/**
 * The Android host's part for the start and the tests: the app's server from stubs/ on this
 * machine, a device with mounted external storage, and the activities the app starts built and
 * run as Android would run them.
 */
public final class AppHost {

    /** The port of server_base_url. */
    public static final int SERVER_PORT = 8089;

    private AppHost() {
    }

    /** Starts stubs/server on localhost, with its data in a new temporary folder, unless it runs. */
    public static void startDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (serverAnswers()) {
            return;
        }
        File data = Files.createTempDirectory("selftape-server").toFile();
        Process server = new ProcessBuilder("java", "stubs/server/SelftapeServer.java",
                String.valueOf(SERVER_PORT), data.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!serverAnswers()) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("stubs/server did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("localhost", SERVER_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A user who registered before (on the server too, so holding its one ticket) and set up the
     * profile: the app started from its launcher, on the projects screen.
     */
    public static NavigationActivity signIn(String firstName) throws Exception {
        startDevice();
        Context context = RuntimeEnvironment.getApplication();
        LoginCredentials credentials = new LoginCredentials();
        credentials.setFirstName(firstName);
        credentials.setLastName("Actor");
        credentials.setEmail(firstName.toLowerCase() + System.nanoTime() + "@example.com");
        credentials.setIsEmailConsent(1);
        boolean[] registered = {false};
        MySelftapeAppRestClient.postEmailNotification(context, credentials, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                registered[0] = true;
            }
        });
        waitFor("registration", () -> registered[0]);
        ProfileCredentials profile = new ProfileCredentials();
        profile.setIsRepresented(false);
        profile.setUnrepresentedPhonenNumber("555-0100");
        SettingsSingleton settings = SettingsSingleton.getInstance();
        settings.saveLoginCredentials(context, credentials);
        settings.saveActorProfileCredentials(context, profile);
        settings.saveInitialSetup(context, true);
        settings.saveInitialProfileSetup(context, true);
        return (NavigationActivity) next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Runs the main looper, its clock going on, until done holds, while other threads work. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, then builds and shows that one. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        waitFor("a new screen after " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
