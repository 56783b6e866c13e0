/*
 * Checks the settings screen and the screens it opens. The order of the settings rows maps to the
 * activities they start. Feedback builds an e-mail through a chooser. Push switches are persisted
 * in the Settings singleton and survive a relaunch. Clearing user data, modules and language state
 * leaves empty reads.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.tordefen.application.models.Language;
import com.tordefen.application.models.Languages;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.modules.users.ChangeEmailActivity;
import com.tordefen.datingpro.modules.users.ChangePasswordActivity;
import com.tordefen.datingpro.modules.users.LogoutActivity;
import com.tordefen.datingpro.modules.users.MyProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppHarness {

    private static View row(SettingsActivity activity, int position) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.settings);
        // Rows off screen have no view. Scrolling to the row and then idling the main looper lays
        // it out, so findViewByPosition can return it.
        rows.scrollToPosition(position);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return rows.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        login("anna@example.com", "anna-secret");
        SettingsActivity activity = launch(SettingsActivity.class);
        List<String> titles = new ArrayList<>();
        // The seven rows are read one at a time and their texts are appended in row order.
        for (int i = 0; i < 7; i++) {
            titles.addAll(texts(row(activity, i)));
        }
        assertEquals(Arrays.asList("My profile", "Change e-mail", "Change password", "Choose language",
                "Write to us", "Notifications", "Log out"), titles);

        String[] screens = {MyProfileActivity.class.getName(), ChangeEmailActivity.class.getName(),
                ChangePasswordActivity.class.getName(), LanguageActivity.class.getName(), FeedbackActivity.class.getName(),
                PushNotificationsActivity.class.getName(), LogoutActivity.class.getName()};
        for (int i = 0; i < screens.length; i++) {
            row(activity, i).performClick();
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // intent started by its own click.
            assertEquals(screens[i], Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackSendsAnEmailWithTheDeviceDetails() {
        login("anna@example.com", "anna-secret");
        FeedbackActivity activity = launch(FeedbackActivity.class);
        activity.findViewById(R.id.sendMsgBtn).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT. The body of the mail includes
        // the device's SDK version.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(activity.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("SDK Version: " + android.os.Build.VERSION.SDK));
    }

    @Test
    public void pushSwitchesAreStoredAndReadBack() {
        login("anna@example.com", "anna-secret");
        Activity activity = launch(PushNotificationsActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.lvNotificationList);
        // Child 0 is the messages switch and child 1 is the profile-view switch. Both start
        // checked.
        SwitchCompat messages = (SwitchCompat) list.getChildAt(0).findViewById(R.id.itemSwitch);
        assertTrue(messages.isChecked());
        messages.performClick();
        // The setting is stored as the string "false", not as a boolean.
        assertEquals("false", Settings.getInstance().getPushMessages());

        activity = launch(PushNotificationsActivity.class);
        list = (ListView) activity.findViewById(R.id.lvNotificationList);
        // The new activity reads the stored values back: messages is off and the profile switch is
        // still on.
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.itemSwitch)).isChecked());
        assertTrue(((SwitchCompat) list.getChildAt(1).findViewById(R.id.itemSwitch)).isChecked());

        // The list reuses the messages row for the profile switch.
        SwitchCompat reused = (SwitchCompat) list.getAdapter().getView(1, list.getChildAt(0), list).findViewById(R.id.itemSwitch);
        assertTrue(reused.isChecked());
        reused.performClick();
        // Clicking the rebound switch changes only the profile setting. Messages keeps its earlier
        // "false".
        assertEquals("false", Settings.getInstance().getPushViewProfile());
        assertEquals("false", Settings.getInstance().getPushMessages());
    }

    @Test
    public void clearedSettingsReadBackEmpty() {
        login("anna@example.com", "anna-secret");
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("Anna", settings.get("nickname", "userData"));
        // clearUserData removes the "userData" group, so the nickname reads back as null.
        settings.clearUserData();
        assertNull(settings.get("nickname", "userData"));

        // A modules value of false is saved in a form that getModules returns as null.
        settings.save(Collections.<String, Object>singletonMap("modules", false));
        assertNull(settings.getModules());

        Language.getInstance().clear();
        assertTrue(Language.getInstance().get().isEmpty());
        Languages.getInstance().clear();
        Languages.getInstance().setActiveLanguage(1);
    }
}
