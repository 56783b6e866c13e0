package com.tordefen.datingpro.modules.like_me.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.modules.like_me.R;

public class Module {
    /**
     * Inflates the like me menu only for the key "main_menu_like_me"; any other key leaves menu
     * untouched.
     */
    public static void buildMenu(String menuKey, Menu menu, MenuInflater menuInflater) {
        if (menuKey.equals("main_menu_like_me")) {
            menuInflater.inflate(R.menu.main_menu_like_me, menu);
        }
    }
}
