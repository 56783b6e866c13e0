/*
 * Tests the video chat screens against the in-process server: placing and answering a call,
 * stopping it, the incoming and history lists, the empty state, and how the list observes changes.
 * Each test signs in with login() before it launches screens, and it signs in again whenever
 * another user has to act. Later steps read the app's screens through helpers on AppHarness:
 * follow takes the screen an activity just started, await and poll wait on a condition, and texts
 * and row collect a screen's or a list row's text.
 */
package com.tordefen.datingpro.modules.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.models.DefaultObservable;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.im.ImTest;
import com.tordefen.datingpro.modules.users.ProfileActivity;
import com.tordefen.stubs.server.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video chats. Both sides of a call run in this one app: Anna calls as herself, then Ben signs in
 * and answers, so from then on both screens reach the backend with Ben's session (the server tells
 * the sides apart by the peer id each posts). Their media goes through the WebRTC stand-in and
 * their signalling through the relay that the backend replacement runs beside itself.
 */
public class VideoChatTest extends AppHarness {

    @Before
    public void cameraAndMicrophoneGranted() {
        // Runs before each test so that the call screen finds camera and microphone already
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE views both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aCallFromTheProfileIsAnsweredFromTheIncomingListAndStoppedOnBothSides() {
        login("anna@example.com", "anna-secret");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 2));
        // Waits for Ben's name and age to load before the menu is used, so the call goes to a
        // loaded profile.
        await(() -> texts(profile).contains("Ben, " + Data.age(server.data.user(2))));
        shadowOf(profile).clickMenuItem(R.id.action_video_chat);
        Activity caller = follow(profile);
        assertTrue(texts(caller).contains("Waiting for the other side to join…"));

