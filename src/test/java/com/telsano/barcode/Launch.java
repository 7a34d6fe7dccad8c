/*
 * Drives MainActivity through create, start and resume under Robolectric, then prints each
 * bottom-navigation item title and the number of history rows. It asserts nothing, so it only
 * fails if launching or looking up the views throws.
 */
package com.telsano.barcode;

import android.support.design.widget.BottomNavigationView;
import android.view.Menu;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does (the launcher activity) and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();

        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        System.out.println("Navigation:");
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        ListAdapter rows = activity.listViewEvent.getAdapter();
        // An empty history leaves the list with no adapter at all (the clear and rejected-scan
        // tests expect this), so a null adapter is printed as 0 events.
        System.out.println("History: " + (rows == null ? 0 : rows.getCount()) + " events");
    }
}
