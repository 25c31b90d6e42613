package welletix.com.myselftapeapp.Splash;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;

import welletix.com.myselftapeapp.Common.SettingsSingleton;
import welletix.com.myselftapeapp.Login.ActorProfileLoginActivity;
import welletix.com.myselftapeapp.Login.WelcomeLoginActivity;
import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Models.Take;
import welletix.com.myselftapeapp.Navigation.NavigationActivity;
import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;
import welletix.com.myselftapeapp.Utility.ExternalStorageUtility;
import welletix.com.myselftapeapp.Utility.FileUtility;
import welletix.com.myselftapeapp.Webservice.MySelftapeAppRestClient;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.loopj.android.http.JsonHttpResponseHandler;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

// Displays splash screen at the start of the application
public class SplashActivity extends Activity {

    private static final String TAG = "Splash";
    /**
     * Delay in milliseconds between onCreate and the routing runnable.
     */
    private static int SPLASH_TIME_OUT = 3000;

    private SettingsSingleton mSettingsSingleton;
    private TextView mSplashCopyRightText;
    /**
     * Created in onCreate; the timer and the migration thread's hand-back both post to it, and
     * onDestroy clears its queue.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize crashlytics
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        // Crashlytics is registered before any other work, so the logException call below reports
        // to an active kit.
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
        setContentView(R.layout.activity_splash);

        DeviceUtility.setStatusBarSetup(this);
        mSettingsSingleton = SettingsSingleton.getInstance();

        // get unique device id
        String deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("your device uuid --> ", "your device uuid: " + deviceid);
        LoginCredentials settingsLoginCredentials = mSettingsSingleton.loadLoginCredentials(getApplicationContext());

        // A null stored id, as on a first launch, skips the check. A differing id clears the
        // initial-setup flag, which later sends the timer to the welcome login branch and wipes
        // the video and image folders.
        if (settingsLoginCredentials.deviceId != null) {
            // if unique device id doesn't match the stored device id, perform initial setup
            if (!settingsLoginCredentials.deviceId.equals(deviceid)) {
                mSettingsSingleton.saveInitialSetup(getApplicationContext(), false);
            }
        }

        // The current id is saved on every launch, so the next launch compares against this one.
        settingsLoginCredentials.setDeviceId(deviceid);
        mSettingsSingleton.saveLoginCredentials(getApplicationContext(), settingsLoginCredentials);

        Log.d("DEBUG", String.format("Device Id: %s", settingsLoginCredentials.getDeviceId()));

        mSplashCopyRightText = (TextView) findViewById(R.id.splash_copyright_text);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;

            String replaceVersionNumberStr = getString(R.string.splash_copyright).replace("1.0.0", version);

            mSplashCopyRightText.setText(replaceVersionNumberStr);


        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        mainHandler = new Handler();
        // Credentials are reloaded, now holding the saved device id. The notification is sent only
        // when an email is stored, and nothing in this class reads the response.
        LoginCredentials loginCredentials = SettingsSingleton.getInstance().loadLoginCredentials(getApplicationContext());
        if(loginCredentials != null && loginCredentials.getEmail() != null){
            MySelftapeAppRestClient.postEmailNotification(getApplicationContext(), loginCredentials, new JsonHttpResponseHandler());
        }

        // Splash screen timer
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                //Delete all .ts files
                FileUtility.deleteAllFilesAtPathWithExtension(FileUtility.getFile(SplashActivity.this,"video",""),"ts");

                // route user to respective activities
                if (!mSettingsSingleton.loadInitialSetup(getApplicationContext())) {
                    // Perform initial app setup here
                    FileUtility.deleteAllFilesInDirectory(FileUtility.getFilePath(getApplicationContext(), "video"));
                    // First-time setup clears both media folders before the welcome login opens.
                    FileUtility.deleteAllFilesInDirectory(FileUtility.getFilePath(getApplicationContext(), "image"));
                    Intent intent = new Intent(SplashActivity.this, WelcomeLoginActivity.class);
                    startActivity(intent);
                    // Finishing keeps the splash out of the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                } else if (!mSettingsSingleton.loadInitialProfileSetup(getApplicationContext())) {
                    // Perform initial profile setup here
                    Intent intent = new Intent(SplashActivity.this, ActorProfileLoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Start migration of old data if any, and then open app
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //Runs the migration

                            Log.d(TAG, "<merge> FileUtility.getFileOldPath: " + FileUtility.getFileOldPath(getApplicationContext(), "video"));
                            // This call blocks the worker until the copies and the save finish or
                            // an IOException ends the migration; the home screen opens in either
                            // case.
                            migrateContent();
                            //Post to the handler to continue
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Go to homepage
                                    Intent intent = new Intent(SplashActivity.this, NavigationActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }).start();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash cancels the timer and the pending move to the home screen.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the worker thread. It copies each file from the old video and image folders into the
     * scoped-storage folders, then replaces the old folder path text with the new one in every
     * stored path of every project's finals, takes and encoded takes, and saves the projects once.
     */
    private void migrateContent() {
        Log.d(TAG, "<merge> migrateContent called");
        Log.d(TAG, "<merge> isExternalStorageWritable(): " + FileUtility.isExternalStorageWritable());
        Log.d(TAG, "<merge> ExternalStorageUtility.isAvailable(): " + ExternalStorageUtility.isAvailable());
        Log.d(TAG, "<merge> ExternalStorageUtility.isWritable(): " + ExternalStorageUtility.isWritable());
        Log.d(TAG, "<merge> Environment.getExternalStorageState(): " + Environment.getExternalStorageState());

        try {
            // If external storage is not writable, nothing is copied or rewritten and the stored
            // paths stay as they are.
            if (FileUtility.isExternalStorageWritable()) {
                //Check external shared storage old instances
                boolean videoFolderExists = FileUtility.getFileOldPath(getApplicationContext(), "video").exists();
                boolean imageFolderExists = FileUtility.getFileOldPath(getApplicationContext(), "image").exists();

                // The folder paths are kept as strings because the rewrite below is plain text
                // replacement on stored paths.
                String imagePathOld = FileUtility.getFileOldPath(getApplicationContext(), "image").getPath();
                String videoPathOld = FileUtility.getFileOldPath(getApplicationContext(), "video").getPath();
                String imagePathNew = FileUtility.getFileScopedStoragePath(getApplicationContext(), "image").getPath();
                String videoPathNew = FileUtility.getFileScopedStoragePath(getApplicationContext(), "video").getPath();

                Log.d(TAG, "<merge> videoFolderExists: " + videoFolderExists);
                Log.d(TAG, "<merge> imageFolderExists: " + imageFolderExists);

                Log.d(TAG, "<merge> imagePathOld: " + imagePathOld);
                Log.d(TAG, "<merge> videoPathOld: " + videoPathOld);
                Log.d(TAG, "<merge> imagePathNew: " + imagePathNew);
                Log.d(TAG, "<merge> videoPathNew: " + videoPathNew);

                // Old folders still exist, so there may be content to merge
                if (videoFolderExists || imageFolderExists) {
                    Log.d(TAG, "<merge>merging started!!!");

                    if (videoFolderExists) {
                        File[] files = FileUtility.getFileOldPath(getApplicationContext(), "video").listFiles();
                        if (files == null) {
                            // A folder that cannot be listed is handled like a failed copy.
                            throw new IOException("cannot list the old video folder");
                        }
                        Log.d(TAG, "<merge> count video: " + files.length);

                        for (int i = 0; i < files.length; i++) {
                            // The target is matched by file name only, so a file whose name
                            // already exists in the new folder is left as it is, even if its
                            // contents differ.
                            File newFile = new File(videoPathNew + "/" + FilenameUtils.getName(files[i].getPath()));
                            Log.d(TAG, "<merge> copy video: " + files[i].getPath() + ", to: " + newFile.getPath());

                            if (newFile.exists()) {
                                Log.d(TAG, "<merge> video: " + files[i].getPath() + " already exists: " + newFile.getPath());
                            } else {
                                // copyFileToDirectory keeps the file name, so the target matches
                                // the newFile path checked above.
                                FileUtils.copyFileToDirectory(files[i], new File(videoPathNew));
                            }
                        }
                    }

                    if (imageFolderExists) {
                        File[] files = FileUtility.getFileOldPath(getApplicationContext(), "image").listFiles();
                        if (files == null) {
                            // A folder that cannot be listed is handled like a failed copy.
                            throw new IOException("cannot list the old image folder");
                        }
                        Log.d(TAG, "<merge> count image: " + files.length);

                        for (int i = 0; i < files.length; i++) {
                            File newFile = new File(imagePathNew + "/" + FilenameUtils.getName(files[i].getPath()));
                            Log.d(TAG, "<merge> copy image: " + files[i].getPath() + ", to: " + newFile.getPath());

                            if (newFile.exists()) {
                                Log.d(TAG, "<merge> image: " + files[i].getPath() + " already exists: " + newFile.getPath());
                            } else {
                                FileUtils.copyFileToDirectory(files[i], new File(imagePathNew));
                            }
                        }
                    }

                    // Update all json
                    ArrayList<Project> projects = mSettingsSingleton.loadProjects(this);
                    for (Project project : projects) {

                        for (Finals finals : project.getmFinalses()) {
                            Log.d(TAG, "<merge> updating finals ");

                            // Thumbnail and image fields are rewritten with the image folder
                            // paths, and video fields with the video folder paths.
                            finals.setmThumbUrl(finals.getmThumbUrl().replace(imagePathOld,imagePathNew));
                            finals.setmVideoFileUrl(finals.getmVideoFileUrl().replace(videoPathOld,videoPathNew));

                            // File fields are rebuilt from their path text after the same
                            // replacement.
                            finals.setmCombinedVideoFilePath(new File(finals.getmCombinedVideoFilePath().getPath().replace(videoPathOld,videoPathNew)));
                            finals.setmThumbnailFilePath(new File(finals.getmThumbnailFilePath().getPath().replace(imagePathOld,imagePathNew)));

                            finals.setmCombinedVideoFileName(finals.getmCombinedVideoFileName().replace(videoPathOld,videoPathNew));
                            finals.setmThumbnailFileName(finals.getmThumbnailFileName().replace(imagePathOld,imagePathNew));
                        }

                        for (Take take : project.getmTakes()) {
                            Log.d(TAG, "<merge> updating takes");

                            take.setmVideoFileName(take.getmVideoFileName().replace(videoPathOld,videoPathNew));
                            take.setmImageFileName(take.getmImageFileName().replace(imagePathOld,imagePathNew));

                            take.setmVideoFilePath(new File(take.getmVideoFilePath().getPath().replace(videoPathOld,videoPathNew)));
                            take.setmImageFilePath(new File(take.getmImageFilePath().getPath().replace(imagePathOld,imagePathNew)));
                        }

                        // Encoded takes get the same four rewrites as ordinary takes.
                        for (Take take : project.getmEncodeTakes()) {
                            Log.d(TAG, "<merge> updating encoded takes");

                            take.setmVideoFileName(take.getmVideoFileName().replace(videoPathOld,videoPathNew));
                            take.setmImageFileName(take.getmImageFileName().replace(imagePathOld,imagePathNew));

                            take.setmVideoFilePath(new File(take.getmVideoFilePath().getPath().replace(videoPathOld,videoPathNew)));
                            take.setmImageFilePath(new File(take.getmImageFilePath().getPath().replace(imagePathOld,imagePathNew)));
                        }
                    }

                    // A single save holds every project's rewritten paths; if a listing or copy
                    // fails first, this save is skipped.
                    mSettingsSingleton.saveProjects(this, projects);

                    Log.d(TAG, "<merge>merging finished!!!");
                }

            }

        } catch (IOException e) {
            // An IOException while listing or copying skips the path rewrite and the save, so
            // stored paths keep the old locations. The caller still goes on to the home screen.
            Log.d(TAG, "<merge> migrateContent error: " + e);
            e.printStackTrace();
        }
        // Logged on both the success path and the IOException path.
        Log.d(TAG, "<merge> migrateContent complete");
    }
}
