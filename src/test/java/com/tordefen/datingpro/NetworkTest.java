/*
 * Checks the app's two fallback screens. With no active network, a request sends the user to
 * ConnectActivity, whose button returns to MainActivity only once a network is back. A request to
 * a path the server doesn't know opens ErrorActivity, whose button also leads to MainActivity.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.ConnectActivity;
import com.tordefen.application.ErrorActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkTest extends AppHarness {

    private static ConnectivityManager manager() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static ShadowConnectivityManager connectivity() {
        return Shadows.shadowOf(manager());
    }

    @Test
    public void offlineRequestOpensConnectScreenWhichReturnsOnceOnline() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // Keeps the current network info so it can be restored; setting it to null makes the
        // manager report no active network.
        android.net.NetworkInfo online = manager().getActiveNetworkInfo();
        connectivity().setActiveNetworkInfo(null);

        // There is no await: the connect screen must be started at once, before any reply could
        // come, and the main screen must be finishing.
        main.nextPage();
        Activity connect = follow(main);
        assertTrue(connect instanceof ConnectActivity);
        assertTrue(main.isFinishing());

        connect.findViewById(com.tordefen.application.R.id.btConnect).performClick();
        assertNull("offline: the button does nothing", Shadows.shadowOf(connect).getNextStartedActivity());

        // With the saved network back, the same button must now start the main screen.
        connectivity().setActiveNetworkInfo(online);
        connect.findViewById(com.tordefen.application.R.id.btConnect).performClick();
        assertTrue(follow(connect) instanceof MainActivity);
    }

    @Test
    public void unknownPathOpensErrorScreenWhoseButtonGoesHome() {
        login("anna@example.com", "anna-secret");
        MainActivity main = launch(MainActivity.class);
        // Sent straight through ApiClient with empty parameters; the error screen only follows the
        // server's reply, so the test waits for a started activity.
        ApiClient.getInstance().post("no/such/path", new RequestParams(), new ApiResponseHandler());
        await(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        Activity error = follow(main);
        assertEquals(ErrorActivity.class, error.getClass());

        error.findViewById(com.tordefen.application.R.id.btBack).performClick();
        assertTrue(follow(error) instanceof MainActivity);
    }
}
