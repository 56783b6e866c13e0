/*
 * Full-screen error page without a toolbar. Its only action starts MainActivity through Base
 * rather than going back in History.
 */
package com.tordefen.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tordefen.application.models.LanguagePages;

public class ErrorActivity extends BaseActivity
{
    /**
     * Returned by the isActionBar override, so BaseActivity hides the toolbar.
     */
    private boolean actionBarEnabled = false;

    @Override
    public boolean isActionBar()
    {
        return actionBarEnabled;
    }

    public int getActivityLayout() { return R.layout.content_error; }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button btBack = (Button)findViewById(R.id.btBack);
        btBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Base.getInstance().startApplicationActivity("MainActivity");
            }
        });
    }

    @Override
    protected LanguagePages setLangs()
    {
        return super.setLangs();
    }
}
