/*
 * STAND-IN for com.android.adapter.FixedFragmentStatePagerAdapter, a community variant of the
 * support library's FragmentStatePagerAdapter that no registry serves. PhoneMainActivity's
 * PagerAdapter extends it with a FragmentManager and supplies getItem, getCount and getItemTag.
 * The stand-in is androidx's FragmentStatePagerAdapter with the tag of each page declared; the
 * androidx base adds the pages' fragments without a tag, and the app finds them by type.
 */
package com.android.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * @return the tag that names the page at position (PhoneMainActivity: its tab's tag)
     */
    public abstract String getItemTag(int position);
}
