/*
 * Shows the user's list of conversations, one page at a time. onCreate requires a login, wires the
 * search button to the user search screen, sets up the list and loads page 1 through
 * ImApiClient.getContacts. If the reply reports IM as disabled, the main screen opens instead. An
 * empty page swaps the list for a no-contacts layout, and nextPage advances the page number and
 * reloads. setLangs fills the title and the texts with localized strings.
 */
package com.tordefen.datingpro.modules.im;

import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.backend.models.ARequest;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.modules.im.adapters.ImAdapter;
import com.tordefen.datingpro.modules.im.api.ImApiClient;
import com.tordefen.datingpro.modules.im.handlers.ImResponseHandler;
import com.tordefen.datingpro.modules.im.models.Contact;
import com.tordefen.datingpro.modules.im.models.ImStatus;

import java.util.HashMap;
import java.util.Map;

public class ImActivity extends BaseActivity {

	private RecyclerView mContacts;
	/**
	 * The adapter receives this activity, which gives it access to the public nextPage method.
	 */
	private ImAdapter adapter = new ImAdapter(this);
	private final int COLUMN_OF_LANDSCAPE = 1;
	private final int COLUMN_OF_PORTRATE = 1;
	private Button mSearch;
	private TextView mNoChats;
	private LinearLayout mNoContactsLayout;

	/**
	 * Page sent to getContacts; it starts at 1 and grows through nextPage.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the user isn't logged in, setup stops here and no view is bound.
		if (!checkUserLogin(true))
			return;

		BackendManager.getInstance().start();

		mNoChats = (TextView) findViewById(R.id.tvNoChats);

		mNoContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
        // Kept hidden until a reply shows there are no contacts.
        mNoContactsLayout.setVisibility(View.GONE);

		mSearch = (Button) findViewById(R.id.button_search);
		mSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				Base.getInstance().startModuleActivity("users", "SearchActivity");
			}
		});

		mContacts = (RecyclerView) findViewById(R.id.contacts);
		mContacts.setHasFixedSize(true);
		mContacts.setAdapter(adapter);

		setRecyclerViewLayout();

		populateData();
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_im;
	}

	@Override
	protected int getActiveMenuItemId() {
		return R.id.nav_messages;
	}

	/**
	 * Requests the current page and renders the reply. A progress indicator is shown until either
	 * callback fires, and failures show the server's error messages.
	 */
	public void populateData() {
		showProgress(true);
		ImApiClient.getInstance().getContacts(page, new ImResponseHandler() {
			@Override
			public void onSuccess(Contact[] data, ImStatus status) {
				showProgress(false);

				// With IM switched off nothing is rendered; the main activity is started instead.
				if (!status.isEnabled()) {
					Base.getInstance().startApplicationActivity("MainActivity");
					return;
				}

				// Render
				if (data.length == 0) {
					// An empty page hides the list and shows the no-contacts layout with its
					// search button.
					mNoContactsLayout.setVisibility(View.VISIBLE);
					mContacts.setVisibility(View.GONE);
				} else {
					mNoContactsLayout.setVisibility(View.GONE);
					mContacts.setVisibility(View.VISIBLE);
					// updateData receives the contacts together with their count.
					adapter.updateData(data, data.length);
				}
			}

			@Override
			public void onFailure(String[] error) {
				showProgress(false);
				showMessages(error);
			}
		});
	}

	private void setRecyclerViewLayout() {

		int orientation = this.getResources().getConfiguration().orientation;

		int column_number = COLUMN_OF_LANDSCAPE;

		GridLayoutManager mContactsLayoutManager = new GridLayoutManager(this,
				column_number, LinearLayoutManager.VERTICAL, false);

		mContacts.setLayoutManager(mContactsLayoutManager);
	}

	/**
	 * Moves to the following page and requests it; the reply goes through the same rendering as
	 * the first page.
	 */
	public void nextPage() {
		page++;
		populateData();
	}

	public class ContactListRequest extends ARequest {

		@Override
		public void handler(Map<String, Object> data) {

		}

		@Override
		public Map<String, Object> getData() {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("module", "im");
			data.put("model", "im_contact_list_model");
			data.put("method", "get_contact_list");
			return data;
		}

		@Override
		public String getName() {
			return "im";
		}

	}

	@Override
	protected LanguagePages setLangs() {
		LanguagePages page = super.setLangs();
		// Each text uses the language-page value when present and falls back to the activity title
		// or a string resource. mNoChats and mSearch must already be bound when this runs.
		getSupportActionBar().setTitle(
				page.get("page_im", getTitle().toString()));
		mNoChats.setText(page.get("no_messages",
				getString(R.string.no_contacts)));
		mSearch.setText(page.get("btn_go_to_search",
				getString(R.string.btn_go_to_search)));

		return page;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every options-menu item is hidden on this screen.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// This and every more severe level set page to 1000000.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
			page = 1000000;
		}
	}

	@Override
	protected void onDestroy() {
		// Adapter data is cleared before the base class tears the activity down.
		adapter.clearData();

		super.onDestroy();
		getDelegate().onDestroy();
	}
}
