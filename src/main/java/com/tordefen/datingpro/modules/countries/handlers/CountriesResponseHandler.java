/*
 * Callback base class whose methods all do nothing, so callers override only the overloads they
 * need. The request that runs picks which onSuccess overload receives the count and results.
 */
package com.tordefen.datingpro.modules.countries.handlers;

import com.tordefen.datingpro.modules.countries.models.City;
import com.tordefen.datingpro.modules.countries.models.Country;
import com.tordefen.datingpro.modules.countries.models.Region;

public class CountriesResponseHandler{
    public void onSuccess() {

    }
    public void onSuccess(int count, Country[] countries) {

    }

    public void onSuccess(int count, Region[] regions) {

    }

    public void onSuccess(int count, City[] cities) {

    }

    public void onFailure(String[] errors) {

    }
}
