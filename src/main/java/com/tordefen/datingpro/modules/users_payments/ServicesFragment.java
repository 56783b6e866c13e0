/*
 * Fetches the services on offer, plus packages when the packages module is active, and passes them
 * to a ServicesAdapter shown in a single-column RecyclerView. The adapter is created with the
 * fragment and filled later by asynchronous callbacks; onCreateView attaches it and starts
 * populateData. With packages enabled, two deferreds are joined so the adapter gets services and
 * packages in one call, and any failure shows the error messages on the host activity. Without
 * packages, only services are requested and an empty package array is passed.
 */
package com.tordefen.datingpro.modules.users_payments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.datingpro.modules.packages.api.PackagesApiClient;
import com.tordefen.datingpro.modules.packages.handlers.PackagesResponseHandler;
import com.tordefen.datingpro.modules.packages.models.Package;
import com.tordefen.datingpro.modules.services.api.ServicesApiClient;
import com.tordefen.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.users_payments.adapters.ServicesAdapter;

import java.util.Arrays;
import java.util.List;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class ServicesFragment extends Fragment {

    /**
     * Both orientations use a span count of 1, so the grid shows one column either way.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private ServicesAdapter adapter;
    private RecyclerView mServices;
    private View view;

    public ServicesFragment() {
        super();
        // Built once per fragment instance, before any view exists, so API callbacks always fill
        // the same adapter that onCreateView attaches.
        adapter = new ServicesAdapter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent, so the root's layout params come from the container when the
        // fragment view is added.
        view = inflater.inflate(R.layout.fragment_services, null);
        mServices = (RecyclerView) view.findViewById(R.id.services);
        mServices.setHasFixedSize(true);
        mServices.setAdapter(adapter);
        setRecyclerViewLayout();
        // Runs on every view creation, so recreating the view fetches the lists again.
        populateData();

        return view;
    }

    public void populateData() {
        List<String> active_modules = Arrays.asList(Base.getActiveModules());
        // The "packages" module name decides whether packages are fetched and merged or an empty
        // package array is used.
        if (active_modules.contains("packages")) {
            final Deferred servicesDeferred = new DeferredObject();
            final Deferred packagesDeferred = new DeferredObject();
            Promise servicesPromise = servicesDeferred.promise();
            Promise packagesPromise = packagesDeferred.promise();
            // The joined promise resolves only after both deferreds resolve and fails as soon as
            // either rejects, so the adapter never gets half the data.
            new DefaultDeferredManager().when(servicesPromise, packagesPromise).then(new DoneCallback<MultipleResults>() {

                @Override
                public void onDone(MultipleResults multipleResults) {
                    // Result indexes follow the argument order of when: 0 is services and 1 is
                    // packages.
                    Service[] services = (Service[]) multipleResults.get(0).getResult();
                    Package[] packages = (Package[]) multipleResults.get(1).getResult();

                    adapter.setServices(services, packages);
                }
            }).fail(new FailCallback<OneReject>() {
                @Override
                public void onFail(OneReject result) {
                    // A detached fragment has no activity, so showing messages is skipped instead
                    // of casting a null context.
                    if (getActivity() == null)
                        return;

                    // The reject value is the String[] passed to reject by whichever handler
                    // failed first.
                    String [] messages = (String[]) result.getReject();
                    ((BaseActivity)getContext()).showMessages(messages);
                }
            });

            // Both requests start only after the join callbacks are attached; each handler just
            // resolves or rejects its own deferred.
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {

                @Override
                public void onSuccess(Service[] services) {
                    servicesDeferred.resolve(services);
                }

                @Override
                public void onFailure(String[] messages) {
                    servicesDeferred.reject(messages);
                }
            });

            PackagesApiClient.getInstance().getPackages(new PackagesResponseHandler() {
                @Override
                public void onSuccess(Package[] packages) {
                    packagesDeferred.resolve(packages);
                }

                @Override
                public void onFailure(String[] messages) {
                    packagesDeferred.reject(messages);
                }
            });
        } else {
            ServicesApiClient.getInstance().getServices(new ServicesResponseHandler() {

                @Override
                public void onSuccess(Service[] services) {
                    // An empty package array lets the adapter take the same two-argument path as
                    // the joined case.
                    adapter.setServices(services, new Package[0]);
                }

                @Override
                public void onFailure(String[] messages) {
                    if (getActivity() == null)
                        return;

                    ((BaseActivity)getContext()).showMessages(messages);
                }
            });
        }
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        // Span count is picked from the current configuration each time the view is created.
        int span_count = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? COLUMN_OF_LANDSCAPE : COLUMN_OF_PORTRATE;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), span_count, OrientationHelper.VERTICAL, false);
        mServices.setLayoutManager(gridLayoutManager);
    }
}
