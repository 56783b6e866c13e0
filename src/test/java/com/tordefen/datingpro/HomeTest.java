/*
 * Checks the user grid on MainActivity against the server's data: which users appear, their
 * captions of nickname and age, their online marks, loading the next page through the footer's
 * More button, and the empty text when there is no one else. Each test edits server.data before
 * logging in, so the app's first request already sees the change.
 */
package com.tordefen.datingpro;

import android.content.ComponentCallbacks2;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.tordefen.stubs.server.Data;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HomeTest extends AppHarness {

    private static RecyclerView grid(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.users_list_rv);
    }

    @Test
    public void gridShowsOtherActiveUsersWithAgesAndOnlineMarks() {
        login("anna@example.com", "anna-secret");
        MainActivity activity = launch(MainActivity.class);
        String separator = activity.getString(R.string.separator);
        // The caption is the nickname joined to Data.age by the app's separator string; waiting
        // for user 2's caption shows that the first page has arrived.
        await(() -> texts(activity).contains("Ben" + separator + Data.age(server.data.user(2))));

        List<String> texts = texts(grid(activity));
        // Users 3 to 5 must show too, with captions built the same way.
        for (int id : new int[]{3, 4, 5}) {
            Map<String, Object> user = server.data.user(id);
            assertTrue(texts.contains(user.get("nickname") + separator + Data.age(user)));
        }
        // Checked on the joined text, so the name counts as present even inside a longer caption.
        assertFalse("own card", texts.toString().contains("Anna"));
        assertFalse("inactive user", texts.toString().contains("Frank"));

        View ben = grid(activity).getLayoutManager().findViewByPosition(0);
        // Robolectric's drawable shadow records the resource a drawable was created from, so the
        // test can tell the online mark of the first card from the offline mark of the second.
        assertEquals(R.drawable.online, Shadows.shadowOf(ben.findViewById(R.id.user_status).getBackground()).getCreatedFromResId());
        View clara = grid(activity).getLayoutManager().findViewByPosition(1);
        assertEquals(R.drawable.offline, Shadows.shadowOf(clara.findViewById(R.id.user_status).getBackground()).getCreatedFromResId());
    }

    @Test
    public void moreLoadsTheNextPage() {
        // Copies user 2 twelve times with new ids and nicknames. Together with users 2 to 5 that
        // makes 16 users to show: a first page of 12 plus the footer gives 13 items, and the
        // second page gives 16 plus the footer, 17.
        for (int i = 0; i < 12; i++) {
            // A new map each time, so user 2's own entry stays unchanged.
            Map<String, Object> user = new LinkedHashMap<>(server.data.user(2));
            user.put("id", 100 + i);
            user.put("nickname", "Guest" + i);
            server.data.users.add(user);
        }
        login("anna@example.com", "anna-secret");
        MainActivity activity = launch(MainActivity.class);
        await(() -> grid(activity).getAdapter().getItemCount() == 13);
        RecyclerView grid = grid(activity);
        // Scrolls to the footer so the layout manager lays out its view; findViewByPosition only
        // returns rows that are laid out.
        grid.scrollToPosition(12);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Button more = (Button) grid.getLayoutManager().findViewByPosition(12).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());

        // The click must still load the next page after the activity has been told that memory is
        // running low.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        more.performClick();
        // 16 users, the footer stays as the last row.
        await(() -> grid(activity).getAdapter().getItemCount() == 17);
    }

    @Test
    public void noUsersShowsTheEmptyText() {
        // Keeps only user 1, the user who logs in, so the grid has no one to show.
        server.data.users.removeIf(user -> (int) user.get("id") != 1);
        login("anna@example.com", "anna-secret");
        MainActivity activity = launch(MainActivity.class);
        await(() -> activity.findViewById(R.id.tvNoUsers).getVisibility() == View.VISIBLE);
        // While the empty text shows, the list itself must be GONE.
        assertEquals(View.GONE, grid(activity).getVisibility());
    }
}
