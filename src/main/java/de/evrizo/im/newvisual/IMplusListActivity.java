/*
 * Gives screens built on ListActivity the same lifecycle bookkeeping as IMplusActivity. onResume
 * runs the master-password check, registers the activity with IMplusApp and sets isActive, onPause
 * clears it, and onDestroy schedules a background-state check. Dialog ids resolve through
 * IMplusActivity's constants and static builders, so both base classes show the same dialog for
 * the same id.
 */
package de.evrizo.im.newvisual;

import android.app.Dialog;
import android.app.ListActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.UIUtils;
import de.evrizo.im.util.managers.MessageManager;

public abstract class IMplusListActivity extends ListActivity  {

    /**
     * Per instance here, unlike the static flag in IMplusActivity, so it only reports whether this
     * list screen is between onResume and onPause.
     */
    private boolean isActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onCreate();");
        super.onCreate(savedInstanceState);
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
    protected void onResume() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onResume();");

        super.onResume();
        if(MasterPasswordActivity.isNeeded()){
            MasterPasswordActivity.show(this);
        }else{
            MasterPasswordActivity.resetTimer();
        }
        IMplusApp.setActiveActivity(this);
        isActive = true;
        MessageManager.checkBackgroundState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onSaveInstanceState();");
        super.onSaveInstanceState(outState);
        UIUtils.removeDefaultDialog(this);
    }

    @Override
    protected void onPause() {
        Logger.d("+++ " + this.getClass().getSimpleName() + ".onPause();");
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
        super.onDestroy();
        // Posted rather than run inline, so the check happens after this callback returns.
        IMplusApp.mHandler.post(new Runnable() {
            @Override
            public void run() {
                MessageManager.checkBackgroundState();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("Show dialog " + id + " in " + this.getClass().getSimpleName());

        // Delegates to IMplusActivity's builders; the close-conference case returns null when no
        // DIALOG_ID is stored.
        switch (id) {
            case IMplusActivity.DEFAULT_DIALOG_ID:
                return IMplusApp.dialog;
            case 26:
                return IMplusApp.getProgressDialog();
            case 13:
                return IMplusActivity.getCloseMSNDialog(this);
            case IMplusActivity.AUTH_FAIL_ERROR_DIALOG:
                return IMplusActivity.createAuthFailDialog(this);
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    public boolean isActive() {
        return isActive;
    }
}
