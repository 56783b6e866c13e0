/*
 * Loads a user by id through UsersApiClient.getUser and gives the user and the sections to a
 * ProfileAdapter in a vertical list; tapping a section opens EditActivity for that section's gid.
 * The loaded user is kept in mUser, and the menu items stay hidden until it is set. After that,
 * invalidateOptionsMenu lets onPrepareOptionsMenu show chat, video chat, kiss and blacklist items
 * for the active modules. If the shown user is the signed-in one and that account is inactive, the
 * site is asked whether activation must be bought. activate then either opens the services screen
 * or activates the account and reloads.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.fieldeditor.Section;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.blacklist.api.BlacklistApiClient;
import com.tordefen.datingpro.modules.users.adapters.ProfileAdapter;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.OnSectionClickListener;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Another user's profile (extra "id"): header, main data, photo strip and the profile sections,
 * with the actions one can take towards that user in the options menu.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Time of the last "profile viewed" notification per viewer (MessagingService).
     */
    public static HashMap<Integer, Long> profileIdsForNotify;

    protected ProfileAdapter adapter;
    /**
     * Null until the first load succeeds; the menu code checks for this before it reads the user.
     */
    private User mUser;

    @Override
    public int getActivityLayout() {
        return R.layout.content_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new ProfileAdapter(this, new OnSectionClickListener() {
            @Override
            public void onClick(Section section) {
                Bundle bundle = new Bundle();
                bundle.putString("section", section.getGid());
                Base.getInstance().startModuleActivity("users", "EditActivity", bundle);
            }
        });
        RecyclerView profile = (RecyclerView) findViewById(R.id.profile_rv);
        profile.setLayoutManager(new LinearLayoutManager(this));
        profile.setAdapter(adapter);

        // Loads the profile only for a signed-in user, but the result does not end onCreate, so
        // the adapter is set up in both cases.
        if (checkUserLogin(false)) {
            populateData(getProfileUserId());
        }
    }

    /**
     * The shown user's id. Not named getUserId: Context has a hidden getUserId() (the Android
     * user) that the framework calls, and overriding it would hand the framework this id.
     */
    protected int getProfileUserId() {
        // Bundle.getInt returns 0 when the "id" extra is absent.
        return getIntent().getExtras().getInt("id");
    }

    public void populateData(int userId) {
        showProgress(true);
        UsersApiClient.getInstance().getUser(userId, new UsersResponseHandler() {
            @Override
            public void onSuccess(User user, Section[] sections) {
                mUser = user;
                adapter.setData(user, sections);
                setProfileTitle(user.getName());
                // Rebuilds the menu now that mUser is set, so the items that depend on the user
                // can appear.
                invalidateOptionsMenu();
                showProgress(false);
                // An inactive own account is offered activation in the profile.
                if (user.getId() == AuthUser.getInstance().getId() && !AuthUser.getInstance().getActivity()) {
                    // The mustBuy answer goes to the adapter's activation offer, and the same flag
                    // is what activate receives.
                    UsersApiClient.getInstance().availableUserActivateInSearch(new UsersResponseHandler() {
                        @Override
                        public void onSuccess(boolean mustBuy) {
                            adapter.setActivation(mustBuy);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Activates the own account; where the site sells activation, opens the services instead.
     */
    public void activate(boolean mustBuy) {
        // When activation must be paid for, no request is made and the services screen opens
        // directly.
        if (mustBuy) {
            Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
            return;
        }
        showProgress(true);
        UsersApiClient.getInstance().activateUserActivateInSearch(new UsersResponseHandler() {
            @Override
            public void onSuccess(boolean mustBuy) {
                showProgress(false);
                // The site can still require payment at this point, and in that case the same
                // services screen opens.
                if (mustBuy) {
                    Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
                    return;
                }
                // The local flag is set before the reload, so populateData sees an active account
                // and does not ask about activation again.
                AuthUser.getInstance().setActivity(true);
                showMessage(LanguagePages.getInstance().get("text_activated", getString(R.string.text_activated)));
                populateData(getProfileUserId());
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    public void setProfileTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Calls super first so the base menu items stay, and then adds the profile items.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    /**
     * Offers the actions of the active modules that have screens; friends, spam, gifts and files
     * have none in this build.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        List<String> modules = Arrays.asList(Base.getActiveModules());
        // Before the load every item is hidden, and the short-circuit keeps getBlocked from being
        // called on a null mUser.
        boolean loaded = mUser != null;
        menu.findItem(R.id.action_im_chat).setVisible(loaded && modules.contains("im"));
        menu.findItem(R.id.action_video_chat).setVisible(loaded && modules.contains("videochat"));
        menu.findItem(R.id.action_send_kiss).setVisible(loaded && modules.contains("kisses"));
        // Only one of the two blacklist items can be visible, picked by the user's current blocked
        // state.
        menu.findItem(R.id.action_add_to_blacklist).setVisible(loaded && modules.contains("blacklist") && !mUser.getBlocked());
        menu.findItem(R.id.action_remove_from_blacklist).setVisible(loaded && modules.contains("blacklist") && mUser.getBlocked());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // One bundle serves whichever action is chosen; chat gets contact_id and contact_name, and
        // kiss and video chat get user_id.
        Bundle bundle = new Bundle();
        if (id == R.id.action_im_chat) {
            bundle.putInt("contact_id", mUser.getId());
            bundle.putString("contact_name", mUser.getName());
            Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
        } else if (id == R.id.action_send_kiss) {
            bundle.putInt("user_id", mUser.getId());
            Base.getInstance().startModuleActivity("kisses", "SendKissActivity", bundle);
        } else if (id == R.id.action_video_chat) {
            bundle.putInt("user_id", mUser.getId());
            Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", bundle);
        } else if (id == R.id.action_add_to_blacklist || id == R.id.action_remove_from_blacklist) {
            // Only the add item means block, so blocked is true for it and false for the remove
            // item.
            setBlocked(id == R.id.action_add_to_blacklist);
        } else {
            // Any other item, including those from the base menu, is left to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Blocks or unblocks the shown user; the menu then offers the other action.
     */
    private void setBlocked(final boolean blocked) {
        UsersResponseHandler handler = new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                // The local state changes only after the site accepts, and then the menu swaps the
                // add item for the remove item or the reverse.
                mUser.setBlocked(blocked);
                invalidateOptionsMenu();
            }

            @Override
            public void onFailure(String[] errors) {
                showMessages(errors);
            }
        };
        if (blocked) {
            BlacklistApiClient.getInstance().add(mUser.getId(), handler);
        } else {
            // remove takes an array of ids; here it holds only the shown user's id.
            BlacklistApiClient.getInstance().remove(new Integer[]{mUser.getId()}, handler);
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
