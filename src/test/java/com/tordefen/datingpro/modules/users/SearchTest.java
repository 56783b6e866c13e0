/*
 * Drives the search form as a signed-in user and checks which users the main screen lists
 * afterwards. The test waits for the app's start-up before logging in, fills every filter, follows
 * the screen the search starts, and then waits for the main screen's list to fill. names reads
 * that list's texts back and keeps only each card's name, so the result compares as a plain list
 * of names.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static com.tordefen.datingpro.modules.users.SignUpTest.choose;
import static org.junit.Assert.assertEquals;

public class SearchTest extends AppHarness {

    /** The names on the user cards of the main screen. */
    private static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (String text : texts(main.findViewById(com.tordefen.datingpro.R.id.users_list_rv))) {
            // Everything from the first ", " onward is cut off, so a card text such as "Abc, 31"
            // becomes "Abc" and the rest of the card's text is ignored.
            names.add(text.replaceAll(", .*", ""));
        }
        return names;
    }

    @Test
    public void filtersNarrowTheUsersShown() {
        SignUpTest.afterStartUp();
        login("ben@example.com", "ben-secret");
        SearchActivity search = launch(SearchActivity.class);
        ((RadioGroup) search.findViewById(R.id.looking_for)).findViewWithTag("female").performClick();
        ((EditText) search.findViewById(R.id.etAgeFrom)).setText("25");
        ((EditText) search.findViewById(R.id.etAgeTo)).setText("35");
        choose(search, R.id.spCountry, "Germany");
        choose(search, R.id.spRegion, "Berlin-Brandenburg");
        choose(search, R.id.spCity, "Potsdam");
        ((SwitchCompat) search.findViewById(R.id.swOnlineStatus)).setChecked(true);
        search.findViewById(R.id.btSearch).performClick();

        Activity main = follow(search);
        assertEquals(MainActivity.class, main.getClass());
        // The main screen fills its list only after the server answers, so the names are read once
        // the list is non-empty; comparing at once could see an empty list.
        await(() -> !names(main).isEmpty());
        assertEquals("[Eva]", String.valueOf(names(main)));
    }
}
