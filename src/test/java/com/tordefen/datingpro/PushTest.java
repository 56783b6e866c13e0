/*
 * Feeds push data straight into the app's MessagingService and reads what the notification
 * manager's shadow records: which notifications appear under which id, their text, and the intent
 * each one opens. No notification must appear for another receiver, while the matching chat is
 * open, with message pushes switched off, or for a repeat profile view soon after the first one.
 */
package com.tordefen.datingpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.tordefen.datingpro.modules.im.ChatActivity;
import com.tordefen.datingpro.modules.users.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pushes that the site sends through Firebase become notifications of the app. */
public class PushTest extends AppHarness {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf(manager());
    }

    /** Delivers a push with the data the site sends, as Firebase would. */
    private static void push(String... keysAndValues) {
        // Takes the arguments in pairs, key then value; an odd count throws on the last key
        // because i + 1 is then out of range.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // setupService creates the service and runs its onCreate; onMessageReceived is then called
        // directly on the test thread.
        Robolectric.setupService(MessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private static void chatPush(String receiverId) {
        // The message holds an escaped question mark as literal backslash text, which the
        // notification must show as a real question mark.
        push("receiver_id", receiverId, "title", "Ben", "message", "Coffee on Friday\\u003F", "module", "im",
                "activity", "ChatActivity", "contact_id", "2", "contact_name", "Ben", "msg_count", "1", "all_msg_count", "1");
    }

    private static Intent opens(Notification notification) {
        // The PendingIntent's shadow keeps the intent it was made with, so the test can check the
        // target without sending it.
        return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aChatPushOpensTheChatAndNoneComesWhileThatChatIsOpen() {
        login("anna@example.com", "anna-secret");
        chatPush("1");
        // The shadow returns null when no notification exists under that id, which is what the
        // later assertNull relies on.
        Notification notification = notifications().getNotification(10000002);
        assertEquals("Coffee on Friday?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = opens(notification);
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the chat from the notification's own intent and keeps the controller, so the chat
        // stays open until the test ends it.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        RecyclerView list = (RecyclerView) chat.get().findViewById(R.id.chat);
        await(() -> texts(list).contains("Cycling, as always."));
        assertTrue(texts(chat.get()).contains("Ben"));
        // Opening the chat must have removed its notification.
        assertNull(notifications().getNotification(10000002));

        chatPush("1");
        // A second push for the chat that is open must post nothing at all.
        assertEquals(0, notifications().size());
        chat.pause().stop().destroy();
    }

    @Test
    public void noChatPushForAnotherUserOrWithMessagePushesSwitchedOff() {
        login("anna@example.com", "anna-secret");
        // The push is for receiver 2, not the logged-in user 1, so nothing must be shown.
        chatPush("2");
        assertEquals(0, notifications().size());

        PushNotificationsActivity settings = launch(PushNotificationsActivity.class);
        ((ListView) settings.findViewById(R.id.lvNotificationList)).getChildAt(0).findViewById(R.id.itemSwitch).performClick();
        chatPush("1");
        assertEquals(0, notifications().size());
    }

    @Test
    public void aProfileViewPushOpensTheViewersProfileOncePerFiveMinutes() {
        login("anna@example.com", "anna-secret");
        push("receiver_id", "1", "title", "Profile views", "message", "Ben viewed your profile", "module", "users",
                "activity", "ProfileActivity", "viewer_id", "2");
        // The profile-view notification uses another id; its intent must open ProfileActivity with
        // the viewer's id 2 as the extra named id.
        Intent intent = opens(notifications().getNotification(100000002));
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("id", 0));

        // Dismissed, then Ben looks again within five minutes.
        manager().cancelAll();
        push("receiver_id", "1", "title", "Profile views", "message", "Ben viewed your profile", "module", "users",
                "activity", "ProfileActivity", "viewer_id", "2");
        // The repeat push within five minutes must post nothing, even though the first
        // notification was dismissed.
        assertEquals(0, notifications().size());
    }
}
