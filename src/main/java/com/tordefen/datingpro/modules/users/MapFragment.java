/*
 * Shows users near a given point on a Google map. onCreateView reads the point and a range in
 * kilometres from the fragment arguments, inflates the layout once and requests the map
 * asynchronously. When the map is ready, onMapReady sets the map type and populateMarkers posts a
 * nearest-users search with the circle radius in metres. Users at identical coordinates share one
 * marker. Tapping a marker opens a dialog listing their names, and choosing a name opens
 * ProfileActivity for that user. An empty result queues a message and navigates back.
 */
package com.tordefen.datingpro.modules.users;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    private View view;
    private GoogleMap mMap;
    /**
     * When true, markers are created draggable.
     */
    private boolean mEditable = false;

    /**
     * "1" gives a normal map, "2" satellite, "3" hybrid and "4" terrain. Any other value falls
     * back to normal.
     */
    private String mMapType = "1";
    /**
     * With more than one marker, "1" fits the camera to all markers. Any other value centres on
     * the search point at mDefaultZoom.
     */
    private String mUseSmartZoom = "1";
    private Double mLatitudePos = 0.0, mLongitudePos = 0.0;
    /**
     * Search radius in kilometres. populateMarkers multiplies it by 1000, so 10 is sent as 10000.
     */
    private Integer mRange = 10;
    private float mDefaultZoom = 10;

    /**
     * Filled from the response. Each entry is read for "lat" and "lon" as Double, and for "gid"
     * and "info" as String.
     */
    private ArrayList<Map<String, Object>> dataArray = new ArrayList<Map<String, Object>>();

    /**
     * Order, direction, page and "true" are appended as path segments. With the defaults this
     * gives "nearest_users/searchNearestUsers/date_created/DESC/1/true".
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created", orderDirection = "DESC";
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If the arguments are missing or cannot be converted, the failure is reported, a
            // message is queued and the host activity is asked to finish. The method still goes on
            // to return a view.
            mLatitudePos = Utils.toDouble(getArguments().get("lat"));
            mLongitudePos = Utils.toDouble(getArguments().get("lon"));
            mRange = Utils.toInt(getArguments().get("range"));
        } catch (Exception e) {
            Base.reportCrash(e);
            Messages.getInstance().add("Coordinates not defined!");
            getActivity().finish();
        }

        // Inflate the layout for this fragment
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_map, null);
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);

            // onMapReady is called back once the map is available. Markers are only requested from
            // there, because populateMarkers uses mMap.
            mapFragment.getMapAsync(this);
        }

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        switch (mMapType) {
            case "1": mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); break;
            case "2": mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
            case "3": mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
            case "4": mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN); break;
            default: mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }

        populateMarkers();
    }

    private void populateMarkers() {
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", mLatitudePos);
        params.put("circle_center_lon", mLongitudePos);
        params.put("circle_radius", mRange * 1000);

        ApiClient.getInstance().post(
                getNearestUsersMethod + order + "/" + orderDirection + "/" + page + "/true", params,
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        Map<String, Object> data = (Map) response.get("data");

                        // The count arrives as a string. A count of 0 queues a message and goes
                        // back through the history, unless the screen was left already.
                        if(Integer.parseInt((String) data.get("count")) == 0) {
                            Messages.getInstance().add("No users found!");
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        } else {
                            dataArray = (ArrayList<Map<String, Object>>) data.get("users");

                            // Add markers for all items
                            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            // Maps each marker to its group of {"id", "name"} entries, one entry
                            // per user at that exact position.
                            final Map<Marker, ArrayList> markerMap = new HashMap<Marker, ArrayList>();

                            // Holds the indices already placed in a group. The outer loop skips
                            // those indices, so each position gets a single marker.
                            ArrayList<Integer> itemWithMarkers = new ArrayList<Integer>();

                            Integer key = 0;
                            // For example, with three users where users 0 and 2 share coordinates,
                            // key 0 builds the group [0, 2] and marks both indices. Key 1 builds
                            // [1], key 2 is skipped, and two markers result.
                            for (final Map<String, Object> item : dataArray) {
                                if(itemWithMarkers.contains(key)) {
                                    key++;
                                    continue;
                                }

                                ArrayList<Map<String, Object>> users = new ArrayList<Map<String, Object>>();

                                Double latFirst = (Double) item.get("lat");
                                Double lonFirst = (Double) item.get("lon");

                                Integer userKey = 0;
                                for(Map<String, Object> user : dataArray) {
                                    Double latInner = (Double) user.get("lat");
                                    Double lonInner = (Double) user.get("lon");

                                    String id = (String) user.get("gid");
                                    String name = (String) user.get("info");

                                    // Uses exact Double equality, so points that are close but not
                                    // identical get separate markers.
                                    if(latFirst.equals(latInner) && lonFirst.equals(lonInner)) {
                                        HashMap<String, Object> itemMap = new HashMap<String, Object>();
                                        itemMap.put("id", id);
                                        itemMap.put("name", name);
                                        users.add(itemMap);
                                        itemWithMarkers.add(userKey);
                                    }
                                    userKey++;
                                }

                                LatLng position = new LatLng(latFirst, lonFirst);

                                final MarkerOptions markerOptions = new MarkerOptions().
                                        position(position);
                                // Every marker position is added to the bounds used for the camera
                                // fit after the loop.
                                builder.include(position);
                                if(mEditable) {
                                    markerOptions.draggable(true);
                                }

                                final Marker marker = mMap.addMarker(markerOptions);
                                markerMap.put(marker, users);

                                // Set marker color
                                String markerColor = "FFFFFF";
                                Log.d("APP", "Color = " + markerColor);
                                if (!markerColor.equals("null")) {
                                    // getMarkerIcon tints the default marker by the colour's hue
                                    // only.
                                    marker.setIcon(getMarkerIcon("#" + markerColor));
                                }

                                // The listener is registered on the map, not the marker. It finds
                                // the clicked marker's user group in markerMap, so it works for
                                // any marker.
                                mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                                    @Override
                                    public boolean onMarkerClick(Marker marker) {
                                        ArrayList<Map<String, Object>> users = markerMap.get(marker);

                                        Log.d("APP", "MArker clicked! = " + users);

                                        final Dialog dialog = new Dialog(getActivity());
                                        dialog.setTitle(LanguagePages.getInstance().get("text_select", getString(R.string.text_select)));
                                        dialog.setContentView(R.layout.marker_dialog_content);

                                        ListView usersList = (ListView) dialog.findViewById(R.id.usersListView);

                                        // userNames and listRelations share indices, so list
                                        // position i maps back to the id of the user shown on row
                                        // i.
                                        String[] userNames = new String[users.size()];
                                        Map<Integer, String> listRelations = new HashMap<Integer, String>();

                                        int count = 0;
                                        for(Map<String, Object> item : users) {
                                            userNames[count] = (String) item.get("name");
                                            listRelations.put(count, (String) item.get("id"));
                                            count++;
                                        }

                                        usersList.setAdapter(new ArrayAdapter<String>(getContext(),
                                                android.R.layout.simple_list_item_1, userNames));

                                        dialog.show();

                                        // Add item click listener
                                        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapter, View v,
                                                                    int position, long id) {
                                                // The string id is parsed to an int and passed as
                                                // the "id" extra for ProfileActivity.
                                                int gid = Integer.parseInt(listRelations.get(position));
                                                Intent intent = new Intent(getContext(), ProfileActivity.class);
                                                intent.putExtra("id", gid);
                                                startActivity(intent);
                                            }
                                        });

                                        // Returning true consumes the click, so the map skips its
                                        // default marker behaviour of showing an info window and
                                        // moving the camera.
                                        return true;
                                    }
                                });

                                key++;
                            }

                            LatLngBounds bounds = builder.build();
                            // With one marker, the bounds cover a single point. The explicit
                            // 100×100 size with 0 padding centres on that point, and zoomTo then
                            // applies mDefaultZoom.
                            if(markerMap.size() == 1) {
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                                mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                            } else {
                                if(mUseSmartZoom.equals("1")) {
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 100, 0));
                                } else {
                                    LatLng myLocation = new LatLng(mLatitudePos, mLongitudePos);
                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(myLocation));
                                    mMap.moveCamera(CameraUpdateFactory.zoomTo(mDefaultZoom));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {

                    }
                });
    }

    public BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        // Only hsv[0], the hue, is used, because defaultMarker takes a hue. For example, "#FFFFFF"
        // has saturation 0 and hue 0.
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    public void showMessage(String message) {
        // The Snackbar is anchored to the host activity's content_edit view, and its "X" action
        // dismisses it early.
        final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.content_edit), message, Snackbar.LENGTH_LONG);
        snackbar.setAction("X", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public void showMessages(String[] messages) {
        // All messages are joined with ", " into one Snackbar.
        showMessage(TextUtils.join(", ", messages));
    }

}
