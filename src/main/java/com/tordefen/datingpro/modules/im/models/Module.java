/*
 * Adds the messages menu to a menu when the given key is "main_menu_messages"; any other key adds
 * nothing, and a null key throws.
 */
package com.tordefen.datingpro.modules.im.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.modules.im.R;

public class Module {
    public static void buildMenu(String menuKey, Menu menu, MenuInflater menuInflater) {
        if(menuKey.equals("main_menu_messages")){
            menuInflater.inflate(R.menu.main_menu_messages, menu);
        }
    }
}
