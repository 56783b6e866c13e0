/*
 * Exercises instant messaging against the backend stub. Other users' messages are injected through
 * real HTTP form posts to the stub server, using the same endpoints the site uses. The app is then
 * checked for the drawer badge, the contact rows, the chat bubbles and the new-message
 * notification. Chats built by a test are recorded so that the @After hook can close them in
 * lifecycle order. The chat and contacts checks wait on the polling that the app runs itself.
 */
package com.tordefen.datingpro.modules.im;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.StartActivity;
import com.tordefen.datingpro.R;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.modules.im.api.ImApiClient;
import com.tordefen.datingpro.modules.im.handlers.ImResponseHandler;
import com.tordefen.datingpro.modules.im.models.ChatMessage;
import com.tordefen.datingpro.modules.im.models.ImBackendRequest;
import com.tordefen.datingpro.modules.im.models.ImStatus;
import com.tordefen.datingpro.modules.users.ProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Messages: contacts, a chat with its polling, the new-message notification. Tall screen: every row is laid out. */
@Config(qualifiers = "h1200dp")
public class ImTest extends AppHarness {

    /**
     * Controllers of chats opened by the tests, closed in closeChats.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** A chat left open would count as "in front" for the next test's pushes. */
    @After
    public void closeChats() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop and destroy are called in the order Android uses when an activity is
            // closed.
            controller.pause().stop().destroy();
        }
    }

    /** A form post to the backend replacement as a client of the site would send it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Fields alternate name and value. For example, fields "email", x, "password", y give
            // email=x&password=y, with only the values URL-encoded as UTF-8.
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        // Enabling output turns the request into a POST with the form as its body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Gson parses the JSON reply into plain maps, lists and Doubles.
        return new Gson().fromJson(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), Map.class);
    }

    /** Another user, signed in elsewhere, posts a message as the site's own pages would. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> write(String name, int to, String text) throws Exception {
        String token = (String) ((Map<String, Object>) post("get_token", "email", name + "@example.com", "password", name + "-secret").get("data")).get("token");
        post("im/post_message", "token", token, "id_contact", String.valueOf(to), "text", text);
        // Returns the conversation with the contact as the sender's own account reads it,
        // including the message just posted.
        return (List<Map<String, Object>>) ((Map<String, Object>) post("im/get_messages", "token", token, "id_contact", String.valueOf(to)).get("data")).get("msg");
    }

    private ChatActivity chat(int contactId, String contactName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("contact_id", contactId).putExtra("contact_name", contactName);
        // setup drives the activity to resumed, and the controller is recorded so it can be closed
        // after the test.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The side of the chat where the bubble with that text shows. */
    private static int side(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView bubble = (TextView) row.findViewById(R.id.text);
            if (bubble != null && bubble.getText().toString().equals(text)) {
                // Masking with the horizontal mask ignores vertical gravity bits. Received bubbles
                // sit LEFT and sent bubbles sit RIGHT.
                return ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            }
        }
        throw new AssertionError("no bubble " + text);
    }

    @Test
    public void aNewMessageShowsInTheDrawerAndTheContactsWithItsUnreadCount() throws Exception {
        // The message is written before login, so the unread count of 1 is there when the main
        // screen first loads.
        write("ben", 1, "Coffee on Friday?");
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        MenuItem entry = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages);
        // The badge is the first child of the RelativeLayout that is the action view of the
        // messages item.
        TextView badge = (TextView) ((RelativeLayout) MenuItemCompat.getActionView(entry)).getChildAt(0);
        await(() -> "1".equals(badge.getText().toString()));

        main.onNavigationItemSelected(entry);
        Activity contacts = follow(main);
        RecyclerView list = (RecyclerView) contacts.findViewById(R.id.contacts);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Idling the main looper binds the rows before their texts are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> ben = row(list, 0);
        assertTrue(ben.toString(), ben.containsAll(Arrays.asList("Ben", "Coffee on Friday?", "1")));
        assertEquals(Arrays.asList("David", "20 Apr, 24", "Bonjour Anna!"), row(list, 1));
        assertEquals(View.GONE, contacts.findViewById(R.id.no_contacts_layout).getVisibility());

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.contact).performClick();
        // Clicking the first contact starts ChatActivity with that contact's id (2) and name.
        Intent next = Shadows.shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("contact_id", 0));
        assertEquals("Ben", next.getStringExtra("contact_name"));
    }

    @Test
    public void withoutMessagesTheNoMessagesViewShows() {
        login("clara@example.com", "clara-secret");
        ImActivity contacts = launch(ImActivity.class);
        await(() -> contacts.findViewById(R.id.no_contacts_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contacts.findViewById(R.id.contacts).getVisibility());
        assertTrue(texts(contacts).containsAll(Arrays.asList("You have no messages yet.", "Go to search")));
    }

    @Test
    public void theChatShowsTheHistorySendsAndReceivesWhileOpen() throws Exception {
        login("anna@example.com", "anna-secret");
        ChatActivity chat = chat(2, "Ben");
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.chat);
        // Five items: two date headers and three messages.
        await(() -> list.getAdapter().getItemCount() == 5);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("4 May, 24", "Hi Anna! How was your weekend?", "10:00", "Great, I went hiking. And yours?", "10:05",
                "5 May, 24", "Cycling, as always.", "9:30"), texts(list));
        assertEquals(Gravity.LEFT, side(list, "Hi Anna! How was your weekend?"));
        assertEquals(Gravity.RIGHT, side(list, "Great, I went hiking. And yours?"));
        assertTrue(texts(chat).contains("Ben"));

        EditText message = (EditText) chat.findViewById(R.id.message);
        chat.findViewById(R.id.send).performClick();
        // Sending an empty field sets an error on the input and sends nothing.
        assertEquals("This field is required", message.getError().toString());

        // Quotes and accents go out escaped and come back as typed.
        message.setText("Friday at 5, \"Café Blau\"?");
        chat.findViewById(R.id.send).performClick();
        await(() -> message.getText().length() == 0);
        poll(1000, () -> texts(list).contains("Friday at 5, \"Café Blau\"?"));
        // The message sent today adds a "Today" header above it.
        assertTrue(texts(list).contains("Today"));
        assertEquals(Gravity.RIGHT, side(list, "Friday at 5, \"Café Blau\"?"));

        // Ben sees it as typed, and answers.
        List<Map<String, Object>> bens = write("ben", 1, "See you there!");
        // The other side's copy keeps the quotes and the accent exactly as typed.
        assertEquals("Friday at 5, \"Café Blau\"?", bens.get(1).get("text"));
        poll(1000, () -> texts(list).contains("See you there!"));
        assertEquals(Gravity.LEFT, side(list, "See you there!"));
        // Eight items: the five history rows, the "Today" header, the sent message and the reply.
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void postingAMessageHandsBackTheConversationWithIt() {
        login("anna@example.com", "anna-secret");
        List<ChatMessage> conversation = new ArrayList<>();
        // On success the handler receives the whole conversation, oldest first. The first item is
        // the earliest history message and the last item is the new one.
        ImApiClient.getInstance().postMessage(2, "Lunch?", 0, new ImResponseHandler() {
            @Override
            public void onSuccess(ChatMessage[] data, ImStatus status) {
                conversation.addAll(Arrays.asList(data));
            }
        });
        await(() -> !conversation.isEmpty());
        assertEquals(Arrays.asList("Hi Anna! How was your weekend?", "Lunch?"),
                Arrays.asList(conversation.get(0).getText(), conversation.get(conversation.size() - 1).getText()));
    }

    @Test
    public void aChatWithoutAContactOpensTheContactsAndPollsNothing() throws Exception {
        login("anna@example.com", "anna-secret");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("contact_name", "Ben")).setup();
        opened.add(controller);
        // A real second passes so that any polling that was wrongly started would have had time to
        // register.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(ImActivity.class.getName(), Shadows.shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // BackendManager's requests list is private and is read through reflection. It must
        // contain no ChatRequest.
        Field requests = BackendManager.class.getDeclaredField("requests");
        requests.setAccessible(true);
        assertTrue(((List<?>) requests.get(BackendManager.getInstance())).stream().noneMatch(r -> r instanceof ChatActivity.ChatRequest));
    }

    @Test
    public void theProfilesChatActionOpensTheChatWithThatUser() {
        login("anna@example.com", "anna-secret");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 4));
        // The profile heading shows the name with an age computed from the server's own user map,
        // so the test waits for the profile to load before it uses the menu.
        await(() -> texts(profile).contains("David, " + com.tordefen.stubs.server.Data.age(server.data.user(4))));
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_im_chat);
        Intent next = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The intent started by the menu action is used to build the chat, so the chat runs with
        // exactly the extras the profile sent.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, next).setup();
        opened.add(controller);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.chat);
        await(() -> texts(list).contains("Bonjour Anna!"));
        assertTrue(texts(controller.get()).contains("David"));
    }

    @Test
    public void aMessageArrivingWhileTheAppPollsPostsANotificationNamingTheSender() throws Exception {
        login("anna@example.com", "anna-secret");
        // The main screen is launched so that the app's polling runs while the message arrives.
        launch(MainActivity.class);
        write("clara", 1, "Hello from Hamburg!");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> {
            // Each round advances the main looper by 60 seconds so that scheduled polls fire,
            // until one notification has been posted.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            return Shadows.shadowOf(manager).size() == 1;
        });
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New message from Clara", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // Tapping the notification opens StartActivity.
        assertEquals(StartActivity.class.getName(), Shadows.shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theNotificationNamesWhoWroteLastAcrossAMonthsEnd() {
        login("anna@example.com", "anna-secret");
        // The two contacts are handed straight to the request's handler. The second contact's
        // date_update falls on the first day of the next month, so its day number is smaller even
        // though it is the later one, and the last notification must name that contact.
        new ImBackendRequest().handler(new Gson().fromJson("{count_new: 2, contacts: ["
                + "{site_status: '1', id_user: '1', id_contact: '2', count_new: '1', date_update: '2024-09-30 22:00:00', contact_user: {output_name: 'Ben'}},"
                + "{site_status: '1', id_user: '1', id_contact: '3', count_new: '1', date_update: '2024-10-01 08:00:00', contact_user: {output_name: 'Clara'}}]}", Map.class));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals("New message from Clara", shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
