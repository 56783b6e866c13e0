/*
 * Callback base for PackagesApiClient whose overloads all do nothing. Callers override the ones
 * they need: Package, Package[], UserPackage[] or String[] on success, and onFailure on errors.
 */
package com.tordefen.datingpro.modules.packages.handlers;

import com.tordefen.datingpro.modules.packages.models.UserPackage;

public class PackagesResponseHandler {

    public void onSuccess(String [] messages){

    }

    public void onSuccess(com.tordefen.datingpro.modules.packages.models.Package pack){

    }

    public void onSuccess(com.tordefen.datingpro.modules.packages.models.Package [] packages){

    }

    public void onSuccess(UserPackage [] packages){

    }

    public void onSuccess(){

    }

    public void onSuccess(int count){

    }

    public void onFailure(String [] messages){

    }

}
