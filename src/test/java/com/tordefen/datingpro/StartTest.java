package com.tordefen.datingpro;

import android.widget.Button;

import com.tordefen.application.models.LanguagePages;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppHarness {

    @Test
    public void guestSeesServerTexts() {
        StartActivity activity = launch(StartActivity.class);
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        assertEquals("Create account", ((Button) activity.findViewById(R.id.sign_up)).getText().toString());
    }
}
