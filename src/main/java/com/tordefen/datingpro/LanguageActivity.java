/*
 * Lists the available languages from the shared Languages store in a single-column vertical list,
 * leaving out the entry whose code is "ru". The activity observes that store, so any change
 * rebuilds the list. On destroy it clears the adapter and unregisters both itself and the adapter.
 * All options-menu items are hidden on this screen.
 */
package com.tordefen.datingpro;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Languages;
import com.tordefen.datingpro.adapters.LanguageAdapter;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageActivity extends BaseActivity implements Observer {

  private RecyclerView mLanguages;
  private final int COLUMN_OF_LANDSCAPE = 1;
  private final int COLUMN_OF_PORTRATE = 1;
  LanguageAdapter adapter = new LanguageAdapter();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLanguages = (RecyclerView) findViewById(R.id.languages_list);
    mLanguages.setAdapter(adapter);
    mLanguages.setHasFixedSize(true);
    setRecyclerViewLayout();
    populateList();

    Languages.getInstance().addObserver(this);
  }

  public void populateList() {
    ArrayList<Map<String, String>> dataList = new ArrayList<>();
    for (Map.Entry<String, Object> entry: Languages.getInstance().get().entrySet()) {
      // Each value is cast to a string map. An entry without a "code" key throws on the comparison
      // below.
      Map<String, String> language = (Map<String, String>) entry.getValue();
      if (!language.get("code").equalsIgnoreCase("ru")) {
        dataList.add(language);
      }
    }
    adapter.setData(dataList);
  }

  private void setRecyclerViewLayout() {
    int orientation = getResources().getConfiguration().orientation;
    // The span is fixed at one column whatever the orientation.
    GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
    mLanguages.setLayoutManager(layoutManager);
  }

  @Override
  protected LanguagePages setLangs(boolean isHomePage) {
    LanguagePages langPages = super.setLangs(isHomePage);
    getSupportActionBar().setTitle(langPages.get("page_settings_change_lang", this.getTitle().toString()));
    return langPages;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Every item is hidden before the parent prepares the menu.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      item.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public int getActivityLayout() {
    return R.layout.content_language;
  }

  @Override
  public void update(Observable o, Object arg) {
    // Called by the store on each change, so the whole list is rebuilt from its current contents.
    this.populateList();
  }

  @Override
  protected void onDestroy() {
    adapter.clearData();
    // Both the adapter and this activity are removed from the store's observers, so neither is
    // notified after the screen is gone.
    Languages.getInstance().deleteObserver(adapter);
    Languages.getInstance().deleteObserver(this);

    super.onDestroy();
    getDelegate().onDestroy();
  }

  @Override
  public boolean isBackNavigation() {
    return true;
  }

}
