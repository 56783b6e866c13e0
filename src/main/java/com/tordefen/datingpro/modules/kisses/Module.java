package com.tordefen.datingpro.modules.kisses;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * Main class of the module
 * for defining module menu etc.
 * 
 */

public class Module {

    /**
     * Builds module menu for selected section
     * @param buildSection Section name
     * @param menu Menu object
     * @param inflater Menu inflater
     */
    public static void buildMenu(String buildSection, Menu menu, MenuInflater inflater) {
        // If we build menu for module kisses
        if (buildSection.equals("main_menu_kisses")) {

            // Only the "main_menu_kisses" section inflates this menu; any other section leaves the
            // menu unchanged. buildSection must not be null.
            inflater.inflate(R.menu.main_menu_kisses, menu);
        }
    }
}
