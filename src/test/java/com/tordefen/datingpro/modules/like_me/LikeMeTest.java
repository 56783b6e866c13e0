/*
 * Robolectric tests of the like-me module: a ViewFlipper stack of users to rate, liked or skipped
 * with buttons or swipes, a match screen when the like is mutual, the list of matches and the
 * profile and chat screens opened from them. stack opens the screen and waits for three cards;
 * follow takes whichever screen was started next. Skips act at once, while likes wait for the
 * server's answer. Expected ages are worked out from the stub server's data with Data.age.
 */
package com.tordefen.datingpro.modules.like_me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.stubs.server.Data;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LikeMeTest extends AppHarness {

    /** The names on the cards of the stack, in order. */
    private static List<String> cards(Activity activity) {
        // Child 0 of the flipper is the card shown; a skip removes it, so the next name moves to
        // index 0.
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.card);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            names.add(((TextView) flipper.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static LikeMeActivity stack() {
        LikeMeActivity activity = launch(LikeMeActivity.class);
        await(() -> cards(activity).size() == 3);
        return activity;
    }

    /** Likes the shown card, which makes a match, and opens the match screen. */
    private static Activity likeToMatch(LikeMeActivity activity) {
        // The shown card must belong to a user who liked the logged-in user, or no match screen
        // starts and the wait does not end.
        click(activity, R.id.like);
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Activity match = follow(activity);
        assertTrue(match instanceof MatchActivity);
        return match;
    }

    /** The list of matches once Anna's one match has arrived. */
    private static RecyclerView matchesOfAnna(Activity matches) {
        RecyclerView list = (RecyclerView) matches.findViewById(R.id.matches);
        // The adapter holds two items for the one match.
        await(() -> list.getAdapter().getItemCount() == 2);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    private static Intent started(Activity activity, String className) {
        // getNextStartedActivity takes the intent off the queue, so a second call does not see it
        // again.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue("no screen started", next != null);
        assertEquals(className, next.getComponent().getClassName());
        return next;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Sends down, move and up events 50 ms apart at y = 100; the move lands halfway, so
     * swipe(card, 100, 400) passes through x = 250 on its way right.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private static boolean showsPhoto(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Photos count as loaded once they are resized to 100 by 100 pixels.
        return bitmap.getWidth() == 100 && bitmap.getHeight() == 100;
    }

    @Test
    public void drawerOpensTheStackOfOtherUsersToSkipAndReload() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        MenuItem entry = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_like_me);
        assertEquals("Like me", entry.getTitle().toString());
        main.onNavigationItemSelected(entry);
        Activity activity = follow(main);
        assertTrue(activity instanceof LikeMeActivity);

        // Anna has liked David already, Frank is inactive.
        await(() -> cards(activity).size() == 3);
        // One user the logged-in user has liked and one inactive user are left out of the stack.
        assertEquals(Arrays.asList("Ben", "Clara", "Eva"), cards(activity));
        assertTrue(texts(activity).containsAll(Arrays.asList(
                "Ben", Data.age(server.data.user(2)) + " y.o.", "Berlin, Germany")));
        // Only the shown card's texts are visible, so the second user's name is not yet among
        // them.
        assertTrue(!texts(activity).contains("Clara"));

        click(activity, R.id.skip);
        // A skip takes the card off at once, without waiting for the server.
        assertEquals(Arrays.asList("Clara", "Eva"), cards(activity));
        assertTrue(texts(activity).contains("Clara"));
        click(activity, R.id.skip);
        click(activity, R.id.skip);
        // Once the last card is skipped, the no-users view replaces the stack.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_users_layout).getVisibility());
        assertTrue(texts(activity).contains("There is nobody left to rate."));

        // Skipping is not rating: a reload brings the same users again.
        click(activity, R.id.reloadBtn);
        // Skips are not sent as ratings, so a reload brings back all three users.
        await(() -> cards(activity).size() == 3);
        assertEquals(Arrays.asList("Ben", "Clara", "Eva"), cards(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.like_me_layout).getVisibility());
    }

    @Test
    public void likingWhoLikedMeShowsTheMatchAndKeepSurfingReturns() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();

        Activity match = likeToMatch(activity);
        assertTrue(texts(match).toString(), texts(match).containsAll(Arrays.asList(
                "It's a match with Ben!", "Start conversation", "or", "Keep surfing")));
        // Both photos arrive resized to 100 px and cropped round.
        await(() -> showsPhoto((ImageView) match.findViewById(R.id.user_logo_1))
                && showsPhoto((ImageView) match.findViewById(R.id.user_logo_2)));

        click(match, R.id.btnSurf);
        Activity again = follow(match);
        assertTrue(again instanceof LikeMeActivity);
        // Ben is rated now; Clara has not liked Anna, so liking her shows no match.
        await(() -> cards(again).size() == 2);
        assertEquals(Arrays.asList("Clara", "Eva"), cards(again));
        click(again, R.id.like);
        await(() -> cards(again).size() == 1);
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
        assertTrue(texts(again).contains("Eva"));
    }

    @Test
    public void aLikeAnsweredAfterASkipTakesNoFurtherCard() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();
        // The skip comes before the like's answer; when the match screen starts, only the card the
        // skip took is gone.
        click(activity, R.id.like);
        click(activity, R.id.skip);
        await(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Clara", "Eva"), cards(activity));
    }

    @Test
    public void swipingLeftLikesAndSwipingRightSkips() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();
        View card = activity.findViewById(R.id.card);

        // A drag to the right skips and takes the card at once; the drag to the left likes, and
        // its card goes only after the server answers.
        swipe(card, 100, 400);
        assertEquals(Arrays.asList("Clara", "Eva"), cards(activity));
        swipe(card, 400, 100);
        await(() -> cards(activity).size() == 1);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // Ben was skipped and comes back, Clara was liked and does not.
        click(activity, R.id.skip);
        click(activity, R.id.reloadBtn);
        await(() -> cards(activity).size() == 2);
        assertEquals(Arrays.asList("Ben", "Eva"), cards(activity));
    }

    @Test
    public void myMatchesListsMatchedUsersWithAgeAndLocation() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();
        // My matches is an options-menu item, clicked through the shadow.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_like_me_my_matches);
        Activity matches = follow(activity);
        assertTrue(matches instanceof MatchesActivity);

        RecyclerView list = matchesOfAnna(matches);
        assertEquals(Arrays.asList("David", Data.age(server.data.user(4)) + " y.o.", "Paris, France"), texts(list));
        assertEquals(View.GONE, matches.findViewById(R.id.no_matches_layout).getVisibility());
    }

    @Test
    public void withoutMatchesTheNoMatchesViewShows() {
        login("clara@example.com", "clara-secret");
        MatchesActivity matches = launch(MatchesActivity.class);
        await(() -> matches.findViewById(R.id.no_matches_layout).getVisibility() == View.VISIBLE);
        // Without matches the list is hidden and the no-matches view shows.
        assertEquals(View.GONE, matches.findViewById(R.id.matches).getVisibility());
        assertTrue(texts(matches).contains("You have no matches yet."));
    }

    // Waits for users.ProfileActivity (issue 5): Base starts screens by class name and does
    // nothing for a class that does not exist.
    @Test
    public void infoAndAMatchCardOpenTheProfile() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();
        // After one skip the shown card belongs to user 3, which btnInfo passes as "id".
        click(activity, R.id.skip);
        click(activity, R.id.btnInfo);
        assertEquals(3, started(activity, "com.tordefen.datingpro.modules.users.ProfileActivity").getIntExtra("id", 0));

        MatchesActivity matches = launch(MatchesActivity.class);
        RecyclerView list = matchesOfAnna(matches);
        // The first match belongs to user 4, reached by clicking the card's user view.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.user).performClick();
        assertEquals(4, started(matches, "com.tordefen.datingpro.modules.users.ProfileActivity").getIntExtra("id", 0));
    }

    // Waits for im.ChatActivity (issue 10), for the same reason.
    @Test
    public void startConversationOpensTheChat() {
        login("anna@example.com", "anna-secret");
        LikeMeActivity activity = stack();
        Activity match = likeToMatch(activity);

        click(match, R.id.btnConversation);
        Intent chat = started(match, "com.tordefen.datingpro.modules.im.ChatActivity");
        // The chat is opened for the matched user, with id 2 and name as extras.
        assertEquals(2, chat.getIntExtra("contact_id", 0));
        assertEquals("Ben", chat.getStringExtra("contact_name"));
    }
}
