package welletix.com.myselftapeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.conn.params.ConnRoutePNames;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Navigation.Finals.EncodeCongratulationsFragment;
import welletix.com.myselftapeapp.Navigation.Finals.SlateFragment;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.Navigation.Projects.TakesFragment;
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

    /** The FileProvider authority in the app's manifest. */
    private static final String FILE_PROVIDER_AUTHORITY = "welletix.com.myselftapeapp.provider";

    private AppHost() {
    }

    /** Starts stubs/server on localhost, with its data in a new temporary folder, unless it runs. */
    public static void startDevice() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        forgetFileProviderRoots();
        if (serverAnswers()) {
            return;
        }
        File data = Files.createTempDirectory("selftape-server").toFile();
        Process server = new ProcessBuilder("java", "stubs/server/SelftapeServer.java",
                String.valueOf(SERVER_PORT), data.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(data, "server.log")).start();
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

    /** The user's ticket count as the server answers it now. */
    public static int serverTickets(Context context) {
        int[] tickets = {-1};
        MySelftapeAppRestClient.getTickets(context, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                tickets[0] = response.optJSONObject("data").optInt("tickets");
            }
        });
        waitFor("the ticket count", () -> tickets[0] >= 0);
        return tickets[0];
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

    /**
     * Taps the toolbar's navigation (menu) icon and runs frames until the drawer has slid open.
     * Robolectric draws nothing by itself, and a DrawerLayout moves its pane only while drawn.
     */
    public static void openDrawer(NavigationActivity activity) {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitForDrawer(activity, true);
    }

    /**
     * Taps the drawer's row (the drawer opened first) and runs frames until the drawer is shut. A
     * row that starts an activity (the tour) leaves the drawer open under it.
     */
    public static void pickDrawerRow(NavigationActivity activity, int row) {
        openDrawer(activity);
        android.widget.ListView list = activity.findViewById(R.id.list_slidermenu);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        if (shadowOf(activity).peekNextStartedActivity() == null) {
            waitForDrawer(activity, false);
        }
    }

    /** Runs frames until the navigation drawer is open, or shut (not showing at all). */
    public static void waitForDrawer(Activity activity, boolean open) {
        android.support.v4.widget.DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View pane = activity.findViewById(R.id.drawer_relative);
        View window = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(open ? "the drawer to open" : "the drawer to close", () -> {
            window.draw(canvas);
            return open ? drawer.isDrawerOpen(pane) : !drawer.isDrawerVisible(pane);
        });
    }

    /**
     * Taps the floating record button of the screen shown: a press released at once (a longer
     * press drags the button).
     */
    public static void tapRecordButton(NavigationActivity activity) {
        ViewGroup layout = activity.mFloatingButtonLayout;
        View button = layout.getChildAt(layout.getChildCount() - 1);
        if (!button.isShown()) {
            throw new AssertionError("the record button is not shown");
        }
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the permission the activity asked for last, as the user does on the system dialog:
     * the dialog (the screen Activity.requestPermissions started) closes with the answer, which
     * reaches the activity's onRequestPermissionsResult.
     */
    public static void answerPermission(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        if (!isPermissionDialog(dialog)) {
            throw new AssertionError("no permission dialog is open");
        }
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a take from the screen shown through the app's own path: a tap on the record
     * button, then {@link #finishRecording}.
     */
    public static void recordTake(NavigationActivity activity) throws Exception {
        tapRecordButton(activity);
        finishRecording(activity);
    }

    /**
     * Goes on with a recording the record button began: Record on the recording info page when
     * the app shows it, each permission the app asks for granted, the camera screen run (the
     * MaterialCamera stand-in records with Debian's ffmpeg) and its recording handed back, and the
     * take's thumbnail awaited. The app then shows what follows a recording.
     */
    public static void finishRecording(NavigationActivity activity) throws Exception {
        installMediaDecoder();
        View record = activity.findViewById(R.id.recordButton);
        if (record != null && record.isShown()) {
            record.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.PermissionsRequest answered = null;
        while (shadowOf(activity).peekNextStartedActivity() == null
                || isPermissionDialog(shadowOf(activity).peekNextStartedActivity())) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == answered) {
                throw new AssertionError("the app neither asked for a permission nor opened the camera");
            }
            answerPermission(activity, true);
            answered = request;
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity camera = Robolectric.buildActivity(type, started).setup().get();
        waitFor("the camera's recording", camera::isFinishing);
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress != null && progress != before) {
            waitFor("the take's thumbnail", () -> !progress.isShowing());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isPermissionDialog(Intent started) {
        return started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction());
    }

    /**
     * Records a take from the projects screen and saves it as a new project with the title and
     * role; the project's takes screen then shows.
     */
    public static void newProject(NavigationActivity activity, String title, String role) throws Exception {
        recordTake(activity);
        ((EditText) activity.findViewById(R.id.projectTitleEditText)).setText(title);
        ((EditText) activity.findViewById(R.id.projectRoleEditText)).setText(role);
        activity.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.finishButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes and sends a selftape through the app's own screens, as the user does: from the takes
     * screen shown ({@link #encodeAllTakes}) or from the slate screens already shown (a resend);
     * then {@link #slateToConfirm} and {@link #startEncoding} with yes to the encoding-time popup,
     * and the encode and upload awaited until the congratulations screen shows. The account needs
     * a ticket left.
     */
    public static void encodeAndSend(NavigationActivity activity, String subject, String recipient) {
        View slate = screen(activity) instanceof TakesFragment ? encodeAllTakes(activity) : slateShown(activity);
        Button next = slateToConfirm(activity, slate, subject, recipient);
        startEncoding(activity, slate, next, DialogInterface.BUTTON_POSITIVE);
        waitFor("the congratulations screen", () -> screen(activity) instanceof EncodeCongratulationsFragment);
    }

    /**
     * Puts every take of the takes screen shown into the encode strip, taps Encode and the list's
     * first choice: the slate screen's view.
     */
    public static View encodeAllTakes(NavigationActivity activity) {
        Fragment shown = screen(activity);
        GridView takes = shown.getView().findViewById(R.id.projectGridView);
        for (int i = 0; i < takes.getChildCount(); i++) {
            takes.getChildAt(i).findViewById(R.id.reelButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shown.getView().findViewById(R.id.encodeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = shown.getChildFragmentManager()
                .findFragmentByTag("fragment_list_dialog").getView().findViewById(R.id.listView);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return slateShown(activity);
    }

    /**
     * From the slate info through the recipients (subject, body, the address typed in the last
     * row and done) to the confirm screen, with the ticket count back from the server: its Next.
     */
    public static Button slateToConfirm(NavigationActivity activity, View slate, String subject, String recipient) {
        Button next = slate.findViewById(R.id.nextButton);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) slate.findViewById(R.id.emailSubjectEditText)).setText(subject);
        ((EditText) slate.findViewById(R.id.emailBodyEditText)).setText("Please find my selftape.");
        ViewGroup rows = slate.findViewById(R.id.addRecipientListViewLayout);
        EditText address = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.emailAutoCompleteTextView);
        address.setText(recipient);
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        next.performClick();
        String confirming = activity.getString(R.string.encode_confirm_final_confirming_tickets);
        waitFor("the ticket count", () -> !next.getText().toString().startsWith(confirming));
        return next;
    }

    /** Scrolls the confirm screen's summary to its end, as the user reads it through. */
    public static void readSummary(View slate) {
        ScrollView summary = slate.findViewById(R.id.interactive_scroll_view);
        summary.scrollTo(0, summary.getChildAt(0).getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The summary read, Next, yes to mobile data, then the encoding-time popup (shown until "don't
     * show again" was chosen) answered with the button.
     */
    public static void startEncoding(NavigationActivity activity, View slate, Button next, int popupButton) {
        readSummary(slate);
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int[][] answers = {{R.string.encode_confirm_final_not_on_wifi_title, DialogInterface.BUTTON_POSITIVE},
                {R.string.android_encoding_time_alert_title, popupButton}};
        for (int[] answer : answers) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && activity.getString(answer[0]).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                ((AlertDialog) dialog).getButton(answer[1]).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static Fragment screen(NavigationActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The slate screen's view; fails when another screen shows. */
    private static View slateShown(NavigationActivity activity) {
        if (!(screen(activity) instanceof SlateFragment)) {
            throw new AssertionError("the slate screen is not shown");
        }
        return screen(activity).getView();
    }

    /* ---------- The host's media decoder ---------- */

    /**
     * Makes a video or audio file decodable as a device's media framework decodes it:
     * MediaPlayer (duration) and MediaMetadataRetriever (duration, size, frames at any time) answer
     * from the real file, read with Debian's ffprobe and ffmpeg when the app asks, under each name
     * the app opens it by (path, file Uri, FileProvider content Uri). The file may be written or
     * replaced later: the answers follow its content. Once a test has fed a file or recorded a
     * take, any file the app opens with MediaPlayer (raw resources too) is fed this way by itself.
     */
    public static void feedMedia(File file) {
        installMediaDecoder();
        feedRetriever(file);
    }

    /** A media file's length in seconds as ffprobe reads it; 0 when it is no media file. */
    public static double durationSeconds(File file) {
        String duration = probe(file).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return duration == null ? 0 : Long.parseLong(duration) / 1000.0;
    }

    /**
     * ShadowMediaPlayer's decoder for this test: any source the app opens (path, file Uri,
     * FileProvider content Uri, raw resource) is read from its file; a missing file fails to open.
     */
    private static void installMediaDecoder() {
        forgetFileProviderRoots();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = mediaFile(sourceName(source));
            if (file == null || !file.isFile()) {
                return null;
            }
            feedRetriever(file);
            String duration = probe(file).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(duration), 0);
        });
    }

    /**
     * A device's external files folder stays put, but each test gets a new one: FileProvider's
     * roots, kept in a static cache, are read again for this test.
     */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            Map<?, ?> roots = (Map<?, ?>) cache.get(null);
            synchronized (roots) {
                roots.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** ShadowMediaMetadataRetriever's tables for the file's names, read from it when asked. */
    private static void feedRetriever(File file) {
        Map<DataSource, Map<Integer, String>> metadata = retrieverTable("metadata");
        Map<DataSource, Map<Long, Bitmap>> frames = retrieverTable("frames");
        synchronized (AppHost.class) {
            for (String name : mediaNames(file)) {
                DataSource source = DataSource.toDataSource(name);
                metadata.putIfAbsent(source, new ProbedMetadata(file));
                frames.putIfAbsent(source, new ExtractedFrames(file));
            }
        }
    }

    private static Set<String> mediaNames(File file) {
        Set<String> names = new LinkedHashSet<>();
        names.add(file.getAbsolutePath());
        names.add(Uri.fromFile(file).toString());
        try {
            names.add(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), FILE_PROVIDER_AUTHORITY, file).toString());
        } catch (IllegalArgumentException outsideTheProvidersFolders) {
            // Only files the provider serves have a content Uri.
        }
        return names;
    }

    /** The file behind a media source name, or null for a source that is no file. */
    private static File mediaFile(String name) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse(name);
        String scheme = uri.getScheme();
        try {
            if (scheme == null) {
                return new File(name);
            } else if (scheme.equals("file")) {
                return new File(uri.getPath());
            } else if (scheme.equals("content")) {
                Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                strategy.setAccessible(true);
                Object paths = strategy.invoke(null, context, uri.getAuthority());
                Method toFile = paths.getClass().getMethod("getFileForUri", Uri.class);
                toFile.setAccessible(true);
                return (File) toFile.invoke(paths, uri);
            } else if (scheme.equals("android.resource")) {
                File copy = File.createTempFile("raw", null);
                copy.deleteOnExit();
                try (InputStream in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))) {
                    Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return copy;
            }
        } catch (Exception notAFile) {
            return null;
        }
        return null;
    }

    private static String sourceName(DataSource source) {
        try {
            Field name = DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            return (String) name.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<DataSource, T> retrieverTable(String name) {
        try {
            Field table = ShadowMediaMetadataRetriever.class.getDeclaredField(name);
            table.setAccessible(true);
            return (Map<DataSource, T>) table.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Duration (ms), video size and which streams there are, from ffprobe; empty if unreadable. */
    private static Map<Integer, String> probe(File file) {
        Map<Integer, String> metadata = new HashMap<>();
        String report = run("ffprobe", "-v", "error", "-show_entries",
                "format=duration:stream=codec_type,width,height", "-of", "default=noprint_wrappers=1",
                file.getAbsolutePath());
        if (report == null) {
            return metadata;
        }
        for (String line : report.split("\n")) {
            String[] entry = line.trim().split("=", 2);
            if (entry.length < 2 || entry[1].equals("N/A")) {
                continue;
            }
            if (entry[0].equals("duration")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(Math.round(Double.parseDouble(entry[1]) * 1000)));
            } else if (entry[0].equals("width")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, entry[1]);
            } else if (entry[0].equals("height")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, entry[1]);
            } else if (entry[1].equals("video")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            } else if (entry[1].equals("audio")) {
                metadata.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
        }
        return metadata;
    }

    /** The tool's output, or null when it fails. */
    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            byte[] output = process.getInputStream().readAllBytes();
            return process.waitFor() == 0 ? new String(output, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A file's state: the answers read from it hold while it stays the same. */
    private static String stateOf(File file) {
        return file.length() + "@" + file.lastModified();
    }

    /** A file's metadata as the retriever reports it, probed again when the file changes. */
    private static final class ProbedMetadata extends AbstractMap<Integer, String> {
        private final File mFile;
        private String mState;
        private Map<Integer, String> mMetadata = Collections.emptyMap();

        ProbedMetadata(File file) {
            mFile = file;
        }

        @Override
        public synchronized Set<Map.Entry<Integer, String>> entrySet() {
            if (!stateOf(mFile).equals(mState)) {
                mState = stateOf(mFile);
                mMetadata = probe(mFile);
            }
            return mMetadata.entrySet();
        }
    }

    /**
     * A file's frames as the retriever reports them: the frame shown at the time asked (clamped to
     * the video; a negative time asks for any frame, the first), extracted by ffmpeg.
     */
    private static final class ExtractedFrames extends AbstractMap<Long, Bitmap> {
        private final File mFile;
        private String mState;
        private String mDuration;
        private final Map<Long, Bitmap> mFrames = new HashMap<>();

        ExtractedFrames(File file) {
            mFile = file;
        }

        @Override
        public synchronized Bitmap get(Object time) {
            if (!stateOf(mFile).equals(mState)) {
                mState = stateOf(mFile);
                mDuration = probe(mFile).get(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mFrames.clear();
            }
            long timeUs = Math.max(0, (Long) time);
            if (mDuration != null) {
                timeUs = Math.min(timeUs, Math.max(0, Long.parseLong(mDuration) * 1000 - 100000));
            }
            if (!mFrames.containsKey(timeUs)) {
                mFrames.put(timeUs, extractFrame(mFile, timeUs));
            }
            return mFrames.get(timeUs);
        }

        @Override
        public synchronized Set<Map.Entry<Long, Bitmap>> entrySet() {
            return mFrames.entrySet();
        }
    }

    /** The frame shown at the time, as ffmpeg decodes it, or null. */
    private static Bitmap extractFrame(File video, long timeUs) {
        try {
            File png = File.createTempFile("frame", ".png");
            try {
                String frame = run("ffmpeg", "-v", "error", "-y", "-ss", String.format(Locale.US, "%.6f", timeUs / 1e6),
                        "-i", video.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
                return frame == null || png.length() == 0 ? null : BitmapFactory.decodeFile(png.getAbsolutePath());
            } finally {
                png.delete();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * While open, the server's answer to every request the app sends is the status and body given,
     * from a proxy here, sent once let go: answers the local server never gives, or gives too soon.
     */
    public static final class ServerAnswer implements AutoCloseable {
        private final CountDownLatch mHeld = new CountDownLatch(1);
        private final HttpServer mProxy;
        private final AsyncHttpClient mClient = ReflectionHelpers.getStaticField(MySelftapeAppRestClient.class, "client");

        public ServerAnswer(int status, String body, boolean held) throws Exception {
            if (!held) {
                mHeld.countDown();
            }
            mProxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            mProxy.createContext("/", exchange -> {
                try {
                    mHeld.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getRequestBody().readAllBytes();
                byte[] answer = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            mProxy.setExecutor(Executors.newCachedThreadPool());
            mProxy.start();
            mClient.setProxy("localhost", mProxy.getAddress().getPort());
        }

        public void letGo() {
            mHeld.countDown();
        }

        @Override
        public void close() {
            mClient.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            letGo();
            // The answers let go are sent before the proxy stops.
            mProxy.stop(5);
        }
    }
}
