package com.solretra.businessaviationsip.tabs;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A tab of the main screen: it chooses which menu groups of the main toolbar show, and handles
 * their items.
 */
public abstract class TabFragment extends Fragment {

    public abstract void setMenuItems(Menu menu);

    /**
     * By default a tab handles no item, and false lets the item go on.
     */
    public boolean onMenuItemClick(MenuItem item) {
        return false;
    }
}
