/*
 * Robolectric tests for a profile's photo strip and the GalleryActivity it opens: page order,
 * swiping, likes, and deleting. Pictures are told apart by the colour at pixel (10, 10), read from
 * the views and from the stub server's seed files, not by media ids. The helpers at the top read
 * the strip, a page's photo, like count and heart icon, and fake a drag. gallery() opens the
 * screen directly and waits for its pictures. Every test logs in through AppHarness before opening
 * screens, and asserts against state kept in server.data.
 */
package com.tordefen.datingpro.modules.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.media.api.MediaApiClient;
import com.tordefen.datingpro.modules.media.handlers.MediaResponseHandler;
import com.tordefen.datingpro.modules.media.models.Media;
import com.tordefen.datingpro.modules.users.MyProfileActivity;
import com.tordefen.datingpro.modules.users.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The photo strip of a profile, the gallery it opens, likes and deleting. Tall screen: the profile lays out its strip. */
@Config(qualifiers = "h1200dp")
public class GalleryTest extends AppHarness {

    /**
     * findViewById returns null until the profile has inflated its strip, so a detached empty
     * layout stands in and polling getChildCount() reads 0 instead of throwing.
     */
    private static LinearLayout slider(Activity activity) {
        LinearLayout slider = (LinearLayout) activity.findViewById(R.id.slider_content);
        return slider != null ? slider : new LinearLayout(activity);
    }

    /** The colour in the middle of the picture an ImageView shows (the seed photos are plain), 0 for none. */
    private static int colour(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A page still loading has no drawable or a non-bitmap one, so it gives 0, which the
        // awaits below read as "not loaded yet".
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        return ((BitmapDrawable) drawable).getBitmap().getPixel(10, 10);
    }

    private static ImageView photo(View page) {
        return (ImageView) page.findViewById(R.id.photo);
    }

    private static String likes(View page) {
        return ((TextView) page.findViewById(R.id.likesCount)).getText().toString();
    }

