/*
 * Configures the dating app at startup and supplies the application-level hooks that the inherited
 * Base class declares. onCreate reads API and sign-in settings from resources, starts
 * BackendService and fills two maps from menu item ids to language keys, keeping only entries for
 * active modules; it then runs init. Once the mobile API answers, init registers the indicator,
 * account and (with im active) IM requests with BackendManager, then starts or stops it depending
 * on login. IndicatorsRequest turns server counts into toasts, a launcher badge and MainMenu
 * indicator strings. buildMainMenu attaches a hidden counter TextView to every menu item, and
 * refreshMainMenu later fills that TextView from MainMenu through mainMenuOptions.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.DefaultObservable;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.MainMenu;
import com.tordefen.application.models.Notifications;
import com.tordefen.application.models.Settings;
import com.tordefen.application.models.Slider;
import com.tordefen.application.util.Utils;
import com.tordefen.backend.BackendService;
import com.tordefen.backend.models.ARequest;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.api.MobileApiClient;
import com.tordefen.datingpro.modules.im.models.ImBackendRequest;
import com.tordefen.datingpro.modules.media.models.MediaSlider;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Application subclass reached through the static getInstance; its overrides give Base the module
 * list, API initialization, menu building, title translation, selection handling, the media slider
 * and the user logo loader.
 */
public class ApplicationDating extends Base {

    /**
     * Last count seen per category, static and shared by every IndicatorsRequest instance. A toast
     * and analytics event fire only when a new server count is above the stored one, and a server
     * count of zero resets the value to 0 for every category except videochat.
     */
    public static int newFriendsCountForNotify = 0;
    public static int newChatsCountForNotify = 0;
    public static int newFilesCountForNotify = 0;
    public static int newMessagesCountForNotify = 0;
    public static int newGiftsCountForNotify = 0;
    public static int newTicketsCountForNotify = 0;
    public static int newKissesCountForNotify = 0;
    public static int newGuestsCountForNotify = 0;

    /**
     * TODO: Select modules for your application
     **/
    protected String[] dependencies = new String[]{
            "blacklist",
            "countries",
            "file_uploads",
            "im",
            "kisses",
            "like_me",
            "media",
            "my_guests",
            "nearest_users",
            "payments",
            "services",
            "spam",
            "tickets",
            "users",
            "users_connections",
            "users_payments",
            "videochat",
            "virtual_gifts"
    };
    /**
     * Maps a menu item id to one key that serves two purposes: getMainMenuTitle uses it to look up
     * the translated title, and refreshMainMenuItem uses it to read the item's MainMenu indicator.
     * The values must therefore match the keys IndicatorsRequest.handler writes, such as "im",
     * "uploads" or "videochats". An item with no entry keeps its own title and never shows a
     * counter.
     */
    private HashMap<Integer, String> mainMenuOptions = new HashMap<>();
    /**
     * Settings items only: id to language key, used solely by getSettingsMenuTitle for titles and
     * never for indicators.
     */
    private HashMap<Integer, String> settingsMenuOptions = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up before the remaining startup steps, so failures in those steps
        // can be captured.
        Fabric.with(this, new Crashlytics());

        //initialization backend REST API, media URL`s and package name
        setApiUrl(getString(R.string.api_url));
        // All sign-in identifiers and the application name come from string resources, so changing
        // them per build needs no code change.
        setFacebookAppId(getString(R.string.facebook_app_id));
        setGoogleAppId(getString(R.string.google_client_id));
        setFirebaseSignId(getString(R.string.firebase_auth_id));
        setApplicationName(getString(R.string.application_name));

        // service for start background tasks
        startService(new Intent(this, BackendService.class));

        // Every membership check in onCreate uses this list, so the menu maps only ever hold
        // entries for modules reported active at startup.
        List moudulesList = Arrays.asList(Base.getActiveModules());

