/*
 * Checks signing in, a refused sign-in and signing out against the harness's fake server, whose
 * session table maps each client token to a user id. signIn fills and submits the login form and
 * returns without waiting. signOut taps the logout menu item and waits until another screen is
 * started. nextScreen, shared from SignUpTest, then names the screen that was launched.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.tordefen.api.ApiClient;
import com.tordefen.application.database.SettingsDatabaseAdapter;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.StartActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import static com.tordefen.datingpro.modules.users.SignUpTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignInOutTest extends AppHarness {

    /**
     * Entry point for a fresh login that waits for start-up and opens a new login screen; the
     * overload below fills an already open screen, such as the one reached after confirmation.
     */
    static LoginActivity signIn(String email, String password) {
        SignUpTest.afterStartUp();
        return signIn(launch(LoginActivity.class), email, password);
    }

    static LoginActivity signIn(LoginActivity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.email_sign_in_button).performClick();
        return screen;
    }

    /** Logs out through the settings menu of the screen; returns the logout screen once it is done. */
    static Activity signOut(Activity screen) {
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_logout);
        return SignUpTest.started(follow(screen));
    }

    @Test
    public void signInWithEmailAndPassword() {
        assertEquals(MainActivity.class.getName(), nextScreen(signIn("anna@example.com", "anna-secret")));
        assertTrue(Settings.isUserLogin());
        // The token the client now holds must map to a server session of user 1, unlike the
        // session with user id 0 that the client holds after signing out.
        assertEquals(1, server.data.sessions.get(ApiClient.getInstance().getToken()).userId);
    }

    @Test
    public void wrongPasswordIsRefusedAndAnEmptyFormOpensRegistration() {
        LoginActivity refused = signIn("anna@example.com", "not-her-secret");
        await(() -> texts(refused).contains("Wrong e-mail or password"));
        assertFalse(Settings.isUserLogin());

        // An empty form raises no error here; submitting it leads to the registration screen
        // instead.
        assertEquals(RegisterActivity.class.getName(), nextScreen(signIn("", "")));
    }

    @Test
    public void signOutFromTheSettingsMenu() {
        SignUpTest.afterStartUp();
        login("anna@example.com", "anna-secret");
        // The token is taken before signing out so the server's session table can be checked
        // afterwards for its removal.
        String token = ApiClient.getInstance().getToken();

        assertEquals(LoginActivity.class.getName(), nextScreen(signOut(launch(MainActivity.class))));
        assertFalse("the server forgot the login", server.data.sessions.containsKey(token));
        assertFalse(Settings.isUserLogin());
        assertEquals("", new SettingsDatabaseAdapter().getByGid("email"));

        // After signing out, the start screen starts no other screen and shows its sign-up button,
        // and the client's new token maps to a session with user id 0.
        StartActivity start = launch(StartActivity.class);
        assertNull(Shadows.shadowOf(start).peekNextStartedActivity());
        assertEquals(View.VISIBLE, start.findViewById(com.tordefen.datingpro.R.id.sign_up).getVisibility());
        assertEquals(0, server.data.sessions.get(ApiClient.getInstance().getToken()).userId);
    }
}
