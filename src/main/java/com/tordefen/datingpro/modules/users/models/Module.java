/*
 * Picks a menu layout by entity name and inflates it into the given menu; any name other than the
 * three handled adds no items.
 */
package com.tordefen.datingpro.modules.users.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.modules.users.R;

/**
 * Users module menu helpers
 */
public class Module {

    /**
     * Build menu item by entity name
     */
    public static void buildMenu(String entity, Menu menu, MenuInflater inflater) {
        // entity must not be null, since equals is called on it.
        if (entity.equals("nearest_users")) {
            //---NEAREST USERS---
            //------------------
            inflater.inflate(R.menu.nearest_users, menu);

        } else if (entity.equals("main_menu_uploads")) {
            //---MAIN_MENU_UPLOADS---
            //----------------------
            inflater.inflate(R.menu.main_menu_uploads, menu);

        } else if (entity.equals("main_menu_tickets")) {
            //---MAIN_MENU_TICKETS---
            //----------------------
            inflater.inflate(R.menu.main_menu_tickets, menu);
        }
    }

}
