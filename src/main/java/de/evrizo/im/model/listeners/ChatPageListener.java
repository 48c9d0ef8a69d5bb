/*
 * Implements the ViewPager page-change callbacks with empty bodies, so scroll-state changes,
 * scrolling and page selection have no effect.
 */
package de.evrizo.im.model.listeners;

import androidx.viewpager.widget.ViewPager;

public class ChatPageListener implements ViewPager.OnPageChangeListener {

    public void onPageScrollStateChanged(int arg0) {

    }

    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    public void onPageSelected(int arg0) {

    }
}
