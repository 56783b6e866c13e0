/*
 * Fills a RecyclerView with the memberships returned by memberships/buy_list, requested again each
 * time the fragment's view is created. A reply without errors resets the static isPurchasedGroup
 * flag, turns each item under "data" into a Membership and replaces the adapter's contents. Error
 * lists and request failures are shown through the hosting BaseActivity, but only while the
 * fragment is still attached.
 */
package com.tordefen.datingpro.modules.users_payments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.datingpro.modules.users_payments.adapters.MembershipsAdapter;
import com.tordefen.datingpro.modules.users_payments.models.Membership;

import java.util.ArrayList;
import java.util.Map;

/**
 * The memberships tab: one card per membership (user group) the site sells, the current one
 * marked.
 */
public class MembershipsFragment extends Fragment {

    /**
     * Set while loading when any membership is purchased; the default group is then not marked.
     */
    public static boolean isPurchasedGroup = false;

    private static final String getMembershipsMethod = "memberships/buy_list";

    /**
     * Created with the fragment rather than the view, so a recreated view reuses the same adapter
     * and its items.
     */
    private MembershipsAdapter adapter = new MembershipsAdapter();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_memberships, null);
        RecyclerView memberships = (RecyclerView) view.findViewById(R.id.memberships);
        memberships.setLayoutManager(new LinearLayoutManager(getContext()));
        memberships.setAdapter(adapter);
        // Each new view starts a fresh request.
        populateData();
        return view;
    }

    private void populateData() {
        ApiClient.getInstance().post(getMembershipsMethod, new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    // getActivity() is checked because the reply may arrive after the fragment has
                    // detached; the context is then cast to BaseActivity, so the host must be one.
                    if (getActivity() != null)
                        ((BaseActivity) getContext()).showMessages(ApiMessage.texts(errors));
                } else {
                    // Reset before the items are loaded, so a value from an earlier load does not
                    // carry over into this one.
                    isPurchasedGroup = false;
                    ArrayList<Membership> memberships = new ArrayList<>();
                    ArrayList<Map<String, Object>> items = (ArrayList<Map<String, Object>>) response.get("data");
                    // A missing "data" list leaves memberships empty, and the adapter is still
                    // cleared below.
                    if (items != null) {
                        for (Map<String, Object> item : items) {
                            memberships.add(new Membership().load(item));
                        }
                    }
                    // Clearing first means the new list replaces the old one instead of being
                    // appended to it.
                    adapter.clearData();
                    adapter.updateData(memberships, memberships.size());
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Shows Base's generic API error only while the fragment is attached to its
                // activity.
                if (getActivity() != null)
                    ((BaseActivity) getContext()).showMessages(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }
}
