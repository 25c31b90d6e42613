/*
 * Wraps FragmentManager transactions for replacing, adding, removing, showing and hiding fragments
 * in a container, plus back-stack queries. Every transaction here commits with
 * commitAllowingStateLoss, so it doesn't throw after the host has saved its state, but the change
 * can be lost when that state is restored. getCurrentFragment and isTransactionTagInBackstack rely
 * on back-stack entries being named with the fragment's tag. The back-stack helpers ensure this by
 * passing the same tag to replace or add and to addToBackStack.
 */
package welletix.com.myselftapeapp.Utility;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtility {
    /**
     * Looks up the fragment whose tag matches the name of the top back-stack entry. Returns null
     * when the back stack is empty or no fragment carries that tag.
     */
    public static Fragment getCurrentFragment(FragmentManager fragmentManager) {
        Fragment fragment = null;
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragment = fragmentManager.findFragmentByTag(
                    fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()
            );
        }
        return fragment;
    }

    public static void replaceFragment(FragmentManager fragmentManager,
                                       Fragment fragment, String tag, int container) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(container, fragment, tag);
        // A null tag still replaces the fragment but leaves no back-stack entry, so a back press
        // won't undo the replacement.
        if (tag != null) {
            ft.addToBackStack(tag);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    /**
     * A back press won't return to the replaced fragment, and the existing back stack is left
     * unchanged.
     */
    public static void replaceFragmentWithoutAddingToBackStack(FragmentManager fragmentManager,
                                                               Fragment fragment,
                                                               String tag,
                                                               int container)
    {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
    }

    public static void createChildFragmentAndAddToBackStack(FragmentManager fragmentManager,
                                       Fragment fragment, String tag, int container) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (tag != null) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * add places the new fragment over those already in the container instead of removing them.
     */
    public static void addChildFragment(FragmentManager fragmentManager,
                                       Fragment fragment, String tag, int container) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (tag != null) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();
    }

    public static void removeChildFragment(FragmentManager fragmentManager,
                                       Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * The transaction is committed only when a fragment with the tag exists; otherwise it is
     * dropped unused.
     */
    public static void showFragment(FragmentManager fragmentManager,
                                    String tag){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if(fragment != null){
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    public static void hideFragment(FragmentManager fragmentManager,
                                    String tag){
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if(fragment != null){
            ft.hide(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    public static void createDialogChildFragment(FragmentManager fragmentManager,
                                 DialogFragment dialogFragment, String tag) {
        if (dialogFragment == null) {
            return;
        }
        // Made non-cancelable before show, so back presses and outside touches don't dismiss it.
        dialogFragment.setCancelable(false);
        dialogFragment.show(fragmentManager, tag);
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        // popBackStackImmediate pops synchronously, so the count drops on each pass and the loop
        // ends. It must run on the main thread and not after the state has been saved, where it
        // throws.
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Scans from the bottom of the stack. Entries with null names are skipped, so a null tag
     * always gives false.
     */
    public static boolean isTransactionTagInBackstack(FragmentManager fragmentManager, String tag){
        for(int i = 0; i < fragmentManager.getBackStackEntryCount(); i++){
            if(fragmentManager.getBackStackEntryAt(i).getName() != null &&
                    fragmentManager.getBackStackEntryAt(i).getName().equals(tag))
                return true;
        }
        return false;
    }
}
