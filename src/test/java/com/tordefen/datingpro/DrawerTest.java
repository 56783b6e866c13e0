/*
 * Checks MainActivity's navigation drawer after logging in: the titles in its menu and submenus,
 * the screen the settings item starts, and the count badges that polling fills in. The tests set a
 * server indicator and the user's balance, then advance the main looper's clock so that the app
 * polls again and the badge and balance follow.
 */
package com.tordefen.datingpro;

import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.datingpro.modules.users.models.AuthUser;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DrawerTest extends AppHarness {

    /**
     * Flattens depth-first: each item comes before the items of its submenu, and the recursion
     * also reaches deeper submenus.
     */
    private static List<MenuItem> items(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
            if (menu.getItem(i).hasSubMenu()) {
                items.addAll(items(menu.getItem(i).getSubMenu()));
            }
        }
        return items;
    }

    private static MenuItem item(MainActivity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /**
     * Assumes that each item's action view is a RelativeLayout whose first child is the count
     * TextView.
     */
    private static TextView badge(MenuItem item) {
        return (TextView) ((RelativeLayout) MenuItemCompat.getActionView(item)).getChildAt(0);
    }

    @Test
    public void drawerListsActiveModulesWithTranslatedTitles() {
        login("anna@example.com", "anna-secret");
        MainActivity activity = launch(MainActivity.class);
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu())) {
            titles.add(item.getTitle().toString());
        }
        // containsAll is used rather than equality, so extra items don't fail the test; the list
        // itself is the failure message, which shows what was found.
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList(
                "Find people", "Search", "My profile", "People nearby", "Messages", "Kisses", "My guests",
                "Files", "Video chats", "Support", "My account", "Services", "Blocked users", "Activities", "Account")));
        assertTrue("inactive friendlist", !titles.contains("Friends"));

        // Calls the listener directly instead of tapping the drawer; the started intent is only
        // read from the shadow, not launched.
        activity.onNavigationItemSelected(item(activity, R.id.nav_settings));
        assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pollingShowsCountsAsBadgesAndFollowsTheBalance() {
        int[] kisses = {2};
        // kisses is an array so the lambda sees later writes; setting kisses[0] to 0 below changes
        // what the server reports afterwards.
        server.indicator("new_kisses", user -> kisses[0]);
        login("anna@example.com", "anna-secret");
        MainActivity activity = launch(MainActivity.class);
        // The id is looked up by name at run time; getIdentifier returns 0 when no such id exists,
        // and findItem would then give null.
        MenuItem kissesItem = item(activity, activity.getResources().getIdentifier("nav_kisses", "id", activity.getPackageName()));
        // Waits for the first poll's reply: the badge must read 2, the count set above.
        await(() -> "2".equals(badge(kissesItem).getText().toString()));
        assertEquals(View.VISIBLE, badge(kissesItem).getVisibility());
        assertEquals("You have new kisses", ShadowToast.getTextOfLatestToast());
        // The home item has no count, so its badge is hidden with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge(item(activity, R.id.nav_home)).getVisibility());

        kisses[0] = 0;
        // User 1 is the logged-in user. The balance is changed on the server only, so only the
        // next poll can bring 77.5 to AuthUser.
        server.data.user(1).put("account", 77.5);
        // Moves the main looper's clock a minute ahead so the app's delayed poll runs; await only
        // runs tasks that are already due.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        await(() -> AuthUser.getInstance().getAccount() == 77.5);
        await(() -> badge(kissesItem).getVisibility() == View.INVISIBLE);
    }
}
