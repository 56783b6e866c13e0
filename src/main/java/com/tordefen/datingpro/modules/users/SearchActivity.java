/*
 * Builds a search form for finding users and, on search, starts "MainActivity" with the chosen
 * filters. The looking-for group is filled from UserTypes and kept current through an observer.
 * Country, region and city spinners form a chain: choosing a country fetches its regions, and
 * choosing a region fetches its cities, each from CountriesApiClient. The spinner listeners and
 * attemptSearch share countryCode, regionId and cityId. A change higher in the chain resets and
 * hides everything below it, so a region or city from an earlier choice is never sent.
 */
package com.tordefen.datingpro.modules.users;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.UserTypes;
import com.tordefen.application.util.Utils;
import com.tordefen.application.widgets.GroupButton;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.countries.api.CountriesApiClient;
import com.tordefen.datingpro.modules.countries.handlers.CountriesResponseHandler;
import com.tordefen.datingpro.modules.countries.models.City;
import com.tordefen.datingpro.modules.countries.models.Country;
import com.tordefen.datingpro.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends BaseActivity {
	private static final boolean isBackNavigation = true;
	private RadioGroup mLookingForView;
	private EditText etAgeFrom;
	private EditText etAgeTo;
	private Button btSearch;
	private Spinner spCountry;
	private Spinner spRegion;
	private Spinner spCity;
	private SwitchCompat swOnlineStatus;
	private SetupSearchUserTypes mSearchUserTypes;

	/**
	 * An empty countryCode means no country is chosen, and 0 means no region or city.
	 * attemptSearch sends a region only with a country, and a city only with a region.
	 */
	private String countryCode = "";
	private int regionId = 0;
	private int cityId = 0;

    /**
     * {@inheritDoc}
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLookingForView = (RadioGroup) findViewById(R.id.looking_for);
		// The helper puts the "all" option first and selects index 0, so a radio button is already
		// checked when attemptSearch reads the checked id.
		mSearchUserTypes = new SetupSearchUserTypes(mLookingForView);
		etAgeFrom = (EditText) findViewById(R.id.etAgeFrom);
		etAgeTo = (EditText) findViewById(R.id.etAgeTo);
		spCountry = (Spinner) findViewById(R.id.spCountry);
		spRegion = (Spinner) findViewById(R.id.spRegion);
		spCity = (Spinner) findViewById(R.id.spCity);
		swOnlineStatus = (SwitchCompat) findViewById(R.id.swOnlineStatus);
		btSearch = (Button) findViewById(R.id.btSearch);

		// Until setCountries replaces it, this single-entry adapter only shows a "no countries"
		// label. No selection listener is attached yet, so choosing it changes no filter state.
		ArrayAdapter<String> _adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{getString(R.string.no_countries)});
		_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCountry.setAdapter(_adapter);

		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSearch();
			}
		});

		// load data
		populateData();
	}

    /**
     * {@inheritDoc}
     */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item the base activity adds to the menu is hidden each time the menu is prepared,
		// so this screen shows no option items.
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem mi = menu.getItem(i);
			mi.setVisible(false);
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
	@Override
	public int getActivityLayout() {
		return R.layout.content_search;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
		// Removes the registration made in SetupSearchUserTypes' constructor, so later UserTypes
		// notifications no longer rebuild this destroyed screen's radio group.
		UserTypes.getInstance().deleteObserver(mSearchUserTypes);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public boolean isBackNavigation() {
		return isBackNavigation;
	}

    /**
     * Attempts to search.
     */
    private void attemptSearch() {

		HashMap<String, String> filters = new HashMap<>();
		View rb_UserType = mLookingForView.findViewById(mLookingForView.getCheckedRadioButtonId());
		// The tag of the checked radio button becomes the user_type value; for the "all" option
		// its key is the empty string.
		filters.put("user_type", Utils.toString(rb_UserType.getTag()));
		String value = etAgeFrom.getText().toString();
		// Empty age fields are left out of the map. Non-empty text is passed as typed, with no
		// numeric check.
		if (!value.isEmpty()) {
			filters.put("age_min", value);
		}
		value = etAgeTo.getText().toString();
		if (!value.isEmpty()) {
			filters.put("age_max", value);
		}

		// Location filters are nested. For example, with a country chosen, regionId 12 and cityId
		// 0, the map gets id_country and id_region but no id_city.
		if (!countryCode.isEmpty()) {
			filters.put("id_country", countryCode);
			if (regionId > 0) {
				filters.put("id_region", Utils.toString(regionId));
				if (cityId > 0) {
					filters.put("id_city", Utils.toString(cityId));
				}
			}
		}

		if (swOnlineStatus.isChecked()) {
			filters.put("online_status", "1");
		}

		// The map is serialized with Gson into one JSON string, e.g.
		// {"user_type":"","age_min":"18"}. It travels under the "filters" key of the bundle handed
		// to the started activity.
		Bundle data = new Bundle();
		Gson gson = new Gson();
		data.putString("filters", gson.toJson(filters));
		Base.getInstance().startApplicationActivity("MainActivity", data);
    }

    /**
     * Loads the countries list.
     */
	public void populateData(){
		// The request is asynchronous, and only onSuccess is overridden here. The spinner keeps
		// its placeholder until a successful reply calls setCountries.
		CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {
			@Override
			public void onSuccess(int count, final Country[] countries) {
				setCountries(countries);
			}
		});
	}

    /**
     * Sets the countries.
     *
     * @param countries the new countries
     */
	public void setCountries(final Country[] countries) {
		// Position 0 of the new list is the placeholder, so the stored country is cleared to match
		// it.
		countryCode = "";
		List<String> _list = new ArrayList<>();
		// Because of this placeholder, spinner position p maps to countries[p - 1].
		_list.add(getString(R.string.please_select));
		int _length = countries.length;
		for (int i = 0; i < _length; i++) {
			_list.add(countries[i].getName());
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCountry.setAdapter(dataAdapter);
		spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// For example, position 3 selects countries[2].
					countryCode = countries[position - 1].getCode();
					regionId = 0;
					cityId = 0;
					// Region and city are cleared and hidden before their new lists load, so
					// attemptSearch cannot send IDs that belong to the previous country.
					spRegion.setVisibility(View.GONE);
					spCity.setVisibility(View.GONE);

					CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {
						@Override
						public void onSuccess(int count, final Region[] regions) {
							setRegions(regions);
						}
					});
				} else {
					// Picking the placeholder clears the whole location chain.
					countryCode = "";
					regionId = 0;
					cityId = 0;
					spRegion.setVisibility(View.GONE);
					spCity.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

    /**
     * Sets the regions.
     *
     * @param regions the new regions
     */
	public void setRegions(final Region[] regions) {
		// This follows the same placeholder-offset scheme as setCountries. The region spinner is
		// shown only once data for the current country has arrived.
		List<String> _list = new ArrayList<>();
		_list.add(getString(R.string.please_select));
		int _length = regions.length;
		for (int i = 0; i < _length; i++) {
			_list.add(regions[i].getName());
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spRegion.setAdapter(dataAdapter);
		spRegion.setVisibility(View.VISIBLE);
		spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// The selected region's ID is stored. The city is cleared and hidden until
					// getCities returns that region's list.
					regionId = regions[position - 1].getId();
					cityId = 0;
					spCity.setVisibility(View.GONE);

					CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {
						@Override
						public void onSuccess(int count, final City[] cities) {
							setCities(cities);
						}
					});
				} else {
					// The region placeholder clears the region and city, while the country stays
					// set.
					regionId = 0;
					cityId = 0;
					spCity.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

    /**
     * Sets the cities.
     *
     * @param cities the new cities
     */
	public void setCities(final City[] cities) {
		// The city list uses the same placeholder offset. A city choice only sets cityId and
		// triggers no further request.
		List<String> _list = new ArrayList<>();
		_list.add(getString(R.string.please_select));
		int _length = cities.length;
		for (int i = 0; i < _length; i++) {
			_list.add(cities[i].getName());
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, _list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCity.setAdapter(dataAdapter);
		spCity.setVisibility(View.VISIBLE);
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0) {
					// For example, position 1 selects cities[0].
					cityId = cities[position - 1].getId();
				} else {
					cityId = 0;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

    /**
     * {@inheritDoc}
     */
	@Override
	protected LanguagePages setLangs() {
		// Each label is looked up by key in the page texts, with the bundled string resource, or
		// the current title, passed as the second argument.
		final LanguagePages pages = super.setLangs();

		getSupportActionBar().setTitle(pages.get("page_search", getTitle().toString()));

		TextView _tvLookingFor = (TextView) findViewById(R.id.tvLookingFor);
		_tvLookingFor.setText(pages.get("field_looking_for", getString(R.string.field_looking_for)));

		TextView _tvAge = (TextView) findViewById(R.id.tvAge);
		_tvAge.setText(pages.get("field_age_range", getString(R.string.field_age)));

		TextView _tvLocation = (TextView) findViewById(R.id.tvLocation);
		_tvLocation.setText(pages.get("field_location", getString(R.string.field_location)));

		TextView _tvOnlineStatus = (TextView) findViewById(R.id.tvOnlineStatus);
		_tvOnlineStatus.setText(pages.get("online_now", getString(R.string.text_online_now)));

		btSearch.setText(pages.get("btn_search", getString(R.string.btn_search)));

		return pages;
	}

    /**
     * Fills the looking-for group with user types and refreshes it when they change.
     */
	private class SetupSearchUserTypes implements Observer {
		/**
		 * Wraps the looking-for RadioGroup, which is rebuilt from the options map whenever user
		 * types change.
		 */
		private GroupButton mGroupButton;

        /**
         * Instantiates a new setup search user types.
         *
         * @param options the options
         */
		public SetupSearchUserTypes(RadioGroup options){
			mGroupButton = new GroupButton(options);
			mGroupButton.setOptions(getUserTypes());
			// Index 0 is the "all" entry, because getUserTypes always inserts it first.
			mGroupButton.setSelectedIndex(0);
			// Registers this object so update() rebuilds the options whenever UserTypes notifies
			// its observers, until the screen is destroyed.
			UserTypes.getInstance().addObserver(this);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public void update(Observable o, Object arg) {
			// The options are rebuilt from the current UserTypes contents. The selection is not
			// set again here.
			mGroupButton.setOptions(getUserTypes());
		}

        /**
         * Gets the user types.
         *
         * @return the user types
         */
		private LinkedHashMap<String, String> getUserTypes(){
			Map<String, String> _userTypes = UserTypes.getInstance().get();
			// A LinkedHashMap keeps insertion order, so "all", under an empty key, comes first and
			// the types follow in UserTypes' iteration order. A type whose key is also empty would
			// replace the "all" label but keep its first position.
			LinkedHashMap<String, String> _options = new LinkedHashMap<>();
			_options.put("", getString(R.string.all));
			for (Map.Entry<String, String> entry : _userTypes.entrySet()) {
				_options.put(entry.getKey(), Utils.toString(entry.getValue()));
			}
			return _options;
		}
	}
}
