/*
 * Checks the stored login. After login the e-mail is kept in the settings database but the
 * password is not kept as plain text. A simulated restart, with the server's sessions dropped,
 * renews the token from those stored credentials. A stored login that the server refuses reports
 * failure to the request that was waiting on it.
 */
package com.tordefen.datingpro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.stubs.server.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StoredLoginTest extends AppHarness {

    @Test
    public void storedLoginRenewsAnExpiredTokenAfterARestart() throws Exception {
        login("anna@example.com", "anna-secret");
        assertEquals("anna@example.com", new SettingsDatabaseAdapter().getByGid("email"));
        // The stored password value must not contain the plain password.
        assertFalse(new SettingsDatabaseAdapter().getByGid("password").contains("anna-secret"));

        // The app's process ends and the site forgets its tokens.
        resetSingletons();
        server.data.sessions.clear();
        RuntimeEnvironment.getApplication().onCreate();

        MainActivity activity = launch(MainActivity.class);
        // More than one user in the search list means requests succeeded after the restart. For
        // that, a session had to be obtained again from the stored credentials.
        await(() -> ((RecyclerView) activity.findViewById(R.id.users_list_rv)).getAdapter().getItemCount() > 1);
        boolean annaSession = false;
        for (Session session : server.data.sessions.values()) {
            // The flag collects over all sessions, so any session of user 1 makes it true.
            annaSession |= session.userId == 1;
        }
        assertTrue(annaSession);
    }

    @Test
    public void aRefusedStoredLoginFailsTheWaitingRequest() {
        login("anna@example.com", "anna-secret");
        // The password changed on the site, and the app holds no token.
        server.data.userByEmail("anna@example.com").put("password", "changed-elsewhere");
        ApiClient.getInstance().setToken("");
        // Both the in-memory token and the "api" preferences are cleared, so the only way left to
        // get a token is the stored login, which the server now refuses.
        Base.getApplicationSharedPreferences("api", Context.MODE_PRIVATE).edit().clear().commit();

        final boolean[] failed = {false};
        ApiClient.getInstance().post("mobile/init", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onFailure(Map<String, Object> response) {
                failed[0] = true;
            }
        });
        // The test passes only if onFailure is reached. A request left waiting forever would fail
        // the await.
        await(() -> failed[0]);
    }
}
