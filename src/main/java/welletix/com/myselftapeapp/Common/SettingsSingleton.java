/*
 * Keeps app settings and model objects in one private SharedPreferences file, with one key per
 * setting. Flags and the ticket count are written as primitives, while objects and lists are
 * converted to JSON by Gson in addObjectToPreferences and read back by getObjectFromPreferences or
 * getArrayListFromPreferences. Every save uses commit, so it writes synchronously and returns
 * whether the write succeeded. Loaders for the main records replace a missing value with a new
 * default object or an empty list, whereas the "_temp" credential loaders can return null.
 * getInstance hands out one shared instance that holds no state of its own.
 */
package welletix.com.myselftapeapp.Common;

import android.content.Context;
import android.content.SharedPreferences;

import welletix.com.myselftapeapp.Models.Finals;
import welletix.com.myselftapeapp.Models.LoginCredentials;
import welletix.com.myselftapeapp.Models.ProfileCredentials;
import welletix.com.myselftapeapp.Models.Project;
import welletix.com.myselftapeapp.Utility.InAppPurchases.Purchase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SettingsSingleton {

    /**
     * Created lazily by getInstance; since the class keeps no fields, every load reads the
     * preferences afresh.
     */
    private static SettingsSingleton settingsSingleton = null;

    /**
     * Name of the single preferences file used by every method; renaming it or any key below
     * leaves earlier saved values unreachable.
     */
    private static final String MY_SELF_TAPE_SHARED_PREFERENCES = "welletix.com.myselftapeapp.sharedPreferences";
    private static final String CREDENTIALS = "welletix.com.myselftapeapp.credentials";
    private static final String PROFILE_CREDENTIALS = "welletix.com.myselftapeapp.profileCredentials";
    private static final String PURCHASES = "welletix.com.myselftapeapp.purchases";
    private static final String INITIAL_SETUP = "welletix.com.myselftapeapp.initialSetup";
    private static final String INITIAL_PROFILE_SETUP = "welletix.com.myselftapeapp.initialProfileSetup";
    private static final String CURRENT_PROJECT = "welletix.com.myselftapeapp.currentproject";
    private static final String LAST_SCREEN = "welletix.com.myselftapeapp.lastscreen";
    private static final String PROJECTS = "welletix.com.myselftapeapp.projects";
    private static final String FINALS = "welletix.com.myselftapeapp.finals";
    private static final String TICKETS = "welletix.com.myselftapeapp.ticket";
    private static final String DONT_SHOW_AGAIN = "welletix.com.myselftapeapp.dontshowagain";
    private static final String ENCODE_POP_UP = "welletix.com.myselftapeapp.encodepopup";
    private static final String EDIT_POP_UP = "welletix.com.myselftapeapp.editpopup";

    public static SettingsSingleton getInstance(){
        if(settingsSingleton ==null)
            settingsSingleton = new SettingsSingleton();
        return settingsSingleton;
    }

    // region "Common Settings"

    public boolean saveInitialSetup(Context context, boolean isShown)
    {
        // commit blocks the calling thread until the value is on disk and returns false if the
        // write fails.
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(INITIAL_SETUP, isShown).commit();
    }

    public boolean loadInitialSetup(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns false when the flag has never been saved.
        return sharedPreferences.getBoolean(INITIAL_SETUP, false);
    }

    public boolean saveInitialProfileSetup(Context context, boolean isShown)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(INITIAL_PROFILE_SETUP, isShown).commit();
    }

    public boolean loadInitialProfileSetup(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(INITIAL_PROFILE_SETUP, false);
    }

    public boolean saveLoginCredentials(Context context, LoginCredentials loginCredentials)
    {
        return addObjectToPreferences(context, CREDENTIALS, loginCredentials);
    }

    public LoginCredentials loadLoginCredentials(Context context)
    {
        LoginCredentials loginCredentials = getObjectFromPreferences(context, CREDENTIALS, LoginCredentials.class);
        // A null from the helper, such as when nothing was saved, becomes a new LoginCredentials,
        // so this method never returns null.
        return loginCredentials != null ? loginCredentials : new LoginCredentials();
    }

    public boolean saveTempLoginCredentials(Context context, LoginCredentials loginCredentials)
    {
        // The temporary copy lives under its own key next to the main one, so saving it leaves the
        // main credentials untouched.
        return addObjectToPreferences(context, CREDENTIALS + "_temp", loginCredentials);
    }

    public LoginCredentials loadTempLoginCredentials(Context context)
    {
        LoginCredentials loginCredentials = getObjectFromPreferences(context, CREDENTIALS + "_temp", LoginCredentials.class);
        // Unlike loadLoginCredentials, this passes null through when nothing is stored, so callers
        // must check.
        return loginCredentials;
    }

    public boolean removeTempLoginCredentials(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Deletes only the temporary key; the main credentials remain.
        return editor.remove(CREDENTIALS + "_temp").commit();
    }

    public boolean saveActorProfileCredentials(Context context, ProfileCredentials profileCredentials)
    {
        return addObjectToPreferences(context, PROFILE_CREDENTIALS, profileCredentials);
    }

    public ProfileCredentials loadActorProfileCredentials(Context context)
    {
        ProfileCredentials profileCredentials = getObjectFromPreferences(context, PROFILE_CREDENTIALS, ProfileCredentials.class);
        // Same fallback as loadLoginCredentials: a missing profile becomes a new
        // ProfileCredentials.
        return profileCredentials != null ? profileCredentials : new ProfileCredentials();
    }

    public boolean saveTempActorProfileCredentials(Context context, ProfileCredentials profileCredentials)
    {
        return addObjectToPreferences(context, PROFILE_CREDENTIALS + "_temp", profileCredentials);
    }

    public ProfileCredentials loadTempActorProfileCredentials(Context context)
    {
        ProfileCredentials profileCredentials = getObjectFromPreferences(context, PROFILE_CREDENTIALS + "_temp", ProfileCredentials.class);
        // May be null, matching loadTempLoginCredentials.
        return profileCredentials;
    }

    public boolean removeTempActorProfileCredentials(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.remove(PROFILE_CREDENTIALS + "_temp").commit();
    }

    public boolean saveProjects(Context context, ArrayList<Project> projects)
    {
        return addObjectToPreferences(context, PROJECTS, projects);
    }

    public ArrayList<Project> loadProjects(Context context)
    {
        // The anonymous TypeToken subclass records the element type, so Gson builds Project
        // objects rather than generic maps.
        ArrayList<Project> projects = getArrayListFromPreferences(context, PROJECTS, new TypeToken<ArrayList<Project>>(){}.getType());
        // The fallback list is not stored; changes to it persist only after saveProjects is
        // called.
        return projects != null ? projects : new ArrayList<>();
    }

    public boolean saveFinal(Context context, Finals finals)
    {
        return addObjectToPreferences(context, FINALS, finals);
    }

    public Finals loadFinal(Context context)
    {
        Finals finals = getObjectFromPreferences(context, FINALS, Finals.class);
        // A missing record becomes a new Finals, so callers never get null.
        return finals !=null ? finals : new Finals();
    }

    public boolean saveTickets(Context context, int count)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Overwrites the stored count with the given value; it does not add to it.
        return editor.putInt(TICKETS, count).commit();
    }

    public int loadTickets(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Returns 0 when no count has been saved.
        return sharedPreferences.getInt(TICKETS, 0);
    }

    public boolean saveDontShowAgainState(Context context, boolean donShow)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(DONT_SHOW_AGAIN, donShow).commit();
    }

    public boolean loadDontShowAgainState(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(DONT_SHOW_AGAIN, false);
    }

    public boolean saveEncodePopupState(Context context, boolean donShow)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(ENCODE_POP_UP, donShow).commit();
    }

    public boolean loadEncodePopupDonState(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to true when never saved, unlike loadDontShowAgainState, which defaults to
        // false.
        return sharedPreferences.getBoolean(ENCODE_POP_UP, true);
    }

    public boolean saveEditPopupState(Context context, boolean donShow)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        return editor.putBoolean(EDIT_POP_UP, donShow).commit();
    }

    public boolean loadEditPopupDonState(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Also defaults to true when never saved.
        return sharedPreferences.getBoolean(EDIT_POP_UP, true);
    }

    public boolean savePurchases(Context context, ArrayList<Purchase> projects)
    {
        return addObjectToPreferences(context, PURCHASES, projects);
    }

    public ArrayList<Purchase> loadPurchases(Context context)
    {
        // Uses the same TypeToken approach as loadProjects so that the elements come back as
        // Purchase objects.
        ArrayList<Purchase> purchases = getArrayListFromPreferences(context, PURCHASES, new TypeToken<ArrayList<Purchase>>(){}.getType());
        return purchases != null ? purchases : new ArrayList<>();
    }

    // endregion

    // region "Utility Methods"

    private boolean addObjectToPreferences(Context context, String key, Object data){
        // Gson serializes the object's fields by reflection; passing null stores the JSON text
        // null, which later reads back as null and so loads as the caller's default.
        Gson gson = new Gson();
        String json = gson.toJson(data);
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Replaces any earlier value under the key; the boolean result reports whether the commit
        // succeeded.
        return editor.putString(key, json).commit();
    }

    private <T> ArrayList<T> getArrayListFromPreferences(Context context, String key, Type type)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key yields an empty string, for which Gson returns null; that null triggers
        // the defaults in the load methods. Stored text that is not valid JSON for the type makes
        // fromJson throw JsonSyntaxException, and this method does not catch it.
        String json = sharedPreferences.getString(key, "");
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Takes a Class, so it suits non-generic types; lists go through getArrayListFromPreferences,
     * which takes a full Type.
     */
    private <T> T getObjectFromPreferences(Context context, String key, Class<T> type)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SELF_TAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(key, "");
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    // endregion
}
