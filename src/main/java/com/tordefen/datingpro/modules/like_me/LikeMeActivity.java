/*
 * Runs a card-swiping screen where the logged-in user likes or skips other users one at a time.
 * onCreate requires a login and an activated account, wires the buttons and a swipe detector, then
 * populateData loads users from LikeMeApiClient and wraps each in a LikeMeUser tied to the
 * ViewFlipper. The users list and the flipper's children are consumed from index 0 together, with
 * count tracking how many cards remain. Like, skip and swipe actions act only while count is above
 * zero, and at zero the card layout gives way to the empty layout with its search and reload
 * buttons. A like that the server reports as a match opens MatchActivity.
 */
package com.tordefen.datingpro.modules.like_me;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.like_me.api.LikeMeApiClient;
import com.tordefen.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import com.tordefen.datingpro.modules.like_me.models.LikeMeUser;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;

public class LikeMeActivity extends BaseActivity {
    private ViewFlipper mCardView;
    private Button mLikeView;
    private Button mSkipView;
    /**
     * Cards still to act on; set from the loaded batch and decremented by removeUser, it gates
     * every like and skip.
     */
    private int count = 0;
    /**
     * Loaded cards in display order; index 0 is the card on top.
     */
    private ArrayList<LikeMeUser> users = new ArrayList<LikeMeUser>();
    private int position = 0;
    private LinearLayout mLikeMeLayout;
    private LinearLayout mNoUsersLayout;
    private TextView mNoUsers;
    private Button mSearch;
    private Button mBtnInfo;
    private Button mReloadBtn;
    /**
     * Turns touch events on the card into flings, handled by SwipeGestureDetector.
     */
    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false, onCreate stops before binding any view.
        if (!checkUserLogin(true))
            return;
        // Activation link
        if (!AuthUser.getInstance().getActivity()) {
            // An unactivated account gets a queued activation notice and is sent to its own
            // profile instead of this screen.
            Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));
            Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            return;
        }

        detector = new GestureDetector(this, new SwipeGestureDetector());

        mLikeMeLayout = (LinearLayout) findViewById(R.id.like_me_layout);
        // Both layouts start hidden; populateData reveals one of them once the load finishes.
        mLikeMeLayout.setVisibility(View.GONE);

        mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
        mNoUsersLayout.setVisibility(View.GONE);

        mCardView = (ViewFlipper) findViewById(R.id.card);
        mCardView.setInAnimation(this, android.R.anim.fade_in);
        mCardView.setOutAnimation(this, android.R.anim.fade_out);
        // Swiping a card left likes it, swiping right skips it
        mCardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so the flipper keeps getting the rest of a
                // gesture once onDown has returned true.
                return detector.onTouchEvent(event);
            }
        });
        mCardView.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation anim) {
            }

            public void onAnimationRepeat(Animation anim) {
            }

            public void onAnimationEnd(Animation anim) {
            }
        });


        mReloadBtn = (Button) findViewById(R.id.reloadBtn);
        mReloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reload discards the current batch, resets the counter and asks for a refreshed
                // list by passing true to getUsers.
                mNoUsersLayout.setVisibility(View.GONE);
                users.clear();
                count = 0;
                LikeMeActivity.this.showProgress(true);
                populateData(true);

            }
        });


        mNoUsers = (TextView) findViewById(R.id.no_users);

        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mLikeView = (Button) findViewById(R.id.like);
        mLikeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Like and skip buttons are ignored while no card remains.
                if (count > 0) {
                    actionLike();
                }
            }
        });
        mSkipView = (Button) findViewById(R.id.skip);
        mSkipView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (count > 0) {
                    removeUser();
                }
            }
        });

        mBtnInfo = (Button) findViewById(R.id.btnInfo);
        mBtnInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the profile of the card on top, passing its user id under "id".
                Bundle bundle = new Bundle();
                bundle.putInt("id", users.get(0).getUser().getId());
                Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
            }
        });
        showProgress(true);
        populateData(false);
    }

    /**
     * Like action on user
     */
    private void actionLike() {
        // The head card is captured before the request so the reply can tell whether it is still
        // on top.
        User user = users.get(0).getUser();
        final LikeMeUser likeMeUser = users.get(0);
        LikeMeApiClient.getInstance().likeUser(user, new LikeMeResponseHandler() {

            @Override
            public void onSuccess(boolean match) {
                // The card may be gone already, skipped or liked again before this reply.
                if (!users.isEmpty() && users.get(0) == likeMeUser) {
                    removeUser();
                }

                // A match opens MatchActivity with the liked user's big icon path, name and id,
                // whichever card is now on top.
                if (match) {
                    Bundle bundle = new Bundle();
                    bundle.putString("user_icon", likeMeUser.getUser().getIcon().getImagePath("big"));
                    bundle.putString("name", likeMeUser.getUser().getName());
                    bundle.putInt("user_id", likeMeUser.getUser().getId());
                    Base.getInstance().startModuleActivity("like_me", "MatchActivity", bundle);
                }
            }

            @Override
            public void onFailure(String[] errorMessages) {
                LikeMeActivity.this.showMessages(errorMessages);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_like_me;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        // Localized title, empty-state text and button labels, with bundled strings passed as
        // fallbacks.
        getSupportActionBar().setTitle(langs.get("page_like_me", getTitle().toString()));
        mNoUsers.setText(langs.get("no_like_me_users", getString(R.string.no_like_me_users)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        mReloadBtn.setText(langs.get("action_reload", getString(R.string.action_reload)));

        return langs;
    }


    private void populateData(Boolean refresh) {
        LikeMeApiClient.getInstance().getUsers(refresh, new LikeMeResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(User[] arrUser) {
                // count is set from the batch size before any card is built; a batch of 0 shows
                // the empty layout and stops.
                count = arrUser.length;

                if (count == 0) {
                    Log.d("LikeMe", "LikeMeCount 0");
                    showProgress(false);
                    mLikeMeLayout.setVisibility(View.GONE);
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    return;
                }

                mNoUsersLayout.setVisibility(View.GONE);
                mLikeMeLayout.setVisibility(View.VISIBLE);

                mCardView.invalidate();

                WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                d.getMetrics(metrics);

                for (User user : arrUser) {
                    // Each user becomes a LikeMeUser bound to the flipper, with 200 passed as its
                    // duration.
                    addUser(user, 200);
                }
                showProgress(false);
                // Shows the first card, then marks the first name view found in the flipper as
                // selected.
                mCardView.setDisplayedChild(0);

                mCardView.findViewById(R.id.name).setSelected(true);
            }

            @Override
            public void onFailure(String[] errorMessages) {
                showProgress(false);
                LikeMeActivity.this.showMessages(errorMessages);
                // On failure the empty layout is shown, so the reload button can be reached.
                mNoUsersLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_like_me;
    }

    private void addUser(User user, int duration) {
        users.add(new LikeMeUser(mCardView, user, duration));
    }

    /**
     * Drops the top card from users and from the flipper at index 0 together, keeping the two
     * aligned, after hiding the card's view. Callers must make sure a card remains, which they do
     * by checking count > 0. At zero the empty layout replaces the cards; otherwise the new top
     * card's name view is marked selected.
     */
    private void removeUser() {
        LikeMeUser user = users.get(0);
        user.getView().setVisibility(View.GONE);
        users.remove(0);
        mCardView.removeViewAt(0);

        --count;

        if (count == 0) {
            mLikeMeLayout.setVisibility(View.GONE);
            mNoUsersLayout.setVisibility(View.VISIBLE);
        } else {
            mCardView.findViewById(R.id.name).setSelected(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.like_me_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide all menu items
        MenuItem menuItem;
        // Every item is hidden first so only the matches entry, titled from the language pages,
        // stays visible.
        for (int i = 0; i < menu.size(); i++) {
            menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }

        LanguagePages langs = LanguagePages.getInstance();

        menuItem = menu.findItem(R.id.action_like_me_my_matches);
        menuItem.setVisible(true).setTitle(langs.get("page_matches", getString(R.string.title_activity_matches)));


        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_like_me_my_matches) {
            Base.getInstance().startModuleActivity("like_me", "MatchesActivity");
            // The menu is rebuilt after the matches screen is started.
            invalidateOptionsMenu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onDestroy() {
        // The card list is emptied before the base teardown runs.
        users.clear();
        super.onDestroy();
        getDelegate().onDestroy();
    }


    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Thresholds are in pixels per second for velocity and pixels of horizontal travel for
         * distance.
         */
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Get distance between the two touch events
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            Log.d("Distance", "DistanceX = " + distanceX);

            Boolean goToLeft = false;

            if (distanceX < 0) {
                goToLeft = true;
            } else {
                goToLeft = false;
            }

            // A fling counts only when it is mostly horizontal and beats both thresholds: a 150 px
            // move left with 40 px vertical at 800 px/s likes, while 150 px left with 200 px
            // vertical does nothing. A qualifying rightward fling skips through removeUser.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (Math.abs(distanceX) > 0) {
                    if (count > 0) {
                        if (goToLeft) {
                            actionLike();
                        } else {
                            removeUser();
                        }
                    }
                }
            }
            // Returning false leaves the fling unconsumed.
            return false;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event is what lets the detector see the later fling.
            return true;
        }
    }
}
