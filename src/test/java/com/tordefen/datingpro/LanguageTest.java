package com.tordefen.datingpro;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.tordefen.application.models.LanguagePages;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageTest extends AppHarness {

    private static View row(LanguageActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.languages_list)).getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void choosingALanguageChangesItOnTheServerAndTheTextsFollow() {
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        LanguageActivity activity = launch(LanguageActivity.class);
        assertEquals("English", texts(row(activity, 0)).get(0));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.language_active).getVisibility());
        assertEquals("Deutsch", texts(row(activity, 1)).get(0));
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.language_active).getVisibility());

        row(activity, 1).findViewById(R.id.language_item).performClick();
        await(() -> "Sprache wählen".equals(activity.getSupportActionBar().getTitle().toString()));
        assertEquals("2", server.data.sessions.values().iterator().next().languageId);
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.language_active).getVisibility());

        StartActivity start = launch(StartActivity.class);
        assertEquals("Konto anlegen", ((Button) start.findViewById(R.id.sign_up)).getText().toString());
    }
}
