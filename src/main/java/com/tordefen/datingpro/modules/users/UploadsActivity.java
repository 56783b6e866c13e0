/*
 * Hosts a ViewPager of two UploadsFragment pages, received files and sent files, with a
 * PagerSlidingTabStrip showing their titles. After the login check, onCreate gives the pager its
 * adapter and only then hands the pager to the tab strip, which reads the page count and titles
 * from that adapter. The title and the tab names come from LanguagePages with string resources as
 * defaults, and the options menu is suppressed.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;

/**
 * The files users sent me and those I sent, in two tabs of UploadsFragments.
 */
public class UploadsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) {
            return;
        }

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter must be set before setViewPager below, because the tab strip reads the
        // pager's adapter when it is attached.
        pager.setAdapter(new UploadsPagerAdapter(getSupportFragmentManager()));
        ((PagerSlidingTabStrip) findViewById(R.id.tabs)).setViewPager(pager);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_uploads;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_uploads;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        getSupportActionBar().setTitle(lang.get("uploads", getString(R.string.menu_title_uploads)));
        return lang;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown for this screen.
        return false;
    }

    /**
     * Position 0 shows the files sent to me, position 1 those I sent.
     */
    private class UploadsPagerAdapter extends FragmentPagerAdapter {

        UploadsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the shared LanguagePages instance on each call, so tab titles use whatever
            // language is loaded when the strip asks.
            LanguagePages langs = LanguagePages.getInstance();
            return position == 0
                    ? langs.get("title_files_for_me", getString(R.string.uploads_received))
                    : langs.get("title_files_from_me", getString(R.string.uploads_sent));
        }

        @Override
        public Fragment getItem(int position) {
            // The flag is true only for position 1, the sent tab; position 0 passes false.
            return UploadsFragment.newInstance(position == 1);
        }

        @Override
        public int getCount() {
            // Fixed at two pages; getPageTitle treats any position other than 0 as the sent tab,
            // and getItem treats any position other than 1 as the received tab.
            return 2;
        }
    }
}
