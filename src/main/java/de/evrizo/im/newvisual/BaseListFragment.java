/*
 * Abstract list-fragment base that logs the concrete subclass name and hash code at
 * activity-created, resume, pause and destroy, the same tracing the dialog base gives. It also
 * carries a menu-item visibility helper that behaves the same as the activity base's.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.ListFragment;

import de.evrizo.im.util.Logger;

public abstract class BaseListFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.d("+ " + getClass().getSimpleName() + ".onActivityCreated; haCode: " + hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("+ " + getClass().getSimpleName() + ".onDestroy; hCode: " + hashCode());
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

    /**
     * Does nothing when the menu is null or has no item with that id, so shared menu code can call
     * it for ids a given menu may lack.
     */
    public static void safeSetMenuItemVisible(Menu menu, int id, boolean value){
        if (menu != null){
            MenuItem item = menu.findItem(id);
            if (item != null){
                item.setVisible(value);
            }
        }
    }
}
