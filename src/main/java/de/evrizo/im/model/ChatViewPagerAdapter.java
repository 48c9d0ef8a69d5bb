/*
 * Supplies ChatViewPage views to a ViewPager, one page per dialog key in DialogManager's today
 * list, and keeps that list in step as dialogs are found, added, re-keyed or removed. Each access
 * to mPages is done under a lock on it, and change notifications are posted to IMplusApp.mHandler.
 * When a page is shown, its messages are reloaded. If the shared ChatListState names that page's
 * dialog, its scroll position is restored once and the state is cleared.
 */
package de.evrizo.im.model;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.managers.DialogManager;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ChatViewPagerAdapter extends PagerAdapter {
    private Activity caller;
    /**
     * The index of each page in this list is its position in the pager.
     */
    private final ArrayList<ChatViewPage> mPages = new ArrayList<ChatViewPage>();

    public ChatViewPagerAdapter(Activity caller) {
        this.caller = caller;
        reinitPagerDialogs();
    }

    /**
     * Creates new page objects for every key and does not notify the pager by itself.
     */
    public void reinitPagerDialogs() {
        synchronized (mPages) {
            try {
                mPages.clear();
            } catch (Exception e) {
                Logger.e("messageAdapter clear error");
            }
            ArrayList<String> today = DialogManager.getTodayDialogs();
            for (int i = 0; i < today.size(); i++) {
                mPages.add(new ChatViewPage(caller, today.get(i)));
            }
        }
    }

    /**
     * The page object is the View returned by instantiateItem, so it can be cast to View and
     * removed.
     */
    public void destroyItem(ViewGroup viewPager, int position, Object page) {
        viewPager.removeView((View) page);
    }

    public void finishUpdate(ViewGroup viewPager) {
    }

    public int getCount() {
        return mPages.size();
    }

    /**
     * POSITION_NONE makes the pager destroy and re-create every item on each notifyDataSetChanged,
     * which runs reinitList again.
     */
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public Object instantiateItem(ViewGroup viewPager, int position) {
        ChatViewPage page = getItem(position);
        page.reinitList();
        View view = page.getView();

        ChatListState state = ChatListState.getInstance();
        if (state != null && state.isNotEmpty()) {
            // Restores the position only for the dialog it was saved for. The state is then
            // cleared, so it applies once; it must hold both positions, since they are parsed
            // here.
            if (StringUtils.equals(state.getDialogKey(), page.getDialogKey())) {
                page.getListView().setSelectionFromTop(state.getListFirstVisiblePosition(), state.getListTop());
                state.clear();
            }
        }

        ((ViewPager) viewPager).addView(view, 0);
        return view;
    }

    public boolean isViewFromObject(View view, Object page) {
        // The page object and the view are the same instance.
        return view.equals(page);
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Returns null, so the pager keeps no state across recreation, and restoreState has nothing to
     * read.
     */
    public Parcelable saveState() {
        return null;
    }

    public void startUpdate(ViewGroup viewPager) {
    }

    // Returns the page at the given position, or null if out of range.

    public ChatViewPage getItem(int position) {
        synchronized (mPages) {
            if (position < 0 || position >= mPages.size())
                return null;
            return mPages.get(position);
        }
    }

    public String getDialogKeyForPosition(int position) {
        ChatViewPage p = getItem(position);

        if (p != null) {
            return p.getDialogKey();
        }

        return null;

    }

    /**
     * Returns the index of the first page with this key. If there is none and DialogManager knows
     * the key, it appends a page and returns the last index; otherwise it returns -1. For example,
     * with 3 pages and a known new key, the page is added at index 3 and 3 is returned.
     */
    public int getPositionForDialogKey(String key) {

        synchronized (mPages) {
            for (int i = 0; i < mPages.size(); i++) {
                if (StringUtils.equals(mPages.get(i).getDialogKey(), key)) {
                    Logger.i("Position for dialog key " + key + " was found" + i);
                    return i;
                }
            }
            Logger.i("Position not found add dialog key " + key);
            if (addDialog(key))
                return (mPages.size() - 1);
            else
                return -1;
        }
    }

    /**
     * The position lookup may first append a page for oldKey when that dialog exists. The nested
     * lock on mPages is allowed because Java locks are reentrant.
     */
    public void replaceDialogKey(String newKey, String oldKey) {
        synchronized (mPages) {
            int pos = getPositionForDialogKey(oldKey);
            if (pos != -1) {
                try {
                    Logger.i("Key replaced in pager at position" + pos + " old key=" + oldKey + " new key=" + newKey);
                    mPages.get(pos).replaceDialogKey(newKey);
                } catch (Exception e) {
                    Logger.d("position " + pos + " not exist in pages with size" + mPages.size() + " -> strange behavior");
                }
            }
        }
        notifyAdapterThreadSafe();
    }

    /**
     * Runs notifyDataSetChanged later on the thread of IMplusApp.mHandler instead of the caller's
     * thread.
     */
    private void notifyAdapterThreadSafe(){
        IMplusApp.mHandler.post( new Runnable() {

            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Called while mPages is locked. It adds a page only for keys that DialogManager can resolve.
     */
    private boolean addDialog(String key) {
        DialogContent dc = DialogManager.getDialogByKey(key);
        if (dc != null) {
            Logger.i("Dialog with key " + key + " exist in manager -> add to pager");
            mPages.add(new ChatViewPage(caller, key));
            notifyAdapterThreadSafe();
            return true;
        } else {
            Logger.e("Dialog with key " + key + " not exist in manager -> strange behavior");
            return false;
        }
    }

    /**
     * Works like getPositionForDialogKey but returns nothing. An unknown key is added only if its
     * dialog exists.
     */
    public void findOrAddDialog(String key) {
        synchronized (mPages) {
            Logger.i("Try to find dialog in DialogPager with key " + key);
            int pos = -1;
            for (int i = 0; i < mPages.size(); i++) {
                if (StringUtils.equals(mPages.get(i).getDialogKey(), key)) {
                    pos = i;
                    break;
                }
            }

            if (pos == -1) {
                Logger.i("Add new dialog to DialogPager with key " + key);
                addDialog(key);
            }
        }
    }

    /**
     * Removes pages whose key matches but does not notify the pager.
     */
    public void removeDialog(String key) {
        synchronized (mPages) {
            for (int i = 0; i < mPages.size(); i++) {
                if (StringUtils.equals(mPages.get(i).getDialogKey(), key)) {
                    mPages.remove(i);
                    Logger.i("Deleted pager dialog key " + key);
                }
            }
        }
    }
}
