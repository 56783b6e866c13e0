/*
 * Drives the paid-service screens end to end against the in-process backend stub: the services and
 * memberships tabs, the payment and group screens that debit the account, and the account screen
 * that lists owned services and activates them. The helpers find a list row by the text it shows,
 * follow the activity a screen starts, and read the balance from the server's user map. Each
 * purchase is therefore checked twice: on the server and in the rebuilt screen. Each test logs in
 * before it opens any screen.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.packages.models.UserPackage;
import com.tordefen.datingpro.modules.services.PaymentActivity;
import com.tordefen.datingpro.modules.services.models.UserService;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users_payments.AccountActivity;
import com.tordefen.datingpro.modules.users_payments.GroupActivity;
import com.tordefen.datingpro.modules.users_payments.ServicesActivity;
import com.tordefen.datingpro.modules.users_payments.adapters.AccountAdapter;
import com.tordefen.stubs.server.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServicesTest extends AppHarness {

    /** The row of the list that shows the text. */
    private static View row(Activity activity, int listId, String text) {
        // Only rows that are attached to the RecyclerView are searched, so a row scrolled off
        // screen is not found.
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) {
                    return true;
                }
            }
            return false;
        });
        // This loop has no upper bound. It relies on the await above having seen a matching child,
        // and it returns the first child whose texts include the string.
        for (int i = 0; ; i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
    }

    private static Activity next(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so follow can still consume it to
        // build the started activity.
        await(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    private static <T extends Activity> T launch(Class<T> activity, String extra, String value) {
        // Builds an explicit intent for the class and adds a single string extra, for screens that
        // are keyed by a service or package gid.
        return launch(activity, new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(extra, value));
    }

    /** Opens the drawer entry from the home screen. */
    private static Activity fromDrawer(int itemId) {
        MainActivity main = launch(MainActivity.class);
        // Calls the selection callback directly with the menu item taken from the navigation view,
        // so the drawer never has to be opened.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        return follow(main);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static double balance(int userId) {
        // The user map holds the balance under "account" as a generic Number, which may be boxed
        // as an integer or a double. Converting it with doubleValue lets the assertions compare it
        // as a double with delta 0.
        return ((Number) server.data.user(userId).get("account")).doubleValue();
    }

    @Test
    public void servicesTabShowsOwnedServicesAndBuysFromTheBalance() {
        // User 1 starts at $50. Highlight costs $10, so after one purchase the server and the
        // header both show 50 - 10 = 40.
        login("anna@example.com", "anna-secret");
        Activity services = fromDrawer(R.id.nav_services);
        assertEquals("$50", text(services, R.id.account));
        assertTrue(texts(row(services, R.id.services, "Lift up in search")).contains("Active"));
        View highlight = row(services, R.id.services, "Highlight in search");
        assertFalse(texts(highlight).contains("Active"));
        assertTrue(texts(highlight).contains("Days: 30"));

        highlight.findViewById(R.id.service_box).performClick();
        Activity payment = follow(services);
        assertTrue(payment instanceof PaymentActivity);
        // The price arrives asynchronously, so the test waits for the price text before it writes
        // off.
        await(() -> text(payment, R.id.price).equals("Price: $10"));
        payment.findViewById(R.id.write_off).performClick();

        // A successful write-off starts a new ServicesActivity. The progress indicator of the
        // payment screen must already be hidden by then.
        Activity back = next(payment);
        assertEquals(View.GONE, payment.findViewById(R.id.progress).getVisibility());
        assertTrue(back instanceof ServicesActivity);
        assertEquals(40.0, balance(1), 0);
        assertEquals("$40", text(back, R.id.account));
        assertTrue(texts(row(back, R.id.services, "Highlight in search")).contains("Active"));
        // The texts of the rebuilt screen include the confirmation message as well as the new
        // Active mark.
        assertTrue(texts(back).contains("The service is bought"));
    }

    @Test
    public void tooLittleBalanceShowsTheServersErrorAndDebitsNothing() {
        // User 4 holds $5 and the service costs $10. The screen shows the server's error text, the
        // balance stays at 5, and no activity is started.
        login("david@example.com", "david-secret");
        PaymentActivity payment = launch(PaymentActivity.class, "service_gid", "highlight_in_search");
        await(() -> text(payment, R.id.price).equals("Price: $10"));
        payment.findViewById(R.id.write_off).performClick();

        await(() -> texts(payment).contains("Not enough money on your account"));
        assertEquals(5.0, balance(4), 0);
        assertEquals(null, Shadows.shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void serviceWhoseTemplateAsksIsBoughtInactiveWhenTheUserSaysLater() {
        login("david@example.com", "david-secret");
        PaymentActivity payment = launch(PaymentActivity.class, "service_gid", "up_in_search");
        await(() -> text(payment, R.id.name).equals("Lift up in search"));
        // Because the service template asks before activating, clicking write-off opens a
        // confirmation dialog instead of paying at once.
        payment.findViewById(R.id.write_off).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("The lift lasts one day from activation. Activate it now?"));
        // Choosing the negative button still buys the service and empties user 4's balance. The
        // service stays inactive, so the account screen offers its activate button.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(() -> balance(4) == 0);

        AccountActivity account = launch(AccountActivity.class);
        View lift = row(account, R.id.account_services, "Lift up in search");
        assertEquals(View.VISIBLE, lift.findViewById(R.id.activate).getVisibility());
    }

    @Test
    public void membershipsTabMarksTheCurrentOneAndBuysAnother() {
        login("anna@example.com", "anna-secret");
        ServicesActivity services = launch(ServicesActivity.class);
        ((ViewPager) services.findViewById(R.id.services_pager)).setCurrentItem(1);
        assertTrue(texts(row(services, R.id.memberships, "Free")).contains("Active"));
        View silver = row(services, R.id.memberships, "Silver");
        assertFalse(texts(silver).contains("Active"));

        silver.findViewById(R.id.membership_box).performClick();
        Activity group = follow(services);
        assertTrue(group instanceof GroupActivity);
        // Silver costs $15 for one month. The balance therefore goes from 50 to 50 - 15 = 35.
        await(() -> text(group, R.id.price).equals("Price: $15"));
        assertEquals("Period: 1 months", text(group, R.id.details));
        group.findViewById(R.id.write_off).performClick();

        Activity back = next(group);
        assertEquals(View.GONE, group.findViewById(R.id.progress).getVisibility());
        // The screen that is started back reopens on the memberships page, and the active mark
        // moves from Free to Silver.
        assertEquals(1, ((ViewPager) back.findViewById(R.id.services_pager)).getCurrentItem());
        assertEquals(35.0, balance(1), 0);
        assertEquals("$35", text(back, R.id.account));
        assertTrue(texts(row(back, R.id.memberships, "Silver")).contains("Active"));
        assertFalse(texts(row(back, R.id.memberships, "Free")).contains("Active"));
    }

    @Test
    public void accountShowsBalanceAndOwnedServicesAndActivatesOne() {
        login("anna@example.com", "anna-secret");
        Activity account = fromDrawer(R.id.nav_account);
        assertTrue(account instanceof AccountActivity);
        View lift = row(account, R.id.account_services, "Lift up in search");
        assertTrue(texts(account).contains("$50"));
        // Before activation the activated marker is hidden. After the server confirms, the marker
        // shows and the activate button hides.
        assertEquals(View.GONE, lift.findViewById(R.id.activated).getVisibility());

        lift.findViewById(R.id.activate).performClick();
        await(() -> texts(account).contains("The service is activated"));
        // The row is looked up again because the list may rebind its views after the activation.
        View active = row(account, R.id.account_services, "Lift up in search");
        await(() -> active.findViewById(R.id.activated).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, active.findViewById(R.id.activate).getVisibility());
    }

    @Test
    public void accountListsTheServicesOfOwnedPackagesUnderThePackageName() {
        login("ben@example.com", "ben-secret");
        AccountActivity account = launch(AccountActivity.class);
        List<String> texts = texts(row(account, R.id.account_services, "Highlight in search"));
        assertTrue(texts.toString(), texts.contains("Starter pack"));

        // A second package heads its own services too.
        AccountAdapter adapter = (AccountAdapter) ((RecyclerView) account.findViewById(R.id.account_services)).getAdapter();
        // Feeds the adapter directly, with no plain services and two packages, to check that each
        // package's name appears on its own service rows.
        adapter.setServices(new UserService[0], new UserPackage[]{
                new UserPackage().setName("Starter pack").setUserServices(new UserService[]{new UserService().setName("Highlight in search")}),
                new UserPackage().setName("Gold pack").setUserServices(new UserService[]{new UserService().setName("Lift up in search")})});
        assertTrue(texts(row(account, R.id.account_services, "Lift up in search")).contains("Gold pack"));
    }

    @Test
    public void paymentScreensStopObservingTheUserWhenClosed() {
        login("anna@example.com", "anna-secret");
        // Each screen is set up and waited on until its list loads, then destroyed. The observer
        // count of AuthUser must come back to its starting value.
        int observers = AuthUser.getInstance().countObservers();
        ActivityController<ServicesActivity> services = Robolectric.buildActivity(ServicesActivity.class).setup();
        row(services.get(), R.id.services, "Highlight in search");
        services.destroy();
        ActivityController<AccountActivity> account = Robolectric.buildActivity(AccountActivity.class).setup();
        row(account.get(), R.id.account_services, "Lift up in search");
        account.destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }

    @Test
    public void packagePaymentShowsNoRowsBeforeItsPackageArrives() {
        login("anna@example.com", "anna-secret");
        Activity payment = launch(com.tordefen.datingpro.modules.packages.PaymentActivity.class, "package_gid", "starter");
        // Checked right after launch, before any response, the form list holds no child views.
        assertEquals(0, ((RecyclerView) payment.findViewById(R.id.payment_form)).getChildCount());
    }

    @Test
    public void servicesScreenClosedBeforeItsRequestsFailStaysQuiet() {
        login("anna@example.com", "anna-secret");
        // The counter is an array so the lambda can increment it. Two is one failure for each of
        // the two routes.
        int[] failed = {0};
        BackendServer.Route failing = request -> {
            failed[0]++;
            throw new BackendServer.HttpError(500);
        };
        server.route("services/buy_list", failing);
        server.route("memberships/buy_list", failing);
        // The server answers only once the screen is closed.
        synchronized (server) {
            Robolectric.buildActivity(ServicesActivity.class).setup().destroy();
        }
        await(() -> failed[0] == 2);
    }

    @Test
    public void membersOnlySearchOpensTheMembershipsTabWithTheServersText() {
        login("anna@example.com", "anna-secret");
        // For user 1, a main screen opened with an online-status filter starts ServicesActivity on
        // the memberships page, showing the server's "Members only" text. The language pages have
        // been loaded by then.
        MainActivity main = launch(MainActivity.class, "filters", "{\"online_status\":\"1\"}");

        Activity services = next(main);
        assertTrue(services instanceof ServicesActivity);
        assertEquals(1, ((ViewPager) services.findViewById(R.id.services_pager)).getCurrentItem());
        assertTrue(texts(services).contains("Members only"));
        assertEquals("My account", LanguagePages.getInstance().get("page_account"));
    }

    @Test
    public void membersSearchForOnlineUsers() {
        login("ben@example.com", "ben-secret");
        // The same filter for user 2 loads search results and starts no activity, so this user may
        // run the search.
        MainActivity main = launch(MainActivity.class, "filters", "{\"online_status\":\"1\"}");
        await(() -> ((RecyclerView) main.findViewById(R.id.users_list_rv)).getAdapter().getItemCount() > 0);
        assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
    }
}
