/*
 * Screen that lists guest users, fetched page by page by posting to the users/my_guests API.
 * onCreate checks the login, finds the views, installs the grid layout and requests page 1. The
 * response handler turns each guest map into a User and hands the batch to the shared adapter
 * together with the total row count and the view-date map. The adapter's footer button calls
 * nextPage, which bumps the page and repeats the request, so pages pile up in the adapter. A total
 * of zero shows the empty-state layout with its search button instead of the list.
 */
package com.tordefen.datingpro.modules.my_guests;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class MyGuestsActivity extends BaseActivity {

    /**
     * Created with this activity at field initialisation and kept for the whole screen, so users
     * from every loaded page accumulate in it.
     */
    private MyGuestsAdapter adapter = new MyGuestsAdapter(this);
    private RecyclerView mGuests;
    /**
     * Both orientations use one column, so the grid behaves as a plain vertical list until these
     * values differ.
     */
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRATE = 1;
    private LinearLayout mNoGuestsLayout;
    /**
     * 1-based page number sent as the "page" parameter; only nextPage changes it.
     */
    private int page = 1;
    /**
     * Total rows reported by the latest response; if total_rows is missing or fails to convert,
     * the previous value is kept.
     */
    private int count = 0;
    private TextView mNoGuests;
    private Button mSearch;
    private String getGuestsMethod = "users/my_guests";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin returns false the method stops here, so no views are looked up and
        // no request is sent.
        if (!checkUserLogin(true)) {
            return;
        }

        mNoGuestsLayout = (LinearLayout) findViewById(R.id.no_guests_layout);
        // Hidden until a response reports a total of zero rows.
        mNoGuestsLayout.setVisibility(View.GONE);
        mNoGuests = (TextView) findViewById(R.id.tvNoGuests);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });
        mGuests = (RecyclerView) findViewById(R.id.guests_list_rv);
        mGuests.setHasFixedSize(true);
        mGuests.setAdapter(adapter);
        // Runs after setAdapter because the span lookup casts mGuests.getAdapter() to
        // MyGuestsAdapter.
        setRecyclerViewLayout();

        // First request, for page 1; later pages come only through nextPage.
        populateGuests();
    }

    /**
     * Posts the current page to getGuestsMethod and, on success, parses the nested data.data
     * object: page_data.total_rows gives the count, users gives the guest list, and view_dates is
     * passed through to the adapter untouched.
     */
    private void populateGuests() {
        RequestParams params = new RequestParams();
        params.put("page", page);

        ApiClient apiClient = ApiClient.getInstance();
        apiClient.post(getGuestsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // The payload is nested under "data"; reassigning the parameter makes every later
                // lookup relative to that inner map.
                data = (Map) data.get("data");
                Map<String, Object> view_dates = (Map<String, Object>) data.get("view_dates");
                Map<String, Object> page_data = (Map) data.get("page_data");
                if (page_data.containsKey("total_rows")) {
                    try {
                        count = Utils.toInt(page_data.get("total_rows"));
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                }

                // Zero is also the value if no response has ever supplied total_rows.
                if (count == 0) {
                    mNoGuestsLayout.setVisibility(View.VISIBLE);
                    mGuests.setVisibility(View.GONE);
                } else {
                    ArrayList<User> users_data = new ArrayList<>();

                    ArrayList<Map<String, Object>> guestsData = new ArrayList<Map<String, Object>>();
                    // The users value is used only when it is an ArrayList; otherwise guestsData
                    // stays empty and the adapter receives no new users but still gets the count
                    // and view dates.
                    if (data.containsKey("users")) {
                        if (data.get("users") instanceof ArrayList) {
                            try {
                                guestsData = (ArrayList<Map<String, Object>>) data.get("users");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }
                    }

                    // For each guest, id, output_name and age are read through Utils.toString; a
                    // missing key, or a conversion that throws and is reported, leaves that field
                    // null.
                    for (Map<String, Object> dataItem : guestsData) {
                        String id = null;

                        if (dataItem.containsKey("id")) {
                            try {
                                id = Utils.toString(dataItem.get("id"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        String name = null;

                        if (dataItem.containsKey("output_name")) {
                            try {
                                name = Utils.toString(dataItem.get("output_name"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        String age = null;

                        if (dataItem.containsKey("age")) {
                            try {
                                age = Utils.toString(dataItem.get("age"));
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }
                        }

                        String icon = null;

                        // Small thumbnail path lives under media.user_logo.thumbs.small
                        if (dataItem.containsKey("media") && dataItem.get("media") instanceof LinkedTreeMap) {
                            Map<String, Object> media = null;
                            try {
                                media = (Map<String, Object>) dataItem.get("media");
                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                            Map<String, Object> userLogo = null;

                            // Each level of media.user_logo.thumbs must be present and a
                            // LinkedTreeMap, the map type Gson produces; for example media without
                            // user_logo leaves userLogo and thumbs null, so icon stays null.
                            if (media != null && media.containsKey("user_logo") && media.get("user_logo") instanceof LinkedTreeMap) {
                                try {
                                    userLogo = (Map<String, Object>) media.get("user_logo");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }

                            Map<String, Object> thumbs = null;

                            if (userLogo != null && userLogo.containsKey("thumbs") && userLogo.get("thumbs") instanceof LinkedTreeMap) {
                                try {
                                    thumbs = (Map<String, Object>) userLogo.get("thumbs");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }

                            if (thumbs != null && thumbs.containsKey("small")) {
                                icon = (String) thumbs.get("small");
                            }
                        }

                        User user = new User();
                        // The User id is the numeric form of the response's id string; the adapter
                        // later turns it back into a string to look up view_dates.
                        user.setId(Integer.parseInt(id));
                        user.setName(name);
                        user.setAge(age);
                        // Stored under the "small" key, which the adapter reads back with
                        // getIcon().getImagePath("small").
                        user.setIcon("small", icon);

                        users_data.add(user);
                    }

                    mNoGuests.setVisibility(View.GONE);
                    mGuests.setVisibility(View.VISIBLE);

                    // Appends this page's users to those already shown and replaces the adapter's
                    // count and view-date map; the adapter then redraws.
                    adapter.updateData(users_data, count, view_dates);
                }
            }

            // Failures leave the list, page and visibility as they were.
            @Override
            public void onFailure(Map<String, Object> response) {
            }
        });
    }

    /**
     * Picks the column count from the current orientation and installs a GridLayoutManager whose
     * span lookup stretches the footer across the row.
     */
    private void setRecyclerViewLayout() {
        final int columnCount;

        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = COLUMN_OF_PORTRATE;
        } else {
            columnCount = COLUMN_OF_LANDSCAPE;
        }

        GridLayoutManager manager = new GridLayoutManager(this, columnCount, LinearLayoutManager.VERTICAL, false);
        mGuests.setLayoutManager(manager);
        // The footer item spans the full row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                MyGuestsAdapter listAdapter = (MyGuestsAdapter) mGuests.getAdapter();
                // The footer takes getSpanCount() columns and each card takes one; with the
                // current one-column setting both resolve to 1.
                return listAdapter.isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Called from the adapter's footer button; the page is incremented before the request, so page
     * 1 becomes 2 and the results are appended, not replaced.
     */
    public void nextPage() {
        page++;
        populateGuests();
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_my_guests;
    }

    /**
     * Layout for this screen; it must contain every view id looked up in onCreate.
     */
    public int getActivityLayout() {
        return R.layout.content_guests;
    }

    /**
     * Applies translated texts, passing the bundled string resources as fallbacks; it dereferences
     * mNoGuests and mSearch, so those views must already have been found.
     */
    protected LanguagePages setLangs() {
        LanguagePages langPages = super.setLangs();

        getSupportActionBar().setTitle(langPages.get("my_guests", getString(R.string.action_my_guests)));
        mNoGuests.setText(langPages.get("no_guests", getString(R.string.no_guests)));
        mSearch.setText(langPages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return langPages;
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }
}
