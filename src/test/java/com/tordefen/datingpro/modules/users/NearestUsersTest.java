/*
 * Tests the nearest-users feature: the locator screen, the list with its "More" paging, and the
 * map of markers. The @Before method grants location permissions, enables GPS only, keeps the
 * shadow LocationManager for the tests to feed fixes through, and logs in as David. The locator
 * reads the device fix, then starts the list with lat and lon as strings and range as an int. The
 * list screen pages users in the radius, groups users who share a point under one marker, and
 * opens profiles from cards and from the marker dialog. It also covers refused radius values, an
 * empty search sending the user back to the locator, and closing the list before its answer
 * arrives.
 */
package com.tordefen.datingpro.modules.users;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.AppHarness;
import com.tordefen.datingpro.R;
import com.tordefen.stubs.server.Data;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Nearest users: the locator with the device's location, the list and the map. Seed positions:
 * Anna and Ben at one point in Berlin, Eva in Potsdam (26 km), Frank in Berlin but inactive,
 * Clara in Munich, David in Paris; David is the one searching.
 */
public class NearestUsersTest extends AppHarness {

    /**
     * Used both as a simulated fix and as Anna and Ben's seed point. The marker lookup compares
     * with ==, so these must equal the seed doubles exactly.
     */
    private static final double BERLIN_LAT = 52.520008, BERLIN_LON = 13.404954;

    /**
     * Shadow of the system LocationManager, set before each test, through which tests enable
     * providers, set cached fixes, and push new fixes.
     */
    private ShadowLocationManager location;

