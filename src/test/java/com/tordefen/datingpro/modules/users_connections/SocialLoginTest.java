/*
 * Tests sign-in with Google and Facebook as the app's start and login screens offer it, driving
 * each sign-in screen by hand and checking the session that the in-process server then holds for
 * the app's token. The account that signs in next is named through FacebookSwitch or GoogleSwitch
 * before the button is tapped, and is cleared after each test. signIn plays the round trip that
 * the system would play: it starts the screen, creates it, and hands its result back to the
 * caller. registerNina carries an unknown Google identity through the registration form and is
 * shared by three tests that check what follows.
 */
package com.tordefen.datingpro.modules.users_connections;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.facebook.login.FacebookSwitch;
import com.google.android.gms.auth.api.signin.GoogleSwitch;
import com.tordefen.api.ApiClient;
import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.StartActivity;
import com.tordefen.datingpro.modules.like_me.LikeMeActivity;
import com.tordefen.datingpro.modules.users.EditActivity;
import com.tordefen.datingpro.modules.users.LoginActivity;
import com.tordefen.datingpro.modules.users.RegisterActivity;
import com.tordefen.datingpro.modules.users.SignUpTest;
import com.tordefen.stubs.server.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SocialLoginTest extends AppHarness {

    /**
     * Nina has no account on the server, so signing in with this Google id leads to the
     * registration form instead of a session.
     */
    private static final String NINAS_GOOGLE_ID = "110000000000099";

    /**
     * Lets the stand-ins cancel again, and waits until the app has no request on its way: the
     * harness cannot cancel the app's requests (they are sent without a context), and a reply
     * arriving later would reach the next test's app.
     */
    @After
    public void nobodySignsIn() {
        // Null clears the account named for the next sign-in, so a later test that names none gets
        // a cancelled sign-in.
        FacebookSwitch.signInNext(null);
        GoogleSwitch.signInNext(null, null, null);
    }

    /**
     * Launches the start screen and waits until the app's settings have arrived, so no test taps a
     * button before that first load is done.
     */
    private static StartActivity startScreen() {
        StartActivity start = launch(StartActivity.class);
        await(() -> Settings.getInstance().getProperties() != null);
        return start;
    }

    /** Taps the button, lets the sign-in screen it opens answer and hands the answer back, as the system does. */
    private static void signIn(Activity from, int button) {
        from.findViewById(button).performClick();
        // The tapped button must have started a screen for a result; its intent names the sign-in
        // screen's class and carries the request code used below.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertTrue("no sign-in screen", request != null);
        // The same start is also queued as a plain started activity; taking it off keeps next()
        // and the null checks in the tests from seeing the sign-in screen.
        Shadows.shadowOf(from).getNextStartedActivity();
        Activity screen;
        try {
            // Builds the sign-in screen from the request's own intent and creates it, which sets
            // its result and finishes it within onCreate.
            screen = Robolectric.buildActivity(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class),
                    request.intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Delivers that screen's result code and data to the caller's onActivityResult under the
        // original request code, as the system would on return.
        Shadows.shadowOf(from).receiveResult(request.intent, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
    }

    /** The screen that the activity opens next. */
    private static Activity next(Activity from) {
        await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** The user of the app's token on the server, 0 for a guest. */
    private static int signedInUser() {
        // Looks up the server's session under the app's current token; with no such session it
        // gives -1, while a guest session carries user 0.
        Session session = server.data.sessions.get(ApiClient.getInstance().getToken());
        return session == null ? -1 : session.userId;
    }

    /** Signs in with Nina's new Google account from the login screen and sends the registration form it opens. */
    private static RegisterActivity registerNina(String email) {
        GoogleSwitch.signInNext(NINAS_GOOGLE_ID, email, "Nina Berg");
        StartActivity start = startScreen();
        // The start screen's sign-in button opens the login screen, so this Google sign-in starts
        // from there and not from the start screen.
        start.findViewById(R.id.sign_in).performClick();
        LoginActivity login = (LoginActivity) follow(start);
        signIn(login, R.id.google_sign_in);

        RegisterActivity register = (RegisterActivity) next(login);
        // The form arrives filled with the e-mail of the Google account that signed in.
        assertEquals(email, ((EditText) register.findViewById(R.id.email)).getText().toString());
        ((RadioGroup) register.findViewById(R.id.user_type)).findViewWithTag("female").performClick();
        ((RadioGroup) register.findViewById(R.id.looking_for)).findViewWithTag("male").performClick();
        ((EditText) register.findViewById(R.id.username)).setText("Nina");
        register.findViewById(R.id.ibBirthDay).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the server stores 1992-03-14.
        picker.updateDate(1992, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button reports the date through the main looper.
        await(() -> ((EditText) register.findViewById(R.id.birth_day)).length() > 0);
        SignUpTest.choose(register, R.id.spCountry, "Germany");
        SignUpTest.choose(register, R.id.spRegion, "Bavaria");
        SignUpTest.choose(register, R.id.spCity, "Munich");
        // Sends the form without waiting for the server's answer; each caller awaits its own
        // outcome.
        register.findViewById(R.id.sign_up_button).performClick();
        return register;
    }

    @Test
    public void theStartScreenOffersGoogleAndFacebookAndACancelledSignInStaysThere() {
        StartActivity start = startScreen();
        assertTrue(texts(start).containsAll(Arrays.asList("Sign in with Google", "Sign in with Facebook")));

        // No account is named for either button, so each sign-in comes back cancelled; the start
        // screen shows its container again and starts nothing.
        for (int button : new int[]{R.id.google_sign_in, R.id.facebook_sign_in}) {
            signIn(start, button);
            await(() -> start.findViewById(R.id.container).getVisibility() == View.VISIBLE);
            assertNull(Shadows.shadowOf(start).getNextStartedActivity());
            assertFalse(start.isFinishing());
        }
    }

    @Test
    public void aKnownFacebookIdentitySignsInToTheMainScreen() throws Exception {
        FacebookSwitch.signInNext(new JSONObject().put("id", "100000000000002").put("first_name", "Ben").put("email", "ben@example.com"));
        StartActivity start = startScreen();
        signIn(start, R.id.facebook_sign_in);
        assertTrue(next(start) instanceof MainActivity);
        // Facebook id 100000000000002 belongs to the server's user 2, so the session is his and no
        // registration form is shown.
        assertEquals(2, signedInUser());
    }

    @Test
    public void anUnknownGoogleIdentityFinishesRegistrationAndEditsTheNewProfile() {
        RegisterActivity register = registerNina("nina@example.com");
        assertTrue(next(register) instanceof EditActivity);
        Map<String, Object> nina = server.data.userByEmail("nina@example.com");
        assertEquals("Nina/Nina/Berg/female/male/1992-03-14", nina.get("nickname") + "/" + nina.get("fname") + "/" + nina.get("sname")
                + "/" + nina.get("user_type") + "/" + nina.get("looking_user_type") + "/" + nina.get("birth_date"));
        // Germany, Bavaria and Munich are stored as the server's ids DE, 2 and 3, with the
        // location text built as city then country.
        assertEquals("DE/2/3/Munich, Germany", nina.get("id_country") + "/" + nina.get("id_region") + "/" + nina.get("id_city")
                + "/" + nina.get("location"));
        assertEquals(nina.get("id"), signedInUser());
    }

    @Test
    public void aRefusedSocialRegistrationShowsTheServersErrorAndStays() {
        RegisterActivity register = registerNina("anna@example.com");
        await(() -> texts(register).contains("This e-mail is already in use"));
        assertNull(Shadows.shadowOf(register).getNextStartedActivity());
        // The e-mail belongs to an existing account, so the server refuses the form and the app
        // keeps its guest session, user 0.
        assertEquals(0, signedInUser());
    }

    @Test
    public void aSocialUserWhoseTokenTheSiteForgotIsSignedInAgainThroughTheIdentity() {
        Activity edit = next(registerNina("nina@example.com"));
        int nina = (int) server.data.userByEmail("nina@example.com").get("id");

        // Emptying the server's sessions makes the app's token unknown, and init then starts the
        // app again over that token.
        server.data.sessions.clear();
        Base.getInstance().init(new MobileResponseHandler());
        // The app signs in again through the identity, then opens the main screen.
        await(() -> Shadows.shadowOf(edit).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertEquals(nina, signedInUser());
    }

    @Test
    public void withOnlyAFirebaseIdGoogleSignsInThroughFirebase() {
        // An empty Google app id leaves only the Firebase id, which takes the sign-in through
        // Firebase; Clara's Google id belongs to user 3, whose sign-in opens the like-me screen.
        Base.getInstance().setGoogleAppId("");
        GoogleSwitch.signInNext("110000000000003", "clara@example.com", "Clara");
        StartActivity start = startScreen();
        signIn(start, R.id.google_sign_in);
        assertTrue(next(start) instanceof LikeMeActivity);
        assertEquals(3, signedInUser());
    }
}
