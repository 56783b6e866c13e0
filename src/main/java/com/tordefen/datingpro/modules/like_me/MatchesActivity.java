/*
 * Lists the logged-in user's matches one page at a time through LikeMeApiClient into a single
 * MatchesAdapter. onCreate checks login, binds views, builds the grid layout and requests page 1.
 * The adapter's footer button calls nextPage, which requests the following page and appends it. A
 * zero total or any failure swaps the list for the no-matches layout. setLangs fills localized
 * labels, and onDestroy empties the adapter.
 */
package com.tordefen.datingpro.modules.like_me;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.like_me.adapters.MatchesAdapter;
import com.tordefen.datingpro.modules.like_me.api.LikeMeApiClient;
import com.tordefen.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;

public class MatchesActivity extends BaseActivity {

    private RecyclerView mMatches;

    private LinearLayout mNoMatchesLayout;
    private Button mSearch;
    private TextView mNoMatches;

    /**
     * Both column counts are 1, so the grid is a single column in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private final boolean backNavigationEnabled = true;

    /**
     * One adapter lives for the whole activity; each fetched page is appended to it rather than
     * replacing earlier pages.
     */
    private MatchesAdapter adapter = new MatchesAdapter();

    /**
     * One-based page index that only grows, once per nextPage call.
     */
    private int page = 1;

    @Override
    public int getActivityLayout() {
        return R.layout.content_matches;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_like_me;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the login check fails, nothing below runs: no views are bound and no matches are
        // fetched.
        if (!checkUserLogin(true)) {
            return;
        }

        mNoMatchesLayout = (LinearLayout) findViewById(R.id.no_matches_layout);
        // Hidden until a fetch reports zero matches or fails.
        mNoMatchesLayout.setVisibility(View.GONE);
        mNoMatches = (TextView) findViewById(R.id.no_matches);

        mMatches = (RecyclerView) findViewById(R.id.matches);

        mMatches.setHasFixedSize(true);

        mMatches.setAdapter(adapter);

        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        // Called after the adapter is attached, because the span lookup reads
        // mMatches.getAdapter().
        setRecyclerViewLayout();

        populateMatches();
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    private void populateMatches() {
        LikeMeApiClient.getInstance().getMatches(page, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(User[] matches, int count) {
                // Only a zero total shows the empty state; a non-empty page is appended and the
                // adapter uses count to decide whether the "more" button shows.
                if (count == 0) {
                    mNoMatchesLayout.setVisibility(View.VISIBLE);
                    mMatches.setVisibility(View.GONE);
                } else {
                    adapter.updateData(matches, count);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                mNoMatchesLayout.setVisibility(View.VISIBLE);
                mMatches.setVisibility(View.GONE);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int recyclerColumn;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerColumn = COLUMN_OF_LANDSCAPE;
        } else {
            recyclerColumn = COLUMN_OF_PORTRATE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, recyclerColumn, GridLayoutManager.VERTICAL, false);
        mMatches.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer row spans every column and cards take one column each; with the
                // current single-column grid both cases resolve to 1.
                return ((MatchesAdapter) mMatches.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Invoked from the adapter's footer button. For example, page 1 becomes 2, and the second
     * page's users are appended after the first.
     */
    public void nextPage() {
        page ++;
        populateMatches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item the base class placed in the menu before it is shown.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        // Load language pages
        LanguagePages pages = super.setLangs();

        // Falls back to the activity's current title when no "page_matches" entry exists.
        getSupportActionBar().setTitle(pages.get("page_matches", getTitle().toString()));
        mNoMatches.setText(pages.get("no_matches", getString(R.string.no_matches)));
        mSearch.setText(pages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return pages;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        // Clears the loaded users before the base teardown.
        adapter.clearData();
        super.onDestroy();
        // The delegate teardown runs after the base onDestroy has finished.
        getDelegate().onDestroy();
    }
}
