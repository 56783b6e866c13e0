/*
 * Inflates the guests menu resource into the given menu only when the type is
 * "main_menu_my_guests"; any other type leaves the menu unchanged.
 */
package com.tordefen.datingpro.modules.my_guests;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.R;

public class Module {
    public static void buildMenu(String type, Menu menu, MenuInflater inflater) {
        if (type.equals("main_menu_my_guests")) {
            inflater.inflate(R.menu.main_menu_my_guests, menu);
        }
    }
}
