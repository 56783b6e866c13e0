/*
 * Covers the blacklist. A profile's menu blocks or unblocks a user, and the server keeps the
 * blocked ids under "blacklist" in the blocker's user map. The blacklist screen lists blocked
 * users, deletes the checked ones in select mode, and loads further pages through a More button.
 * The helpers read the visibility of menu actions and the server list so the UI state can be
 * checked against the stored state.
 */
package com.tordefen.datingpro.modules.blacklist;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlacklistTest extends AppHarness {

    /** Ben's profile, once it is loaded and its menu offers blocking or unblocking. */
    private static ProfileActivity profileOfBen() {
        ProfileActivity profile = launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 2));
        // The profile loads asynchronously. The test waits until either the block or the unblock
        // action is visible before it returns.
        await(() -> offers(profile, R.id.action_add_to_blacklist) || offers(profile, R.id.action_remove_from_blacklist));
        return profile;
    }

    private static boolean offers(ProfileActivity profile, int action) {
        Menu menu = profile.toolbar.getMenu();
        // An action counts as offered only if the item exists and is visible.
        return menu.findItem(action) != null && menu.findItem(action).isVisible();
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> blockedByAnna() {
        Object blocked = server.data.user(1).get("blacklist");
        // A user who has never blocked anyone has no "blacklist" key, and that case is read as an
        // empty list.
        return blocked == null ? Arrays.asList() : (List<Integer>) blocked;
    }

    @Test
    public void blockedUserIsListedAndUnblockedInDeleteMode() {
        login("anna@example.com", "anna-secret");
        ProfileActivity profile = profileOfBen();
        assertTrue(offers(profile, R.id.action_add_to_blacklist));
        shadowOf(profile).clickMenuItem(R.id.action_add_to_blacklist);
        await(() -> offers(profile, R.id.action_remove_from_blacklist));
        assertFalse(offers(profile, R.id.action_add_to_blacklist));
        assertEquals(Arrays.asList(2), blockedByAnna());

        BlacklistActivity blacklist = launch(BlacklistActivity.class);
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.blacklist_rv);
        // With one blocked user the adapter reports two items: the user's row and one more row
        // that shows no text.
        await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals(Arrays.asList("Ben"), texts(list));
        CheckBox delete = (CheckBox) list.getChildAt(0).findViewById(R.id.delete);
        // The delete checkbox stays hidden until select mode is switched on from the menu.
        assertEquals(View.GONE, delete.getVisibility());

        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_select);
        await(() -> delete.getVisibility() == View.VISIBLE);
        delete.setChecked(true);
        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_delete);
        // After the delete the server list is empty and one row remains, showing the empty-list
        // message.
        await(() -> blockedByAnna().isEmpty() && list.getAdapter().getItemCount() == 1);
        assertTrue(texts(blacklist).contains("You have not blocked anybody."));

        assertTrue(offers(profileOfBen(), R.id.action_add_to_blacklist));
    }

    @Test
    public void moreLoadsTheNextPageOfBlockedUsersAndChecksStayWithTheirRows() {
        List<Integer> blocked = new ArrayList<>();
        // Clones user 2's map for ids 101 through 111, which gives eleven blocked users.
        for (int id = 101; id <= 111; id++) {
            Map<String, Object> user = new LinkedHashMap<>(server.data.user(2));
            user.put("id", id);
            user.put("nickname", "User" + id);
            server.data.users.add(user);
            blocked.add(id);
        }
        server.data.user(1).put("blacklist", blocked);
        login("anna@example.com", "anna-secret");
        BlacklistActivity blacklist = launch(BlacklistActivity.class);
        RecyclerView list = (RecyclerView) blacklist.findViewById(R.id.blacklist_rv);
        // Eleven users give eleven items: ten user rows plus the row at position 10 that carries
        // the More button.
        await(() -> list.getAdapter().getItemCount() == 11);

        list.scrollToPosition(10);
        await(() -> list.getLayoutManager().findViewByPosition(10) != null);
        list.getLayoutManager().findViewByPosition(10).findViewById(R.id.btMore).performClick();
        // After More the count becomes 12 and position 10 holds the eleventh user.
        await(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(10);
        await(() -> list.getLayoutManager().findViewByPosition(10) != null);
        assertEquals(Arrays.asList("User111"), texts(list.getLayoutManager().findViewByPosition(10)));

        // In delete mode the last row is checked; scrolled back to the top, its recycled row shows no check.
        shadowOf(blacklist).clickMenuItem(R.id.action_blacklist_select);
        await(() -> list.getLayoutManager().findViewByPosition(10).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        ((CheckBox) list.getLayoutManager().findViewByPosition(10).findViewById(R.id.delete)).setChecked(true);
        // Sixty steps of 40 pixels scroll 2400 pixels up, back to the top of the list.
        for (int step = 0; step < 60; step++) {
            list.scrollBy(0, -40);
        }
        await(() -> list.getLayoutManager().findViewByPosition(0) != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox delete = (CheckBox) list.getChildAt(i).findViewById(R.id.delete);
            // A row with no checkbox passes. Any row that has one must not show a check left over
            // from the row at position 10.
            assertTrue(texts(list.getChildAt(i)).toString(), delete == null || !delete.isChecked());
        }
    }
}