    /**
     * The shadow records which resource the like button's drawable came from, so the liked and
     * unliked states are compared as R.drawable ids.
     */
    private static int heart(View page) {
        return shadowOf(((ImageView) page.findViewById(R.id.like)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Down, move and up at a fixed y of 100 over 100 ms. For swipe(flipper, 400, 100) the move
     * lands at x 250, a leftward drag; swapping the arguments drags right.
     */
    private static void swipe(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** Opens the user's gallery as the strip does, on no photo in particular; waits for its pictures. */
    private static ViewFlipper gallery(int userId, int count) {
        // A media_id of 0 asks for no particular photo, so callers check only the pages, not which
        // one shows first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("user_id", userId).putExtra("media_id", 0).putExtra("user_name", "Ben");
        ViewFlipper flipper = (ViewFlipper) launch(GalleryActivity.class, intent).findViewById(R.id.gallery);
        // Waits until there are count pages and the last page's picture has decoded to a non-zero
        // colour.
        await(() -> flipper.getChildCount() == count && colour(photo(flipper.getChildAt(count - 1))) != 0);
        return flipper;
    }

    @Test
    public void stripOpensTheGalleryOnTheTappedPhotoAndSwipesMoveOn() throws Exception {
        login("anna@example.com", "anna-secret");
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("id", 2));
        await(() -> slider(profile).getChildCount() == 2);
        // The older photo: the gallery, newest first, must open on its second page.
        int older = ImageIO.read(new ByteArrayInputStream(server.data.file("photo2_1.png"))).getRGB(10, 10);
        int first = colour((ImageView) slider(profile).getChildAt(0));
        // Whichever strip child is not the older photo; the assertion below makes sure the two
        // photos differ in colour, or the swipe checks would prove nothing.
        int other = colour((ImageView) slider(profile).getChildAt(first == older ? 1 : 0));
        assertNotEquals(older, other);

        // Taps the strip child that shows the older photo, so the gallery must open on that photo
        // even though it is not its first page.
        slider(profile).getChildAt(first == older ? 0 : 1).performClick();
        Activity gallery = follow(profile);
        ViewFlipper flipper = (ViewFlipper) gallery.findViewById(R.id.gallery);
        await(() -> flipper.getChildCount() == 2 && colour(photo(flipper.getChildAt(0))) != 0 && colour(photo(flipper.getChildAt(1))) != 0);
        assertEquals(older, colour(photo(flipper.getCurrentView())));
        // The caption is built from today's date in the default locale, formatted as in "Ben, "
        // followed by the month, day, a comma and the year with no space.
        assertTrue(texts(gallery).toString(), texts(gallery).contains("Ben, " + new SimpleDateFormat("MMM dd,yyyy").format(new Date())));
        // Anna is looking at Ben's photo, so the delete control must not be shown.
        assertFalse(gallery.findViewById(R.id.delete_photo).isShown());

        // With two pages, each swipe must land on the other photo: the left drag shows the newer
        // one, and the right drag brings back the older.
        swipe(flipper, 400, 100);
        assertEquals(other, colour(photo(flipper.getCurrentView())));
        swipe(flipper, 100, 400);
        assertEquals(older, colour(photo(flipper.getCurrentView())));
    }

    @Test
    public void heartLikesAndUnlikesAPhotoOnTheServerToo() {
        login("anna@example.com", "anna-secret");
        // Ben's older photo is liked by Clara and David.
        View page = gallery(2, 2).getChildAt(1);
        assertEquals("2", likes(page));
        assertEquals(R.drawable.ic_heart_o_white, heart(page));

        page.findViewById(R.id.like).performClick();
        // The count changes only once the server's answer is handled, hence the wait before the
        // icon check.
        await(() -> likes(page).equals("3"));
        assertEquals(R.drawable.ic_heart_white, heart(page));
        // A freshly launched gallery reloads from the server, so "3" and the filled heart here
        // show the like was stored there, not only on screen.
        View again = gallery(2, 2).getChildAt(1);
        assertEquals("3", likes(again));
        assertEquals(R.drawable.ic_heart_white, heart(again));

        // Clicking again on the reloaded page takes the like back, and a third gallery shows the
        // count returned to 2.
        again.findViewById(R.id.like).performClick();
        await(() -> likes(again).equals("2"));
        assertEquals(R.drawable.ic_heart_o_white, heart(again));
        assertEquals("2", likes(gallery(2, 2).getChildAt(1)));
    }

    @Test
    public void ownPhotoIsDeletedFromGalleryAndServerAndOthersCannotBe() {
        login("anna@example.com", "anna-secret");
        MyProfileActivity my = launch(MyProfileActivity.class);
        await(() -> slider(my).getChildCount() == 2);
        // Strip child 0 of Anna's own profile opens her gallery, where the delete control is
        // offered.
        slider(my).getChildAt(0).performClick();
        Activity gallery = follow(my);
        ViewFlipper flipper = (ViewFlipper) gallery.findViewById(R.id.gallery);
        await(() -> flipper.getChildCount() == 2);

        gallery.findViewById(R.id.delete_photo).performClick();
        // The page disappears from the flipper once the server confirms the deletion.
        await(() -> flipper.getChildCount() == 1);
        assertTrue(texts(gallery).contains("The photo is deleted"));
        // A new profile screen reloads the strip from the server, proving the photo is gone there
        // too.
        MyProfileActivity again = launch(MyProfileActivity.class);
        await(() -> slider(again).getChildCount() == 1);

        // Ben's photos offer no delete, and the server keeps them when asked anyway.
        ViewFlipper bens = gallery(2, 2);
        // The flipper's context is cast to the gallery activity that inflated it, to look up that
        // screen's delete control.
        assertFalse(((Activity) bens.getContext()).findViewById(R.id.delete_photo).isShown());
        // One-element arrays act as mutable holders, because the anonymous handlers can only
        // capture effectively final locals.
        final Media[][] found = {null};
        // Calls the API client directly, bypassing the hidden button, to get one of Ben's media
        // objects to try to delete.
        MediaApiClient.getInstance().getUserGallery(2, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] medias, int count) {
                found[0] = medias;
            }
        });
        await(() -> found[0] != null);
        final String[][] errors = {null};
        // Still logged in as Anna, the delete request for Ben's photo must end in onFailure with
        // the server's message.
        MediaApiClient.getInstance().deleteImage(found[0][0], new MediaResponseHandler() {
            @Override
            public void onFailure(String[] messages) {
                errors[0] = messages;
            }
        });
        await(() -> errors[0] != null);
        assertEquals("This photo can't be deleted", errors[0][0]);
        // Ben's gallery still has both pages after the refused delete.
        assertEquals(2, gallery(2, 2).getChildCount());
    }
}
