package welletix.com.myselftapeapp.Login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import welletix.com.myselftapeapp.R;
import welletix.com.myselftapeapp.Utility.DeviceUtility;

/**
 * Second step of the login flow. Hosts ActorProfileLoginFragment in its default login mode; the
 * fragment itself opens the navigation activity and finishes this one once the form is done.
 * The EXTRA_IS_NEW_ACCOUNT extra, set by WelcomeLoginActivity, tells the fragment to show the
 * one free ticket popup first. Started without it (from the splash screen) the account is old.
 */
public class ActorProfileLoginActivity extends AppCompatActivity {

    private static final String ACTOR_PROFILE_LOGIN_FRAGMENT_TAG = "fragment_actor_profile_login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actor_profile_login);
        DeviceUtility.setStatusBarSetup(this);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // A recreated activity gets its fragment back from the fragment manager, but the mode
        // flags are plain fields and are lost, so the account flag is set again on either path.
        ActorProfileLoginFragment fragment = (ActorProfileLoginFragment) fragmentManager.findFragmentByTag(ACTOR_PROFILE_LOGIN_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new ActorProfileLoginFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.container, fragment, ACTOR_PROFILE_LOGIN_FRAGMENT_TAG)
                    .commit();
        }
        // The commit runs later on the main thread, so the flag is in place before the view is
        // created.
        fragment.setIsAccountNew(getIntent().getBooleanExtra("EXTRA_IS_NEW_ACCOUNT", false));
    }
}
