/*
 * Shows a match announcement between the logged-in user and another user whose name, id and icon
 * URL arrive as intent extras. Labels come from LanguagePages, with string resources as fallbacks.
 * Both avatars are loaded as circles through Picasso. One button returns to like-me browsing and
 * the other opens a chat with the matched user. Without an intent, or with a zero user id, setup
 * stops right after the base onCreate.
 */
package com.tordefen.datingpro.modules.like_me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.CircleTransformation;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class MatchActivity extends BaseActivity {

    @Override
    public int getActivityLayout() {
        return R.layout.content_match;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Disable previous screen come up again
        noHistory = true;
        // The no-history flag is assigned first so it is already in place when the base onCreate
        // runs.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final String matchName = intent.getStringExtra("name");
        // A missing "user_id" extra yields the default 0, which the check below treats as nothing
        // to show.
        final int contactId = intent.getIntExtra("user_id", 0);
        if (contactId == 0) {
            return;
        }

        ImageView logo1 = (ImageView) findViewById(R.id.user_logo_1);
        ImageView logo2 = (ImageView) findViewById(R.id.user_logo_2);
        TextView matchText = (TextView) findViewById(R.id.matchText);
        TextView startConvText = (TextView) findViewById(R.id.tvStartConv);
        TextView keepSurfText = (TextView) findViewById(R.id.tvKeepSurf);
        TextView orText = (TextView) findViewById(R.id.tvOr);

        LanguagePages pages = LanguagePages.getInstance();

        getSupportActionBar().setTitle(pages.get("title_match", getString(R.string.title_activity_match)));
        // The localized template's "[name]" placeholder is replaced with the match name before
        // HTML parsing, so matchName must be non-null here, because String.replace throws on a
        // null replacement.
        matchText.setText(Html.fromHtml(pages.get("text_match", getString(R.string.text_match)).replace("[name]", matchName)));
        String start_conv_text = pages.get("text_start_conv", getString(R.string.start_conv));
        String keep_surf_text = pages.get("text_keep_surf", getString(R.string.keep_surf));
        String or_text = pages.get("text_or", getString(R.string.or));

        startConvText.setText(start_conv_text);
        keepSurfText.setText(keep_surf_text);
        orText.setText(or_text);

        // Load images
        Picasso.with(this)
                .load(AuthUser.getInstance().load().getIcon().getImagePath("big"))
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(100, 100)
                .transform(new CircleTransformation())
                .into(logo1);

        // The other user's avatar is loaded only for a non-empty URL; otherwise logo2 keeps its
        // layout image.
        String icon_url = intent.getStringExtra("user_icon");
        if (icon_url != null && !icon_url.isEmpty()) {
            // NO_CACHE makes Picasso skip its disk cache lookup, so each open fetches from the
            // network; the result is resized to 100x100 before the circle transform.
            Picasso.with(this)
                    .load(icon_url)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy)
                    .resize(100, 100)
                    .transform(new CircleTransformation())
                    .into(logo2);
        }

        LinearLayout btn_conversation = (LinearLayout) findViewById(R.id.btnConversation);
        LinearLayout btn_surf = (LinearLayout) findViewById(R.id.btnSurf);

        btn_surf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the like-me browsing screen with no extras.
                Base.getInstance().startModuleActivity("like_me", "LikeMeActivity");
            }
        });

        btn_conversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ChatActivity receives the matched user under "contact_id" and "contact_name",
                // captured as finals from the intent above.
                Bundle bundle = new Bundle();
                bundle.putInt("contact_id", contactId);
                bundle.putString("contact_name", matchName);
                Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
            }
        });
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Returning false means no options menu is shown on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

}
