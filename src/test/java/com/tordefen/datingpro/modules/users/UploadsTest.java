/*
 * Checks the file-exchange screen against the fake server's files: the received and sent tabs,
 * paging, previews, sound playback, downloads and the empty state. tab switches the pager, then
 * polls the fragment manager for that tab's list until it holds the expected rows. card scrolls to
 * a row and runs the main looper so the row is laid out, and rows reads cards back as strings.
 * badge reads the count on the navigation menu's uploads entry. picture polls until an image view
 * shows a bitmap of a given size.
 */
package com.tordefen.datingpro.modules.users;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.media.ViewImageActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UploadsTest extends AppHarness {

    /**
     * Path prefix of the files in the fake server's data; tests read a file's bytes or URL from
     * there to compare with what the app shows, plays or saves.
     */
    private static final String FILES = "uploads/file-uploads/";

    /** The list of the tab (received or sent) once it holds that many files. */
    private static RecyclerView tab(UploadsActivity activity, boolean sent, int files) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(sent ? 1 : 0);
        // A one-element array lets the lambda store the list it finds, since captured locals must
        // be effectively final.
        RecyclerView[] list = {null};
        await(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Fragments are matched by their boolean "type" argument against the wanted tab; a
                // fragment without a view yet is skipped until a later poll.
                if (fragment.getArguments().getBoolean("type") == sent && fragment.getView() != null) {
                    list[0] = (RecyclerView) fragment.getView().findViewById(R.id.uploads_list);
                }
            }
            // The adapter holds one row more than there are files, the row with the more button,
            // so for 5 files the count must be 6.
            return list[0] != null && list[0].getAdapter().getItemCount() == files + 1;
        });
        // Running the main looper's pending tasks binds the adapter's changes before any card is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list[0];
    }

    /** The card at that place, laid out. */
    private static View card(RecyclerView list, int position) {
        // A recycler view only has views for laid-out rows, so the list is scrolled and the looper
        // run first; a row not laid out would come back null.
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Who sent or got each file and its name, card by card. */
    private static List<String> rows(RecyclerView list, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<String> texts = texts(card(list, i));
            // A card's texts come in the order name, date, file name, so indexes 0 and 2 give
            // "name: file".
            rows.add(texts.get(0) + ": " + texts.get(2));
        }
        return rows;
    }

    private static boolean shown(View card, int id) {
        return card.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static TextView badge(MainActivity main) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_uploads);
        // The uploads menu item's action view is a layout whose first child holds the count.
        return (TextView) ((RelativeLayout) MenuItemCompat.getActionView(item)).getChildAt(0);
    }

    /**
     * The picture an ImageView shows, once Picasso has handed over one of that size in px (its
     * batches are 200 ms apart on the looper's clock).
     */
    private static Bitmap picture(ImageView view, int width, int height) {
        poll(200, () -> {
            if (!(view.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            return bitmap.getWidth() == width && bitmap.getHeight() == height;
        });
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void receivedFilesShowWithSenderDateAndNameAndMorePagesOn() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // Before the list is opened, the badge shows the number of files not seen yet, 2 here.
        await(() -> "2".equals(badge(main).getText().toString()));

        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_uploads));
        UploadsActivity uploads = (UploadsActivity) follow(main);
        assertTrue(texts(uploads).containsAll(Arrays.asList("Files", "Files for me", "Files from me")));
        RecyclerView received = tab(uploads, false, 5);
        assertEquals(Arrays.asList("Ben", "22 Jun, 24", "beach.png"), texts(card(received, 0)));
        assertEquals(Arrays.asList("Ben: beach.png", "David: song.wav", "Clara: notes.txt", "Clara: sunset.png", "Frank: hello.wav"),
                rows(received, 5));

        View more = card(received, 5).findViewById(R.id.btMore);
        assertTrue(more.isShown());
        more.performClick();
        // After the tap the list must hold six files plus the extra row, and the extra row's more
        // button is then hidden.
        tab(uploads, false, 6);
        assertEquals(Arrays.asList("Ben", "1 Mar, 24", "shopping list.txt"), texts(card(received, 5)));
        assertFalse(card(received, 6).findViewById(R.id.btMore).isShown());

        // Shown once, the files are no longer new.
        MainActivity later = launch(MainActivity.class);
        // Runs the main looper's tasks queued up to a minute ahead, then polls until the new main
        // screen's badge is hidden.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> badge(later).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void sentFilesShowTheirReceiversWhoseLogosOpenTheirProfiles() {
        login("anna@example.com", "anna-secret");
        UploadsActivity uploads = launch(UploadsActivity.class);
        RecyclerView sent = tab(uploads, true, 2);
        assertEquals(Arrays.asList("David: recipe.txt", "Ben: holiday.png"), rows(sent, 2));
        assertFalse(card(sent, 2).findViewById(R.id.btMore).isShown());

        card(sent, 0).findViewById(R.id.userlogo).performClick();
        // The logo tap starts the profile screen directly, and its "id" extra must be 4; the
        // default 0 would mean no id was passed.
        Intent profile = Shadows.shadowOf(uploads).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(4, profile.getIntExtra("id", 0));

        // A received file's logo opens its sender's.
        UploadsActivity again = launch(UploadsActivity.class);
        // The second received file comes from the same user, id 4, that the first sent file went
        // to.
        card(tab(again, false, 5), 1).findViewById(R.id.userlogo).performClick();
        assertEquals(4, Shadows.shadowOf(again).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void anImageOpensInTheViewer() throws Exception {
        login("anna@example.com", "anna-secret");
        UploadsActivity uploads = launch(UploadsActivity.class);
        RecyclerView received = tab(uploads, false, 5);
        // Only images have a preview, only sounds a play button.
        View image = card(received, 0);
        // Rows 0, 1 and 2 hold an image, a sound and a text file, and which of the preview, play,
        // stop and download controls are visible tells the kinds apart.
        assertTrue(shown(image, R.id.imagePreview) && !shown(image, R.id.playBtn) && !shown(image, R.id.stopBtn));
        View sound = card(received, 1);
        assertTrue(!shown(sound, R.id.imagePreview) && shown(sound, R.id.playBtn) && !shown(sound, R.id.playVideoBtn));
        View document = card(received, 2);
        assertTrue(!shown(document, R.id.imagePreview) && !shown(document, R.id.playBtn) && shown(document, R.id.downloadBtn));

        picture((ImageView) image.findViewById(R.id.imagePreview), 70, 70);
        image.findViewById(R.id.imagePreview).performClick();
        ViewImageActivity viewer = (ViewImageActivity) follow(uploads);
        // The expected colour comes from decoding the server's own bytes of the image at pixel
        // 10,10, and the viewer's bitmap must match it at that pixel.
        int colour = ImageIO.read(new ByteArrayInputStream(server.data.file(FILES + "beach.png"))).getRGB(10, 10);
        assertEquals(colour, picture((ImageView) viewer.findViewById(R.id.image), 96, 64).getPixel(10, 10));
    }

    @Test
    public void aSoundPlaysAndStopsAndOnlyOnePlaysAtATime() {
        List<MediaPlayer> players = new ArrayList<>();
        // The create listener records every MediaPlayer the app builds, so the test can find the
        // playing one without reaching into the app.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Both sounds are this file.
        DataSource song = DataSource.toDataSource(server.data.fileUrl(FILES + "song.wav"));
        // Gives the shadow player media info for the song's URL so that it can be prepared and
        // played.
        ShadowMediaPlayer.addMediaInfo(song, new ShadowMediaPlayer.MediaInfo(1000, 0));
        login("anna@example.com", "anna-secret");
        UploadsActivity uploads = launch(UploadsActivity.class);
        RecyclerView received = tab(uploads, false, 5);
        View first = card(received, 1);
        View hello = card(received, 4);

        first.findViewById(R.id.playBtn).performClick();
        // Playback starts only after preparing, so the test waits until any recorded player is
        // playing.
        await(() -> players.stream().anyMatch(MediaPlayer::isPlaying));
        MediaPlayer player = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
        assertEquals(song, Shadows.shadowOf(player).getDataSource());
        assertTrue(shown(first, R.id.stopBtn) && !shown(first, R.id.playBtn));

        // Another sound takes the player over; the first row can be started again.
        hello.findViewById(R.id.playBtn).performClick();
        // The same player object must play the second sound, and exactly one recorded player may
        // be playing.
        await(player::isPlaying);
        assertEquals(1, players.stream().filter(MediaPlayer::isPlaying).count());
        assertTrue(shown(first, R.id.playBtn) && !shown(first, R.id.stopBtn) && shown(hello, R.id.stopBtn));

        hello.findViewById(R.id.stopBtn).performClick();
        assertFalse(player.isPlaying());
        // Stopping must leave the player in IDLE, the reset state, not merely paused.
        assertEquals(ShadowMediaPlayer.State.IDLE, Shadows.shadowOf(player).getState());
        assertTrue(shown(hello, R.id.playBtn) && !shown(hello, R.id.stopBtn));
    }

    @Test
    public void aDownloadAsksForStorageAndLandsInTheDownloadsFolder() throws Exception {
        login("anna@example.com", "anna-secret");
        UploadsActivity uploads = launch(UploadsActivity.class);
        card(tab(uploads, false, 5), 2).findViewById(R.id.downloadBtn).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File saved = new File(downloads, "notes.txt");
        assertFalse(saved.exists());

        // The user grants the storage permissions the screen asks for: writing too (API 23 to 28).
        String[] asked = Shadows.shadowOf(uploads).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric gives no answer of its own: the permissions are granted in the shadow app,
        // then onRequestPermissionsResult is called with the same request code and both results
        // granted.
        uploads.onRequestPermissionsResult(Shadows.shadowOf(uploads).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // A toast naming the downloads folder marks a finished download, after which the saved
        // bytes must equal the server's file.
        await(() -> ("The file is saved in " + downloads).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(server.data.file(FILES + "notes.txt"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void withoutFilesTheNoFilesViewAndItsSearchButtonShow() {
        login("eva@example.com", "eva-secret");
        UploadsActivity uploads = launch(UploadsActivity.class);
        for (boolean sent : new boolean[]{false, true}) {
            // The list's parent is the tab's view, which also holds the no-files layout; with no
            // files, tab waits for an adapter count of 1, the extra row alone.
            View tab = (View) tab(uploads, sent, 0).getParent();
            await(() -> tab.findViewById(R.id.no_uploads_layout).getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("You have no files yet.", "Go to search"), texts(tab.findViewById(R.id.no_uploads_layout)));
        }
        View tab = (View) tab(uploads, false, 0).getParent();
        tab.findViewById(R.id.button_search).performClick();
        assertEquals(SearchActivity.class.getName(), Shadows.shadowOf(uploads).getNextStartedActivity().getComponent().getClassName());
    }
}
