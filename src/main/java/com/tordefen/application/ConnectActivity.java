/*
 * Full-screen page without a toolbar, shown for lost connectivity. Creating it clears the
 * main-menu indicators. The connect button opens MainActivity only when Utils reports a
 * connection, and each resume with a connection goes back in History instead.
 */
package com.tordefen.application;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tordefen.application.models.History;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.MainMenu;
import com.tordefen.application.util.Utils;

public class ConnectActivity extends BaseActivity
{
    /**
     * Returned by the isActionBar override, so BaseActivity hides the toolbar during onCreate.
     */
    private boolean actionBarEnabled = false;

    @Override
    public boolean isActionBar()
    {
        return actionBarEnabled;
    }

    public int getActivityLayout()
    {
        // Picks the layout by API level, in the same way BaseActivity picks its shell.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return R.layout.content_connect;
        else
            return R.layout.content_connect_kitkat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MainMenu.getInstance().clearIndicators();

        Button btConnect = (Button)findViewById(R.id.btConnect);
        btConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(Utils.isConnectedToInternet())
                    Base.getInstance().startApplicationActivity("MainActivity");
            }
        });
    }

    @Override
    protected LanguagePages setLangs()
    {
        return super.setLangs();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Coming back online while away returns straight to the previous screen.
        if (Utils.isConnectedToInternet())
            History.getInstance().back();
    }
}
