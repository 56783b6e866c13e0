/*
 * Inflates the friends menu resource only when name equals main_menu_friends; other names leave
 * the menu untouched.
 */
package com.tordefen.datingpro.modules.friendlist.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.modules.friendlist.R;

public class Module {

    public static void buildMenu(String name, Menu menu, MenuInflater inflater) {
        if (name.equals("main_menu_friends")) {
            inflater.inflate(R.menu.main_menu_friends, menu);
        }
    }

}
