/*
 * Tests profile screens: another user's profile reached from a user card, and Anna's own profile
 * with avatar, photos, section editing and activation. The helpers at the bottom are
 * package-visible and reused elsewhere. choose() picks an item of the dialog tagged "image", and
 * pick() answers the started picture request with a PNG from the cache. withText() searches a view
 * tree for a TextView by text prefix, and logoWidth() and width() compare the shown avatar with
 * the file the server stores. Uploads are recognised by the server saving them as "upload1.png".
 */
package com.tordefen.datingpro.modules.users;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.tordefen.application.BaseActivity;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.stubs.server.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles: another user's, my own with avatar and photos. Tall screen: every row is laid out. */
@Config(qualifiers = "h1200dp")
public class ProfileTest extends AppHarness {

    @Test
    public void userCardOpensProfileWithFieldsPhotosAndActions() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // The card text begins with "Ben, ", so the test waits for it and then walks up from the
        // label to the enclosing user card.
        await(() -> withText(main.getWindow().getDecorView(), "Ben, ") != null);
        View card = withText(main.getWindow().getDecorView(), "Ben, ");
        while (card.getId() != R.id.user_card) {
            card = (View) card.getParent();
        }
        card.performClick();
        Activity profile = follow(main);

        // Waits for both a profile field and both strip photos before reading all texts at once.
        await(() -> texts(profile).contains("Weekend cyclist") && slider(profile).getChildCount() == 2);
        List<String> texts = texts(profile);
        assertTrue(texts.toString(), texts.contains("Brown") && texts.contains("German") && texts.contains("No"));
        assertTrue(texts.contains("Ben, " + Data.age(server.data.user(2))));
        // Anna sees Ben's public sections only, and is now among Ben's guests.
        assertFalse(texts.contains("Personal data"));
        // Opening the profile recorded Anna (user 1) as Ben's first guest on the server.
        assertEquals(1, ((List<Map<String, Object>>) server.data.user(2).get("guests")).get(0).get("user_id"));

