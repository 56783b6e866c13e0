/*
 * Shows the logged-in user's video chats in a RecyclerView backed by ChatsListAdapter, switching
 * through the options menu between incoming chats (chats/getChatsList) and history
 * (chats/getHistory). populateData posts the current method and page, turns each returned chat map
 * into a VideoChat and appends the batch to the adapter. nextPage, called from the adapter's
 * footer, increments page before fetching again. Switching mode clears the adapter, resets page to
 * 1 and sets isIncoming, so cards open either a chat or a profile. While registered with
 * DefaultObservable, any notification reloads page 1, but only in incoming mode.
 */
package com.tordefen.datingpro.modules.videochat;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.DefaultObservable;
import com.tordefen.application.models.LanguagePages;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class VideoChatsListActivity extends BaseActivity implements Observer {

    /**
     * Both orientations use one column.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Built during field initialisation with this activity as its context, so the adapter's
     * BaseActivity casts hold.
     */
    private ChatsListAdapter adapter = new ChatsListAdapter(true, this);
    private int page = 1;
    /**
     * Number of chats in the most recently fetched page, passed to the adapter to decide the
     * footer button.
     */
    private int count = 0;
    private String getChatsMethod = "chats/getChatsList";
    private String getChatsHistoryMethod = "chats/getHistory";
    /**
     * Endpoint for populateData; menu choices switch it between the two paths above.
     */
    private String method = getChatsMethod;
    private Boolean isIncoming = true;
    private RecyclerView mChatslist;
    private TextView mNoChats;
    private Button mSearch;
    private LinearLayout mNoChatsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Returns before registering the observer or finding views when the login check fails.
        if (!checkUserLogin(true))
            return;

        DefaultObservable.getInstance().addObserver(this);

        mNoChatsLayout = (LinearLayout) findViewById(R.id.no_chats_layout);
        mNoChatsLayout.setVisibility(View.GONE);

        mNoChats = (TextView) findViewById(R.id.no_chats);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mChatslist = (RecyclerView) findViewById(R.id.chats_list);

        mChatslist.setHasFixedSize(true);
        mChatslist.setAdapter(adapter);

        setRecyclerViewLayout();

        // Loads the first page once the adapter and layout manager are attached.
        populateData();

    }

    private void populateData() {

        RequestParams params = new RequestParams();
        params.put("page", page);

        ApiClient.getInstance().post(method, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> res) {
                Log.d("VideoChatsList", "success response = " + res);

                // server info messages are shown instead of the list
                ArrayList<String> info = (ArrayList<String>) res.get("info");
                // Server info messages, if any, are joined with spaces (for example ["A","B"]
                // gives "A B ") and shown as HTML in the error layout, and the list is not
                // updated.
                if (null != info && !info.isEmpty()) {
                    String textInfo = "";
                    for (String _info: info) {
                        textInfo += _info + " ";
                    }

                    LinearLayout layoutError = (LinearLayout) findViewById(R.id.chats_error_layout);
                    TextView tvError = (TextView) findViewById(R.id.chats_error);

                    tvError.setText(Html.fromHtml(textInfo));
                    layoutError.setVisibility(View.VISIBLE);

                } else {


                    Map<String, Object> response = (Map<String, Object>) res.get("data");
                    // data.chats must be present; count becomes the size of this page only.
                    ArrayList<Map<String, Object>> chats = (ArrayList<Map<String, Object>>) response.get("chats");

                    count = chats.size();

                    // A page with no chats shows the no-chats layout, and count 0 also hides the
                    // footer button.
                    if (count == 0) {
                        mNoChatsLayout.setVisibility(View.VISIBLE);
                        adapter.updateData(new VideoChat[0], count, isIncoming);
                        return;
                    }
                    mNoChatsLayout.setVisibility(View.GONE);

                    VideoChat[] videochats = new VideoChat[count];
                    int i = 0;

                    for (Map<String, Object> chat : chats) {

                        // is_inviter must be present; its toString in the log and its unboxing
                        // below depend on it.
                        Boolean is_inviter = (Boolean) chat.get("is_inviter");
                        Log.d("Chat history", "Is inviter = " +  is_inviter.toString());

                        // "invite" holds the inviter and "invited" the invited user. As inviter,
                        // the row shows the invited user; otherwise it shows the inviter.
                        Map<String, Object> inviter = (Map<String, Object>) chat.get("invite");
                        Map<String, Object> invited = (Map<String, Object>) chat.get("invited");
                        String chatId = (String) chat.get("id");

                        String duration;
                        String inviterPeerId;
                        String name = null;
                        String viewUserId = null;
                        String dateCreated;
                        String imgUrl = null;

                        name = null;

                        // If the chosen user map is absent, the failure is reported and name and
                        // viewUserId stay null.
                        try {
                            if (is_inviter) {
                                name = (String) invited.get("nickname");
                                viewUserId = (String) chat.get("invited_user_id");
                            } else {
                                name = (String) inviter.get("nickname");
                                viewUserId = (String) chat.get("invite_user_id");
                            }
                        }  catch (Exception ex) {
                            Base.reportCrash(ex);
                        }

                        try {
                            inviterPeerId = (String) chat.get("inviter_peer_id");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                            inviterPeerId = null;
                        }

                        try {
                            dateCreated = (String) chat.get("date_created");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                            dateCreated = null;
                        }

                        // The avatar URL sits at media.user_logo.thumbs.middle of the displayed
                        // user; any missing level is reported and leaves imgUrl null.
                        try {
                            if (is_inviter) {
                                imgUrl = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) invited.get("media")).get("user_logo")).get("thumbs")).get("middle");
                            } else {
                                imgUrl = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) inviter.get("media")).get("user_logo")).get("thumbs")).get("middle");
                            }
                        }  catch (Exception ex) {
                            Base.reportCrash(ex);
                        }

                        // A failed cast is reported and the duration falls back to an empty
                        // string.
                        try {
                            duration = (String) chat.get("duration_lang");
                        } catch (Exception ex) {
                            Base.reportCrash(ex);
                            duration = "";
                        }

                        // Rows keep the server's order.
                        videochats[i++] = new VideoChat(chatId, viewUserId, name, inviterPeerId, dateCreated, imgUrl, duration);

                    }

                    // Appends this page after rows from earlier pages.
                    adapter.updateData(videochats, count, isIncoming);

                }

            }

            @Override
            public void onFailure(Map<String, Object> res) {
                // Failures are only logged; the list keeps its current rows.
                Log.d("VideoChatsList", "failure response = " + res);
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        int column = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;
        Configuration config = this.getResources().getConfiguration();

        final GridLayoutManager manager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL, false);

        mChatslist.setLayoutManager(manager);
        // The footer spans every column and each card spans one; with one column both spans are 1.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((ChatsListAdapter)mChatslist.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_videochats_list;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_videochats;

    }

    /**
     * Method nextPage
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();

        // Each label uses the server language-page text for its key, falling back to the bundled
        // string resource.
        getSupportActionBar().setTitle(pages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        mNoChats.setText(pages.get("no_videochats", getString(R.string.no_chats)));
        mSearch.setText(pages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return pages;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item titles are set later in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.videochats_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LanguagePages pages = LanguagePages.getInstance();
        // Titles are refreshed each time the menu is prepared, with the same fallback to string
        // resources.
        menu.findItem(R.id.action_incoming_chats).setTitle(pages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
        menu.findItem(R.id.action_chats_history).setTitle(pages.get("title_chats_history", getString(R.string.action_chats_history)));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LanguagePages pages = LanguagePages.getInstance();
        int id = item.getItemId();

        if (id == R.id.action_incoming_chats) {
            getSupportActionBar().setTitle(pages.get("title_incoming_videochats", getString(R.string.action_incoming_chats)));
            // Clearing before the fetch keeps rows from the previous mode out of the new list;
            // page resets so loading starts at the first page.
            adapter.clearData();
            page = 1;
            // Set before populateData, which passes isIncoming to the adapter along with the new
            // rows.
            isIncoming = true;
            method = getChatsMethod;
            populateData();
            // Forces onPrepareOptionsMenu to run again.
            invalidateOptionsMenu();
        } else if (id == R.id.action_chats_history) {
            getSupportActionBar().setTitle(pages.get("title_chats_history", getString(R.string.action_chats_history)));
            adapter.clearData();
            page = 1;
            isIncoming = false;
            method = getChatsHistoryMethod;
            populateData();
            invalidateOptionsMenu();
        } else {
            // Other items return false without calling super.
            return false;
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications reload page 1 only in incoming mode; history is left as it is.
        if (isIncoming) {
            adapter.clearData();
            page = 1;
            populateData();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the shared observable no longer holds or calls this destroyed activity.
        DefaultObservable.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
