/*
 * Shows a two-row list of push notification switches, one for incoming messages and one for
 * profile views. Each switch starts from the string stored in Settings, and only the exact value
 * "false" shows it as off. The inner adapter reads and writes the activity's two cached flags.
 * Toggling a switch writes "true" or "false" back to Settings and updates the matching flag, so a
 * row that is rebound later shows the latest state.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Settings;

public class PushNotificationsActivity extends BaseActivity {

	private ListView notificationList;
	private String[] notificationNames;
	/**
	 * Row indexes match the order of notificationNames built in onCreate, so reordering that array
	 * also requires changing these two constants.
	 */
	private static final int MESSAGES_POSITION = 0;
	private static final int PROFILE_POSITION = 1;

	/**
	 * Cached off-state of each switch, read at every bind and updated by the switch listener, so
	 * Settings is not reread while scrolling.
	 */
	private Boolean messagesNotChecked, profileNotChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		notificationList = (ListView) findViewById(R.id.lvNotificationList);

		// A null value, "true" or any other string leaves the switch on; only the exact string
		// "false" counts as off.
		messagesNotChecked = Settings.getInstance().getPushMessages() != null && Settings.getInstance().getPushMessages().equals("false");
		profileNotChecked = Settings.getInstance().getPushViewProfile() != null && Settings.getInstance().getPushViewProfile().equals("false");

		LanguagePages langs = LanguagePages.getInstance();

		// Each label comes from the language pages, with the bundled string resource passed as the
		// default value.
		notificationNames = new String[]{langs.get("text_im_messages", getString(R.string.text_im_messages)), langs.get("text_viewed_profile", getString(R.string.text_viewed_profile))};
		NotificationsListAdapter adapter = new NotificationsListAdapter(this, notificationNames);
		notificationList.setAdapter(adapter);
	}

	@Override
	protected LanguagePages setLangs() {
		LanguagePages langs = super.setLangs();

		// The activity's current title is passed as the default when the language pages give no
		// "text_push_notifications" entry.
		getSupportActionBar().setTitle(langs.get("text_push_notifications", getTitle().toString()));

		return langs;
	}

	@Override
	public int getActivityLayout() {
		return R.layout.push_settings;
	}

	@Override
	public boolean isBackNavigation() {
		return true;
	}

	public class NotificationsListAdapter extends ArrayAdapter<String> {

		private Activity activity; //activity context
		private String[] items;

		public NotificationsListAdapter(Activity context, String[] items) {
			super(context, R.layout.notification_list_item, items);
			this.activity = context;
			this.items = items;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// reuse views
			ViewHolder viewHolder;

			// A null view means there is no recycled row, so the row is inflated and its two child
			// lookups are cached in a ViewHolder stored as the tag; otherwise the cached holder is
			// reused.
			if (view == null) {
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.notification_list_item, null, true);

				// configure view holder
				viewHolder = new ViewHolder();
				viewHolder.itemText = (TextView) view.findViewById(R.id.itemText);
				viewHolder.itemSwitch = (SwitchCompat) view.findViewById(R.id.itemSwitch);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// Checked state and listener are set at each binding, so a reused row's switch
			// follows the position it shows now.
			viewHolder.itemSwitch.setOnCheckedChangeListener(null);
			// The listener is detached just above, so the setChecked calls here cannot fire the
			// listener of the row's previous binding and write that position's value into
			// Settings.
			switch (position) {
				case MESSAGES_POSITION:
					viewHolder.itemSwitch.setChecked(!messagesNotChecked);
					break;

				case PROFILE_POSITION:
					viewHolder.itemSwitch.setChecked(!profileNotChecked);
					break;

				// The array built in onCreate has two entries, so this branch is not reached
				// unless more rows are added.
				default:
					viewHolder.itemSwitch.setChecked(false);
					break;
			}

			viewHolder.itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The final position captured from getView picks the setting; the strings
					// written are the same ones onCreate compares against, and any other position
					// changes nothing.
					switch (position) {
						case MESSAGES_POSITION:
							if (isChecked) {
								Settings.getInstance().setPushMessages("true");
							} else {
								Settings.getInstance().setPushMessages("false");
							}
							// Keeps the cached flag in step with the stored setting, so rebinding
							// this row later re-checks it correctly.
							messagesNotChecked = !isChecked;
							break;

						case PROFILE_POSITION:
							if (isChecked) {
								Settings.getInstance().setPushViewProfile("true");
							} else {
								Settings.getInstance().setPushViewProfile("false");
							}
							profileNotChecked = !isChecked;
							break;
					}
				}
			});

			viewHolder.itemText.setText(items[position]);

			return view;
		}

		class ViewHolder {
			public TextView itemText;
			public SwitchCompat itemSwitch;
		}

	}
}
