/*
 * Abstract dialog-fragment base that writes a debug line with the concrete subclass name and hash
 * code at activity-created, pause, resume and destroy, so separate instances of one dialog class
 * can be told apart in logs. It also makes dismiss log any exception instead of throwing it.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.evrizo.im.util.Logger;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onActivityCreated; hCode: " + hashCode());
    }

    @Override
    public void dismiss() {
        // Whatever the framework dismiss throws is caught and logged here, so callers can dismiss
        // without wrapping the call themselves.
        try{
            super.dismiss();
        } catch (Exception e){
            Logger.e("BaseDialogFragment dismiss exception", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("+ " + getClass().getSimpleName() + ".onPause; hCode: " + hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("+ " + getClass().getSimpleName() + ".onResume; hCode: " + hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
    }
}
