/*
 * Shows a block of app, OS and device details in a text view. The button opens an email chooser
 * with that block already in the body, a fixed subject and the feedback address from resources.
 * The title and the button label come from the localized page strings and fall back to bundled
 * resources.
 */
package com.tordefen.datingpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;

public class FeedbackActivity extends BaseActivity {

  private String messageSubject = "Dating Pro Native 2017 app feedback";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView mMessageText = (TextView) findViewById(R.id.messageText);
    DisplayMetrics metrics = new DisplayMetrics();
    this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Both stay null, and print as "null" in the text, if the package info lookup fails.
    String appV = null;
    String codeV = null;

    try {
      appV = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
      codeV = Utils.toString(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // Final so the click listener can capture it. It is built once at creation, so the screen
    // resolution shows the orientation at that moment.
    final String messageText = "--------------------- "
        + "\nApp Version: " + appV + "\nCode Version: " + codeV + "\nSDK Version: " + Build.VERSION.SDK
        + "\nAndroid version: " + Build.VERSION.RELEASE + "\nDevice: " + Build.DEVICE + "\nModel: " + Build.MODEL
        + "\nProduct: " + Build.PRODUCT + "\nDisplay: " + Build.DISPLAY + "\nDensity(dpi): " + metrics.densityDpi
        + "\nScreen resolution: " + metrics.widthPixels + "*" + metrics.heightPixels + "\nHardware: " + Build.HARDWARE
        + "\nProcessor(cores): " + Runtime.getRuntime().availableProcessors() + "\nManufacturer: "
        + Build.MANUFACTURER + "\nUser: " + Build.USER + "\n--------------------- \n";

    mMessageText.setText(messageText);

    Button btnSendMsg = (Button) findViewById(R.id.sendMsgBtn);
    btnSendMsg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_email)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, messageSubject);
        // The prompt line is appended only to the email body, not to the text shown on screen.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText + "Type your message below.\n");
        // The chooser lists apps that handle this email MIME type.
        emailIntent.setType("message/rfc822");

        startActivity(
            Intent.createChooser(emailIntent, LanguagePages.getInstance().get("action_send_email", getString(R.string.action_send_email)))
        );
      }
    });
  }

  @Override
  protected LanguagePages setLangs() {
    // The parent supplies the localized strings; this screen then applies them to the action bar
    // title and the send button.
    LanguagePages langPages = super.setLangs();
    getSupportActionBar().setTitle(langPages.get("text_feedback", getString(R.string.text_feedback)));
    ((Button) this.findViewById(R.id.sendMsgBtn)).setText(langPages.get("btn_send", getString(R.string.btn_send)));
    return langPages;
  }

  @Override
  public int getActivityLayout() {
    return R.layout.content_feedback;
  }

  @Override
  public boolean isBackNavigation() {
    return true;
  }
}
