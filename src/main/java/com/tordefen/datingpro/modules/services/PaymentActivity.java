/*
 * onCreate loads the service named by the gid extra. setService fills the name, description,
 * option list and price, and wires the write-off button. mService is set there and read by every
 * later step, so the purchase flow begins only after the load succeeds. A tap either asks first
 * through askActivation or pays at once with activation; the dialog's yes and later buttons both
 * call payment, with true and false. On success, payment stores the messages in Messages and goes
 * back through History; failures are shown on this screen.
 */
package com.tordefen.datingpro.modules.services;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.services.api.ServicesApiClient;
import com.tordefen.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the service named by the "service_gid" extra and buys it from the account balance. When
 * its template says so, the user is asked whether to activate it at once.
 */
public class PaymentActivity extends BaseActivity {

    private Service mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any request is made when checkUserLogin(true) answers false.
        if (!checkUserLogin(true)) return;

        showProgress(true);
        ServicesApiClient.getInstance().getService(getIntent().getStringExtra("service_gid"), new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service service) {
                showProgress(false);
                setService(service);
            }

            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    private void setService(Service service) {
        mService = service;
        ((TextView) findViewById(R.id.name)).setText(service.getName());
        ((TextView) findViewById(R.id.description)).setText(service.getDescription());

        ArrayList<String> options = new ArrayList<>();
        // Each admin parameter becomes "name: value", and they are joined with ", ". For example,
        // two parameters a=1 and b=2 show as "a: 1, b: 2".
        for (TemplateParameter option : service.getTemplate().getAdminData()) {
            options.add(option.getName() + ": " + Utils.toString(option.getValue()));
        }
        ((TextView) findViewById(R.id.details)).setText(TextUtils.join(", ", options));

        // The currency map comes from the site settings, and its abbr is put in front of the
        // price. The regex strips a trailing dot with only zeros: "10.0" shows as "10", while
        // "10.50" stays as it is.
        Map currency = (Map) Settings.getInstance().getProperties().get("currency");
        ((TextView) findViewById(R.id.price)).setText(LanguagePages.getInstance().get("text_price", getString(R.string.text_price))
                + ": " + Utils.toString(currency.get("abbr")) + Utils.toString(service.getPrice()).replaceAll("\\.0*$", ""));

        // The listener reads mService at tap time, so it acts on the service most recently set.
        findViewById(R.id.write_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The template decides whether the user is asked about activation; without the
                // alert, the service is bought and activated at once.
                if (mService.getTemplate().isActivateAlert()) {
                    askActivation();
                } else {
                    payment(true);
                }
            }
        });
    }

    private void askActivation() {
        LanguagePages langs = LanguagePages.getInstance();
        // The service's own alert text is used when it has one. Otherwise the language page
        // text_activate_now is used, with the string resource as fallback.
        String alert = mService.getAlert().isEmpty() ? langs.get("text_activate_now", getString(R.string.text_activate_now)) : mService.getAlert();
        new AlertDialog.Builder(this)
                .setMessage(alert)
                .setPositiveButton(langs.get("btn_yes", getString(R.string.btn_yes)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payment(true);
                    }
                })
                .setNegativeButton(langs.get("btn_later", getString(R.string.btn_later)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The later button still buys the service, but asks the server not to
                        // activate it yet.
                        payment(false);
                    }
                })
                .show();
    }

    /**
     * On success the client has written the price off; the messages show on the previous screen.
     */
    private void payment(boolean activateImmediately) {
        showProgress(true);
        ServicesApiClient.getInstance().payment(mService.getGid(), activateImmediately, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                // The messages are stored before going back, so the previous screen can show them.
                Messages.getInstance().set(messages);
                History.getInstance().back();
            }

            @Override
            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_purchase;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // The title is set here rather than in onCreate, so it follows the language pages with the
        // resource as fallback.
        getSupportActionBar().setTitle(langs.get("page_payment", getString(R.string.title_activity_payment)));
        return langs;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }
}
