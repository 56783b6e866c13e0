/*
 * Drives the registration and confirmation screens against the fake server and holds helpers that
 * the other user tests share. signUp waits for the app's start-up, fills the form, sets the birth
 * date through the date picker and picks country, region and city with choose, one after the
 * other. choose returns only once the spinner's selection has been laid out, so each pick finishes
 * before the next begins. started and nextScreen wait until a screen has launched another and name
 * it. The tests then read the server's stored users, recorded mails and site flags.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.tordefen.application.models.Settings;
import com.tordefen.application.models.UserTypes;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AppHarness {

    /**
     * Picks the spinner's entry with that text once the spinner shows it, as a tap does: the
     * spinner reports it once, at its next layout (Robolectric's setSelection(int) would report
     * it at once too).
     */
    public static void choose(Activity screen, int spinnerId, String entry) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // Both conditions are rechecked until they hold, since the spinner may still be hidden or
        // may not list the entry yet.
        await(() -> spinner.getVisibility() == View.VISIBLE && position(spinner, entry) >= 0);
        spinner.setSelection(position(spinner, entry), false);
        await(() -> !spinner.isLayoutRequested());
    }

    private static int position(Spinner spinner, String entry) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // equals is called on the searched text, so a null item does not throw, and only items
            // that equal the String itself match.
            if (entry.equals(spinner.getItemAtPosition(i))) {
                return i;
            }
        }
        // -1 means the entry is not listed; choose keeps waiting on that value and never passes it
        // to setSelection.
        return -1;
    }

    /**
     * Waits for the app's own start-up (a guest token, then the start-up data): a login begun
     * before it ends may have its token replaced by the guest's.
     */
    static void afterStartUp() {
        // Null properties mean the start-up data has not arrived yet.
        await(() -> Settings.getInstance().getProperties() != null);
    }

    /** Fills the sign-up form as a woman looking for a man, born 20 May 1995, living in Potsdam. */
    private static RegisterActivity signUp(String nickname, String email, String password) {
        afterStartUp();
        RegisterActivity screen = launch(RegisterActivity.class);
        ((RadioGroup) screen.findViewById(R.id.user_type)).findViewWithTag("female").performClick();
        ((RadioGroup) screen.findViewById(R.id.looking_for)).findViewWithTag("male").performClick();
        ((EditText) screen.findViewById(R.id.username)).setText(nickname);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.ibBirthDay).performClick();
        // The tap shows the dialog later, so the test waits until the latest dialog is a showing
        // date picker before casting and using it.
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is zero-based, so 4 is the fifth month, which the server stores as
        // "05" in birth_date.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(screen, R.id.spCountry, "Germany");
        choose(screen, R.id.spRegion, "Berlin-Brandenburg");
        choose(screen, R.id.spCity, "Potsdam");
        screen.findViewById(R.id.sign_up_button).performClick();
        return screen;
    }

    /** The activity, once it has started another screen. */
    static <T extends Activity> T started(T from) {
        // Peeking leaves the started intent in place, so a later getNextStartedActivity can still
        // return it.
        await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return from;
    }

    static String nextScreen(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so a second nextScreen on the
        // same screen would wait for another launch.
        return Shadows.shadowOf(started(from)).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signUpLogsInAndOpensMyProfile() {
        RegisterActivity screen = signUp("Greta", "greta@example.com", "greta-secret");
        assertEquals("com.tordefen.datingpro.modules.users.MyProfileActivity", nextScreen(screen));
        assertTrue(Settings.isUserLogin());
        // The server's copy of the new user is checked against the id the client stored and
        // against every choice made on the form.
        Map<String, Object> greta = server.data.userByEmail("greta@example.com");
        assertEquals(String.valueOf(greta.get("id")), Settings.getInstance().getUserData().get("id"));
        assertEquals("female/male/1995-05-20/DE/1/2", greta.get("user_type") + "/" + greta.get("looking_user_type") + "/"
                + greta.get("birth_date") + "/" + greta.get("id_country") + "/" + greta.get("id_region") + "/" + greta.get("id_city"));
    }

    @Test
    public void signUpWithACodeConfirmsThenSignsIn() {
        // With this site flag on, registration leads to the confirmation screen and the user is
        // stored on the server only once the code is accepted.
        server.data.site.put("user_confirm", true);
        Activity confirm = follow(started(signUp("Greta", "greta@example.com", "greta-secret")));
        assertTrue(confirm instanceof ConfirmActivity);
        assertTrue(texts(confirm).contains("We sent a confirmation code to greta@example.com"));
        assertNull("not confirmed yet", server.data.userByEmail("greta@example.com"));

        List<Map<String, Object>> mails = server.data.mails;
        ((EditText) confirm.findViewById(R.id.code)).setText((String) mails.get(mails.size() - 1).get("text"));
        confirm.findViewById(R.id.confirm_button).performClick();
        LoginActivity login = SignInOutTest.signIn((LoginActivity) follow(started(confirm)), "greta@example.com", "greta-secret");
        assertEquals(MainActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void closedSignUpAndSearchScreensLetGoOfTheUserTypes() {
        afterStartUp();
        // The observer count is taken before both screens are created and destroyed; an equal
        // count afterwards means they left no observer registered.
        int observers = UserTypes.getInstance().countObservers();
        Robolectric.buildActivity(RegisterActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(SearchActivity.class).setup().pause().stop().destroy();
        assertEquals(observers, UserTypes.getInstance().countObservers());
    }

    @Test
    public void invalidFieldsAreRefused() {
        // The form's own check: no nickname.
        RegisterActivity screen = signUp("", "greta@example.com", "greta-secret");
        // The form sets this error itself, so it is checked right after signUp returns, without
        // waiting for the server.
        assertEquals(screen.getString(R.string.error_field_required), ((EditText) screen.findViewById(R.id.username)).getError().toString());

        // The server's checks: a taken e-mail; a wrong confirmation code.
        RegisterActivity refused = signUp("Greta", "anna@example.com", "greta-secret");
        await(() -> texts(refused).contains("This e-mail is already in use"));

        server.data.site.put("user_confirm", true);
        ConfirmActivity confirm = (ConfirmActivity) follow(started(signUp("Greta", "greta@example.com", "greta-secret")));
        ((EditText) confirm.findViewById(R.id.code)).setText("000000x");
        confirm.findViewById(R.id.confirm_button).performClick();
        await(() -> texts(confirm).contains("Wrong confirmation code"));
    }
}
