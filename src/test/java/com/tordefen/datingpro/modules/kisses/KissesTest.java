/*
 * Robolectric tests that drive the kisses module against the stub server: the send-kiss screen,
 * the inbox and outbox tabs of the kisses screen, paging with the More button, the new-kiss mark
 * and drawer badge, the empty view, a refused request and the screens opened from a card. Each
 * test logs in first, because each account holds different kisses. The static helpers find views,
 * wait for asynchronous loads and lay out cards. tab must run before card, since card only scrolls
 * a list whose adapter tab has already waited for.
 */
package com.tordefen.datingpro.modules.kisses;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.kisses.api.KissesApiClient;
import com.tordefen.datingpro.modules.kisses.handlers.KissesResponseHandler;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class KissesTest extends AppHarness {

    /**
     * Class name the profile intent must carry; it is compared as a string, so the class need not
     * exist for the name to match.
     */
    private static final String PROFILE = "com.tordefen.datingpro.modules.users.ProfileActivity";
    /**
     * Holds non-ASCII letters and a line break, so the assertions check that the comment comes
     * back from the server and shows unchanged.
     */
    private static final String COMMENT = "Schöne Grüße,\nbis bald";

    /** Opens the send-kiss screen for the user as a profile's send-kiss action does. */
    private static SendKissActivity sendKissScreen(int userId) {
        // Starts the screen the way a profile does: Base starts the module activity by name with
        // the receiver's id as "user_id", and follow takes the activity that MainActivity started.
        MainActivity main = launch(MainActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("user_id", userId);
        Base.getInstance().startModuleActivity("kisses", "SendKissActivity", extras);
        SendKissActivity screen = (SendKissActivity) follow(main);
        // The screen is ready once three kiss images each show a bitmap of 50 dp converted to
        // pixels.
        int size = Base.dipToPixels(screen, 50);
        poll(200, () -> kissImages(screen).size() == 3 && kissImages(screen).stream().allMatch(view -> shows(view, size)));
        return screen;
    }

    /** Picks the kiss image at that place, writes the comment and sends; returns the next screen. */
    private static Activity sendKiss(SendKissActivity screen, int image, String comment) {
        // Picking an image is a click on it; after the send click the test waits until an activity
        // has been started and then follows it.
        kissImages(screen).get(image).performClick();
        ((EditText) screen.findViewById(R.id.comment_kiss)).setText(comment);
        screen.findViewById(R.id.btn_send).performClick();
        await(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        return follow(screen);
    }

    /**
     * kisses_container holds rows and each row holds images, so the list runs row by row and index
     * 0 is the first image of the first row. A child that is not an ImageView fails the cast.
     */
    private static List<ImageView> kissImages(SendKissActivity screen) {
        List<ImageView> images = new ArrayList<>();
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.kisses_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                images.add((ImageView) row.getChildAt(j));
            }
        }
        return images;
    }

    /** Whether the view shows a loaded picture resized to size x size px. */
    private static boolean shows(ImageView view, int size) {
        // A placeholder or a drawable still loading is not a BitmapDrawable and counts as not
        // shown, so a poll on this keeps waiting.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() == size && bitmap.getHeight() == size;
    }

    /**
     * The selected kiss is marked only through a plain background colour, so the background must
     * be a ColorDrawable here.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The list of the tab (inbox or outbox) once it holds that many kisses. */
    private static RecyclerView tab(KissesActivity activity, String type, int kisses) {
        // Page 0 is the inbox and page 1 the outbox; fragments are told apart by their "type"
        // argument.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(type.equals("inbox") ? 0 : 1);
        // One-element array, so the lambda can store the list it found.
        RecyclerView[] list = {null};
        await(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.equals(fragment.getArguments().getString("type")) && fragment.getView() != null) {
                    list[0] = (RecyclerView) fragment.getView().findViewById(R.id.kisses_list);
                }
            }
            // The adapter holds one row after the kisses, the footer with the More button: five
            // kisses give 6 items, with the footer at position 5.
            return list[0] != null && list[0].getAdapter().getItemCount() == kisses + 1;
        });
        // Runs the pending main-thread work so the list is laid out before its cards are read.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return list[0];
    }

    /** The card at that place, laid out. */
    private static View card(RecyclerView list, int position) {
        // findViewByPosition only returns views that are laid out, so the list scrolls and the
        // main looper runs first; otherwise the result could be null.
        list.scrollToPosition(position);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static boolean isNew(View card) {
        return card.findViewById(R.id.new_kiss_mark).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks the item up by resource name: getIdentifier gives 0 for a name with no id resource.
     */
    private static MenuItem drawerItem(MainActivity main, String name) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .findItem(main.getResources().getIdentifier(name, "id", main.getPackageName()));
    }

    private static TextView badge(MenuItem item) {
        // The badge text is the first child of the RelativeLayout used as the item's action view.
        return (TextView) ((RelativeLayout) MenuItemCompat.getActionView(item)).getChildAt(0);
    }

    @Test
    public void sendingAKissFromAProfileShowsTheServersMessageAndGoesBack() {
        login("ben@example.com", "ben-secret");
        SendKissActivity screen = sendKissScreen(3);
        assertTrue(texts(screen).containsAll(Arrays.asList("Send a kiss", "Send")));

        // Without a chosen image nothing is sent.
        screen.findViewById(R.id.btn_send).performClick();
        assertEquals("Choose a kiss first", ShadowToast.getTextOfLatestToast());
        // No activity may have been started by the refused send.
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());

        // The chosen image is marked; choosing another moves the mark.
        List<ImageView> images = kissImages(screen);
        images.get(0).performClick();
        images.get(1).performClick();
        // The chosen image gets background_main and the image chosen before goes back to
        // background_area.
        assertEquals(screen.getResources().getColor(R.color.background_main), background(images.get(1)));
        assertEquals(screen.getResources().getColor(R.color.background_area), background(images.get(0)));

        Activity back = sendKiss(screen, 1, COMMENT);
        assertTrue(back instanceof MainActivity);
        await(() -> texts(back).contains("Your kiss has been sent"));

        // The server holds the kiss to Clara with the chosen image and the comment.
        List<Map<String, Object>> outbox = new ArrayList<>();
        // Reads page 1 of the outbox straight from the API, so the check does not depend on the
        // kisses screen; entry 0 is the newest kiss.
        KissesApiClient.getInstance().getKissesList("outbox", 1, new KissesResponseHandler() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> list, int count) {
                outbox.addAll(list);
            }
        });
        await(() -> !outbox.isEmpty());
        assertEquals(Arrays.asList("Clara", "lips.png"), Arrays.asList(outbox.get(0).get("name"), outbox.get(0).get("image")));
    }

    @Test
    public void theKissReachesTheReceiversInboxAsNewAndTheSendersOutbox() {
        login("ben@example.com", "ben-secret");
        MainActivity main = (MainActivity) sendKiss(sendKissScreen(3), 2, COMMENT);

        main.onNavigationItemSelected(drawerItem(main, "nav_kisses"));
        KissesActivity mine = (KissesActivity) follow(main);
        assertTrue(texts(mine).containsAll(Arrays.asList("Kisses", "Kisses for me", "Kisses from me")));
        // Ben's two earlier kisses to Anna come after it.
        View sent = card(tab(mine, "outbox", 3), 0);
        // A card's texts are, in order, the name, the time and the comment.
        assertEquals("Clara", texts(sent).get(0));
        assertEquals(COMMENT, texts(sent).get(2));
        assertTrue("not seen yet", isNew(sent));

        // Switches to the receiver's account; the badge shows "1" for the one unseen kiss.
        login("clara@example.com", "clara-secret");
        MainActivity claras = launch(MainActivity.class);
        await(() -> "1".equals(badge(drawerItem(claras, "nav_kisses")).getText().toString()));
        KissesActivity kisses = launch(KissesActivity.class);
        View received = card(tab(kisses, "inbox", 1), 0);
        List<String> texts = texts(received);
        assertEquals("Ben", texts.get(0));
        // A kiss from the same day shows only its time, as h:mm or hh:mm.
        assertTrue(texts.get(1), texts.get(1).matches("\\d{1,2}:\\d\\d"));
        assertEquals(COMMENT, texts.get(2));
        assertTrue(isNew(received));
        // The kiss image arrives at 32 px and the sender's logo at 150 px.
        poll(200, () -> shows((ImageView) received.findViewById(R.id.kissImage), 32)
                && shows((ImageView) received.findViewById(R.id.userlogo), 150));
    }

    @Test
    public void moreLoadsTheNextPageAndShownKissesAreNoLongerNew() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // The badge count 2 matches the two new marks the inbox shows below.
        await(() -> "2".equals(badge(drawerItem(main, "nav_kisses")).getText().toString()));

        KissesActivity activity = launch(KissesActivity.class);
        RecyclerView inbox = tab(activity, "inbox", 5);
        List<String> names = new ArrayList<>();
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            names.add(texts(card(inbox, i)).get(0));
            marks.add(isNew(card(inbox, i)));
        }
        assertEquals(Arrays.asList("David", "Ben", "Frank", "Clara", "David"), names);
        // Only the first two kisses carry the new mark.
        assertEquals(Arrays.asList(true, true, false, false, false), marks);
        assertEquals(Arrays.asList("David", "21 Jun, 24", "Bonjour!"), texts(card(inbox, 0)));

        // The footer is at position 5 because a page holds five kisses.
        View more = card(inbox, 5).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // After More, six kisses are listed and the footer moves to position 6, where More is gone
        // because no page is left.
        tab(activity, "inbox", 6);
        assertEquals(Arrays.asList("Ben", "1 Mar, 24", "Hello Anna!"), texts(card(inbox, 5)));
        assertEquals(View.GONE, card(inbox, 6).findViewById(R.id.btMore).getVisibility());

        // Shown once, the kisses are seen: the next visit and the badge say so.
        RecyclerView again = tab(launch(KissesActivity.class), "inbox", 5);
        assertTrue(!isNew(card(again, 0)) && !isNew(card(again, 1)));
        MainActivity later = launch(MainActivity.class);
        // Moves the main looper clock on by 60 seconds so that work the main screen delayed runs
        // before the badge is checked; the badge is hidden, not gone, when nothing is new.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> badge(drawerItem(later, "nav_kisses")).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aTabWhoseViewIsMadeAgainShowsItsKissesOnce() {
        login("anna@example.com", "anna-secret");
        KissesActivity activity = launch(KissesActivity.class);
        tab(activity, "inbox", 5);
        Fragment inbox = activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> "inbox".equals(fragment.getArguments().getString("type"))).findFirst().get();
        // Detaching and attaching makes the fragment build its view again, which starts its list
        // loading once more.
        activity.getSupportFragmentManager().beginTransaction().detach(inbox).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(inbox).commitNow();
        // Waits a full second so a second load would have landed; 6 items means five kisses plus
        // the footer, not the page twice.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(6, ((RecyclerView) inbox.getView().findViewById(R.id.kisses_list)).getAdapter().getItemCount());
    }

    @Test
    public void aFailedListRequestReachesItsHandler() {
        // Nobody is logged in, so the request is made as a guest; it starts only once the language
        // pages have loaded.
        await(() -> !LanguagePages.getInstance().get().isEmpty());
        List<String> errors = new ArrayList<>();
        // A guest's request is refused.
        KissesApiClient.getInstance().getKissesList("inbox", 1, new KissesResponseHandler() {
            @Override
            public void onFailure(String[] texts) {
                errors.addAll(Arrays.asList(texts));
            }
        });
        await(() -> !errors.isEmpty());
        // The handler gets exactly the texts of Base.getApiError().
        assertEquals(Arrays.asList(Base.getApiError()), errors);
    }

    @Test
    public void withoutKissesTheNoKissesViewAndItsSearchButtonShow() {
        login("eva@example.com", "eva-secret");
        KissesActivity activity = launch(KissesActivity.class);
        for (String type : new String[]{"inbox", "outbox"}) {
            // An empty tab still has its footer row, so tab waits for 0 kisses; the list's parent
            // holds the no-kisses view.
            View tab = (View) tab(activity, type, 0).getParent();
            await(() -> tab.findViewById(R.id.no_kisses_layout).getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("You have no kisses yet.", "Go to search"), texts(tab.findViewById(R.id.no_kisses_layout)));
        }
    }

    // Waits for users.ProfileActivity and users.SearchActivity (users module): Base starts
    // screens by class name and does nothing for a class that does not exist.
    @Test
    public void theLogoOpensTheProfileAndTheSearchButtonTheSearch() {
        login("anna@example.com", "anna-secret");
        KissesActivity activity = launch(KissesActivity.class);
        // The card at position 1 belongs to user 2, whose id the profile intent carries as "id".
        card(tab(activity, "inbox", 5), 1).findViewById(R.id.userlogo).performClick();
        android.content.Intent profile = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue("no profile started", profile != null);
        assertEquals(PROFILE, profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("id", 0));

        login("eva@example.com", "eva-secret");
        KissesActivity empty = launch(KissesActivity.class);
        View tab = (View) tab(empty, "inbox", 0).getParent();
        await(() -> tab.findViewById(R.id.no_kisses_layout).getVisibility() == View.VISIBLE);
        // The search button sits inside the no-kisses view, so it is only reachable on an empty
        // tab.
        tab.findViewById(R.id.button_search).performClick();
        android.content.Intent search = Shadows.shadowOf(empty).getNextStartedActivity();
        assertTrue("no search started", search != null);
        assertEquals("com.tordefen.datingpro.modules.users.SearchActivity", search.getComponent().getClassName());
    }
}
