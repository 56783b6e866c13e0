/*
 * Tests the "my guests" feature end to end against the stub server. viewAnna() signs in as another
 * user, opens Anna's profile, and waits until the server's guest list for user 1 has grown by one.
 * Anna then signs in: the menu badge, the guest list (newest first, with name, age and view time),
 * the badge clearing at the next poll, and a card opening the guest's profile are checked in that
 * order. A user nobody has visited gets the empty-state view instead of the list.
 */
package com.tordefen.datingpro.modules.my_guests;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.MainMenu;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.ProfileActivity;
import com.tordefen.stubs.server.Data;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyGuestsTest extends AppHarness {

    /** The user of that e-mail opens Anna's profile. */
    private static void viewAnna(String email, String password) {
        login(email, password);
        // Counting before the visit and waiting for one more makes sure the server has recorded it
        // before the next login replaces the session.
        int guests = guestsOfAnna().size();
        launch(ProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 1));
        await(() -> guestsOfAnna().size() == guests + 1);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> guestsOfAnna() {
        Object guests = server.data.user(1).get("guests");
        // Before the first visit the user map has no "guests" key, so an empty list makes size()
        // read 0.
        return guests == null ? Arrays.asList() : (List<Map<String, Object>>) guests;
    }

    @Test
    public void guestsAreListedNewestFirstWithViewDatesAndOpenTheirProfile() {
        viewAnna("ben@example.com", "ben-secret");
        // Eva has no photo: the site shows its default logo for her.
        viewAnna("eva@example.com", "eva-secret");
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // The badge is a string: "2" for the two new guests Ben and Eva.
        await(() -> "2".equals(MainMenu.getInstance().getIndicator("my_guests")));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_my_guests));
        Activity guests = follow(main);
        RecyclerView list = (RecyclerView) guests.findViewById(R.id.guests_list_rv);
        // Waits both for three adapter items and for three laid-out children, so the texts read
        // below come from rows that are actually bound.
        await(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        // The server stores guests in visit order: index 0 is Ben (first visit) and index 1 is
        // Eva. The screen lists them reversed, and the expected times use the app's own formatter
        // on the stored strings.
        String benDate = (String) guestsOfAnna().get(0).get("date");
        String evaDate = (String) guestsOfAnna().get(1).get("date");
        assertEquals(Arrays.asList(
                "Eva", String.valueOf(Data.age(server.data.user(5))), BaseActivity.formatDateAndTime(evaDate),
                "Ben", String.valueOf(Data.age(server.data.user(2))), BaseActivity.formatDateAndTime(benDate)), texts(list));

        // Having seen the list, Anna has no new guests at the next poll.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> MainMenu.getInstance().getIndicator("my_guests").isEmpty());

        // Row 0 is Eva, the newest guest, so her card must start ProfileActivity with id 5.
        list.getChildAt(0).findViewById(R.id.guest_card).performClick();
        Activity profile = follow(guests);
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(5, profile.getIntent().getIntExtra("id", 0));
        await(() -> texts(profile).contains("Eva, " + Data.age(server.data.user(5))));
    }

    @Test
    public void withoutGuestsTheNoGuestsViewAndSearchButtonShow() {
        login("david@example.com", "david-secret");
        MyGuestsActivity guests = launch(MyGuestsActivity.class);
        await(() -> guests.findViewById(R.id.no_guests_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, guests.findViewById(R.id.guests_list_rv).getVisibility());
        assertTrue(texts(guests).containsAll(Arrays.asList("Nobody has viewed your profile yet.", "Go to search")));
    }
}
