/*
 * Abstract base activity that builds a shared screen shell (toolbar, navigation drawer, ad banner,
 * progress overlay) and inflates each subclass's own layout into a stub inside it. onCreate sets
 * the outer layout first. It then wires ads, the toolbar, the drawer (for logged-in users only),
 * history, the subclass layout, and observers on the LanguagePages, MainMenu and Settings
 * singletons, and onDestroy removes those observers again. The instance registers itself with the
 * Base singleton in onCreate and onResume. Building the drawer menu, handling drawer clicks and
 * handling options-menu clicks are all delegated to Base. It also offers runtime permission
 * requests with a one-shot callback, snackbar messages and static date formatting.
 */
package com.tordefen.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.MainMenu;
import com.tordefen.application.models.Messages;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Always true here. A subclass hides the toolbar by overriding isActionBar, because a field of
     * the same name in a subclass does not replace this private one.
     */
    private static final boolean actionBarEnabled = true;
    /**
     * Static, so a value set anywhere applies to every activity. When true, back finishes this
     * activity after dropping its history entry instead of going through History.back.
     */
    public static Boolean needFinishOnBackPressed = false;
    public Toolbar toolbar;
    public ImageView userLogo;
    public TextView tvUserName;

    private NavigationView navigationView;
    private NavigationUserLogo navigationUserLogo;
    private ActivityLanguages activityLanguages;
    private ActivityMainMenu activityMainMenu;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private View headerLayout;
    /**
     * Filled from isBackNavigation in onCreate. Since the base isBackNavigation returns this same
     * field, it stays false unless a subclass overrides that method.
     */
    private boolean backNavigationEnabled = false;
    /**
     * Set by checkUserLogin(true) when it starts the login screen. onResume then returns early
     * without refreshing texts, the indicator or messages.
     */
    private boolean needRedirect = false;
    /**
     * Becomes true on the first onResume and is never reset here, so language changes arriving
     * during onCreate do not trigger setLangs.
     */
    private boolean viewsAvailable = false;
    /**
     * Read by the repeating pulse in animateProgress to decide whether to schedule another cycle.
     */
    private boolean showProgress = false;
    /**
     * Must already be true when onCreate reaches the history step (for example via a subclass
     * field initializer) to keep this screen out of History.
     */
    public boolean noHistory = false;
    private com.google.android.gms.ads.AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Layout resource that onCreate inflates into the stub of the base layout, once per creation.
     */
    public abstract int getActivityLayout();

    public GoogleApiClient client;
    /**
     * Ties the requestPermissions call to the matching onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST_CODE = 10;
    /**
     * Stored by getPermissions while a request is pending. It is run only when every permission is
     * granted and is cleared after any result for this request code.
     */
    private Runnable grantCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both layout variants must contain every id looked up below, such as adView, toolbar,
        // drawer_layout, nav_view, stub and main_menu_indicator.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setContentView(R.layout.activity_base);
        else
            setContentView(R.layout.activity_base_kitkat);

        Base.getInstance().setActivity(this);

        // Constructing this observer registers it with Settings; onDestroy unregisters it.
        navigationUserLogo = new NavigationUserLogo(this);

        // Even with ads hidden the banner view is looked up and set gone, so mAdView is not null
        // after this block.
        if(Settings.getInstance().isHideAds())
        {
            mAdView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }
        else
        {
            MobileAds.initialize(this, this.getString(R.string.admobId));
            mAdView = (com.google.android.gms.ads.AdView)findViewById(R.id.adView);
            mAdView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // Counts creations of any base-derived screen in the private "admob" preferences;
            // apply writes in the background. Example: a stored 14 becomes 15, and 15 % 15 == 0
            // loads an interstitial; the next ones come at 30 and 45.
            SharedPreferences prefs = getSharedPreferences("admob",MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            int view_count = prefs.getInt("views", 0);
            view_count++;
            editor.putInt("views", view_count);
            editor.apply();
            // Show an interstitial ad on every 15th view
            if(view_count % 15 == 0)
            {
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId(getString(R.string.interstitialAdId));
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // The ad is shown from onAdLoaded as soon as loading finishes, not at a chosen
                // moment; the other callbacks do nothing.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
            }
        }

        // Set the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_contrast));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.text_contrast));

        //set layout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        backNavigationEnabled = isBackNavigation();

        // Subclasses whose isActionBar returns false get no toolbar at all.
        if(!isActionBar())
            toolbar.setVisibility(View.GONE);

        // Only logged-in users get a working drawer. For guests the drawer is locked closed and
        // navigationView, userLogo and tvUserName stay null.
        if(checkUserLogin(false))
        {
            //nav drawer
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, backNavigationEnabled ? null : toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
            {
                @Override
                public void onDrawerClosed(View view)
                {
                    // Rebuilding the options menu makes onPrepareOptionsMenu refresh the drawer
                    // menu, the indicator and the checked item.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();
                }
            };
            drawerLayout.setDrawerListener(drawerToggle);
            drawerToggle.syncState();

            navigationView = (NavigationView) findViewById(R.id.nav_view);
            headerLayout = navigationView.inflateHeaderView(R.layout.left_nav_header);

            userLogo = (ImageView)headerLayout.findViewById(R.id.imageUserLogo);
            Base.getInstance().setUserLogo(userLogo);

            userLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    Base.getInstance().startModuleActivity("users", "MyProfileActivity", bundle);
                }
            });

            tvUserName = (TextView)headerLayout.findViewById(R.id.tvUserName);
            tvUserName.setText(Settings.getInstance().userName);

            // ColorStateList uses the first row whose states match, so order matters. A disabled
            // item gets text_main; an enabled checked item matches the checked row (text_contrast)
            // before the plain enabled row; an enabled, selected, unchecked item gets
            // text_selected.
            int[][] states = new int[][]
            {
                    new int[]{-android.R.attr.state_enabled}, //disabled
                    new int[]{android.R.attr.state_checked}, //checked
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_enabled} //enabled
            };

            int[] colors = new int[]
            {
                    ContextCompat.getColor(this, R.color.text_main),
                    ContextCompat.getColor(this, R.color.text_contrast),
                    ContextCompat.getColor(this, R.color.text_selected),
                    ContextCompat.getColor(this, R.color.text_contrast)
            };
            ColorStateList navList = new ColorStateList(states, colors);

            navigationView.setItemTextColor(navList);
            navigationView.setItemIconTintList(navList);

            // Checked items are drawn on background_main; the state_empty entry supplies a
            // transparent background.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(ContextCompat.getColor(this, R.color.background_main)));
            drawable.addState(new int[]{android.R.attr.state_empty}, new ColorDrawable(Color.TRANSPARENT));
            navigationView.setItemBackground(drawable);

            getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
            navigationView.setNavigationItemSelectedListener(this);

            // Base fills the drawer menu from the main menu model using this activity's inflater.
            Base.getInstance().buildMainMenu(navigationView.getMenu(), getMenuInflater());
        }
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The back arrow replaces the drawer icon and routes through onBackPressed, so it follows
        // the same history rules as the system back key.
        if(backNavigationEnabled)
        {
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }

        if(!noHistory)
            setHistory();

        // Hidden at first; onResume and onPrepareOptionsMenu show it when there is a count.
        TextView tvMainMenuIndicator = (TextView)findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);

        // The subclass content is inflated only after the shell is ready, so subclass code after
        // super.onCreate can find its own views.
        ViewStub stub = (ViewStub)findViewById(R.id.stub);
        stub.setLayoutResource(getActivityLayout());
        stub.inflate();

        // Looked up after inflation, so these ids may live in either layout. showProgress(false)
        // starts with the content visible and runs a single pulse cycle.
        mContainerView = findViewById(R.id.container);
        mProgressView = findViewById(R.id.progress);
        showProgress(false);

        // Language changes reapply texts only once the activity has resumed at least once.
        activityLanguages = new ActivityLanguages(new OnLanguageChangeListener()
        {
            @Override
            public void OnChange()
            {
                if(viewsAvailable)
                    setLangs();
            }
        });

        activityMainMenu = new ActivityMainMenu();

        // Built here, connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this)
                .addApi(AppIndex.API)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
    }

    public boolean getPermissions(ArrayList<String> permissions)
    {
        return getPermissions(permissions, null);
    }

    /**
     * Returns true when every permission is already granted, and an empty list also gives true.
     * Otherwise it requests only the missing ones and returns false, and the caller must wait for
     * the result. Example: with CAMERA granted and LOCATION missing, only LOCATION is requested. A
     * second call before the result replaces the stored callback.
     */
    public boolean getPermissions(ArrayList<String> permissions, Runnable onGrant)
    {
        List<String> permList = new ArrayList<String>();
        for( String permission: permissions )
        {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            if( permissionCheck != PackageManager.PERMISSION_GRANTED)
                permList.add(permission);
        }

        if(permList.size() > 0 )
        {
            grantCallback = onGrant;
            ActivityCompat.requestPermissions(this,  permList.toArray(new String[permList.size()]), PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial fails the whole request. An empty results array leaves the flag false
        // and takes the granted branch.
        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            Boolean checkCallback = false;
            for(int grantResult : grantResults)
                if( grantResult != PackageManager.PERMISSION_GRANTED)
                    checkCallback = true;
            if(checkCallback)
            {
                // Queued in Messages rather than shown here, so the next screen to resume displays
                // it after onBackPressed leaves this one.
                Messages.getInstance().add("Can't get access to this function! No permissions granted");
                onBackPressed();
            } else
            {
                showMessage("Permissions granted! Please try again.");
                if (grantCallback != null)
                    grantCallback.run();
            }
            grantCallback = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Registered again because another activity may have replaced this one in Base while it
        // was in the background.
        Base.getInstance().setActivity(this);
        Base.getInstance().trackActivity("Activity~" + getClass().getCanonicalName());

        viewsAvailable = true;
        // After a login redirect this screen is being left, so nothing else is refreshed.
        if(needRedirect)
        {
            return;
        }
        else
            setLangs();

        TextView tvMainMenuIndicator = (TextView)findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);
        // The count appears only for logged-in screens without back navigation. A count of 3 shows
        // "3", while 0 leaves the indicator hidden.
        if (!backNavigationEnabled && checkUserLogin(false))
        {
            int count = MainMenu.getInstance().getCount();
            if(count > 0)
            {
                tvMainMenuIndicator.setText(Utils.toString(count));
                tvMainMenuIndicator.setVisibility(View.VISIBLE);
            }
        }

        //messages
        String[] messages = Messages.getInstance().get();
        if(messages.length > 0)
            showMessages(messages);
    }

    public boolean isActionBar()
    {
        return actionBarEnabled;
    }

    /**
     * Returns the field that onCreate fills from this very method, so it is false unless
     * overridden; overriding it to true gives the screen a back arrow.
     */
    public boolean isBackNavigation() { return backNavigationEnabled; }

    /**
     * Records the class name and intent extras so History can reopen this screen later.
     */
    public void setHistory() { History.getInstance().add(this.getClass().getCanonicalName(), this.getIntent().getExtras()); }

    protected LanguagePages setLangs()
    {
        return setLangs(true);
    }

    /**
     * The base version only rebuilds the options menu and returns the shared LanguagePages
     * instance; subclasses override it to apply their texts.
     */
    protected LanguagePages setLangs(boolean renewMenu)
    {
        invalidateOptionsMenu();
        return LanguagePages.getInstance();
    }

    /**
     * A class rather than an interface; callers pass an anonymous subclass that overrides
     * OnChange.
     */
    public class OnLanguageChangeListener
    {
        public void OnChange()
        {
            // Override this
        }
    }

    /**
     * Registers with LanguagePages when constructed and forwards every notification to the
     * handler; onDestroy unregisters it.
     */
    public class ActivityLanguages implements Observer
    {
        private OnLanguageChangeListener handler;

        public ActivityLanguages(OnLanguageChangeListener changeHandler)
        {
            handler = changeHandler;
            LanguagePages.getInstance().addObserver(this);
        }

        public void update(Observable o, Object arg)
        {
            handler.OnChange();
        }
    }

    /**
     * Any MainMenu change invalidates the options menu, which leads onPrepareOptionsMenu to
     * refresh the drawer menu and indicator count.
     */
    public class ActivityMainMenu implements Observer
    {
        public ActivityMainMenu()
        {
            MainMenu.getInstance().addObserver(this);
        }

        public void update(Observable o, Object arg) { invalidateOptionsMenu(); }
    }

    /**
     * 0 means no drawer item is marked. Subclasses return a drawer item id greater than 0 to have
     * it checked.
     */
    protected int getActiveMenuItemId()
    {
        return 0;
    }

    /**
     * An open drawer takes the back press first. Otherwise the screen either finishes after
     * removing its history entry or asks History to go back.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            if(needFinishOnBackPressed)
            {
                History.getInstance().removeLastActivityFromHistory();
                this.finish();
            }
            else
                History.getInstance().back(this);
        }
    }

    /**
     * Base handles the item; the drawer is always closed and the click always reported as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        Base.getInstance().onNavigationItemSelected(item, this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Create Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Hide main menu indicator
        TextView tvMainMenuIndicator = (TextView)findViewById(R.id.main_menu_indicator);
        tvMainMenuIndicator.setVisibility(View.GONE);

        int menuSettings;
        if(checkUserLogin(false))
            menuSettings = R.menu.settings_menu_user;
        else
            menuSettings = R.menu.settings_menu_guest;

        getMenuInflater().inflate(menuSettings, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // nav_view is looked up again because the field is set only for logged-in users and this
        // runs for guests too.
        if(checkUserLogin(false))
        {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            Base.getInstance().refreshMainMenu(navigationView.getMenu());

            // Same hide-then-show indicator logic as onResume, so a count that drops to 0 hides it
            // again.
            TextView tvMainMenuIndicator = (TextView)findViewById(R.id.main_menu_indicator);
            tvMainMenuIndicator.setVisibility(View.GONE);
            if(!backNavigationEnabled)
            {
                int count = MainMenu.getInstance().getCount();
                if(count > 0)
                {
                    tvMainMenuIndicator.setText(Utils.toString(count));
                    tvMainMenuIndicator.setVisibility(View.VISIBLE);
                }
            }
            // Set active
            int activeMenuItemId = getActiveMenuItemId();
            if (activeMenuItemId > 0)
                navigationView.setCheckedItem(activeMenuItemId);
        }

        // Runs for guests and users alike, after the drawer refresh.
        Base.getInstance().refreshSettingsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }

    // Menu Clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Base gets the click first; the framework's handling runs only when Base returns false.
        return Base.getInstance().onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when logged in. Otherwise it returns false, and with redirectToLogin also marks
     * needRedirect and starts StartActivity. Most calls here pass false just to read the state.
     */
    public boolean checkUserLogin(boolean redirectToLogin)
    {
        if(Settings.isUserLogin())
            return true;
        else
        {
            if(redirectToLogin)
            {
                needRedirect = true;
                Base.getInstance().startApplicationActivity("StartActivity");
            }
            return false;
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when the resource
     * is not found.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Empty text is ignored, and null would throw at isEmpty. The whole text is spanned white and
     * shown in a long snackbar on the content view.
     */
    public void showMessage(String message)
    {
        if (!message.isEmpty())
        {
            SpannableStringBuilder spannableMessage = new SpannableStringBuilder().append(message);
            spannableMessage.setSpan(new ForegroundColorSpan(Color.WHITE), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Snackbar.make(findViewById(R.id.content), spannableMessage, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Joined with ", ", so {"Saved", "Synced"} shows "Saved, Synced"; an empty array yields "" and
     * shows nothing.
     */
    public void showMessages(String messages[])
    {
        String message = TextUtils.join(", ", messages);
        showMessage(message);
    }

    protected View mContainerView;
    private View mProgressView;

    /**
     * Shows the progress UI and hides the content.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show)
    {
        showProgress = show;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
            mContainerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            animateProgress();


        } else
        {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * One pulse scales the progress view from 0.4 to 0.3 over 500 ms. After 1000 ms it is
     * cancelled, and a new pulse starts only while showProgress is still true, so hiding the
     * progress stops the loop within one second.
     */
    private void animateProgress()
    {
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(mProgressView, "scaleX", 0.4f, 0.3f);
        scaleDownX.setDuration(500);

        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(mProgressView, "scaleY", 0.4f, 0.3f);
        scaleDownY.setDuration(500);

        AnimatorSet scaleDown = new AnimatorSet();
        final AnimatorSet finalScaleDown = scaleDown;
        scaleDown.play(scaleDownX).with(scaleDownY);
        scaleDown.start();

        // Repeat the pulse while the progress is shown
        final Handler handler = new Handler();
        final Runnable r = new Runnable()
        {
            public void run() {
                finalScaleDown.cancel();
                if ( showProgress )
                    animateProgress();
            }
        };
        handler.postDelayed(r, 1000);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Base Page",
                Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName() + "/http/"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * The view action is ended before disconnecting, since ending it needs the client.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Base Page",
                Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName() + "/http/"));
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Observers are removed before super.onDestroy so the singletons stop calling into this
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        Settings.getInstance().deleteObserver(navigationUserLogo);
        LanguagePages.getInstance().deleteObserver(activityLanguages);
        MainMenu.getInstance().deleteObserver(activityMainMenu);

        super.onDestroy();
    }

    /**
     * When no view has focus, getCurrentFocus returns null and the call throws; the exception is
     * reported through Base.reportCrash instead of propagating.
     */
    public void hideInput()
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try
        {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception ex)
        {
            Base.reportCrash(ex);
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", then picks a format by distance from now: today at 09:05 gives
     * "9:05", the same year gives "d MMM", and older years give "d MMM, yy". If parsing fails the
     * date stays null, formatting throws and is caught, and "" is returned.
     */
    public static String formatDateAndTime(String date)
    {
        String sFormatDate = "";
        Date destDate = null;
        SimpleDateFormat srcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            destDate = srcFormat.parse(date);
        }
        catch (ParseException ex)
        {
            Base.reportCrash(ex);
        }

        Date today = new Date();

        try
        {
            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd");

            if(todayFormat.format(destDate).equals(todayFormat.format(today)))
                todayFormat = new SimpleDateFormat("H:mm");
            else // diff day
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                Calendar calendarDestDate = Calendar.getInstance();
                calendarDestDate.setTime(destDate);
                if (calendar.get(Calendar.YEAR) == calendarDestDate.get(Calendar.YEAR))
                    todayFormat = new SimpleDateFormat("d MMM");
                else
                    todayFormat = new SimpleDateFormat("d MMM, yy");
            }

            sFormatDate = todayFormat.format(destDate);
        }
        catch (Exception ex)
        {
            Base.reportCrash(ex);
        }


        return sFormatDate;
    }

    /**
     * Same rules as the String overload. A null date makes formatting throw, which is caught and
     * reported, and "" is returned.
     */
    public static String formatDateAndTime(Date date)
    {
        String sFormatDate = "";
        Date today = new Date();

        try
        {
            SimpleDateFormat todayFormat = new SimpleDateFormat("yyyyMMdd");

            if(todayFormat.format(date).equals(todayFormat.format(today)))
                todayFormat = new SimpleDateFormat("H:mm");
            else // diff day
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(today);
                Calendar calendarDestDate = Calendar.getInstance();
                calendarDestDate.setTime(date);
                if (calendar.get(Calendar.YEAR) == calendarDestDate.get(Calendar.YEAR))
                    todayFormat = new SimpleDateFormat("d MMM");
                else
                    todayFormat = new SimpleDateFormat("d MMM, yy");
            }

            sFormatDate = todayFormat.format(date);
        }
        catch (Exception ex)
        {
            Base.reportCrash(ex);
        }


        return sFormatDate;
    }

    /**
     * Registered with Settings at construction. On each change it refreshes the drawer logo
     * through Base and the user name, skipping views that are null on guest screens.
     */
    private class NavigationUserLogo implements Observer
    {
        BaseActivity activity;

        public NavigationUserLogo(BaseActivity new_activity)
        {
            activity = new_activity;
            Settings.getInstance().addObserver(this);
        }

        public void update(Observable o, Object arg)
        {
            if(userLogo != null)
                Base.getInstance().setUserLogo(userLogo);

            if(activity.tvUserName != null)
                activity.tvUserName.setText(Settings.getInstance().userName);
        }
    }
}
