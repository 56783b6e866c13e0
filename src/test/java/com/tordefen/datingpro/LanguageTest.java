/*
 * Checks LanguageActivity without logging in: choosing a language is stored on the server's
 * session and the app's texts switch to it, while the JVM's default locale stays as it was. It
 * also checks that a screen taken through its whole lifecycle leaves the observer counts of four
 * shared models as they were.
 */
package com.tordefen.datingpro;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Languages;
import com.tordefen.application.models.MainMenu;
import com.tordefen.application.models.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class LanguageTest extends AppHarness {

    private static View row(LanguageActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.languages_list)).getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void choosingALanguageChangesItOnTheServerAndTheTextsFollow() {
        // The list is built from texts that the start-up init loads with a guest token, so the
        // test waits for them before launching.
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        LanguageActivity activity = launch(LanguageActivity.class);
        assertEquals("English", texts(row(activity, 0)).get(0));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.language_active).getVisibility());
        assertEquals("Deutsch", texts(row(activity, 1)).get(0));
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.language_active).getVisibility());

        // Clicks the second row; the bar's title must then turn German, which shows that the new
        // texts have arrived.
        row(activity, 1).findViewById(R.id.language_item).performClick();
        await(() -> "Sprache wählen".equals(activity.getSupportActionBar().getTitle().toString()));
        // Reads the first session held by the server, which must now carry language 2.
        assertEquals("2", server.data.sessions.values().iterator().next().languageId);
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.language_active).getVisibility());
        // Only the app's texts change; the default locale stays English.
        assertEquals("en", Locale.getDefault().getLanguage());

        // A StartActivity launched afterwards must show its sign-up button in the chosen language
        // as well.
        StartActivity start = launch(StartActivity.class);
        assertEquals("Konto anlegen", ((Button) start.findViewById(R.id.sign_up)).getText().toString());
    }

    @Test
    public void aClosedScreenLeavesNoObservers() {
        // The counts are taken before the screen exists, so the assertion passes only if the
        // screen removes each observer it adds.
        int[] before = {LanguagePages.getInstance().countObservers(), MainMenu.getInstance().countObservers(),
                Settings.getInstance().countObservers(), Languages.getInstance().countObservers()};
        // Runs the whole lifecycle, from create to destroy, without waiting for any reply.
        Robolectric.buildActivity(LanguageActivity.class).setup().pause().stop().destroy();
        assertArrayEquals(before, new int[]{LanguagePages.getInstance().countObservers(), MainMenu.getInstance().countObservers(),
                Settings.getInstance().countObservers(), Languages.getInstance().countObservers()});
    }
}