        // Home and settings are registered through compile-time R.id constants and do not depend
        // on any module. Module items are resolved by name with getIdentifier, which returns 0
        // when no such id resource exists; an active module whose layout lacks its id therefore
        // ends up under key 0.
        mainMenuOptions.put(R.id.nav_home, "find_people");
        if (moudulesList.contains("users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_search", "id", getPackageName().toString()), "search");
        }
        if (moudulesList.contains("like_me")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_like_me", "id", getPackageName().toString()), "menu_like_me");
        }
        if (moudulesList.contains("kisses")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_kisses", "id", getPackageName().toString()), "kisses");
        }
        if (moudulesList.contains("virtual_gifts")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName().toString()), "virtual_gifts");
        }
        if (moudulesList.contains("users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_profile", "id", getPackageName().toString()), "page_my_profile");
        }
        if (moudulesList.contains("im")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_messages", "id", getPackageName().toString()), "im");
        }
        if (moudulesList.contains("friendlist")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_friends", "id", getPackageName().toString()), "friends");
        }
        // A single module gates both the account item and the services item.
        if (moudulesList.contains("users_payments")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_account", "id", getPackageName().toString()), "page_account");
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_services", "id", getPackageName().toString()), "services");
        }
        mainMenuOptions.put(R.id.nav_settings, "settings");
        if (moudulesList.contains("nearest_users")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName().toString()), "title_nearest_users");
        }
        if (moudulesList.contains("my_guests")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName().toString()), "my_guests");
        }
        if (moudulesList.contains("file_uploads")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName().toString()), "uploads");
        }
        if (moudulesList.contains("videochat")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName().toString()), "videochats");
        }
        if (moudulesList.contains("blacklist")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName().toString()), "blacklist");
        }
        if (moudulesList.contains("tickets")) {
            mainMenuOptions.put(getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName().toString()), "tickets");
        }

        // Change-email, change-password and logout are tied to the users module, while language
        // selection is registered unconditionally.
        if (moudulesList.contains("users")) {
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_email", "id", getPackageName().toString()), "btn_change_email");
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_change_password", "id", getPackageName().toString()), "btn_change_password");
        }
        settingsMenuOptions.put(R.id.action_select_language, "btn_change_lang");
        if (moudulesList.contains("users")) {
            settingsMenuOptions.put(getApplicationContext().getResources().getIdentifier("action_logout", "id", getPackageName().toString()), "btn_logout");
        }

        // start initialization of mobile API
        init();

        // Analytics is initialized here so that get(Target) can return trackers afterwards. The
        // mobile API init just above runs asynchronously through its handler, so it does not wait
        // for this step.
        AnalyticsTrackers.initialize(getApplicationContext());
    }

    /**
     * Casts the shared Base instance. The result is only usable once that field holds this
     * application object.
     */
    public static ApplicationDating getInstance() {
        return (ApplicationDating) Base.mInstance;
    }

    /**
     * Inner, non-static class, so its handler can call the enclosing application's getString and
     * getApplicationContext directly.
     */
    public class IndicatorsRequest extends ARequest {

        @Override
        public Map<String, Object> getData() {
            // Names the server call through module, model and method, and asks only for indicators
            // of active modules. For example, with just im and kisses active, "indicators" becomes
            // ["new_messages","new_kisses"]; with none of the listed modules active it is an empty
            // array.
            Map<String, Object> sendData = new HashMap<>();
            sendData.put("module", "mobile");
            sendData.put("model", "mobile_model");
            sendData.put("method", "get_indicators");
            List<String> indicatorsList = new ArrayList<>();
            List moudulesList = Arrays.asList(Base.getActiveModules());
            if (moudulesList.contains("file_uploads")) {
                indicatorsList.add("new_files");
            }
            if (moudulesList.contains("friendlist")) {
                indicatorsList.add("new_friends");
            }
            if (moudulesList.contains("im")) {
                indicatorsList.add("new_messages");
            }
            if (moudulesList.contains("kisses")) {
                indicatorsList.add("new_kisses");
            }
            if (moudulesList.contains("tickets")) {
                indicatorsList.add("new_tickets");
            }
            if (moudulesList.contains("my_guests")) {
                indicatorsList.add("new_guests");
            }
            if (moudulesList.contains("videochat")) {
                indicatorsList.add("new_chats");
            }
            if (moudulesList.contains("virtual_gifts")) {
                indicatorsList.add("new_gifts");
            }
            sendData.put("indicators", indicatorsList.toArray(new String[]{}));
            return sendData;
        }

        @Override
        public String getName() {
            return "indicators";
        }

        @Override
        public void handler(Map<String, Object> response) {
            // Gathers one string count per menu key for this response. Only positive counts are
            // added, so an empty map means nothing is pending.
            HashMap<String, String> indicators = new HashMap<>();
            MainMenu menu = MainMenu.getInstance();
            LanguagePages languagePages = LanguagePages.getInstance();
            List moudulesList = Arrays.asList(Base.getActiveModules());

            // Each block needs both an active module and the response key. When the key is absent,
            // that category's counter and indicator are left as they were.
            if (moudulesList.contains("file_uploads") && response.containsKey("newFiles")) {
                int count = Utils.toInt(response.get("newFiles"));
                if (count > 0) {
                    indicators.put("uploads", Utils.toString(count));
                    // Only a rise above the stored count triggers a toast. The translated text
                    // comes from LanguagePages, with the bundled string resource passed as its
                    // fallback.
                    if (count > newFilesCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_files", getString(R.string.new_files)));
                        Base.getInstance().trackEvent("Event", "New file received");
                    }
                    // Files (and guests below) store every positive count, not only increases.
                    // Trace 5, 3, 4: toast at 5, stored 3, then 4 > 3 toasts again.
                    newFilesCountForNotify = count;
                } else {
                    newFilesCountForNotify = 0;
                }
            }
            if (moudulesList.contains("friendlist") && response.containsKey("newFriends")) {
                int count = Utils.toInt(response.get("newFriends"));
                if (count > 0) {
                    indicators.put("friends", Utils.toString(count));
                    if (count > newFriendsCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_friends", getString(R.string.new_friends)));
                        // Friends, messages, kisses, tickets and gifts store the count only when
                        // it rises. Trace 5, 3, 4: toast at 5, the stored value stays 5, and 4
                        // does not toast; only a zero resets it.
                        newFriendsCountForNotify = count;
                        Base.getInstance().trackEvent("Event", "New friend");
                    }
                } else {
                    newFriendsCountForNotify = 0;
                }
            }
            if (moudulesList.contains("im") && response.containsKey("newMessages")) {
                int count = Utils.toInt(response.get("newMessages"));
                if (count > 0) {
                    indicators.put("im", Utils.toString(count));
                    // The launcher badge mirrors the unread message count on every positive
                    // response, not only on increases.
                    ShortcutBadger.applyCount(getApplicationContext(), count);
                    if (count > newMessagesCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_messages", getString(R.string.new_messages)));
                        newMessagesCountForNotify = count;
                        Base.getInstance().trackEvent("Event", "New message");
                    }
                } else {
                    // When zero messages are reported, the badge is removed entirely rather than
                    // set to 0.
                    newMessagesCountForNotify = 0;
                    ShortcutBadger.removeCount(getApplicationContext());
                }
            }

            if (moudulesList.contains("kisses") && response.containsKey("newKisses")) {
                int count = Utils.toInt(response.get("newKisses"));
                if (count > 0) {
                    indicators.put("kisses", Utils.toString(count));
                    if (count > newKissesCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_kisses", getString(R.string.new_kisses)));
                        newKissesCountForNotify = count;
                        Base.getInstance().trackEvent("Event", "New kiss");
                    }
                } else {
                    newKissesCountForNotify = 0;
                }
            }
            if (moudulesList.contains("my_guests") && response.containsKey("newGuests")) {
                int count = Utils.toInt(response.get("newGuests"));
                if (count > 0) {
                    indicators.put("my_guests", Utils.toString(count));
                    if (count > newGuestsCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_guests", getString(R.string.new_guests)));
                        Base.getInstance().trackEvent("Event", "New guest");
                    }
                    newGuestsCountForNotify = count;
                } else {
                    newGuestsCountForNotify = 0;
                }
            }

            if (moudulesList.contains("tickets") && response.containsKey("newTickets")) {
                int count = Utils.toInt(response.get("newTickets"));
                if (count > 0) {
                    indicators.put("tickets", Utils.toString(count));
                    if (count > newTicketsCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_tickets", getString(R.string.new_tickets)));
                        newTicketsCountForNotify = count;
                        Base.getInstance().trackEvent("Event", "New ticket");
                    }
                } else {
                    newTicketsCountForNotify = 0;
                }
            }

            // Unlike the other categories, any change in the videochat count, a drop included, is
            // stored and announced through DefaultObservable. Trace 2 then 1: no toast, the
            // counter becomes 1 and setChanges runs; the indicator is only added while the count
            // is positive.
            if (moudulesList.contains("videochat") && response.containsKey("newChats")) {
                int count = Utils.toInt(response.get("newChats"));
                if (count > 0) {
                    indicators.put("videochats", Utils.toString(count));
                }
                if (count != newChatsCountForNotify) {
                    if (count > newChatsCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_chats", getString(R.string.new_chats)));
                        Base.getInstance().trackEvent("Event", "New videochat");
                    }
                    newChatsCountForNotify = count;
                    DefaultObservable.getInstance().setChanges();
                }
            }

            if (moudulesList.contains("virtual_gifts") && response.containsKey("newGifts")) {
                int count = Utils.toInt(response.get("newGifts"));
                if (count > 0) {
                    indicators.put("virtual_gifts", Utils.toString(count));
                    if (count > newGiftsCountForNotify) {
                        Notifications.getInstance().toast(languagePages.get("new_gifts", getString(R.string.new_gifts)));
                        newGiftsCountForNotify = count;
                        Base.getInstance().trackEvent("Event", "New virtual gift");
                    }
                } else {
                    newGiftsCountForNotify = 0;
                }
            }

            // Replaces all menu indicators with this response's set, or clears them when no
            // category had a positive count, so stale badges disappear.
            if (indicators.size() > 0) {
                menu.setIndicators(indicators);
            } else {
                menu.clearIndicators();
            }
        }
    }

    /**
     * Fetches the user's account balance, records whether it went up or down, and stores the new
     * value both in AuthUser and in the saved user data.
     */
    public class AccountRequest extends ARequest {

        @Override
        public Map<String, Object> getData() {
            Map<String, Object> sendData = new HashMap<>();
            sendData.put("module", "users");
            sendData.put("model", "users_model");
            sendData.put("method", "get_account");
            // Asks the users module for the get_account section; handler reads the answer back
            // from the "getAccount" entry.
            sendData.put("user", new String[]{"get_account"});
            return sendData;
        }

        @Override
        public String getName() {
            return "user";
        }

        @Override
        public void handler(Map<String, Object> response) {
            Map<String, Object> getAccount = Utils.getMapItem(response, "getAccount");
            // Does nothing when the response lacks getAccount or its account field, so a partial
            // response leaves the stored balance as it was.
            if ((getAccount != null) && (getAccount.containsKey("account"))) {
                Double account = Utils.toDouble(getAccount.get("account"));
                // Compares the stored balance with the new one to choose the analytics event;
                // equal values record nothing.
                if (AuthUser.getInstance().getAccount() > account) {
                    Base.getInstance().trackEvent("Event", "Write off funds from account");
                } else if (AuthUser.getInstance().getAccount() < account) {
                    Base.getInstance().trackEvent("Event", "Added funds on account");
                }
                // Writes happen only when the balance changed, so repeated identical responses
                // cause no extra saves.
                if (AuthUser.getInstance().getAccount() != account) {
                    AuthUser.getInstance().setAccount(account);
                    Map<String, Object> userData = Settings.getInstance().getUserData();
                    // When no user data has been saved yet, a fresh Gson LinkedTreeMap is used, so
                    // the balance is still persisted.
                    if (userData == null) {
                        userData = new LinkedTreeMap<>();
                    }
                    // for android 7.0
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        userData.put("account", account);
                    } else {
                        if (!userData.containsKey("account")) {
                            userData.remove("account");
                        }
                        userData.put("account", account);
                    }
                    // Both version branches finish by putting the new balance under "account"
                    // before this save.
                    Settings.getInstance().saveUserData(userData);
                }
            }
        }
    }

    /**
     * Returns the module list declared in the field above (the array itself, not a copy).
     */
    @Override
    public String[] getDependencies() {
        return this.dependencies;
    }

    /**
     * Runs API initialization with a success callback that does nothing; onCreate uses this form.
     */
    public void init() {
        init(new MobileResponseHandler() {
            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * Wraps the caller's handler. On success the background requests are registered and the
     * backend state set before the caller's onSuccess runs; failure codes and the finish call are
     * passed through unchanged.
     */
    @Override
    public void init(final MobileResponseHandler handler) {
        MobileApiClient mobileApiClient = new MobileApiClient();
        mobileApiClient.init(new MobileResponseHandler() {

            /**
             * Executed if request was successful
             * add requests for background tasks
             **/
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Indicator and account requests are added on every successful init. The IM
                // request is added only when the im module is active.
                BackendManager.addRequest(new IndicatorsRequest());
                BackendManager.addRequest(new AccountRequest());
                if (Arrays.asList(Base.getActiveModules()).contains("im")) {
                    BackendManager.addRequest(new ImBackendRequest());
                }
                // A logged-out user gets a stopped backend, a cleared AuthUser and cleared stored
                // user data, so no earlier session's balance or state survives. The caller's
                // onSuccess runs only after this.
                if (Settings.isUserLogin()) {
                    BackendManager.getInstance().start();
                } else {
                    BackendManager.getInstance().stop();
                    AuthUser.getInstance().clear();
                    Settings.getInstance().clearUserData();
                }
                handler.onSuccess();
            }

            /**
             * Failed request
             **/
            @Override
            public void onFailure(String[] codes) {
                handler.onFailure(codes);
            }

            /**
             * Finish request
             **/
            @Override
            public void onFinish() {
                handler.onFinish();
            }
        });
    }

    /**
     * Matches the selected id against each menu id, checking a module only when it is active; the
     * first match wins and unmatched ids are ignored. Some items open activities of another
     * module: uploads and tickets launch screens of the users module, and nearest users is gated
     * by nearest_users but opens a users screen.
     */
    @Override
    public void onNavigationItemSelected(MenuItem item, Activity current) {
        List moudulesList = Arrays.asList(Base.getActiveModules());

        int id = item.getItemId();
        if (id == R.id.nav_home) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else if ((moudulesList.contains("users")) && (getApplicationContext().getResources().getIdentifier("nav_search", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users", "SearchActivity");
        } else if ((moudulesList.contains("nearest_users")) && (getApplicationContext().getResources().getIdentifier("nav_nearest_users", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users", "NearestUsersActivity");
        } else if ((moudulesList.contains("like_me")) && (getApplicationContext().getResources().getIdentifier("nav_like_me", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
        } else if ((moudulesList.contains("kisses")) && (getApplicationContext().getResources().getIdentifier("nav_kisses", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("kisses", "KissesActivity");
        } else if ((moudulesList.contains("my_guests")) && (getApplicationContext().getResources().getIdentifier("nav_my_guests", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("my_guests", "MyGuestsActivity");
        } else if ((moudulesList.contains("file_uploads")) && (getApplicationContext().getResources().getIdentifier("nav_uploads", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users", "UploadsActivity");
        } else if ((moudulesList.contains("virtual_gifts")) && (getApplicationContext().getResources().getIdentifier("nav_virtual_gifts", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("virtual_gifts", "VirtualGiftsActivity");
        } else if ((moudulesList.contains("users")) && (getApplicationContext().getResources().getIdentifier("nav_profile", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
        } else if ((moudulesList.contains("im")) && (getApplicationContext().getResources().getIdentifier("nav_messages", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("im", "ImActivity");
        } else if ((moudulesList.contains("videochat")) && (getApplicationContext().getResources().getIdentifier("nav_videochats", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("videochat", "VideoChatsListActivity");
        } else if (moudulesList.contains("friendlist") && (getApplicationContext().getResources().getIdentifier("nav_friends", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("friendlist", "FriendsActivity");
        } else if ((moudulesList.contains("tickets")) && (getApplicationContext().getResources().getIdentifier("nav_tickets", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users", "TicketsActivity");
        } else if ((moudulesList.contains("users_payments")) && (getApplicationContext().getResources().getIdentifier("nav_account", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users_payments", "AccountActivity");
        } else if ((moudulesList.contains("users_payments")) && (getApplicationContext().getResources().getIdentifier("nav_services", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("users_payments", "ServicesActivity");
        } else if ((moudulesList.contains("blacklist")) && (getApplicationContext().getResources().getIdentifier("nav_blacklist", "id", getPackageName().toString()) == id)) {
            Base.getInstance().startModuleActivity("blacklist", "BlacklistActivity");
        } else if (id == R.id.nav_settings) {
            History.getInstance().clear();
            Base.getInstance().startApplicationActivity("SettingsActivity");
        }
    }

    /**
     * Rebuilds the drawer menu from scratch: home items first, then each active module adds its
     * own items through a static buildMenu(String, Menu, MenuInflater) found by reflection under
     * the runtime package name. Top-level module items come first, then an "Activities" submenu,
     * then an "Account" submenu that ends with the settings items. A reflection failure is
     * reported through reportCrash and that module is skipped, so the menu is still built.
     */
    @Override
    public void buildMainMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        List moudulesList = Arrays.asList(Base.getActiveModules());
        inflater.inflate(R.menu.main_menu_home, menu);
        if (moudulesList.contains("friendlist")) {
            try {
                // The class is located as getPackageName() + ".modules.friendlist.models.Module",
                // so module classes must sit under the runtime package name. invoke gets a null
                // receiver, so buildMenu has to be static; the first argument names which menu
                // resource the module should inflate.
                Method method = Class.forName(getPackageName() + ".modules.friendlist.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_friends", menu, inflater});
            } catch (ClassNotFoundException exc) {
                Base.reportCrash("No friendlist module", exc);
            } catch (NoSuchMethodException exc) {
                Base.reportCrash("No friendlist buildMenu", exc);
            } catch (IllegalAccessException exc) {
                Base.reportCrash("No friendlist module access", exc);
            } catch (InvocationTargetException exc) {
                Base.reportCrash("No friendlist module target", exc);
            }
        }
        if (moudulesList.contains("nearest_users")) {
            try {
                // Nearest users, uploads and tickets are all contributed by the users module
                // class; only the menu name passed in differs.
                Method method = Class.forName(getPackageName() + ".modules.users.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"nearest_users", menu, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No users module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No users buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No users module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No users module target", ec);
            }
        }

        if (moudulesList.contains("my_guests")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.my_guests.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_my_guests", menu, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No my_guests module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No my_guests buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No my_guests module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No my_guests module target", ec);
            }
        }

        if (moudulesList.contains("blacklist")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.blacklist.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_blacklist", menu, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No blacklist module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No blacklist buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No blacklist module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No blacklist module target", ec);
            }
        }

        // The submenu title is a literal; getMainMenuTitle replaces it only if its id is present
        // in mainMenuOptions.
        SubMenu activities = menu.addSubMenu("Activities");
        if (moudulesList.contains("like_me")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.like_me.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_like_me", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No like_me module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No like_me buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No like_me module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No like_me module target", ec);
            }
        }
        if (moudulesList.contains("kisses")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.kisses.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_kisses", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No kisses module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No kisses buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No kisses module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No kisses module target", ec);
            }
        }
        if (moudulesList.contains("virtual_gifts")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.virtual_gifts.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_virtual_gifts", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No virtual_gifts module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No virtual_gifts buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No virtual_gifts module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No virtual_gifts module target", ec);
            }
        }
        if (moudulesList.contains("im")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.im.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_messages", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No im module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No im buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No im module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No im module target", ec);
            }
        }
        if (moudulesList.contains("videochat")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.videochat.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_videochat", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No videochat module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No videochat buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No videochat module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No videochat module target", ec);
            }
        }
        if (moudulesList.contains("file_uploads")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.users.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_uploads", activities, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No users module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No users buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No users module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No users module target", ec);
            }
        }

        // Tickets, account and services items go into this submenu, followed by the settings items
        // inflated at the end.
        SubMenu account = menu.addSubMenu("Account");
        if (moudulesList.contains("tickets")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.users.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_tickets", account, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No users module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No users buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No users module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No users module target", ec);
            }
        }
        if (moudulesList.contains("users_payments")) {
            try {
                Method method = Class.forName(getPackageName() + ".modules.users_payments.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_account", account, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No users_payments module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No users_payments buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No users_payments module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No users_payments module target", ec);
            }
            // Separate try blocks make the services item independent of the account item, so a
            // failure inside one buildMenu call does not stop the other.
            try {
                Method method = Class.forName(getPackageName() + ".modules.users_payments.models.Module").getDeclaredMethod("buildMenu", new Class[]{String.class, Menu.class, MenuInflater.class});
                method.invoke(null, new Object[]{"main_menu_services", account, inflater});
            } catch (ClassNotFoundException ec) {
                Base.reportCrash("No users_payments module", ec);
            } catch (NoSuchMethodException ec) {
                Base.reportCrash("No users_payments buildMenu", ec);
            } catch (IllegalAccessException ec) {
                Base.reportCrash("No users_payments module access", ec);
            } catch (InvocationTargetException ec) {
                Base.reportCrash("No users_payments module target", ec);
            }
        }
        inflater.inflate(R.menu.main_menu_settings, account);

        Context appContext = Base.getInstance().getApplicationContext();
        // One LayoutParams instance is shared by every counter TextView built below, each centred
        // vertically in its RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        // Each top-level item is decorated, then buildMainSubmenu walks any submenu it has, so
        // nested items get counter views as well.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            this.buildMenuItems(item, appContext, params);
            this.buildMainSubmenu(item, appContext, params);
        }

        // Fills titles and indicators right away, so a freshly built menu already shows the
        // current counts.
        refreshMainMenu(menu);
    }

    /**
     * Depth-first walk that decorates every item of a submenu and recurses; it returns at once for
     * an item without a submenu.
     */
    public void buildMainSubmenu(MenuItem item, Context appContext, RelativeLayout.LayoutParams params) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu == null) return;
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem subItem = subMenu.getItem(i);
            this.buildMenuItems(subItem, appContext, params);
            this.buildMainSubmenu(subItem, appContext, params);
        }
    }

    /**
     * Sets the translated title, makes the item checkable, and attaches a RelativeLayout holding
     * one hidden TextView as the action view. refreshMainMenuItem relies on this exact layout: a
     * RelativeLayout whose child 0 is that TextView.
     */
    private void buildMenuItems(MenuItem item, Context appContext, RelativeLayout.LayoutParams params) {
        item.setTitle(this.getMainMenuTitle(item));
        item.setCheckable(true);

        RelativeLayout relativeLayout = new RelativeLayout(this);
        TextView tv = new TextView(appContext);
        tv.setLayoutParams(params);
        tv.setBackgroundColor(ContextCompat.getColor(appContext, R.color.background_main));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // View.setPadding takes pixels, so this is 8 px on every side whatever the screen density.
        tv.setPadding(8, 8, 8, 8);
        // Hidden until refreshMainMenuItem finds a non-empty indicator for the item.
        tv.setVisibility(View.INVISIBLE);
        relativeLayout.addView(tv);

        MenuItemCompat.setActionView(item, relativeLayout);
    }

    /**
     * Walks the same item tree as buildMainMenu and refreshes each item's title and counter. It
     * can be called again whenever MainMenu indicators change.
     */
    @Override
    public void refreshMainMenu(Menu menu) {
        MainMenu mainMenu = MainMenu.getInstance();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            this.refreshMainMenuItem(mainMenu, item);
            this.refreshMainSubmenu(item, mainMenu);
        }
    }

    /**
     * Recursive counterpart of buildMainSubmenu for refreshing; it returns at once for items
     * without a submenu.
     */
    public void refreshMainSubmenu(MenuItem item, MainMenu mainMenu) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu == null) return;
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem subItem = subMenu.getItem(i);
            this.refreshMainMenuItem(mainMenu, subItem);
            this.refreshMainSubmenu(subItem, mainMenu);
        }
    }

    /**
     * Precondition: the item was decorated by buildMenuItems, since the action view is cast to
     * RelativeLayout and its first child to TextView. Refreshing a menu that did not pass through
     * buildMainMenu therefore breaks here.
     */
    public void refreshMainMenuItem(MainMenu mainMenu, MenuItem item) {
        item.setTitle(this.getMainMenuTitle(item));

        Integer id = item.getItemId();
        RelativeLayout relativeLayout = (RelativeLayout) MenuItemCompat.getActionView(item);
        TextView tv = (TextView) relativeLayout.getChildAt(0);
        if (mainMenuOptions.containsKey(id)) {
            // isEmpty is called on the result directly, so getIndicator must return an empty
            // string rather than null when no count is set. Example: after handler stores "im" as
            // "3", the nav_messages item shows 3.
            String indicator = mainMenu.getIndicator(mainMenuOptions.get(id));
            tv.setText(indicator);
            if (!indicator.isEmpty()) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        } else {
            // Items with no mainMenuOptions entry, such as the literal submenu headers, never show
            // a counter.
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only updates titles of the top-level settings items; it does not descend into submenus and
     * sets no indicators.
     */
    @Override
    public void refreshSettingsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setTitle(this.getSettingsMenuTitle(item));
        }
    }

    /**
     * Returns true when the id started an activity and false otherwise, so callers can fall back
     * to their own handling. Ids are matched directly against R.id constants.
     */
    @Override
    public boolean onOptionsItemSelected(int id) {
        if (id == R.id.home) {
            Base.getInstance().startApplicationActivity("MainActivity");
            return true;
        } else if (id == R.id.action_change_email) {
            Base.getInstance().startModuleActivity("users", "ChangeEmailActivity");
            return true;
        } else if (id == R.id.action_change_password) {
            Base.getInstance().startModuleActivity("users", "ChangePasswordActivity");
            return true;
        } else if (id == R.id.action_select_language) {
            Base.getInstance().startApplicationActivity("LanguageActivity");
            return true;
        } else if (id == R.id.action_logout) {
            Base.getInstance().startModuleActivity("users", "LogoutActivity");
            return true;
        }
        return false;
    }

    /**
     * Passes the item's current title as LanguagePages' fallback argument. Example: nav_messages
     * titled "Messages" in XML is looked up under "im"; the same id map also drives its indicator.
     */
    private String getMainMenuTitle(MenuItem item) {
        Integer id = item.getItemId();
        if (mainMenuOptions.containsKey(id)) {
            return LanguagePages.getInstance().get(mainMenuOptions.get(id), item.getTitle().toString());
        }
        return item.getTitle().toString();
    }

    /**
     * Same lookup as getMainMenuTitle, but through the settings map.
     */
    private String getSettingsMenuTitle(MenuItem item) {
        Integer id = item.getItemId();
        if (settingsMenuOptions.containsKey(id)) {
            return LanguagePages.getInstance().get(settingsMenuOptions.get(id), item.getTitle().toString());
        }
        return item.getTitle().toString();
    }

    /**
     * Sets the slider layout on the stub and inflates it, handing the inflated view to
     * MediaSlider. A ViewStub can be inflated only once, so each stub yields one slider.
     */
    @Override
    public Slider getMediaSlider(int position, String target, ViewStub stub) {
        stub.setLayoutResource(R.layout.content_slider);
        return new MediaSlider(position, target, stub.inflate());
    }

    /**
     * Returns the AnalyticsTrackers tracker for the target, relying on initialize having run in
     * onCreate.
     */
    public Tracker get(AnalyticsTrackers.Target target) {
        return AnalyticsTrackers.getInstance().get(target);
    }

    /**
     * Same runtime package name that onCreate, onNavigationItemSelected and buildMainMenu use for
     * getIdentifier and reflection lookups.
     */
    @Override
    public String getApplicationPackageName() {
        return getPackageName();
    }

    /**
     * Loads the logged-in user's "big" icon into the view, resized to 200x200 with a dummy logo as
     * placeholder and error image. NetworkPolicy.NO_CACHE makes Picasso skip its disk cache on
     * reads, so a changed logo shows up.
     */
    @Override
    public void setUserLogo(ImageView imageView) {
        // Picasso - loader for logo
        Picasso.with(imageView.getContext())
                .load(AuthUser.getInstance().getIcon().getImagePath("big"))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(200, 200)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        // Only a failure while offline leads anywhere: the connection screen is
                        // opened. With a connection the error drawable simply stays.
                        if (!Utils.isConnectedToInternet()) {
                            Base.getInstance().startBaseActivity("ConnectActivity");
                            return;
                        }
                    }
                });
    }

}
