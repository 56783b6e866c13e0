/*
 * Tests changing the e-mail and the password from the settings menu. change() opens a menu entry,
 * follows the screen it starts, types a value into each given field, and presses save.
 * changeBoth() performs both changes as Anna and waits for each confirmation. The tests then check
 * signing out and back in with the new credentials, the prefilled address, getting a new token
 * after the server forgets every session, and the server's errors leaving the stored values
 * unchanged.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.widget.EditText;

import com.tordefen.api.ApiClient;
import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import static com.tordefen.datingpro.modules.users.SignUpTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmailPasswordTest extends AppHarness {

    /** Opens the settings menu's entry from the screen and saves the values typed into its fields. */
    private static Activity change(Activity from, int menuItem, int[] fields, String... values) {
        // Clicking the menu item through the activity's shadow makes it start the settings screen,
        // and follow() returns that new screen.
        Shadows.shadowOf(from).clickMenuItem(menuItem);
        Activity screen = follow(from);
        // Fields and values are paired by index, so values needs at least as many entries as
        // fields.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(R.id.save_button).performClick();
        return screen;
    }

    private static Activity changeEmail(Activity from, String email) {
        return change(from, R.id.action_change_email, new int[]{R.id.email}, email);
    }

    private static Activity changePassword(Activity from, String password, String repeated) {
        return change(from, R.id.action_change_password, new int[]{R.id.password, R.id.repassword}, password, repeated);
    }

    /** Anna changes her e-mail, then her password, from the settings menu; returns the last screen. */
    private static Activity changeBoth() {
        SignUpTest.afterStartUp();
        login("anna@example.com", "anna-secret");
        Activity email = changeEmail(launch(MainActivity.class), "anna@example.org");
        await(() -> texts(email).contains("Your email is changed"));
        // The password change starts from the e-mail screen, whose menu must offer the same
        // entries.
        Activity password = changePassword(email, "anna-new-secret", "anna-new-secret");
        await(() -> texts(password).contains("Your password is changed"));
        return password;
    }

    @Test
    public void newEmailAndPasswordWorkAtTheNextSignIn() {
        // After sign-out the next screen is the login screen; signing in with the new address and
        // password must lead to the main screen.
        assertEquals(LoginActivity.class.getName(), nextScreen(SignInOutTest.signOut(changeBoth())));
        assertEquals(MainActivity.class.getName(), nextScreen(SignInOutTest.signIn("anna@example.org", "anna-new-secret")));
    }

    @Test
    public void theChangeEmailScreenOffersTheNewAddress() {
        Activity password = changeBoth();
        Shadows.shadowOf(password).clickMenuItem(R.id.action_change_email);
        // The e-mail field opens prefilled with the address saved just before.
        assertEquals("anna@example.org", ((EditText) follow(password).findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void changedCredentialsStillRenewTheToken() {
        changeBoth();
        // The site forgets every token: the app's next request gets a new one with the stored credentials.
        server.data.sessions.clear();
        boolean[] done = {false};
        Base.getInstance().init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        // The session behind the app's new token must belong to user 1, Anna.
        assertEquals(1, server.data.sessions.get(ApiClient.getInstance().getToken()).userId);
    }

    @Test
    public void refusedChangesShowTheServersErrors() {
        SignUpTest.afterStartUp();
        login("anna@example.com", "anna-secret");
        Activity email = changeEmail(launch(MainActivity.class), "ben@example.com");
        await(() -> texts(email).contains("This e-mail is already in use"));
        Activity password = changePassword(email, "anna-new-secret", "anna-other-secret");
        await(() -> texts(password).contains("The passwords differ"));
        // Both stored values are still Anna's original ones after the two refused changes.
        assertTrue("nothing changed", "anna@example.com".equals(server.data.user(1).get("email"))
                && "anna-secret".equals(server.data.user(1).get("password")));
    }
}
