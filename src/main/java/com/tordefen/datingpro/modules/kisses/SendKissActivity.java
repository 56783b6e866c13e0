/*
 * Shows a grid of kiss images that can be sent to one user, lets the user pick one and add a
 * comment, and posts the choice. onCreate reads the target user id from the intent and asks
 * KissesApiClient for the available kisses. A non-empty list goes to populateKisses, which lays
 * the images out in rows and records the tapped one in kissId. The send button posts kissId, the
 * user id and the escaped comment, then closes the screen on success. kissId stays 0 until an
 * image is tapped, and the button refuses to send while it or the user id is 0.
 */
package com.tordefen.datingpro.modules.kisses;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.models.Notifications;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.kisses.api.KissesApiClient;
import com.tordefen.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class SendKissActivity extends BaseActivity {

    private EditText comment;
    /**
     * Id of the tapped kiss; 0 means nothing has been chosen yet, which blocks sending.
     */
    private int kissId;
    /**
     * Target user from the intent extra "user_id"; 0 when the extra is missing.
     */
    private Integer userId;
    private LinearLayout kissesContainer;
    /**
     * Image view currently highlighted, kept so its highlight can be reset when another image is
     * tapped.
     */
    private ImageView lastChoosenKiss = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        kissesContainer = (LinearLayout) findViewById(R.id.kisses_container);
        comment = (EditText) findViewById(R.id.comment_kiss);

        Intent intent = getIntent();
        userId = intent.getIntExtra("user_id", 0);

        // The list arrives asynchronously; an empty list queues a message and closes the screen,
        // since there is nothing to choose.
        KissesApiClient.getInstance().getKisses(userId, new KissesResponseHandler() {
            @Override
            public void onSuccess(ArrayList<Map<String, Object>> arrKissItems) {
                if (arrKissItems.size() > 0) {
                    populateKisses(arrKissItems);
                } else {
                    Messages.getInstance().add("There is no kisses yet!");
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(String[] arrErrors) {
                SendKissActivity.this.showMessages(arrErrors);
            }
        });

        Button btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ids must be set, and kissId only becomes non-zero after an image tap in
                // populateKisses.
                if (kissId != 0 && userId != 0) {
                    // The comment is escaped with Java string rules (quotes, backslashes, control
                    // and non-ASCII characters) before it is sent.
                    KissesApiClient.getInstance().setKisses(userId, kissId, StringEscapeUtils.escapeJava(comment.getText().toString()), new KissesResponseHandler() {
                        @Override
                        public void onSuccess() {
                            onBackPressed();
                        }

                        // setKisses reports success through this overload with the server's
                        // message, which is queued for display before going back.
                        @Override
                        public void onSuccess(String successMessage) {
                            Messages.getInstance().add(successMessage);
                            onBackPressed();
                        }

                        @Override
                        public void onFailure(String[] arrErrors) {
                            SendKissActivity.this.showMessages(arrErrors);
                        }
                    });
                } else {
                    // Without a chosen kiss or a target user, only a localized error toast is
                    // shown and nothing is posted.
                    Notifications.getInstance().toast(SendKissActivity.this.getResources().getString(R.string.error_kiss_send));
                }
            }
        });
    }

    /**
     * Populate the view with kisses
     */
    private void populateKisses(ArrayList<Map<String, Object>> arrKissItems) {

        // Rows wrap by running width: the limit is the container width less 40 px, and each image
        // counts as its 32 dp size plus 20 px of margin (10 on each side). For example, at 2 px
        // per dp an item costs 64 + 20 = 84 px; with a 500 px container the limit is 460, so
        // totals 84 to 420 fit five items and the sixth reaches 504, starting a new row.
        int width = kissesContainer.getWidth() - 40;
        int kissItemWidth = Base.dipToPixels(this, 32);
        int kissItemWidthMargin = kissItemWidth + 20;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams kissItemLayout = new LinearLayout.LayoutParams(kissItemWidth, kissItemWidth);
        kissItemLayout.setMargins(10, 10, 10, 10);

        LinearLayout currentItem = new LinearLayout(this);
        currentItem.setLayoutParams(layoutParams);
        currentItem.setOrientation(LinearLayout.HORIZONTAL);
        kissesContainer.addView(currentItem);

        int currentWidthTotal = 0;
        for (Map<String, Object> aKissItem : arrKissItems) {
            // Entries without both an id and an image, or with id 0 or an empty image, are skipped
            // and take up no row space.
            if (aKissItem.containsKey("id") && aKissItem.containsKey("image")) {
                final int id = Utils.toInt(aKissItem.get("id"));
                String image = Utils.toString(aKissItem.get("image"));

                if (id != 0 && image.length() != 0) {
                    final Kiss kiss = new Kiss(id, image, this);

                    final ImageView iv = new ImageView(this);
                    iv.setLayoutParams(kissItemLayout);

                    // Calculating total width
                    currentWidthTotal += kissItemWidthMargin;
                    // When the running total reaches the limit, this item opens a fresh horizontal
                    // row and the total restarts at this item's width.
                    if (currentWidthTotal >= width) {
                        currentItem = new LinearLayout(this);
                        currentItem.setLayoutParams(layoutParams);
                        currentItem.setOrientation(LinearLayout.HORIZONTAL);
                        kissesContainer.addView(currentItem);
                        currentWidthTotal = kissItemWidthMargin;
                    }

                    currentItem.addView(iv);

                    // The image view is handed to the Kiss built from this entry.
                    kiss.setImage(iv);

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping highlights this image, stores its id as the one to send, and
                            // restores the previous highlight unless the same image was tapped
                            // again.
                            v.setBackgroundColor(SendKissActivity.this.getResources().getColor(R.color.background_main));
                            kissId = kiss.id;
                            if (lastChoosenKiss != null && lastChoosenKiss != v) {
                                lastChoosenKiss.setBackgroundColor(SendKissActivity.this.getResources().getColor(R.color.background_area));
                            }

                            lastChoosenKiss = (ImageView) v;
                        }
                    });
                }
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_send_kiss;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu on this screen.
        return false;
    }

    @Override
    protected LanguagePages setLangs() {
        // Sets the localized title, comment hint and send button label, passing the bundled string
        // resources as fallbacks.
        LanguagePages langs = super.setLangs();

        getSupportActionBar().setTitle(langs.get("title_send_kiss", getString(R.string.send_kiss_activity)));
        comment.setHint(langs.get("text_comment", getString(R.string.enter_comment)));
        ((Button) findViewById(R.id.btn_send)).setText(langs.get("btn_send", getString(R.string.btn_send)));

        return langs;
    }
}
