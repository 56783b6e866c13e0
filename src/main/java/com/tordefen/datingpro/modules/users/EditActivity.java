/*
 * Loads the fields of one profile section through UsersApiClient.getSection and hands them, with
 * the section name, to an EditAdapter in a vertical RecyclerView. Progress runs from the request
 * until either reply. A failure shows the site's errors and leaves the list empty. The adapter's
 * data is cleared when the screen is destroyed.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.adapters.EditAdapter;
import com.tordefen.datingpro.modules.users.api.UsersApiClient;
import com.tordefen.datingpro.modules.users.handlers.UsersResponseHandler;
import com.tordefen.datingpro.modules.users.models.User;

/**
 * Edits one profile section (extra "section", the personal data when absent); its Save row sends
 * the fields and returns to the own profile.
 */
public class EditActivity extends BaseActivity {

    private EditAdapter adapter;

    @Override
    public int getActivityLayout() {
        return R.layout.content_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) {
            return;
        }

        adapter = new EditAdapter(this);
        RecyclerView fields = (RecyclerView) findViewById(R.id.edit_rv);
        fields.setLayoutManager(new LinearLayoutManager(this));
        fields.setAdapter(adapter);

        // Declared final so the callback can pass the same name to setData; for example,
        // ProfileActivity passes a section gid, and with no extra the personal section is used.
        final String section = getIntent().hasExtra("section") ? getIntent().getStringExtra("section") : User.SECTION_PERSONAL;
        showProgress(true);
        UsersApiClient.getInstance().getSection(section, new UsersResponseHandler() {
            @Override
            public void onSuccess(BaseField[] fields) {
                adapter.setData(section, fields);
                showProgress(false);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs(boolean force) {
        LanguagePages lang = super.setLangs(force);
        getSupportActionBar().setTitle(lang.get("page_edit_profile", getString(R.string.title_activity_edit)));
        return lang;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is still null when the login check returned early from onCreate, so the
        // guard keeps onDestroy from reaching a null.
        if (adapter != null) {
            adapter.clearData();
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
