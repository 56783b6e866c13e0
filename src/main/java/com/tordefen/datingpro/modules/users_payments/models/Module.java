/*
 * Inflates the menu resource that matches the given name; only "main_menu_account" and
 * "main_menu_services" are handled, and any other name leaves the menu unchanged.
 */
package com.tordefen.datingpro.modules.users_payments.models;

import android.view.Menu;
import android.view.MenuInflater;

import com.tordefen.datingpro.modules.users_payments.R;

public class Module {

    public static void buildMenu(String menuName, Menu menu, MenuInflater inflater) {
        if (menuName.equals("main_menu_account")) {
            inflater.inflate(R.menu.main_menu_account, menu);
        } else if (menuName.equals("main_menu_services")) {
            inflater.inflate(R.menu.main_menu_services, menu);
        }
    }

}
