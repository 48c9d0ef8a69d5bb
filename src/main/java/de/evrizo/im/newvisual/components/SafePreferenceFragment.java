/*
 * PreferenceFragment base with the same guarded state saving as SafeFragment: a RuntimeException
 * from super is logged, and a non-null bundle is kept from being empty.
 */
package de.evrizo.im.newvisual.components;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import de.evrizo.im.util.Logger;

@TargetApi(11)
public abstract class SafePreferenceFragment extends PreferenceFragment {
    
	/**
	 * Only delegates to super and adds no behavior.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
		
        try {
	    	super.onSaveInstanceState(outState);
        } catch (java.lang.RuntimeException e) {
        	Logger.w(" Can't save instance state for " + this, e);
        }
        
		// Refills the marker entry if super left the bundle empty, so a non-null saved bundle
		// always holds at least one entry.
		if (outState != null && outState.isEmpty()) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
    }
}
