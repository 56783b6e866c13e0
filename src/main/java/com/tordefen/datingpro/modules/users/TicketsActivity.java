/*
 * Shows the support text and a button that starts the users module's SendTicketActivity through
 * Base, with the drawer's tickets entry marked. onCreate binds the text and button after the login
 * check, and setLangs writes the title, text and button label into them, so it relies on those
 * views being bound. Each label uses the LanguagePages entry for its key, with the bundled string
 * resource passed as the default.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;

/**
 * The support entry of the drawer: a word on the support and the button that opens
 * SendTicketActivity. The code has no path that lists earlier messages.
 */
public class TicketsActivity extends BaseActivity {

    private TextView mText;
    private Button mWrite;

    @Override
    public int getActivityLayout() {
        return R.layout.content_tickets;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_tickets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, onCreate returns before any view is looked up, so the button
        // gets no click listener.
        if (!checkUserLogin(true)) {
            return;
        }

        mText = (TextView) findViewById(R.id.tvTickets);
        mWrite = (Button) findViewById(R.id.write_ticket);
        mWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ticket form is started by module and class name through Base, not by an
                // Intent that names the class.
                Base.getInstance().startModuleActivity("users", "SendTicketActivity");
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages pages = super.setLangs();
        // Each text pairs a LanguagePages key with a string resource given as the default, so a
        // missing translation still shows the bundled text.
        getSupportActionBar().setTitle(pages.get("tickets", getString(R.string.menu_title_tickets)));
        mText.setText(pages.get("text_tickets", getString(R.string.text_tickets)));
        mWrite.setText(pages.get("action_write_ticket", getString(R.string.action_write_ticket)));
        return pages;
    }

    @Override
    public boolean isBackNavigation() {
        // Returns false, while GroupActivity, which is opened from another screen, returns true.
        return false;
    }
}
