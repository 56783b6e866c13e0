/*
 * Loads blocked users through BlacklistApiClient into a BlacklistAdapter, one 1-based page per
 * request. After every load or removal, the empty-list text and the options menu are brought in
 * step with the adapter. The menu follows two adapter states, its row count and its delete mode:
 * onOptionsItemSelected changes the mode, and invalidateOptionsMenu makes onPrepareOptionsMenu
 * show the matching action. nextPage asks for the following page along the same request path. Each
 * request shows progress before it starts and hides it in both callbacks.
 */
package com.tordefen.datingpro.modules.blacklist;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.blacklist.api.BlacklistApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The users the current user has blocked, page by page. In delete mode the rows get checkboxes and
 * the delete action unblocks the checked users.
 */
public class BlacklistActivity extends BaseActivity {

    private RecyclerView mBlacklist;
    private TextView mNoBlockedUsers;
    private BlacklistAdapter adapter = new BlacklistAdapter(this);
    /**
     * The page that populateBlacklist requests; it starts at the server's first page, and only
     * nextPage raises it.
     */
    private int page = 1;

    @Override
    public int getActivityLayout() {
        return R.layout.content_blacklist;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_blacklist;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, onCreate stops here: no views are looked up and
        // no list is loaded.
        if (!checkUserLogin(true)) {
            return;
        }

        mNoBlockedUsers = (TextView) findViewById(R.id.no_blocked_users);
        mBlacklist = (RecyclerView) findViewById(R.id.blacklist_rv);
        mBlacklist.setLayoutManager(new LinearLayoutManager(this));
        mBlacklist.setAdapter(adapter);

        // The first load requests page 1.
        populateBlacklist();
    }

    private void populateBlacklist() {
        showProgress(true);
        BlacklistApiClient.getInstance().getList(page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users, int count) {
                showProgress(false);
                // count is the server's total, not the size of this page; the users are handed
                // over in a new modifiable list.
                adapter.updateData(new ArrayList<>(Arrays.asList(users)), count);
                showState();
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                // On failure, the adapter's rows and mode are left as they were.
                showMessages(errors);
            }
        });
    }

    /**
     * The "nobody blocked" text and the menu's actions follow the rows left.
     */
    private void showState() {
        // adapter.count decides, so the text appears when the count reaches 0 after a removal as
        // well as when nothing loads.
        mNoBlockedUsers.setVisibility(adapter.count > 0 ? View.GONE : View.VISIBLE);
        // Makes Android call onPrepareOptionsMenu again, so the actions match the new count and
        // mode.
        invalidateOptionsMenu();
    }

    /**
     * Called from the footer's "more" button.
     */
    public void nextPage() {
        page++;
        populateBlacklist();
    }

    /**
     * Unblocks the checked users and leaves delete mode; with none checked it only leaves it.
     */
    private void deleteChecked() {
        // Final so the success callback removes exactly the ids that were sent.
        final Integer[] ids = adapter.getChecked();
        if (ids.length == 0) {
            // With nothing checked, delete mode is left without any request.
            adapter.setDeleteMode(false);
            showState();
            return;
        }
        showProgress(true);
        BlacklistApiClient.getInstance().remove(ids, new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                showProgress(false);
                adapter.removeData(ids);
                adapter.setDeleteMode(false);
                showState();
            }

            @Override
            public void onFailure(String[] errors) {
                // Delete mode is not left here, so the delete action stays available for another
                // try.
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.blacklist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Select shows only outside delete mode and with rows present, and delete only inside
        // delete mode, so the two never show together.
        menu.findItem(R.id.action_blacklist_select).setVisible(!adapter.getDeleteMode() && adapter.count > 0);
        menu.findItem(R.id.action_blacklist_delete).setVisible(adapter.getDeleteMode());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_blacklist_select) {
            // Entering delete mode needs no request; the menu refresh swaps select for delete.
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.action_blacklist_delete) {
            deleteChecked();
        } else {
            // Any other item goes to BaseActivity's handling.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        // The title and the empty-list text are translated, with the string resources as defaults.
        getSupportActionBar().setTitle(pages.get("blacklist", getString(R.string.menu_title_blacklist)));
        mNoBlockedUsers.setText(pages.get("no_blocked_users", getString(R.string.no_blocked_users)));
        return pages;
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }
}