        // The toolbar's menu shows only the actions listed first; the second group must be hidden
        // for Anna viewing Ben.
        Menu menu = ((BaseActivity) profile).toolbar.getMenu();
        for (int id : new int[]{R.id.action_im_chat, R.id.action_send_kiss, R.id.action_video_chat, R.id.action_add_to_blacklist}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        for (int id : new int[]{R.id.action_remove_from_blacklist, R.id.action_friend_request, R.id.action_spam_mark, R.id.action_send_gift, R.id.action_send_file}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }

    @Test
    public void myProfileChangesAvatarAndAddsPhoto() throws Exception {
        login("anna@example.com", "anna-secret");
        MyProfileActivity my = launch(MyProfileActivity.class);
        // A logo width of 64 means the seed avatar has loaded, so a later width change means the
        // new upload is shown.
        await(() -> texts(my).contains("Berg") && slider(my).getChildCount() == 2 && logoWidth(my) == 64);

        my.findViewById(R.id.logo).performClick();
        // Item 0 of the picture-source dialog starts a request, which pick() answers with the
        // cached PNG.
        choose(my, 0);
        pick(my);
        // The header now shows the picture the server keeps (seed logos are 64 pixels wide).
        await(() -> "upload1.png".equals(server.data.user(1).get("logo")) && logoWidth(my) == width("upload1.png"));
        assertNotEquals(64, logoWidth(my));

        // The strip's "Add photo" entry starts the same picture-source dialog as the logo.
        withText(my.getWindow().getDecorView(), "Add photo").performClick();
        choose(my, 0);
        pick(my);
        await(() -> slider(my).getChildCount() == 3);
    }

    @Test
    public void editedSectionIsSavedAndShown() {
        login("anna@example.com", "anna-secret");
        MyProfileActivity my = launch(MyProfileActivity.class);
        await(() -> texts(my).contains("About me"));
        ((View) withText(my.getWindow().getDecorView(), "About me").getParent()).performClick();
        Activity edit = follow(my);
        RecyclerView fields = (RecyclerView) edit.findViewById(R.id.edit_rv);
        // The six rows are, in order, text, textarea, select, multiselect, checkbox and save,
        // addressed by index below.
        await(() -> fields.getChildCount() == 6);

        ((EditText) fields.getChildAt(0).findViewById(R.id.text)).setText("Trail runner");
        ((EditText) fields.getChildAt(1).findViewById(R.id.textarea)).setText("Up before dawn.");
        ((Spinner) fields.getChildAt(2).findViewById(R.id.select)).setSelection(4);
        fields.getChildAt(3).findViewById(R.id.multiselect).performClick();
        // Running the pending transactions makes the multiselect DialogFragment findable by its
        // tag.
        edit.getFragmentManager().executePendingTransactions();
        AlertDialog languages = (AlertDialog) ((DialogFragment) edit.getFragmentManager().findFragmentByTag("multiselect")).getDialog();
        // Ticks the list item at position 2 and confirms with the positive button.
        languages.getListView().performItemClick(null, 2, 2);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((Switch) fields.getChildAt(4).findViewById(R.id.checkbox)).setChecked(true);
        await(() -> true);
        fields.getChildAt(5).findViewById(R.id.save).performClick();

        // A successful save closes the editor, and the profile it leads to shows every edited
        // value.
        await(edit::isFinishing);
        Activity profile = follow(edit);
        await(() -> texts(profile).contains("Trail runner"));
        List<String> texts = texts(profile);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Up before dawn.", "Grey", "English, German, French", "Yes")));
    }

    @Test
    public void serverErrorOnSaveIsShownAndNothingSaved() {
        login("anna@example.com", "anna-secret");
        // Without a section the editor opens the personal data.
        EditActivity edit = launch(EditActivity.class);
        RecyclerView fields = (RecyclerView) edit.findViewById(R.id.edit_rv);
        // The personal data form has four rows, with save as the fourth.
        await(() -> fields.getChildCount() == 4);
        EditText nickname = (EditText) fields.getChildAt(0).findViewById(R.id.text);
        assertEquals("Anna", nickname.getText().toString());

        // An empty nickname is refused by the server, whose message is shown while the editor
        // stays open and the stored nickname is kept.
        nickname.setText("");
        fields.getChildAt(3).findViewById(R.id.save).performClick();
        await(() -> texts(edit).contains("Nickname: the field is required"));
        assertFalse(edit.isFinishing());
        assertEquals("Anna", server.data.user(1).get("nickname"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsStillUploaded() throws Exception {
        login("anna@example.com", "anna-secret");
        // As on a device, the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // A controller is kept so the activity can be recreated in the middle of the camera
        // request.
        ActivityController<MyProfileActivity> screen = Robolectric.buildActivity(MyProfileActivity.class).setup();
        await(() -> texts(screen.get()).contains("Berg"));
        screen.get().findViewById(R.id.logo).performClick();
        choose(screen.get(), 1);
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        // The file name comes from the EXTRA_OUTPUT URI of the camera intent; an 8 by 8 PNG
        // written there plays the photo the camera saved.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);

        // The system recreates the screen while the camera is in front.
        screen.recreate();
        // The result is delivered to the recreated instance, which must still upload the file.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        await(() -> "upload1.png".equals(server.data.user(1).get("logo")));
    }

    @Test
    public void scrolledRowsKeepTheirOwnFieldsAndAClosedEditorLetsGoOfTheUser() {
        login("anna@example.com", "anna-secret");
        // Observer count before the editor opens, so the count after destroying it can be
        // compared.
        int observers = AuthUser.getInstance().countObservers();
        ActivityController<EditActivity> screen = Robolectric.buildActivity(EditActivity.class).setup();
        RecyclerView fields = (RecyclerView) screen.get().findViewById(R.id.edit_rv);
        await(() -> fields.getChildCount() == 4);
        // One row high and with no cache of rows (as in a longer form), the list recycles each row
        // for another field when scrolled down and back.
        fields.getLayoutParams().height = fields.getChildAt(0).getHeight();
        fields.setItemViewCacheSize(0);
        fields.requestLayout();
        await(() -> !fields.isLayoutRequested());
        for (int dy : new int[]{10, -10}) {
            for (int step = 0; step < 60; step++) {
                fields.scrollBy(0, dy);
            }
        }
        await(() -> fields.getLayoutManager().findViewByPosition(0) != null);
        ((EditText) fields.getLayoutManager().findViewByPosition(0).findViewById(R.id.text)).setText("Annie");
        fields.scrollToPosition(3);
        await(() -> fields.getLayoutManager().findViewByPosition(3) != null);
        fields.getLayoutManager().findViewByPosition(3).findViewById(R.id.save).performClick();
        await(screen.get()::isFinishing);
        Map<String, Object> anna = server.data.user(1);
        assertEquals("Annie/Anna/Berg", anna.get("nickname") + "/" + anna.get("fname") + "/" + anna.get("sname"));

        // After the full teardown, the user's observer count must be back to its starting value.
        screen.pause().stop().destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }

    @Test
    public void deletedAvatarGivesWayToDummyLogo() {
        login("anna@example.com", "anna-secret");
        MyProfileActivity my = launch(MyProfileActivity.class);
        await(() -> texts(my).contains("Berg"));
        my.findViewById(R.id.logo).performClick();
        // Item 2 of the picture-source dialog opens the photo screen with the delete control.
        choose(my, 2);
        Activity editPhoto = follow(my);
        View delete = editPhoto.findViewById(R.id.delete_photo);
        delete.performClick();

        await(() -> delete.getVisibility() == View.GONE);
        // Deleting the avatar stores an empty logo on the server, and the screen falls back to the
        // dummy drawable.
        assertEquals("", server.data.user(1).get("logo"));
        Drawable photo = ((ImageView) editPhoto.findViewById(R.id.photo)).getDrawable();
        assertEquals(R.drawable.user_logo_dummy, shadowOf(photo).getCreatedFromResId());
    }

    @Test
    public void inactiveAccountIsOfferedActivationAndBecomesActive() {
        login("frank@example.com", "frank-secret");
        MainActivity main = launch(MainActivity.class);
        // For Frank, the main screen immediately starts his own profile screen, where the
        // activation button is awaited.
        Activity my = follow(main);
        await(() -> my.findViewById(R.id.activate) != null && my.findViewById(R.id.activate).isShown());
        my.findViewById(R.id.activate).performClick();

        // Waits for the user to be marked active and the activation block to be hidden; the server
        // stores activity as "1".
        await(() -> AuthUser.getInstance().getActivity() && !my.findViewById(R.id.activation).isShown());
        assertEquals("1", server.data.user(6).get("activity"));
        MainActivity home = launch(MainActivity.class);
        // Once Frank is active, a new main screen starts nothing else.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** The width of an image the server keeps. */
    static int width(String file) {
        // Any exception, including one from a missing file or an image that cannot be read, yields
        // -1, so an await polling this keeps waiting.
        try {
            return ImageIO.read(new ByteArrayInputStream(server.data.file(file))).getWidth();
        } catch (Exception e) {
            return -1;
        }
    }

    static int logoWidth(Activity activity) {
        Drawable logo = ((ImageView) activity.findViewById(R.id.logo)).getDrawable();
        // 0 until the logo holds a bitmap.
        return logo instanceof BitmapDrawable ? ((BitmapDrawable) logo).getBitmap().getWidth() : 0;
    }

    /** Picks the item of the open picture-source dialog. */
    static void choose(Activity activity, int item) {
        activity.getFragmentManager().executePendingTransactions();
        // The picture-source dialog is the DialogFragment tagged "image"; choosing an item is done
        // through its list view.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("image")).getDialog();
        dialog.getListView().performItemClick(null, item, item);
        await(() -> true);
    }

    /** Answers the picture request the activity made with a PNG from the app's cache. */
    static void pick(Activity activity) throws Exception {
        File file = new File(activity.getCacheDir(), "pick.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
        // Takes the intent the activity last started and answers it with RESULT_OK and the file
        // URI as data.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static LinearLayout slider(Activity activity) {
        LinearLayout slider = (LinearLayout) activity.findViewById(R.id.slider_content);
        return slider != null ? slider : new LinearLayout(activity);
    }

    /** The first TextView under root whose text starts with the prefix. */
    static View withText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
