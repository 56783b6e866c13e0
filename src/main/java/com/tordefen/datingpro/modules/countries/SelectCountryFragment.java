/*
 * Lets the user pick a country, then a region, then a city from three linked spinners, starting
 * from the code and ids passed in the fragment arguments. Countries load asynchronously when the
 * view is created; choosing a country fetches its regions, and choosing a region fetches its
 * cities, each reply filling the next spinner. Every list begins with a "please select" entry, so
 * spinner position i maps to array index i - 1 and position 0 means nothing chosen. The current
 * choice lives in countryCode, regionId and cityId, read through the getters, where "" or 0 means
 * none.
 */
package com.tordefen.datingpro.modules.countries;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.countries.api.CountriesApiClient;
import com.tordefen.datingpro.modules.countries.handlers.CountriesResponseHandler;
import com.tordefen.datingpro.modules.countries.models.City;
import com.tordefen.datingpro.modules.countries.models.Country;
import com.tordefen.datingpro.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

/**
 * Fragment with linked country, region and city spinners.
 */
public class SelectCountryFragment extends Fragment {
    public static final String COUNTRY_CODE_KEY = "country_code";
    public static final String REGION_ID_KEY = "region_id";
    public static final String CITY_ID_KEY = "city_id";

    /**
     * Current selection; set from the arguments, then updated by the spinner listeners and reset
     * when a restored value is not found in a loaded list.
     */
    private String countryCode = "";
    private int regionId = 0;
    private int cityId = 0;

    private Spinner spCountry;
    private Spinner spRegion;
    private Spinner spCity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.select_country, container, false);

        // Arguments must be set before the view is created; a missing country code leaves null
        // here, which matches no country and so becomes "" in setCountries.
        countryCode = getArguments().getString(COUNTRY_CODE_KEY);
        regionId = getArguments().getInt(REGION_ID_KEY, 0);
        cityId = getArguments().getInt(CITY_ID_KEY, 0);

        spCountry = (Spinner) view.findViewById(R.id.spCountry);
        spRegion = (Spinner) view.findViewById(R.id.spRegion);
        spCity = (Spinner) view.findViewById(R.id.spCity);

        // The spinners stay empty until the countries request returns.
        populateData();

        return view;
    }
	
    public String getCountryCode(){
        return countryCode;
    }
	
    public int getRegionId(){
        return regionId;
    }
	
	public int getCityId(){
        return cityId;
    }
	
	/**
	 * Supplies the label of each list's first entry, with R.string.please_select passed as the
	 * default.
	 */
	LanguagePages languagePages = LanguagePages.getInstance();

    public void populateData() {
        CountriesApiClient.getInstance().getCountries(new CountriesResponseHandler() {
            @Override
            public void onSuccess(int count, Country[] countries) {
            // The reply can arrive after the fragment has left its activity; it is then dropped,
            // since getString and the adapters need an activity.
            if (getActivity() == null)
                return;
            setCountries(countries);
            }
        });
    }

    public void setCountries(final Country[] countries) {
        ArrayList<String> countriesList = new ArrayList<String>();
        // Index in countries of the country matching countryCode, or -1; the increment below turns
        // it into a spinner position, e.g. a match at countries[2] gives position 3 and no match
        // gives position 0, the placeholder.
        int selected = -1;
        countriesList.add(languagePages.get("field_please_select", getString(R.string.please_select)));
        ListIterator<Country> iterator = Arrays.asList(countries).listIterator();

        while (iterator.hasNext()) {
            Country country = iterator.next();
            countriesList.add(country.getName());
            if (country.getCode().equals(countryCode))
                selected = iterator.previousIndex();
        }
        if (selected == -1)
            countryCode = "";
        selected++;

        ArrayAdapter<String> spCountryAdapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_list_item_1, countriesList);
        spCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCountry.setAdapter(spCountryAdapter);
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                // Region and city are reset only when the country really changes, so selecting the
                // restored country on first load keeps the saved ids for setRegions and setCities
                // to preselect.
                if (!countryCode.equals(countries[i - 1].getCode())) {
                    regionId = 0;
                    cityId = 0;
                    }

                    countryCode = countries[i - 1].getCode();
                    // Both lower spinners are hidden until the new regions arrive, so no list from
                    // the previous country can be picked.
                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);
                    CountriesApiClient.getInstance().getRegions(countryCode, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, Region[] regions) {
                            if (getActivity() == null)
                                return;

                            setRegions(regions);
                        }
                    });
                } else {
                    // The placeholder was chosen, so the whole selection is cleared.
                    countryCode = "";
                    regionId = 0;
                    cityId = 0;

                    spRegion.setVisibility(View.GONE);
                    spCity.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Set after the listener is attached, so selecting the restored country also loads its
        // regions.
        spCountry.setSelection(selected);
    }

    public void setRegions(final Region[] regions) {
        ArrayList<String> regionsList = new ArrayList<String>();
        int selected = -1;

        regionsList.add(languagePages.get("field_please_select", getString(R.string.please_select)));

        ListIterator<Region> iterator = Arrays.asList(regions).listIterator();
        while (iterator.hasNext()) {
            Region region = iterator.next();
            regionsList.add(region.getName());
            // Regions match by id against regionId, so an id not in this country's list falls
            // through to 0 and the placeholder.
            if (region.getId() == regionId)
                selected = iterator.previousIndex();
        }
        if (selected == -1)
            regionId = 0;
        selected++;

        ArrayAdapter<String> spRegionAdapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_list_item_1, regionsList);
        spRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRegion.setAdapter(spRegionAdapter);
        spRegion.setVisibility(View.VISIBLE);
        spRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (i > 0) {
                    // As with countries, cityId survives only while the region stays the same.
                    if (regionId != regions[i - 1].getId()){
                        cityId = 0;
                    }

                    regionId = regions[i - 1].getId();

                    spCity.setVisibility(View.GONE);
                    CountriesApiClient.getInstance().getCities(regionId, new CountriesResponseHandler() {
                        @Override
                        public void onSuccess(int count, City[] cities) {
                            if (getActivity() == null)
                                return;

                            setCities(cities);
                        }
                    });

                } else {

                    regionId = 0;
                    cityId = 0;

                    spCity.setVisibility(View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Selecting the restored region lets its listener fetch the cities.
        spRegion.setSelection(selected);
    }

    public void setCities(final City[] cities) {
        ArrayList<String> citiesList = new ArrayList<String>();

        int selected = -1;
        citiesList.add(languagePages.get("field_please_select", getString(R.string.please_select)));
        ListIterator<City> iterator = Arrays.asList(cities).listIterator();

        while (iterator.hasNext()) {
            City city = iterator.next();
            citiesList.add(city.getName());

            if (city.getId() == cityId)
                selected = iterator.previousIndex();
        }

        if (selected == -1)
            cityId = 0;
        selected++;

        ArrayAdapter<String> spCityAdapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_list_item_1, citiesList);
        spCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(spCityAdapter);
        spCity.setVisibility(View.VISIBLE);
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0, the placeholder, clears the city.
                if (i > 0)
                    cityId = cities[i - 1].getId();
                else
                    cityId = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spCity.setSelection(selected);
    }
}
