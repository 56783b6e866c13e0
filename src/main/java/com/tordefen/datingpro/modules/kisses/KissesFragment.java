/*
 * Shows one list of kisses, either received or sent, as chosen by the "type" argument. When its
 * view is first created it asks KissesApiClient for the current page. Each returned map becomes a
 * Kiss, and the batch is appended to a KissesAdapter that lives as long as the fragment. The
 * adapter's "more" button calls nextPage to load further pages. A failed request shows the joined
 * error messages and steps the page counter back. An empty result shows the "no kisses" panel with
 * a link to the user search.
 */
package com.tordefen.datingpro.modules.kisses;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.kisses.api.KissesApiClient;
import com.tordefen.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment for a list of kisses
 * 
 */

public class KissesFragment extends Fragment {

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private RecyclerView                   mKisseslist;
    private View                           view;
    /**
     * Holds only the most recently loaded page; it stays null until the first successful non-empty
     * response, which onCreateView uses to decide whether to load.
     */
    private Kiss[]                         mKisses;
    /**
     * Created with the fragment rather than the view, so the kisses it holds survive a view being
     * rebuilt.
     */
    private KissesAdapter                  adapter = new KissesAdapter(this);;
    private LinearLayout                   mNoKissesLayout;
    private TextView                       mNoKisses;
    private Button                         mSearch;
    /**
     * Either "inbox" or "outbox", read from the arguments in onCreate and sent with every list
     * request.
     */
    private String                         mType = "inbox";
    private int                            page = 1;

    /**
     * Fragments must be created through this method so that onCreate finds the "type" argument.
     */
    static KissesFragment newInstance(String type) {
        KissesFragment f = new KissesFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mType = (String) getArguments().get("type");
    }
    
    /**
     * Main method of fragment creating fragment view  
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        view = inflater.inflate(R.layout.fragment_kisses, null);

        mNoKissesLayout = (LinearLayout) view.findViewById(R.id.no_kisses_layout);
        mNoKissesLayout.setVisibility(LinearLayout.GONE);

        mNoKisses = (TextView) view.findViewById(R.id.no_kisses);
        mSearch   = (Button)   view.findViewById(R.id.button_search);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base act = Base.getInstance();
                act.startModuleActivity("users", "SearchActivity");
            }
        });


        mKisseslist   = (RecyclerView) view.findViewById(R.id.kisses_list);
        // Data is loaded only after the adapter and layout manager are attached, so results bind
        // to a ready list.
        mKisseslist.setHasFixedSize(true);
        mKisseslist.setAdapter(adapter);

        LanguagePages langs = LanguagePages.getInstance();

        mNoKisses.setText(langs.get("no_kisses", getString(R.string.no_kisses)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        setRecyclerViewLayout();

        // A recreated view shows the kisses the adapter kept; only a fragment without them loads.
        if (mKisses == null) {
            populateData();
        }

        return view;
    }    
    
    /**
     * Populating fragment with data
     */
    @SuppressWarnings("unchecked")
    private void populateData()
    {
        KissesApiClient client = KissesApiClient.getInstance();

        client.getKissesList(mType, page, new KissesResponseHandler() {

            /**
             * This method is called if kisses list will be retrieved
             * @param kissesData kisses list
             * @param totalResults count of all kisses related to current user
             */
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> kissesData, int totalResults) {
                // A total of 0 shows the empty panel and passes a count of 0, which keeps the
                // footer button hidden.
                if (totalResults == 0) {
                    mNoKissesLayout.setVisibility(LinearLayout.VISIBLE);
                    adapter.updateData(new Kiss[0], totalResults);
                    return;
                } else {
                    mNoKissesLayout.setVisibility(LinearLayout.GONE);
                }
                ArrayList<Kiss> kisses = new ArrayList<>();

                Kiss kiss = null;

                for (Map<String, Object> data: kissesData)
                {
                    // Entries with no id or image key are skipped, and so are those whose id
                    // converts to 0 or whose image name is empty.
                    if (!data.containsKey("id") || !data.containsKey("image")) {
                        continue;
                    }

                    int     id   = Utils.toInt(data.get("id"));
                    String fileName = Utils.toString(data.get("image"));

                    if (id == 0 || fileName.length() == 0) {
                        continue;
                    }

                    kiss  = new Kiss(id, fileName, getContext());

                    int viewed = 0;

                    // A missing "mark" key leaves viewed at 0, so the card is shown as new.
                    if (data.containsKey("mark")) {
                        viewed = Utils.toInt(data.get("mark"));
                    }

                    kiss.viewed     = viewed;
                    kiss.nickName   = data.containsKey("name") ? Utils.toString(data.get("name")) : "";

                    // The other user is the sender for received kisses and the recipient for sent
                    // ones; for an inbox item, "user_from" gives the userId.
                    String opKey = mType.equals("inbox") ? "user_from" : "user_to";

                    kiss.userId     = data.containsKey(opKey) ? Utils.toInt(data.get(opKey)) : 0;
                    // Both "user_logo" and "images" are expected to be nested maps, and only their
                    // "small" and "file_url" entries are used.
                    kiss.userLogoUrl = data.containsKey("user_logo") ? Utils.toString(((Map<String, Object>)data.get("user_logo")).get("small")) : "";
                    // The date is formatted for display, with an empty string passed when
                    // "date_created" is absent.
                    kiss.dateCreated = BaseActivity.formatDateAndTime(data.containsKey("date_created") ? Utils.toString(data.get("date_created")): "");
                    kiss.comment     = data.containsKey("message") ?  Utils.toString(data.get("message")) : "";
                    kiss.userKissUrl = data.containsKey("images") ? Utils.toString(((Map<String, Object>)data.get("images")).get("file_url")) : "";

                    kisses.add(kiss);
                }

                mKisses  = kisses.toArray(new Kiss[kisses.size()]);

                // The server's totalResults, not the number parsed, becomes the adapter count, so
                // skipped entries still count toward the footer check.
                adapter.updateData(mKisses, totalResults);
            }

            /**
             * This method is called if request will failed
             * @param errors A list of error messages
             */
            @Override
            public void onFailure(String[] errors) {
                // The error views are looked up in the fragment view when the failure arrives.
                LinearLayout errLayout = (LinearLayout) view.findViewById(R.id.kisses_error_layout);
                TextView     errTV     = (TextView)     view.findViewById(R.id.kisses_error);
                errTV.setText(Html.fromHtml(TextUtils.join(", ", errors)));
                errLayout.setVisibility(LinearLayout.VISIBLE);
                // The failed page is asked for again at the next "more".
                if (page > 1) {
                    page--;
                }
            }
        });
    }
    
    /**
     * Sets column count mode for grid
     */
    private void setRecyclerViewLayout() {
        int orientation = this.getResources().getConfiguration().orientation;
        boolean landscape = this.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE;
        // The grid always has one column, whatever the orientation.
        int column = 1;

        final GridLayoutManager manager = new GridLayoutManager(this.getContext(), column);
        // The footer spans the full row width, and every card takes a single span.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                boolean isFooter = ((KissesAdapter) mKisseslist.getAdapter()).isFooter(position);
                return  isFooter ? manager.getSpanCount() : 1;
            }
        });
        mKisseslist.setLayoutManager(manager);
    }

    /**
     * Fetch next page of kisses.
     */
    public void nextPage() {
        // Pages are 1-based; the counter advances before the request (and goes back if it fails),
        // and results are appended by updateData.
        page++;
        populateData();
    }
}
