/*
 * Common activity base that logs lifecycle steps and keeps each live instance in a shared
 * synchronized set from onCreate to onDestroy. It exposes flags for window focus, active,
 * destroyed and saved state. On each resume it finishes at once if the app is exiting; otherwise
 * it asks for the master password when needed, registers itself as the active activity and
 * rechecks message background state. finishUndestroyedActivities finishes every registered
 * instance, and destroying one during exit calls killImplussProcess. It also supplies dialogs by
 * numeric id, view lookup for fragments and menu-visibility helpers.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.ExitApplicationProcessor;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.im.util.managers.MessageManager;
import de.evrizo.impluslite.R;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public abstract class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Instances that have passed onCreate but not onDestroy; synchronizedSet guards only single
     * calls, so iteration must hold the set's own lock, as finishUndestroyedActivities does.
     */
    private static final Collection<BaseFragmentActivity> BASE_FRAGMENT_ACTIVITIES = Collections.synchronizedSet(new HashSet<BaseFragmentActivity>());
    private boolean isWindowOnFocus = false;
    private boolean isActive = false;
    private boolean isDistroyed = false;
    /**
     * True from onSaveInstanceState until the next onResume, marking the span in which state has
     * already been saved.
     */
    private boolean isOnSaveInstance = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("+ " + this.getClass().getSimpleName() + ".onCreate; hCode: " + hashCode());
        try {
            //adding to activity set
            BASE_FRAGMENT_ACTIVITIES.add(this);
        } catch (Throwable e){
            Logger.e("BaseFragmentActivity-addToHashSet", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only records the flag for isWindowOnFocus; super is not called.
        isWindowOnFocus = hasFocus;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If we're exiting, we just finish
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            finish();
            return;
        }

        Logger.d("+ " + this.getClass().getSimpleName() + ".onResume; hCode: " + hashCode());

        // Check if we have to ask for a password and ask for it
        if (MasterPasswordActivity.isNeeded()) {
            MasterPasswordActivity.show(this);
        } else {
            MasterPasswordActivity.resetTimer();
        }

        // A resumed activity is live and its state is no longer frozen, so the destroyed and
        // saved-state flags are cleared here.
        IMplusApp.setActiveActivity(this);
        isActive = true;
        isDistroyed = false;
        isOnSaveInstance = false;
        try {
            MessageManager.checkBackgroundState();
        } catch (Throwable th) {
            Logger.e("Check BG state error", th);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.d("+ " + this.getClass().getSimpleName() + ".onSaveInstanceState; hCode: " + hashCode());
        // Set before the default dialog is removed; it stays true until the next onResume.
        isOnSaveInstance = true;
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("+ " + this.getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
        // Only isActive is cleared; the instance stays in the shared set until onDestroy.
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is wrapped so that a failure there still lets the instance leave the set
        // and the exit handling run.
        try {
            super.onDestroy();
        } catch (Throwable e) {
            Logger.e("BaseFragmentActivity onDestroy error", e);
        }
        Logger.d("+ " + this.getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        try {
            Logger.d("+ " + this.getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
            BASE_FRAGMENT_ACTIVITIES.remove(this);
        } catch (Throwable e){
            Logger.e("BaseFragmentActivity-removeFromHashSet", e);
        }
        isDistroyed = true;

        // Outside exit, the background check is posted to the app handler rather than run inline,
        // so it runs after this callback returns.
        if (!ExitApplicationProcessor.getInstance().isExitState()) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MessageManager.checkBackgroundState();
                }
            });
        }

        // Kill the process when the application is exiting
        if (ExitApplicationProcessor.getInstance().isExitState()) {
            ExitApplicationProcessor.getInstance().killImplussProcess();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());
        // Ids 25 and 26 return dialog objects the app already holds instead of building new ones,
        // and any id not listed returns null.
        switch (id) {
            case 101: // wrong password
                return IMplusActivity.createAuthFailDialog(this);
            case 25:
                return IMplusApp.dialog;
            case 26: // progress
                return IMplusApp.getProgressDialog();
            case 13: // close messenger
                return IMplusActivity.getCloseMSNDialog(this);
            default:
                return null;
        }
    }

    public boolean isWindowOnFocus() {
        return isWindowOnFocus;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Forces a 32-bit RGBA surface for the window once it is attached.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isDistroyed() {
        return isDistroyed;
    }

    public boolean isOnsaveInstance() {
        return isOnSaveInstance;
    }

    protected int getScreenOrientation() {
        // Reads the orientation from the application's resources, not from this activity's.
        return IMplusApp.getInstance().getResources().getConfiguration().orientation;
    }

    /**
     * A fragment shown as a dialog has its views in the dialog's window, so the lookup goes there;
     * an embedded DialogFragment or any other fragment searches the host activity. The fragment
     * must be attached, and a shown dialog must exist.
     */
    protected static View findViewById(Fragment fragment, int viewId) {
        if (fragment instanceof DialogFragment) {
            DialogFragment df = (DialogFragment) fragment;
            return df.getShowsDialog() ? df.getDialog().findViewById(viewId) : fragment.getActivity().findViewById(viewId);
        } else {
            return fragment.getActivity().findViewById(viewId);
        }
    }

    protected FragmentTransactionHelper getFragmentTrasactionHelper() {
        // Each call begins a fresh transaction on the support fragment manager and passes this
        // class's full name along.
        return new FragmentTransactionHelper(getClass().getName(), getSupportFragmentManager().beginTransaction(), this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press goes to the log-marker processor with this class's name before normal
        // key handling.
        Utils.processLogMarkerKeyPress(keyCode, "in BaseFragment: " + getClass().getSimpleName());
        return super.onKeyDown(keyCode, event);
    }

    public static void finishUndestroyedActivities(){
        // Holding the set's lock keeps the set unchanged during the loop, because removal in
        // onDestroy goes through the same lock.
        synchronized (BASE_FRAGMENT_ACTIVITIES){
            Logger.d("Undestroyed activities count: " + BASE_FRAGMENT_ACTIVITIES.size());
            for (BaseFragmentActivity fragmentActivity: BASE_FRAGMENT_ACTIVITIES){
                if (fragmentActivity == null) continue;
                Logger.d(" - " + fragmentActivity + ", hCode: " + fragmentActivity.hashCode());
                try{
                    fragmentActivity.finish();
                } catch (Throwable e){
                    Logger.e("Undestroyed activity finish error",e);
                }
            }
        }
    }

    /**
     * A null menu or a missing item is ignored, so callers can pass ids that a given menu may not
     * contain.
     */
    public static void safeSetMenuItemVisible(Menu menu, int id, boolean value){
        if (menu != null){
            MenuItem item = menu.findItem(id);
            if (item != null){
                item.setVisible(value);
            }
        }
    }

    public static void setBuyOTRMenuItemVisibility(Menu menu){
        // The buy-OTR item is hidden for every menu passed in.
        safeSetMenuItemVisible(menu, R.id.menuBuyOTR, false);
    }

    public static void setIAPshopMenuItemVisibility(Menu menu){
        // The shop item is visible only when the build flag useBeep is true.
        safeSetMenuItemVisible(menu, R.id.menuShop, BuildConfig.useBeep);
    }
}
