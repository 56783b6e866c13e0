/*
 * Inflates the blacklist menu into the given menu only when asked for "main_menu_blacklist"; other
 * names leave it untouched.
 */
package com.tordefen.datingpro.modules.blacklist;

import android.view.Menu;
import android.view.MenuInflater;

public class Module {
    public static void buildMenu(String menuName, Menu menu, MenuInflater menuInflater) {
        if(menuName.equals("main_menu_blacklist")) {
            menuInflater.inflate(R.menu.main_menu_blacklist, menu);
        }
    }
}
