/*
 * Shows the state and last fix of the GPS and network location providers and lets the user enter a
 * search radius. onResume requests any missing location permission through getPermissions, then
 * registers locationListener on each provider the device has; onPause unregisters it. Every fix,
 * whether last-known or from the listener, goes through showLocation, which updates the labels and
 * keeps the latest fix in mLocation. findPeople needs that fix and a radius from 1 to 500, then
 * starts NearestUsersListActivity with lat, lon and range and closes this screen.
 */
package com.tordefen.datingpro.modules.users;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class NearestUsersActivity extends BaseActivity {
    /**
     * Views are bound in onCreate; later handlers expect them to be non-null.
     */
    EditText editRange;
    TextView tvEnabledGPS;
    TextView tvStatusGPS;
    TextView tvLocationGPS;
    TextView tvEnabledNet;
    TextView tvStatusNet;
    TextView tvLocationNet;

    private LocationManager locationManager;
    private Button mLocationSettings;
    private Button mBtnFind;
    /**
     * Most recent fix from either provider. It stays null until one arrives, and while it is null
     * findPeople shows an error instead of searching.
     */
    private Location mLocation = null;

    /**
     * Taken once when the activity is constructed and used for every label lookup.
     */
    LanguagePages lang = LanguagePages.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tvEnabledGPS = (TextView) findViewById(R.id.tvEnabledGPS);
        tvStatusGPS = (TextView) findViewById(R.id.tvStatusGPS);
        tvLocationGPS = (TextView) findViewById(R.id.tvLocationGPS);
        tvEnabledNet = (TextView) findViewById(R.id.tvEnabledNet);
        tvStatusNet = (TextView) findViewById(R.id.tvStatusNet);
        tvLocationNet = (TextView) findViewById(R.id.tvLocationNet);
        editRange = (EditText) findViewById(R.id.editRange);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Listener to open settings
        mLocationSettings = (Button) findViewById(R.id.btn_location_settings);
        mLocationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickLocationSettings(v);
            }
        });

        // Listener to find people near you
        mBtnFind = (Button) findViewById(R.id.btn_find_people_near);
        mBtnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPeople();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If either permission is missing, only the missing ones are collected and the provider
        // registration is handed to getPermissions as a Runnable; with both granted it runs
        // directly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ArrayList<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            getPermissions(permissions, new Runnable() {
                @Override
                @SuppressLint("MissingPermission")
                public void run() {
                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        // The provider is registered only if the device lists it; updates come at
                        // least 10000 ms and 10 m apart. The last known fix may be null, which
                        // showLocation ignores.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                        showLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                    if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
                        // Network runs after GPS, so when both have a last-known fix the network
                        // one ends up in mLocation.
                        showLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                    }
                    checkEnabled();
                }
            });
        } else {
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, locationListener);
                showLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, locationListener);
                showLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
            }
            checkEnabled();
        }
    }

    /**
     * A null fix is ignored. Any other fix becomes mLocation whatever its provider, but only GPS
     * and network fixes update a text view.
     */
    private void showLocation(Location location) {
        if (location == null) {
            return;
        }
        mLocation = location;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            tvLocationGPS.setText(formatLocation(location));
        } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            tvLocationNet.setText(formatLocation(location));
        }
    }

    private String formatLocation(Location location) {
        if (location == null) {
            return "";
        }

        // Latitude and longitude get six decimals, for example "lat = 12.345678". %3$tF and %3$tT
        // print the fix time as a date (yyyy-MM-dd) and a clock time (HH:mm:ss).
        return String.format(lang.get("text_coordinates", getString(R.string.text_coordinates)) + ": lat = %1$.6f, lon = %2$.6f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(
                        location.getTime()));
    }

    private void checkEnabled() {
        // Each enabled label is this prefix joined directly to the yes or no text, with no
        // separator.
        String enabled = lang.get("text_enabled", getString(R.string.text_enabled));


        String yes = lang.get("text_true", getString(R.string.text_true));
        String no = lang.get("text_false", getString(R.string.text_false));

        tvEnabledGPS.setText(enabled
                + (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? yes
                : no));
        tvEnabledNet.setText(enabled
                + (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? yes
                : no));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates are removed unless both location permissions are missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
           return;
        }
        locationManager.removeUpdates(locationListener);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
            mLocation = location;
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkEnabled();
        }

        @Override
        public void onProviderEnabled(String provider) {
            checkEnabled();
            // The last known fix is skipped only when both permissions are missing; otherwise the
            // newly enabled provider's fix is shown at once.
            if (ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d("APP", "permissions onProviderEnabled");

                return;
            }
            showLocation(locationManager.getLastKnownLocation(provider));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String status_label = lang.get("text_status", getString(R.string.text_status));
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                // The status code is shown as its number through Utils.toString.
                tvStatusGPS.setText(status_label + ": " + Utils.toString(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                tvStatusNet.setText(status_label + ": " + Utils.toString(status));
            }
        }
    };

    public void onClickLocationSettings(View view) {
        // Opens the system location settings; the new provider state shows up through
        // onProviderEnabled or onProviderDisabled, or through checkEnabled on the next onResume.
        startActivity(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void findPeople() {
        if (mLocation != null) {
            String errorRadius = lang.get("error_range", getString(R.string.error_range));

            Integer range = null;
            try {
                // Empty or non-numeric input makes parseInt throw NumberFormatException; it is
                // reported and the range error is shown.
                range = Integer.parseInt(editRange.getText().toString());
            } catch (Exception e) {
                Base.reportCrash(e);
                showMessage(errorRadius);
                return;
            }
            // The range must be within 1 to 500 inclusive; 0 or 501, for example, shows the range
            // error.
            if (range != null && range >= 1 && range <= 500) {
                Intent intent = new Intent(this, NearestUsersListActivity.class);
                // Coordinates are passed as strings, while range goes as an Integer extra under
                // "range".
                String lat = Utils.toString(mLocation.getLatitude());
                String lon= Utils.toString(mLocation.getLongitude());
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                intent.putExtra("range", range);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the results list
                // does not return here.
                finish();
            } else {
                showMessage(errorRadius);
            }
        }
        else {
            String error = lang.get("error_coordinates", getString(R.string.error_coordinates));
            showMessage(error);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_nearest_users;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();

        // Falls back to the title the activity already has when "title_nearest_users" is not
        // translated.
        getSupportActionBar().setTitle(lang.get("title_nearest_users", getTitle().toString()));

        ((TextView) findViewById(R.id.tvTitleRadius)).setText(lang.get("text_radius", getString(R.string.text_radius)));
        ((TextView) findViewById(R.id.tvTitleNet)).setText(lang.get("text_network", getString(R.string.text_network)));
        mLocationSettings.setText(lang.get("btn_gps_settings", getString(R.string.btn_gps_settings)));
        mBtnFind.setText(lang.get("find_people", getString(R.string.find_people)));

        return lang;
    }
}
