/*
 * Shows a one-to-one conversation with a contact and keeps it current by polling. onCreate
 * requires a login and reads contact_id from the intent extras, falling back to the contact list
 * when it is absent or zero. It then cancels any pending message notification for that contact,
 * shortens the backend timeout and loads the history through populateData. Once the history has
 * arrived, a ChatRequest registered with BackendManager asks for new messages from the newest
 * known id. Its handler parses the reply and posts the parsed messages to the main thread through
 * addMessages. onDestroy restores the timeout and unregisters the request.
 */
package com.tordefen.datingpro.modules.im;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.backend.models.ARequest;
import com.tordefen.backend.models.BackendManager;
import com.tordefen.datingpro.modules.im.adapters.ChatAdapter;
import com.tordefen.datingpro.modules.im.api.ImApiClient;
import com.tordefen.datingpro.modules.im.handlers.ImResponseHandler;
import com.tordefen.datingpro.modules.im.models.ChatMessage;
import com.tordefen.datingpro.modules.im.models.ImStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class ChatActivity extends BaseActivity {

	private ChatRequest mRequest;

	private RecyclerView mChat;
	private EditText mMessage;
    private Button mSend;

	/**
	 * Set from the intent in onCreate; being static, one value is shared by every instance of this
	 * activity and is read by the static-free ChatRequest only through its own copy.
	 */
	public static int contactId;
	
	/**
	 * Notification ids for message notifications, each formed as a contact id plus
	 * notifyStartIdsForMessages; it may be null, so it is checked before use.
	 */
	public static ArrayList<Integer> dialogUserIdsForNotify;
	/**
	 * Offset that turns a contact id into its notification id, e.g. contact 42 maps to
	 * notification 10000042.
	 */
	private static final int notifyStartIdsForMessages = 10000000;
	
	private final int COLUMN_OF_LANDSCAPE = 1;
	private final int COLUMN_OF_PORTRATE = 1;
	/**
	 * Applied through BackendManager.setTimeout while a chat is open and undone by resetTimeout in
	 * onDestroy.
	 */
	private final int BACKEND_TIMEOUT = 1;
	/**
	 * Updated from each polled batch in addMessages and sent with postMessage as the sender's last
	 * known message id.
	 */
	private int lastId = 0;
	/**
	 * Upper bound on how many history messages populateData hands to the adapter.
	 */
	private static int SHOWED_LIMIT = 500;
	/**
	 * True only between onResume and onPause of a chat screen.
	 */
	public static boolean active = false;

	private ChatAdapter adapter = new ChatAdapter();

	/**
	 * Read from the from_notification extra; it changes what the back button does.
	 */
	private boolean fromNotification = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the user isn't logged in, setup stops here, so no view or request below is
		// initialised.
		if (!checkUserLogin(true))
			return;

        BackendManager.getInstance().start();

		mChat = (RecyclerView) findViewById(R.id.chat);
        mChat.setHasFixedSize(true);
        mChat.setAdapter(adapter);

		mMessage = (EditText) findViewById(R.id.message);

		mSend = (Button) findViewById(R.id.send);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attempSend();
			}
		});

		setRecyclerViewLayout();

		Bundle extras = getIntent().getExtras();
		

		// Without extras or with a zero contact id there is no conversation to show, so the
		// contact list opens instead.
		if (extras == null) {
			Base.getInstance().startModuleActivity("im", "ImActivity");
			return;
		}

		contactId = extras.getInt("contact_id", 0);
		if (contactId == 0) {
			Base.getInstance().startModuleActivity("im", "ImActivity");
			return;
		}
		
		// The same offset formula used for the notification ids stored in dialogUserIdsForNotify.
		int notifyId = contactId + notifyStartIdsForMessages;
		if (dialogUserIdsForNotify != null && dialogUserIdsForNotify.contains(notifyId)) {
			NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationMgr.cancel(notifyId);
			// remove reference
			int idx = dialogUserIdsForNotify.indexOf(notifyId);
			// remove(int) removes by position, and passing notifyId would be read as an index,
			// hence the indexOf lookup first.
			dialogUserIdsForNotify.remove(idx);
		}
		BackendManager.getInstance().setTimeout(BACKEND_TIMEOUT);

		try {
			// Html.fromHtml renders markup or entities in the name; any failure is only logged, so
			// the chat still loads without a title.
			getSupportActionBar().setTitle(Html.fromHtml(extras.getString("contact_name")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		fromNotification = extras.getBoolean("from_notification", false);
		
		populateData();
	}

	@Override
	public int getActivityLayout() {
		return R.layout.content_chat;
	}

	@Override
	public void onBackPressed() {

		// Opened from a notification, back clears the app History and opens the contact list
		// instead of the normal back handling.
		if (fromNotification) {
			History.getInstance().clear();
			Base.getInstance().startModuleActivity("im", "ImActivity");
		} else {
			super.onBackPressed();
		}
		
	}

	/**
	 * Loads the full history, shows it scrolled to the end, then registers the poll starting from
	 * the newest message id, or 0 when there is none. mRequest is created only here, and
	 * addMessages is reached only through that request, so it is set by then.
	 */
	public void populateData() {
		showProgress(true);
		ImApiClient.getInstance().getMessages(contactId,
				new ImResponseHandler() {
					@Override
					public void onSuccess(ChatMessage[] data, ImStatus status) {
						showProgress(false);

						if (data.length > SHOWED_LIMIT) {
							List<ChatMessage> temp = Arrays.asList(data).subList(
									Math.max(data.length - SHOWED_LIMIT - 1, 0),
									data.length - 1);
							data = temp.toArray(new ChatMessage[0]);
						}

						adapter.updateData(data);
						mChat.scrollToPosition(adapter.getItemCount() - 1);
						
						int fromId = 0;
						if (data.length > 0) {
							fromId = data[data.length - 1].getId();
						}

						// fromId is the id of the last message in the array, taken as the newest
						// one.
						mRequest = new ChatRequest(ChatActivity.this, contactId, fromId);
						BackendManager.addRequest(mRequest);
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

		GridLayoutManager mChatLayoutManager = new GridLayoutManager(this,
				column_number, LinearLayoutManager.VERTICAL, false);

		mChat.setLayoutManager(mChatLayoutManager);
	}

	/**
	 * The text is Java-escaped before sending, so a newline travels as backslash-n and a quote as
	 * backslash-quote. An empty box shows a localized required-field error instead. On success
	 * only the box is cleared; nothing is added to the adapter here.
	 */
	private void attempSend() {
		String message = StringEscapeUtils.escapeJava(mMessage.getText().toString());

		if (TextUtils.isEmpty(message)) {
			mMessage.setError(LanguagePages.getInstance().get(
					"error_field_required",
					getString(R.string.error_field_required)));
			mMessage.requestFocus();
		} else {
			Log.d("Message", "Message = " + message);
			ImApiClient.getInstance().postMessage(contactId, message, lastId,
					new ImResponseHandler() {
						@Override
						public void onSuccess(ChatMessage[] data, ImStatus status) {
							mMessage.setText("");
						}

						@Override
						public void onFailure(String[] error) {
							showMessages(error);
						}
					});
		}
	}

	/**
	 * Runs on the main thread, posted there by ChatRequest.handler, since it touches the adapter
	 * and the RecyclerView. It appends the batch, scrolls to the bottom, then updates lastId and
	 * the poll's from_id from the batch.
	 */
	public void addMessages(ChatMessage[] messages) {
		adapter.addMessages(messages);
		mChat.scrollToPosition(adapter.getItemCount() - 1);
		int newLastId = 0;
		if (messages.length > 0) {
			newLastId = messages[0].getId();
		}
		lastId = newLastId;
		mRequest.setFromId(lastId);
	}

	/**
	 * Poll for one conversation: getData builds the getNewMessages parameters from contactId and
	 * fromId, and handler turns each reply into ChatMessage objects for the owning activity.
	 */
	public class ChatRequest extends ARequest {
		private int contactId;
		private int fromId;
		private ChatActivity activity;

		public ChatRequest(ChatActivity activity, int contactId, int fromId) {
			this.activity = activity;
			this.contactId = contactId;
			this.fromId = fromId;
		}

		public void setFromId(int fromId) {
			this.fromId = fromId;
		}

		@Override
		public void handler(Map<String, Object> data) {
			// Pattern for date_add; a parse failure is reported and the message is kept without a
			// creation date.
			SimpleDateFormat sdfr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Im status
			Map<String,Object> imStatusObj = (Map)data.get("im_status");
			ImStatus status = new ImStatus();
			status.setEnabled(Utils.toBoolean(imStatusObj.get("im_on")));

			ArrayList<Object> messagesObjs = (ArrayList) data.get("messages");
			final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

			// A reply without a messages list is treated as an empty batch.
			if (messagesObjs == null) {
				messagesObjs = new ArrayList<Object>();
			}

			for (Object co : messagesObjs) {
				Map<String,Object> c = (Map)co;
				ChatMessage m = new ChatMessage();
				try {
					m.setDateCreated(sdfr.parse(Utils.toString(c.get("date_add"))));
				} catch (Exception e) {
					Base.reportCrash(e);
				}
				m.setFormatDateCreated(Utils.toString(c.get("date_add_format")));
				m.setId(Utils.toInt(c.get("id")));
				// dir "o" marks an outgoing message and "i" an incoming one; any other value
				// leaves the type null, and the continue below drops that message.
				if (Utils.toString(c.get("dir")).equals("o")) {
					m.setType(ChatMessage.Type.OUTPUT);
				}
				if (Utils.toString(c.get("dir")).equals("i")) {
					m.setType(ChatMessage.Type.INPUT);
				}
				if (m.getType() == null)
					continue;
				m.setText(Utils.toString(c.get("text")));
				m.setNotified(Utils.toBoolean(c.get("is_notified")));
				m.setRead(Utils.toBoolean(c.get("is_read")));
				messages.add(m);
			}

			// The result is posted to the main looper because addMessages changes views; an empty
			// batch posts nothing and leaves from_id unchanged.
			if (messages.size() > 0) {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.addMessages(messages
								.toArray(new ChatMessage[0]));
					}
				});
			}
		}

		@Override
		public Map<String, Object> getData() {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("module", "im");
			data.put("model", "im_messages_model");
			data.put("method", "getNewMessages");
			data.put("contact_id", contactId);
			data.put("from_id", fromId);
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
	public boolean isBackNavigation() {
		return true;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	@Override
	protected void onDestroy() {
		// The timeout is restored and the poll removed so it stops calling back into this
		// destroyed activity.
		BackendManager.getInstance().resetTimeout();
		BackendManager.removeRequest(mRequest);

		adapter.clearData();

		super.onDestroy();
		getDelegate().onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		active = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		active = false;
	}

	/**
	 * An 8-character value is read as HH:mm:ss, e.g. "09:05:00" gives "9:05". Otherwise, or if
	 * that parse fails, it is read as "dd MMM yyyy, HH:mm" in US English, so a time of 14:07 gives
	 * "14:07". Unparseable input returns an empty string.
	 */
	public static String formatDateAndTime(String d) {
		SimpleDateFormat sdfr = new SimpleDateFormat("H:mm");
		if (d.length() == 8) {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
			try {
				return sdfr.format(f.parse(d));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy, HH:mm",
				Locale.US);
		try {
			return sdfr.format(f.parse(d));
		} catch (ParseException e) {
			Base.reportCrash(e);
		}
		return "";
	}

	/**
	 * An 8-character value that parses as HH:mm:ss counts as today and returns the localized
	 * "Today". Anything else is read as "dd MMM yyyy, HH:mm" and reformatted as day without a
	 * leading zero, short month and two-digit year; failures give an empty string.
	 */
	public static String formatDay(String d) {
		SimpleDateFormat sdfr = new SimpleDateFormat("d MMM, yy", Locale.US);
		if (d.length() == 8) {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
			try {
				f.parse(d);
				return LanguagePages.getInstance().get("text_today", "Today");
			} catch (ParseException e) {
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy, HH:mm",
				Locale.US);
		try {
			return sdfr.format(f.parse(d));
		} catch (ParseException e) {
			Base.reportCrash(e);
		}
		return "";
	}
}
