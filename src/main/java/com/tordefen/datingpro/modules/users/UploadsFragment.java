/*
 * Lists file uploads by posting page requests to the API, with an extra "outgoing" parameter when
 * the newInstance flag is set, and turns each page's rows into FileUpload objects for
 * UploadsAdapter. The adapter's footer calls nextPage, which raises the page number and repeats
 * the request, so later pages are appended below earlier ones. A zero count shows an empty-state
 * layout with a button that opens search. The fragment owns the MediaPlayer shared by all rows and
 * stops it on destroy.
 */
package com.tordefen.datingpro.modules.users;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * This is Uploads Fragment class
 * This will handle all the Uploads task in this fragment
 */
public class UploadsFragment extends Fragment {
    private View view;
    private FileUpload[] mFileUploads;
    private UploadsAdapter adapter;
    /**
     * API method path posted for every page.
     */
    private String getUploadsMethod = "file_uploads/getUploads";
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private RecyclerView mFileUploadslist;
    /**
     * One player shared with the adapter, so only one track plays at a time.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private TextView mNoFileUploads;
    private LinearLayout mNoUploadsLayout;
    private Button mSearch;
    /**
     * Page number sent with each request; starts at 1 and only nextPage raises it.
     */
    private int page = 1;
    /**
     * Total number of files (the reply's count); passed to the adapter as its total.
     */
    private int count = 0;
    private Boolean outgoing = false;

    /**
     * The flag is stored under "type" and read back as outgoing in onCreate.
     */
    static UploadsFragment newInstance(Boolean flag) {
        UploadsFragment f = new UploadsFragment();
        Bundle b = new Bundle();
        b.putBoolean("type", flag);
        f.setArguments( b );
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Requires the arguments set by newInstance; a fragment created without them has no
        // arguments to read.
        this.outgoing = (Boolean)getArguments().get("type");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_uploads, null);
        // The adapter is created before any data arrives, so the list first shows only the footer.
        adapter = new UploadsAdapter(this, mediaPlayer);

        mNoUploadsLayout = (LinearLayout) view.findViewById( R.id.no_uploads_layout );
        mNoUploadsLayout.setVisibility( View.GONE );

        mNoFileUploads = (TextView) view.findViewById( R.id.no_uploads );
        mSearch = (Button) view.findViewById( R.id.button_search );
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity( "users", "SearchActivity" );
            }
        });

        mFileUploadslist = (RecyclerView)view.findViewById(R.id.uploads_list);
        mFileUploadslist.setHasFixedSize(true);
        mFileUploadslist.setAdapter(adapter);

        LanguagePages languagePages = LanguagePages.getInstance();
        mNoFileUploads.setText(languagePages.get("no_files", getString(R.string.no_uploads)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        // The layout manager is set before the first request so rows can lay out as soon as they
        // arrive.
        setRecyclerViewLayout();
        populateData();
        return view;
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        params.put("page", page);
        if (this.outgoing) {
            params.put("outgoing", true);
        }
        // The request is asynchronous; the handler below updates the views when the reply comes
        // back.
        ApiClient.getInstance().post(this.getUploadsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                Log.d("FileUploads", "success response = " + response);
                // A reply without "data" is treated as a count of 0 and shows the empty state.
                ArrayList data = (ArrayList) response.get("data");
                if(data == null){
                    count = 0;
                } else {
                    // The reply's count is the total across all pages and decides the footer's
                    // load-more button.
                    count = Utils.toInt(response.get("count"));
                }
                if (count == 0) {
                    mNoUploadsLayout.setVisibility( View.VISIBLE );

                    adapter.updateData(new FileUpload[0], count);
                    return;
                }

                mNoUploadsLayout.setVisibility( View.GONE );

                int i = 0;
                mFileUploads = new FileUpload[data.size()];
                for (Object object : data) {
                    Map userData = (Map) object;
                    // The stored id is the other party: "user_id" when listing outgoing uploads,
                    // "sender_id" otherwise; the adapter opens that profile when the avatar is
                    // tapped.
                    String userId = Utils.toString(userData.get(outgoing ? "user_id" : "sender_id"));
                    String uploadUrl = Utils.toString(userData.get("file_url"));
                    // Expects each row to hold a user_logo map containing a thumbs map, and takes
                    // its "middle" URL.
                    String userLogoUrl = Utils.toString(((Map)((Map)userData.get("user_logo")).get("thumbs")).get("middle"));
                    String dateCreated = Utils.toString(userData.get("timestamp"));
                    String fileName = Utils.toString(userData.get("file_name"));
                    String fullName = Utils.toString(userData.get("name"));

                    FileUpload fileUpload = new FileUpload();
                    fileUpload.id = userId;
                    fileUpload.userName = fullName;
                    fileUpload.userLogoUrl = userLogoUrl;
                    fileUpload.uploadUrl = uploadUrl;
                    fileUpload.dateCreated = dateCreated;
                    fileUpload.fileName = fileName;

                    mFileUploads[i] = fileUpload;
                    i++;
                }
                // Appends this page's rows after those already held and passes the total on.
                adapter.updateData(mFileUploads, count);
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.d("FileUploads", "failure response = " + response);
            }
        });
    }

    private void setRecyclerViewLayout() {
        // A single-column grid, so the footer's full span and a card's span are both one column.
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
        mFileUploadslist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((UploadsAdapter)
                        mFileUploadslist.getAdapter())
                        .isFooter(position) ?
                        manager.getSpanCount() : 1;
            }
        });
    }


    public void nextPage(){
        this.page++;
        populateData();
    }

    @Override
    public void onDestroy() {
        // Empties the adapter's rows and stops any track still playing before the fragment goes
        // away.
        adapter.clearData();

        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        super.onDestroy();
    }

}
