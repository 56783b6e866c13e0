/*
 * Wraps three location endpoints of the shared ApiClient and turns each reply into model arrays
 * handed to a CountriesResponseHandler. Each of the three request methods posts its parameters
 * with an anonymous ApiResponseHandler. That handler walks the reply from "data" down to a list
 * under "items", builds one Country, Region or City per entry, and reports the total from "count".
 * Error messages reach the caller as plain strings through onFailure, whether they come from a
 * failed call or sit inside a successful reply. A missing key becomes Base.getApiError(), while a
 * value of the wrong type is reported through Base.reportCrash and then treated as empty. The
 * two-argument getCities chains page requests until the reported city total is collected.
 */
package com.tordefen.datingpro.modules.countries.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.countries.handlers.CountriesResponseHandler;
import com.tordefen.datingpro.modules.countries.models.City;
import com.tordefen.datingpro.modules.countries.models.Country;
import com.tordefen.datingpro.modules.countries.models.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class CountriesApiClient {
    /**
     * Endpoint paths passed to ApiClient.post; each request method uses exactly one of them.
     */
    private static final String getCountriesMethod = "countries/get_countries";
    private static final String getRegionsMethod = "countries/get_regions";
    private static final String getCitiesMethod = "countries/get_cities";

    /**
     * Created lazily on the first getInstance call. The class holds no other mutable state, so one
     * shared instance serves every caller.
     */
    private static CountriesApiClient instance;
    public static synchronized CountriesApiClient getInstance(){
        if(instance == null){
            instance = new CountriesApiClient();
        }
        return instance;
    }

    /**
     * Requests the whole country list with no parameters. On success the handler gets the "count"
     * value and the parsed countries. That count is the server's figure, not the array length, so
     * it can be larger when entries fail to load.
     */
    public void getCountries(final CountriesResponseHandler handler){
        RequestParams params = new RequestParams();
        ApiClient.getInstance().post(getCountriesMethod, params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // Errors inside a successful response still count as a failure, and their texts go
                // to the handler. super.onSuccess runs on every path but a missing item list,
                // which returns after its one failure.
                if(!errors.isEmpty()){
                    // Collects each message's text, so the handler receives a String array in the
                    // same order as errors.
                    ArrayList<String> ers = new ArrayList<String>();
                    for(ApiMessage message : errors){
                        ers.add(message.getText());
                    }
                    handler.onFailure(ers.toArray(new String[ers.size()]));
                    ers.clear();
                }else{
                    // The expected shape is data, then "countries", then "count" and "items". Each
                    // missing level ends in a single onFailure carrying the generic API error.
                    if(!data.containsKey("data")){
                        handler.onFailure(Base.getApiError());
                    }else {
                        // If "data" is present but not a map, the cast throws and the crash is
                        // reported. The empty map substituted below then fails the next key check,
                        // so the caller still gets onFailure rather than an exception.
                        Map<String, Object> d = null;
                        try {
                            d = (Map<String, Object>) data.get("data");
                        }catch(Exception ex){
                            Base.reportCrash(ex);
                        }
                        if(d == null){
                            d = new LinkedTreeMap<String, Object>();
                        }
                        if(!d.containsKey("countries")){
                            handler.onFailure(Base.getApiError());
                        }else{
                            Map<String, Object> countries = null;
                            try{
                                countries = (Map<String, Object>)d.get("countries");
                            }catch(Exception ex){
                                Base.reportCrash(ex);
                            }
                            if(countries == null){
                                countries = new LinkedTreeMap<String, Object>();
                            }
                            if(!countries.containsKey("count")){
                                handler.onFailure(Base.getApiError());
                            }else{
                                // If converting "count" throws, the exception is reported and
                                // count stays 0. That skips the item list and reports success with
                                // no countries.
                                int count = 0;
                                ArrayList<Country> items = new ArrayList<Country>();
                                try{
                                    count = Utils.toInt(countries.get("count"));
                                }catch(Exception ex){
                                    Base.reportCrash(ex);
                                }
                                if(count > 0) {
                                    // A positive count requires "items" to be an ArrayList, which
                                    // is what Gson produces for a JSON array.
                                    if (!countries.containsKey("items")
                                            || !(countries.get("items") instanceof ArrayList)) {
                                        handler.onFailure(Base.getApiError());
                                        return;
                                    } else {
                                        ArrayList<Map<String, Object>> vals = null;
                                        try {
                                            vals = (ArrayList<Map<String, Object>>) countries.get("items");
                                        } catch (Exception ex) {
                                            Base.reportCrash(ex);
                                        }
                                        if (vals == null) {
                                            vals = new ArrayList<Map<String, Object>>();
                                        }
                                        // An entry whose load throws is reported and left out, so
                                        // the rest of the list still arrives. For example, ten
                                        // entries with one bad one give count 10 and nine
                                        // countries.
                                        for (Map<String, Object> val : vals) {
                                            try {
                                                items.add(new Country().load(val));
                                            } catch (Exception ex) {
                                                Base.reportCrash(ex);
                                            }
                                        }
                                        vals.clear();
                                    }
                                }
                                // toArray builds a new array, so the clearing of items that
                                // follows leaves the handler's array intact.
                                handler.onSuccess(count, items.toArray(new Country[items.size()]));
                                items.clear();
                            }
                            countries.clear();
                        }
                        // The casts return the reply's own objects, so clearing vals, countries
                        // and d empties the nested collections inside data. When "data" was a map,
                        // super.onSuccess therefore sees it as an empty map.
                        d.clear();
                    }
                }
                super.onSuccess(data, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                // On the failed-call path only the messages' texts reach the handler, and an empty
                // errors list gives an empty array. The data and warnings go only to
                // super.onFailure.
                ArrayList<String> ers = new ArrayList<String>();
                for(ApiMessage message : errors){
                    ers.add(message.getText());
                }
                handler.onFailure(ers.toArray(new String[0]));
                super.onFailure(data, errors, warnings);
            }
        });
    }

    /**
     * Parses the reply like getCountries but under the "regions" key, with the code sent as
     * "country_code". The result goes to the handler's Region[] overload.
     */
    public void getRegions(String countryCode, final CountriesResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("country_code", countryCode);
        ApiClient.getInstance().post(getRegionsMethod, params, new ApiResponseHandler(){
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if(!errors.isEmpty()){
                    ArrayList<String> ers = new ArrayList<String>();
                    for(ApiMessage message : errors){
                        ers.add(message.getText());
                    }
                    handler.onFailure(ers.toArray(new String[ers.size()]));
                    ers.clear();
                }else{
                    if(!data.containsKey("data")){
                        handler.onFailure(Base.getApiError());
                    }else {
                        Map<String, Object> d = null;
                        try {
                            d = (Map<String, Object>) data.get("data");
                        }catch(Exception ex){
                            Base.reportCrash(ex);
                        }
                        if(d == null){
                            d = new LinkedTreeMap<String, Object>();
                        }
                        if(!d.containsKey("regions")){
                            handler.onFailure(Base.getApiError());
                        }else{
                            Map<String, Object> regions = null;
                            try{
                                regions = (Map<String, Object>)d.get("regions");
                            }catch(Exception ex){
                                Base.reportCrash(ex);
                            }
                            if(regions == null){
                                regions = new LinkedTreeMap<String, Object>();
                            }
                            if(!regions.containsKey("count")){
                                handler.onFailure(Base.getApiError());
                            }else{
                                int count = 0;
                                ArrayList<Region> items = new ArrayList<Region>();
                                try{
                                    count = Utils.toInt(regions.get("count"));
                                }catch(Exception ex){
                                    Base.reportCrash(ex);
                                }
                                if(count > 0){
                                    // Unlike the countries path, only the key's presence is
                                    // checked here. A non-list value fails the cast below and is
                                    // reported, which yields success with the positive count and
                                    // no regions.
                                    if(!regions.containsKey("items")){
                                        handler.onFailure(Base.getApiError());
                                        return;
                                    }else{
                                        ArrayList<Map<String, Object>> vals = null;
                                        try{
                                            vals = (ArrayList<Map<String, Object>>)regions.get("items");
                                        }catch(Exception ex){
                                            Base.reportCrash(ex);
                                        }
                                        if(vals == null){
                                            vals = new ArrayList<Map<String, Object>>();
                                        }
                                        for (Map<String, Object> val : vals) {
                                            try {
                                                items.add(new Region().load(val));
                                            } catch (Exception ex) {
                                                Base.reportCrash(ex);
                                            }
                                        }
                                        vals.clear();
                                    }
                                }
                                // count can exceed the number of regions delivered when entries
                                // fail to load or the list is unusable.
                                handler.onSuccess(count, items.toArray(new Region[items.size()]));
                                items.clear();
                            }
                            regions.clear();
                        }
                        d.clear();
                    }
                }
                super.onSuccess(data, errors, warnings);
            }
            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> ers = new ArrayList<String>();
                for(ApiMessage message : errors){
                    ers.add(message.getText());
                }
                handler.onFailure(ers.toArray(new String[0]));
                super.onFailure(data, errors, warnings);
            }
        });
    }

    /**
     * Fetches one page (sent as the "page" parameter) of a region's cities.
     */
    public void getCities(int region_id, int page, final CountriesResponseHandler handler){
        RequestParams params = new RequestParams();
        // Both values are sent as integers, and no page size is sent.
        params.put("region_id", region_id);
        params.put("page", page);
        ApiClient.getInstance().post(getCitiesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                if(!errors.isEmpty()){
                    ArrayList<String> ers = new ArrayList<String>();
                    for(ApiMessage message : errors){
                        ers.add(message.getText());
                    }
                    handler.onFailure(ers.toArray(new String[ers.size()]));
                    ers.clear();
                }else{
                    if (!data.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    }else {
                        Map<String, Object> d = null;
                        try {
                            d = (Map<String, Object>) data.get("data");
                        }catch(Exception ex){
                            Base.reportCrash(ex);
                        }
                        if(d == null){
                            d = new LinkedTreeMap<String, Object>();
                        }
                        // Here "count" sits beside "cities" inside "data" rather than within it,
                        // and both keys must exist before any parsing.
                        if(!d.containsKey("cities") || !d.containsKey("count")){
                            handler.onFailure(Base.getApiError());
                        }else {
                            Map<String, Object> cities = null;
                            try {
                                cities = (Map<String, Object>) d.get("cities");
                            } catch (Exception ex) {
                                Base.reportCrash(ex);
                            }
                            if(cities == null){
                                cities = new LinkedTreeMap<String, Object>();
                            }
                            ArrayList<City> items = new ArrayList<City>();
                            int count = 0;
                            try{
                                // The paging overload below treats this count as the region's
                                // total across all pages, not the size of this page.
                                count = Utils.toInt(d.get("count"));
                            }catch(Exception ex){
                                Base.reportCrash(ex);
                            }
                            if(count > 0) {
                                if (!cities.containsKey("items")) {
                                    handler.onFailure(Base.getApiError());
                                } else {
                                    ArrayList<Map<String, Object>> vals = null;
                                    try {
                                        vals = (ArrayList<Map<String, Object>>) cities.get("items");
                                    } catch (Exception ex) {
                                        Base.reportCrash(ex);
                                    }
                                    if(vals == null){
                                        vals = new ArrayList<Map<String, Object>>();
                                    }
                                    for (Map<String, Object> val : vals) {
                                        try {
                                            items.add(new City().load(val));
                                        } catch (Exception ex) {
                                            Base.reportCrash(ex);
                                        }
                                    }
                                    vals.clear();
                                }
                            }
                            cities.clear();
                            // The handler's City[] overload receives this page's cities together
                            // with the total count.
                            handler.onSuccess(count, items.toArray(new City[items.size()]));
                            items.clear();
                        }
                        d.clear();
                    }
                }
                super.onSuccess(data, errors, warnings);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> warnings) {
                ArrayList<String> ers = new ArrayList<String>();
                for(ApiMessage message : errors){
                    ers.add(message.getText());
                }
                handler.onFailure(ers.toArray(new String[0]));
                super.onFailure(data, errors, warnings);
            }
        });
    }

    /**
     * Fetches every city of a region by starting the page chain at page 1 with nothing collected.
     * The handler receives either the combined list or the errors of the page that failed.
     */
    public void getCities(final int region_id, final CountriesResponseHandler handler){
        getCities(region_id, 1, new City[0], handler);
    }

    // Requests page after page, accumulating cities until the reported total is reached
    private void getCities(final int region_id, final int page, final City[] records, final CountriesResponseHandler handler){
        // Each page's reply comes back through this adapter. It overrides only the City[] success
        // and the failure, and forwards failures unchanged, so any cities gathered so far are
        // dropped.
        getCities(region_id, page, new CountriesResponseHandler(){
            @Override
            public void onSuccess(int count, City[] data) {
                // Builds a fresh list each round from the earlier pages plus this one, so the
                // records array passed in is never modified.
                ArrayList<City> full = new ArrayList<City>();
                full.addAll(Arrays.asList(records));
                full.addAll(Arrays.asList(data));
                // With a total of 45 and 20 cities per page: page 1 gives 20, and since 45 > 20
                // page 2 is requested. Page 2 brings the total to 40, so page 3 follows, which
                // brings it to 45 and stops the chain. An empty page also stops it, so a count the
                // server never fills cannot keep requesting pages.
                if(data.length > 0 && count > full.size()){
                    getCities(region_id, page+1, full.toArray(new City[full.size()]), handler);
                }else {
                    // Passes the count from the last page's reply, which can differ from the array
                    // length when entries failed to load.
                    handler.onSuccess(count, full.toArray(new City[full.size()]));
                }
                full.clear();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }
}
