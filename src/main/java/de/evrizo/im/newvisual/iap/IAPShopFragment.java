/*
 * Supplies the shop list pane by inflating its layout without attaching it to the container,
 * leaving attachment to the fragment manager; it keeps no state.
 */
package de.evrizo.im.newvisual.iap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.evrizo.impluslite.R;

public class IAPShopFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.ver6_iap_shop_fragment_layout, container, false);
        return ret;
    }

}