    @Before
    public void deviceWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // The baseline is GPS on and network off, which the first test reads back as "yes" and
        // "no".
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        login("david@example.com", "david-secret");
    }

    @Test
    public void locatorShowsProvidersAndFixAndFindOpensTheList() {
        // The cached GPS fix is set before launch so the locator can show it right away.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 52.5, 13.4));
        NearestUsersActivity locator = launch(NearestUsersActivity.class);
        assertEquals("Enabled: yes", text(locator, R.id.tvEnabledGPS));
        assertEquals("Enabled: no", text(locator, R.id.tvEnabledNet));
        // Coordinates are shown with six decimals, so 52.5 reads back as 52.500000.
        assertTrue(text(locator, R.id.tvLocationGPS).startsWith("Coordinates: lat = 52.500000, lon = 13.400000, time = "));

        // The network provider is turned on: its state and its cached fix show.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 52.39, 13.06));
        // The provider change reaches the screen asynchronously, hence the await before checking
        // its state and cached fix.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        await(() -> text(locator, R.id.tvEnabledNet).equals("Enabled: yes"));
        assertTrue(text(locator, R.id.tvLocationNet).startsWith("Coordinates: lat = 52.390000, lon = 13.060000"));

        // A new GPS fix arrives; Find searches round the latest fix.
        location.simulateLocation(fix(LocationManager.GPS_PROVIDER, BERLIN_LAT, BERLIN_LON));
        await(() -> text(locator, R.id.tvLocationGPS).contains("lat = 52.520008"));
        ((TextView) locator.findViewById(R.id.editRange)).setText("50");
        locator.findViewById(R.id.btn_find_people_near).performClick();

        // The started intent is inspected without launching the list. The coordinates travel as
        // strings and are parsed back within 1e-9.
        Intent list = shadowOf(locator).getNextStartedActivity();
        assertEquals(NearestUsersListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(BERLIN_LAT, Double.parseDouble(list.getStringExtra("lat")), 1e-9);
        assertEquals(BERLIN_LON, Double.parseDouble(list.getStringExtra("lon")), 1e-9);
        assertEquals(50, list.getIntExtra("range", 0));
        assertTrue(locator.isFinishing());
    }

    @Test
    public void listAndMapShowTheUsersInRadiusAndOpenProfiles() {
        // Starts the list exactly as the locator would, centred on the Berlin point with a radius
        // of 50 km.
        NearestUsersListActivity list = launch(NearestUsersListActivity.class, nearest(BERLIN_LAT, BERLIN_LON, 50));
        // Newest first, two a page: Eva and Ben, then Anna after "More".
        await(() -> texts(list).contains("Ben"));
        assertTrue(texts(list).contains("Eva"));
        assertFalse(texts(list).contains("Anna"));
        list.findViewById(R.id.btMore).performClick();
        await(() -> texts(list).contains("Anna"));
        // Clara is in Munich and out of range, Frank is inactive, and David is the one searching,
        // so none of them may appear.
        for (String outside : new String[]{"Clara", "Frank", "David"}) {
            assertFalse(outside, texts(list).contains(outside));
        }

        // One marker for Anna and Ben's point, one for Eva's.
        GoogleMap map = map(list);
        await(() -> map.getMarkers().size() == 2);
        Marker berlin = null;
        for (Marker marker : map.getMarkers()) {
            // Picks the marker at the shared Berlin point; berlin stays null if no marker sits at
            // exactly those coordinates.
            if (marker.getPosition().latitude == BERLIN_LAT && marker.getPosition().longitude == BERLIN_LON) {
                berlin = marker;
            }
        }
        assertTrue(map.clickMarker(berlin));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView names = (ListView) dialog.findViewById(R.id.usersListView);
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            shown.add(names.getAdapter().getItem(i));
        }
        // The marker's dialog lists both users at that point, newest first.
        assertEquals(Arrays.asList("Ben", "Anna"), shown);

        // Position 1 is Anna; the intent it starts is kept and launched at the end of the test.
        names.performItemClick(null, 1, 1);
        Intent anna = shadowOf(list).getNextStartedActivity();

        // A card of the list opens its user's profile too.
        View card = ProfileTest.withText(list.findViewById(R.id.nearest_users), "Eva");
        while (card.getId() != R.id.user_card) {
            card = (View) card.getParent();
        }
        card.performClick();
        Intent eva = shadowOf(list).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), eva.getComponent().getClassName());
        assertEquals(5, eva.getIntExtra("id", 0));

        // Launching the intent taken from the marker dialog must open Anna's profile with her name
        // and age.
        Activity profile = launch(ProfileActivity.class, anna);
        await(() -> texts(profile).contains("Anna, " + Data.age(server.data.user(1))));
    }

    @Test
    public void radiusOutsideOneTo500OrNoUserInRangeIsRefused() {
        // No GPS fix has been set in this test, so the first Find can only report an unknown
        // location.
        NearestUsersActivity locator = launch(NearestUsersActivity.class);
        TextView range = (TextView) locator.findViewById(R.id.editRange);
        range.setText("50");
        locator.findViewById(R.id.btn_find_people_near).performClick();
        // Idling the main looper runs the posted work that puts the message on screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(locator).contains("Your location is not known yet"));

        location.simulateLocation(fix(LocationManager.GPS_PROVIDER, BERLIN_LAT, BERLIN_LON));
        shadowOf(Looper.getMainLooper()).idle();
        // An empty field, 0 and 501 each start no activity, and the error text is shown.
        for (String refused : new String[]{"", "0", "501"}) {
            range.setText(refused);
            locator.findViewById(R.id.btn_find_people_near).performClick();
            assertNull(refused, shadowOf(locator).getNextStartedActivity());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(locator).contains("The radius must be 1 to 500 km"));
        // 500 is accepted, so the upper bound of the allowed range is inclusive.
        range.setText("500");
        locator.findViewById(R.id.btn_find_people_near).performClick();
        assertEquals(500, shadowOf(locator).getNextStartedActivity().getIntExtra("range", 0));

        // Nobody within 1 km of a point in the Atlantic: the list goes back to the locator, which says so.
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 45.0, -30.0));
        NearestUsersActivity atSea = launch(NearestUsersActivity.class);
        ((TextView) atSea.findViewById(R.id.editRange)).setText("1");
        atSea.findViewById(R.id.btn_find_people_near).performClick();
        // The list screen started for the Atlantic point finishes itself once the search comes
        // back empty, and the locator it starts shows the message.
        Activity list = follow(atSea);
        await(list::isFinishing);
        Activity again = follow(list);
        assertTrue(again instanceof NearestUsersActivity);
        assertTrue(texts(again).contains("No users found!"));

        // Leaving the list before the map's answer comes is no harm.
        Robolectric.buildActivity(NearestUsersListActivity.class, nearest(45.0, -30.0, 1)).create().start().stop().destroy();
        await(() -> Arrays.asList(Messages.getInstance().get()).contains("No users found!"));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The current time is used as the fix time, so the fix is recent.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /** The list screen as the locator starts it. */
    private static Intent nearest(double lat, double lon, int range) {
        // The extras use the same types the locator's intent was checked for above: strings for
        // lat and lon, an int for range.
        return new Intent(RuntimeEnvironment.getApplication(), NearestUsersListActivity.class)
                .putExtra("lat", String.valueOf(lat)).putExtra("lon", String.valueOf(lon)).putExtra("range", range);
    }

    private static GoogleMap map(NearestUsersListActivity list) {
        // The app's MapFragment under map_box hosts a SupportMapFragment with id map. getMapAsync
        // hands over the map in a callback, so it is kept in a one-element array and awaited.
        MapFragment fragment = (MapFragment) list.getSupportFragmentManager().findFragmentById(R.id.map_box);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        await(() -> map[0] != null);
        return map[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
