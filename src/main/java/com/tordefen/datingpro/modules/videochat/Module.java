/*
 * Inflates the video-chat main menu into the given menu only for the name main_menu_videochat.
 */
package com.tordefen.datingpro.modules.videochat;

import android.view.Menu;
import android.view.MenuInflater;

public class Module {

    public static void buildMenu(String menu_name, Menu menu, MenuInflater menuInflater) {
        if (menu_name.equals("main_menu_videochat")) {
            menuInflater.inflate(R.menu.main_menu_videochat, menu);
        }
    }

}
