/*
 * Adds a MapFragment built from the screen's extras on first creation and fills a list of nearby
 * users below it. Each request posts the circle's centre and radius to the nearest-users search,
 * sorted by creation date with the newest first, for the current page. Each user in the reply
 * becomes a User object, and the list goes to NearestUsersListAdapter with the total count.
 * nextPage moves the page counter forward and requests again.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.adapters.NearestUsersListAdapter;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The users within "range" km of the point "lat"/"lon": MapFragment shows them on the map (and
 * closes this screen when there is none), the list below shows them page by page.
 */
public class NearestUsersListActivity extends BaseActivity {

    private NearestUsersListAdapter adapter;

    /**
     * One-based page number that is written into the request path; nextPage raises it by one.
     */
    private int page = 1;

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users_list;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_nearest_users;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the existing map fragment, so adding one
        // again would stack a second map.
        if (savedInstanceState == null) {
            MapFragment map = new MapFragment();
            map.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.map_box, map).commit();
        }

        adapter = new NearestUsersListAdapter(this);
        RecyclerView users = (RecyclerView) findViewById(R.id.nearest_users);
        users.setLayoutManager(new LinearLayoutManager(this));
        users.setAdapter(adapter);

        populateUsers();
    }

    /**
     * The page of users as MapFragment asks for them, but one page at a time ("false" in place of
     * the map's "true", which asks for all).
     */
    private void populateUsers() {
        Bundle extras = getIntent().getExtras();
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", Utils.toDouble(extras.get("lat")));
        params.put("circle_center_lon", Utils.toDouble(extras.get("lon")));
        // Range is given in km and multiplied by 1000 for the request: a range of 5 gives a
        // circle_radius of 5000, and a missing range gives 0.
        params.put("circle_radius", extras.getInt("range") * 1000);

        // Example path for page 2: nearest_users/searchNearestUsers/date_created/DESC/2/false.
        ApiClient.getInstance().post("nearest_users/searchNearestUsers/date_created/DESC/" + page + "/false", params,
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        Map<String, Object> data = (Map) response.get("data");
                        ArrayList<User> users = new ArrayList<User>();
                        for (Map<String, Object> item : (List<Map<String, Object>>) data.get("users")) {
                            users.add(new User().load(item));
                        }
                        // The total count from the reply goes with this page's users; no onFailure
                        // is overridden here, so failed replies go to ApiResponseHandler's own
                        // handling.
                        adapter.updateData(users, Utils.toInt(data.get("count")));
                    }
                });
    }

    /**
     * Called from the list's "more" button.
     */
    public void nextPage() {
        // The counter moves before the request and is not moved back, whatever the reply.
        page++;
        populateUsers();
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        getSupportActionBar().setTitle(lang.get("title_nearest_users", getTitle().toString()));
        return lang;
    }
}
