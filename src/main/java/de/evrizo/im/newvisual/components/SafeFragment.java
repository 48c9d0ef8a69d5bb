/*
 * Base fragment whose state saving logs a RuntimeException instead of throwing it and keeps at
 * least one entry in a non-null saved bundle.
 */
package de.evrizo.im.newvisual.components;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.evrizo.im.util.Logger;

public abstract class SafeFragment extends Fragment {
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			// Written before super and again afterwards if the bundle is then empty, so it holds
			// an entry whether super clears it or fails.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
		
        try {
	    	super.onSaveInstanceState(outState);
        } catch (java.lang.RuntimeException e) {
        	Logger.w(" Can't save instance state for " + this, e);
        }
        
		if (outState != null && outState.isEmpty()) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		}
    }
}