        // Ben sees the call in his drawer and in his incoming chats.
        login("ben@example.com", "ben-secret");
        MainActivity main = launch(MainActivity.class);
        MenuItem entry = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_videochats);
        TextView badge = (TextView) ((RelativeLayout) MenuItemCompat.getActionView(entry)).getChildAt(0);
        // The badge on the drawer entry counts Ben's pending calls and reaches 1 once Anna's call
        // is known.
        await(() -> "1".equals(badge.getText().toString()));
        main.onNavigationItemSelected(entry);
        Activity incoming = follow(main);
        RecyclerView list = (RecyclerView) incoming.findViewById(R.id.chats_list);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Runs posted work on the main looper so that the rows are bound before their text is
        // read.
        ShadowLooper.idleMainLooper();
        // The call has not started yet, so its row shows a zero duration.
        assertTrue(row(list, 0).toString(), row(list, 0).containsAll(Arrays.asList("Anna", "Duration: 00:00")));

        // Tapping the card answers the call and opens Ben's call screen.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.card).performClick();
        await(() -> shadowOf(incoming).peekNextStartedActivity() != null);
        Activity callee = follow(incoming);
        // Each side shows its stop button once it is connected, so both must show it before the
        // waiting text is checked.
        poll(200, () -> shown(caller, R.id.btStop) && shown(callee, R.id.btStop));
        assertFalse(shown(caller, R.id.text_wait_conn) || shown(callee, R.id.text_wait_conn));
        // They talk a moment before hanging up: the last candidates on their way land first.
        long talked = System.currentTimeMillis() + 1000;
        poll(200, () -> System.currentTimeMillis() > talked);

        // Only Anna stops the call, so the closed text on Ben's screen shows that the hang-up
        // reached the other side.
        caller.findViewById(R.id.btStop).performClick();
        poll(200, () -> shown(caller, R.id.text_close_conn) && shown(callee, R.id.text_close_conn));
        for (Activity side : new Activity[]{caller, callee}) {
            assertFalse(shown(side, R.id.btStop));
            assertTrue(texts(side).contains("The video chat is finished."));
        }
    }

    @Test
    public void theHistoryShowsFinishedChatsWithTheirDurationAndOpensTheOtherProfile() {
        login("anna@example.com", "anna-secret");
        VideoChatsListActivity chats = launch(VideoChatsListActivity.class);
        RecyclerView list = (RecyclerView) chats.findViewById(R.id.chats_list);
        shadowOf(chats).clickMenuItem(R.id.action_chats_history);
        await(() -> list.getAdapter().getItemCount() == 3);
        ShadowLooper.idleMainLooper();
        // Rows run from newest to oldest, and durations read as minutes and seconds, so 02:45 is a
        // call of 165 seconds.
        assertEquals(Arrays.asList("David", "Duration: 02:45", "2024-06-14 19:00:00"), row(list, 0));
        assertEquals(Arrays.asList("Ben", "Duration: 00:00", "2024-05-02 20:10:00"), row(list, 1));

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.card).performClick();
        Intent next = shadowOf(chats).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The first row is David's chat, so its card opens profile 4, the same id that the
        // offline-call test calls as David.
        assertEquals(4, next.getIntExtra("id", 0));
    }

    @Test
    public void withoutChatsTheListShowsItsEmptyMessage() {
        login("clara@example.com", "clara-secret");
        VideoChatsListActivity chats = launch(VideoChatsListActivity.class);
        await(() -> shown(chats, R.id.no_chats_layout));
        assertTrue(texts(chats).containsAll(Arrays.asList("You have no video chats yet.", "Go to search")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anOpenIncomingListShowsACallAsItArrives() throws Exception {
        login("ben@example.com", "ben-secret");
        VideoChatsListActivity chats = launch(VideoChatsListActivity.class);
        await(() -> shown(chats, R.id.no_chats_layout));

        // Gets Anna's token by posting to the API directly, so the app stays signed in as Ben
        // while Anna invites him.
        String anna = (String) ((Map<String, Object>) ImTest.post("get_token", "email", "anna@example.com", "password", "anna-secret").get("data")).get("token");
        ImTest.post("chats/ajax_invite_form/2", "token", anna);
        RecyclerView list = (RecyclerView) chats.findViewById(R.id.chats_list);
        // The list grows while it is open, with no reload, only because the screen observes
        // changes.
        poll(1000, () -> list.getAdapter().getItemCount() == 2);
        assertFalse(shown(chats, R.id.no_chats_layout));

        // The call is Anna's and Ben's: asked for in Clara's session, it fails and says so.
        View card = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.card);
        // Clara is signed in only after the card is taken, so the row is still the one of the call
        // between Anna and Ben.
        login("clara@example.com", "clara-secret");
        card.performClick();
        // The shown error is the first entry of Base.getApiError().
        await(() -> texts(chats).contains(Base.getApiError()[0]));
    }

    @Test
    public void aClosedListNoLongerObservesChanges() {
        login("clara@example.com", "clara-secret");
        int observers = DefaultObservable.getInstance().countObservers();
        ActivityController<VideoChatsListActivity> controller = Robolectric.buildActivity(VideoChatsListActivity.class).setup();
        // Setting the screen up adds exactly one observer, and destroying it must remove that same
        // one.
        assertEquals(observers + 1, DefaultObservable.getInstance().countObservers());
        controller.pause().stop().destroy();
        assertEquals(observers, DefaultObservable.getInstance().countObservers());
    }

    @Test
    public void callingAnOfflineUserEndsTheCallAtOnce() {
        login("anna@example.com", "anna-secret");
        Activity caller = launch(VideoChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoChatActivity.class).putExtra("user_id", 4));
        // User 4 is offline, so the call screen goes straight to its closed state without ever
        // waiting.
        await(() -> shown(caller, R.id.text_close_conn));
        assertFalse(shown(caller, R.id.text_wait_conn));

        login("david@example.com", "david-secret");
        VideoChatsListActivity chats = launch(VideoChatsListActivity.class);
        // David's list stays empty, so the failed call left no chat for him.
        await(() -> shown(chats, R.id.no_chats_layout));
    }
}
