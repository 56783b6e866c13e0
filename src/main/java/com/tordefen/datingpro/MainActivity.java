/*
 * Home screen showing a paged grid of users, fetched with optional search filters that arrive as a
 * JSON string extra. Creation stops early if the login check fails. After starting the backend
 * polling loop, it sends a user who is not activated to the profile screen with a queued message.
 * Each page is requested from the users API, and nextPage advances the page and fetches again. The
 * column count follows the orientation at creation: three in landscape, two in portrait. A footer
 * row spans the full width.
 */
package com.tordefen.datingpro;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.adapters.MainAdapter;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

import java.lang.reflect.Type;
import java.util.HashMap;

public class MainActivity extends BaseActivity {

  private static final int COLUMN_OF_LANDSCAPE = 3;
  private static final int COLUMN_OF_PORTRATE = 2;

  private RecyclerView mUsers;
  private TextView mNoUsers;

  private static final String SEARCH_FILTERS = "filters";

  private int page = 1;

  private HashMap<String, String> filters = new HashMap<>();

  private MainAdapter adapter = new MainAdapter(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Returns before polling starts or any view is touched when the login check fails.
    if (!checkUserLogin(true)) return;

    // The manager is shared, so a repeated onCreate reuses it. start sends at once only when no
    // call is in flight.
    BackendManager.getInstance().start();

    // Inactive users are sent to their profile with a message instead. In that case the views
    // below are never set up, so populateUsers is never called.
    if (!AuthUser.getInstance().getActivity()) {
      Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));
      Base.getInstance().startModuleActivity("users", "MyProfileActivity");
      return;
    }

    mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
    mNoUsers.setVisibility(View.GONE);

    mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
    mUsers.setHasFixedSize(true);

    mUsers.setAdapter(adapter);
    ImageView searchButton = (ImageView) findViewById(R.id.fabSearch);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Base.getInstance().startModuleActivity("users", "SearchActivity");
      }
    });

    setRecyclerViewLayout();

    // Any extras bundle triggers filter parsing. A missing filters key makes Gson return null, so
    // the filters fall back to an empty map.
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      Gson gson = new Gson();
      Type jsonType = new TypeToken<HashMap<String, Object>>(){}.getType();

      this.filters = gson.fromJson(bundle.getString(SEARCH_FILTERS), jsonType);
      if (this.filters == null) this.filters = new HashMap<>();
    }

    populateUsers();
  }

  @Override
  public int getActivityLayout() {
    // Lollipop and later use the main layout; older versions use a separate layout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      return R.layout.content_main;
    } else {
      return R.layout.content_main_kitkat;
    }
  }

  private void populateUsers() {
    UsersApiClient.getInstance().getUsers(this.filters, this.page, new UsersResponseHandler() {
      @Override
      public void onSuccess(User[] users, int available) {
        // When available is zero, the empty label replaces the list. Otherwise the users and the
        // count go to the adapter.
        if (available == 0) {
          mNoUsers.setVisibility(View.VISIBLE);
          mUsers.setVisibility(View.GONE);
        } else {
          mNoUsers.setVisibility(View.GONE);
          mUsers.setVisibility(View.VISIBLE);
          adapter.updateData(users, available);
        }
      }

      @Override
      public void onFailure(String[] errors) {
        // A failed request shows the empty label, the same as having no results.
        mNoUsers.setVisibility(View.VISIBLE);
        mUsers.setVisibility(View.GONE);
      }
    });
  }

  private void setRecyclerViewLayout() {
    int orientation = getResources().getConfiguration().orientation;
    final GridLayoutManager layoutManager;

    int column;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      column = COLUMN_OF_LANDSCAPE;
    } else {
      column = COLUMN_OF_PORTRATE;
    }
    layoutManager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL, false);
    mUsers.setLayoutManager(layoutManager);
    // Check if footer and set number of columns
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // A footer position takes every column, for example 3 in landscape, so it sits alone on
        // its row. Every other item takes one column.
        return ((MainAdapter) mUsers.getAdapter()).isFooter(position) ? layoutManager.getSpanCount() : 1;
      }
    });
  }

  public void nextPage() {
    // The same filters are reused, and each result goes to updateData.
    this.page += 1;
    populateUsers();
  }

  @Override
  protected LanguagePages setLangs() {
    LanguagePages langPages = super.setLangs();
    getSupportActionBar().setTitle(langPages.get("home", getString(R.string.text_home)));
    // Rebinds the visible items after the strings change.
    adapter.notifyDataSetChanged();
    return langPages;
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
  }

  @Override
  protected void onDestroy() {
    // The adapter's data is cleared before the parent's teardown runs.
    adapter.clearData();

    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  protected int getActiveMenuItemId() {
    return R.id.nav_home;
  }
}
