/*
 * Lets the user type a message and posts it to the "tickets/send_messages" API method. An empty
 * message is refused locally with a prompt. When the reply has a non-empty "errors" string, it is
 * shown; otherwise a success text is added to Messages and the screen closes through back
 * navigation. A request failure shows a plain "Error".
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.R;

import java.util.Map;

public class SendTicketActivity extends BaseActivity {
	private EditText mMessage;
	private Button mSendBtn;

	/**
	 * API method path used for the POST. The message is sent as the "message" parameter.
	 */
	private final String setTicketMethod = "tickets/send_messages";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSendBtn =  (Button) findViewById(R.id.send_ticket_button);
		mMessage = (EditText) findViewById(R.id.message);

		mSendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = mMessage.getText().toString();
				// Only an exactly empty field is refused; a message of only spaces is still sent.
				if(message.equals("")){
					showMessage(LanguagePages.getInstance().get("text_enter_message", getString(R.string.text_enter_message)));
					return;
				}
				RequestParams params = new RequestParams();
				params.put("message", message);

				ApiClient.getInstance().post(setTicketMethod, params, new ApiResponseHandler() {
					@Override
					public void onSuccess(Map<String, Object> response) {
						// The reply's "errors" value is cast to String, so a missing key or an
						// empty string both count as success.
						String errors = (String) response.get("errors");
						if(errors != null && !errors.equals("")){
							showMessage(errors);
						} else {
							// The success text is queued in Messages before the screen closes, and
							// the text comes from the localized pages.
							Messages.getInstance().add(LanguagePages.getInstance().get("success_message_sent", getString(R.string.success_message_sent)));
							onBackPressed();
						}
					}

					@Override
					public void onFailure(Map<String, Object> response) {
						// Failed requests show a fixed, unlocalized text.
						showMessage("Error");
					}
				});
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LanguagePages setLangs() {
		final LanguagePages pages = super.setLangs();

		// The title is looked up under "action_send_email", with the activity's current title
		// passed as the second argument.
		getSupportActionBar().setTitle(pages.get("action_send_email", getTitle().toString()));

		TextView _tvMessage = (TextView) findViewById(R.id.tvMessage);
		_tvMessage.setText(pages.get("message", getString(R.string.field_message)));

		((Button) findViewById(R.id.send_ticket_button)).setText(pages.get("btn_send", getString(R.string.bt_send)));

		return pages;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getActivityLayout() {
		return R.layout.send_ticket_content;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBackNavigation() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means the options menu is not displayed on this screen.
		return false;
	}
}
