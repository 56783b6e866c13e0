package com.tordefen.datingpro;

import android.support.v7.widget.RecyclerView;

import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.stubs.server.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StoredLoginTest extends AppHarness {

    @Test
    public void storedLoginRenewsAnExpiredTokenAfterARestart() throws Exception {
        login("anna@example.com", "anna-secret");
        assertEquals("anna@example.com", new SettingsDatabaseAdapter().getByGid("email"));

        // The app's process ends and the site forgets its tokens.
        resetSingletons();
        server.data.sessions.clear();
        RuntimeEnvironment.getApplication().onCreate();

        MainActivity activity = launch(MainActivity.class);
        await(() -> ((RecyclerView) activity.findViewById(R.id.users_list_rv)).getAdapter().getItemCount() > 1);
        boolean annaSession = false;
        for (Session session : server.data.sessions.values()) {
            annaSession |= session.userId == 1;
        }
        assertTrue(annaSession);
    }
}
