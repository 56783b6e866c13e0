/*
 * Builds the settings menu labels and shows them through SettingsAdapter in a single-column
 * RecyclerView. A "my profile" entry is placed first only when the "users" module is active,
 * followed by six fixed entries. Setup stops early when the login check fails. Every options menu
 * item is hidden, setLangs updates the title and redraws the rows, and onDestroy empties the
 * adapter.
 */
package com.tordefen.datingpro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.adapters.SettingsAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends BaseActivity {

    /**
     * Created when the activity is constructed, so setLangs and onDestroy have an adapter even
     * when onCreate returned at the login check.
     */
    private SettingsAdapter adapter = new SettingsAdapter();

    //columns number, for which the design is configured
    private final int COLUMN_OF_LANDSCAPE = 1, COLUMN_OF_PORTRATE = 1;

    private RecyclerView mSettingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the check fails, the RecyclerView is never looked up and the adapter is never
        // attached.
        if (!checkUserLogin(true)) {
            return;
        }

        mSettingsView = (RecyclerView) findViewById(R.id.settings);
        // Tells RecyclerView that its own size does not depend on the adapter's contents, so
        // content changes do not trigger a layout pass of the parent.
        mSettingsView.setHasFixedSize(true);

        LanguagePages langs = LanguagePages.getInstance();

        ArrayList<String> items = new ArrayList<>();

        // Every later entry's index depends on this test. For example, logout is at index 6 when
        // the users module is active and at index 5 when it is not.
        if (Arrays.asList(Base.getActiveModules()).contains("users"))
            items.add(langs.get("page_my_profile", getString(R.string.action_my_profile)));

        items.add(langs.get("page_settings_change_email", getString(R.string.action_change_mail)));
        items.add(langs.get("page_settings_change_password", getString(R.string.action_change_password)));
        items.add(langs.get("page_settings_change_lang", getString(R.string.action_select_language)));
        items.add(langs.get("text_feedback", getString(R.string.text_feedback)));
        items.add(langs.get("text_push_notifications", getString(R.string.text_push_notifications)));
        items.add(langs.get("btn_logout", getString(R.string.action_logout)));

        adapter.setData(items.toArray(new String[]{}));

        mSettingsView.setAdapter(adapter);

        setRecyclerViewLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides every item, including those added by super.onCreateOptionsMenu, before the base
        // class prepares the menu.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void setRecyclerViewLayout() {
        GridLayoutManager mLayoutManager;
        int orientation = this.getResources().getConfiguration().orientation;

        // Both column constants are 1, so the grid is one vertical column in either orientation;
        // the branches differ only if a constant changes.
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mLayoutManager = new GridLayoutManager(SettingsActivity.this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
                break;
            default:
                mLayoutManager = new GridLayoutManager(SettingsActivity.this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
                break;
        }

        mSettingsView.setLayoutManager(mLayoutManager);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("page_settings", getTitle().toString()));
        // Rebinds all rows after the language pages are reloaded, together with the title.
        adapter.notifyDataSetChanged();

        return langs;
    }

    @Override
    protected void onDestroy() {
        // The adapter's data is emptied before the base class tears down the activity.
        this.adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_settings;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_settings;
    }
}
