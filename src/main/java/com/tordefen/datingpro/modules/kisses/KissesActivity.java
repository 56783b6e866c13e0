/*
 * Kisses screen with two swipeable tabs, received kisses first and sent kisses second, each backed
 * by a KissesFragment of type "inbox" or "outbox". onCreate checks the login first and only then
 * wires the pager to its adapter and the tab strip. Tab titles and the action bar title come from
 * LanguagePages, with string resources as fallbacks.
 */
package com.tordefen.datingpro.modules.kisses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;

/**
 * Activity class for the kisses module
 * 
 */

public class KissesActivity extends BaseActivity {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // When the login check fails, the method returns before the pager and tabs are set up.
        if (!checkUserLogin(true)) {
            return;
        }

        pager   = (ViewPager)        findViewById(R.id.pager);
        pagerAdapter = new KissesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Give the PagerSlidingTabStrip the ViewPager
        PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // Attach the view pager to the tab strip
        tabsStrip.setViewPager(pager);
    }
    
    /**
     * Returns layout id
     */
    public int getActivityLayout()
    {
        // The pager and tab strip looked up in onCreate are expected inside this layout.
        return R.layout.content_kisses;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_kisses;
    }

    /**
     * Prepares current language pages 
     */
    @Override
    protected LanguagePages setLangs()
    {
        LanguagePages lang = super.setLangs();
        
        // Uses the "kisses" language string, falling back to the menu_kisses resource when none is
        // found.
        getSupportActionBar().setTitle(lang.get("kisses", getString(R.string.menu_kisses)));
        
        return lang;
    }
    
    /**
     * No options menu is shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown on this screen.
        return false;
    }

    /**
     * Maps tab positions to fragments and titles for exactly two pages.
     */
    private class KissesFragmentPagerAdapter extends FragmentPagerAdapter {

        public KissesFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            LanguagePages langs = LanguagePages.getInstance();

            String tabTitle;

            // Position 0 is "kisses for me" and 1 is "kisses from me"; any other position falls
            // back to the first title.
            switch (position) {
                case 0:
                    tabTitle = langs.get("title_kisses_for_me", getString(R.string.kisses_activity));
                    break;
                case 1:
                    tabTitle = langs.get("title_kisses_from_me", getString(R.string.kisses_activity_from_me));
                    break;
                default:
                    tabTitle = langs.get("title_kisses_for_me", getString(R.string.kisses_activity));
                    break;
            }

            return tabTitle;
        }

        @Override
        public Fragment getItem(int position) {
            String type;
            // Position 0 gives the inbox list and 1 the outbox; any other value also gives the
            // inbox.
            switch (position) {
                case 0:
                    type = "inbox";
                    break;
                case 1:
                    type = "outbox";
                    break;
                default:
                    type = "inbox";
            }

            return KissesFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getItem and getPageTitle.
            return 2;
        }
    }
}
