/*
 * Checks that a fresh MainAct's side menu has four rows, with the city manager title in the first
 * row and the about title in the last.
 */
package com.obbelix.narweather.act;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.obbelix.narweather.AppTest;
import com.obbelix.narweather.R;

import org.junit.Test;

public class MainActTest extends AppTest {

    @Test
    public void startsWithFourMenuRows() {
        MainAct act = launch().get();
        ListView menu = (ListView) act.findViewById(R.id.menu_list_view);
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(act.getString(R.string.i_manager_title), menu.getAdapter().getItem(0));
        assertEquals(act.getString(R.string.about_title), menu.getAdapter().getItem(3));
    }
}
