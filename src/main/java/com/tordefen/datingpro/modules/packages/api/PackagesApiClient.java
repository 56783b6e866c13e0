/*
 * Wraps four package endpoints of the server API behind one shared client. Each public method
 * fills RequestParams and posts through the ApiClient singleton. It then answers the caller's
 * PackagesResponseHandler from an anonymous ApiResponseHandler. A non-empty errors list becomes
 * onFailure with each message text, and a transport-level failure becomes onFailure with
 * Base.getApiError(). Otherwise the "data" entry is turned into models through PackageFabric or
 * UserPackage.load, and conversion errors go to Base.reportCrash. The payment path also writes the
 * returned price off AuthUser before reporting success.
 */
package com.tordefen.datingpro.modules.packages.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.packages.handlers.PackagesResponseHandler;
import com.tordefen.datingpro.modules.packages.models.PackageFabric;
import com.tordefen.datingpro.modules.packages.models.UserPackage;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class PackagesApiClient {
    private static final String ERROR_API_GID = "PACKAGES_API";
    
    private static PackagesApiClient instance;

    private static final String getMyPackagesMethod = "packages/my";
    private static final String getPackagesMethod = "packages/index";
    private static final String getPackageMethod = "packages/get";
    private static final String paymentMethod = "packages/package";

    
    /**
     * Lazily creates the single instance. It is synchronized so that two threads calling it first
     * at the same moment cannot both construct one.
     */
    public static synchronized PackagesApiClient getInstance() {

        if(instance == null) {
            instance = new PackagesApiClient();
        }

        return instance;

    }

    /**
     * This method using for get the package with given gid from server
     * @param gid
     * @param handler
     */
    public void getPackage(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        
        // The only request parameter; the server selects the package by it.
        params.put("gid", gid);

        ApiClient.getInstance().post(PackagesApiClient.getPackageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server-reported errors win over any data: their texts go to onFailure in the
                // order received, and no model is built.
                if(!errors.isEmpty()){
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        error_messages.add(message.getText());
                    }

                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

                    error_messages.clear();
                }
                else if (!response.containsKey("data")) {
                    // One package is required, so a response without "data" fails here, unlike the
                    // list calls, which report an empty array.
                    handler.onFailure(Base.getApiError());
                }
                else {
                    Map data = null;
                    
                    try {
                        // A "data" value that is not a map throws ClassCastException, which is
                        // only reported; data stays null and falls through to the empty-map
                        // fallback.
                        data = (Map)response.get("data");
                    }catch (Exception e){
                        Base.reportCrash(e);
                    }

                    // With an empty map, PackageFabric.loadPackage throws "Invalid package data",
                    // so a missing or malformed payload ends in onFailure with that text.
                    if(data == null)
                        data = new LinkedTreeMap();
                    
                    try {
                        com.tordefen.datingpro.modules.packages.models.Package pack = PackageFabric.loadPackage(data);
                        
                        handler.onSuccess(pack);
                    }catch (Exception e){
                        Base.reportCrash(e);
                        // Uses the exception message when there is one, else the first generic API
                        // error, so this branch sends exactly one string.
                        handler.onFailure(new String []{(e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]});
                    }

                    // data is the same object held in response, so clearing it also empties
                    // response's "data" before super.onSuccess sees it; the handler has already
                    // received the built Package.
                    data.clear();
                }

                // The base handler runs last on every path, after the caller's handler has been
                // notified.
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server detail is not passed on here, only the generic API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * This method using for get all available packages
     * @param handler
     */
    public void getPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(PackagesApiClient.getPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if(!errors.isEmpty()){
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        error_messages.add(message.getText());
                    }

                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

                    error_messages.clear();
                }
                else if (!response.containsKey("data")) {
                    // A missing list means no packages, so the caller gets onSuccess with a
                    // zero-length array.
                    handler.onSuccess(new com.tordefen.datingpro.modules.packages.models.Package[0]);
                }
                else {
                    ArrayList<Map<String, Object>> data = null;

                    try {
                        // Only the outer ArrayList type is checked at run time. A map here is
                        // reported and the call then succeeds with zero packages, while a list
                        // holding non-map items fails later inside loadPackages.
                        data = (ArrayList<Map<String, Object>>)response.get("data");
                    }catch (Exception e){
                        Base.reportCrash(e);
                    }

                    if(data == null)
                        data = new ArrayList<>();

                    try {
                        // One bad entry makes loadPackages throw, so the whole list is rejected
                        // through onFailure and no partial array is delivered.
                        com.tordefen.datingpro.modules.packages.models.Package[] packages = PackageFabric.loadPackages(data);
                        
                        handler.onSuccess(packages);
                    }catch (Exception e){
                        Base.reportCrash(e);
                        handler.onFailure(new String []{(e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]});
                    }

                    data.clear();
                }

                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * This method using for get all the packages of current user
     * @param handler
     */
    public void getMyPackages(final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();
        
        ApiClient.getInstance().post(PackagesApiClient.getMyPackagesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if(!errors.isEmpty()){
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        error_messages.add(message.getText());
                    }

                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

                    error_messages.clear();
                }
                else if (!response.containsKey("data")) {
                    // A missing "data" key or an empty map reports an empty UserPackage[].
                    handler.onSuccess(new UserPackage[0]);
                }
                else {
                    Map data = null;

                    try {
                        // Here "data" is a map whose values are the user's packages; its keys are
                        // not used.
                        data = (Map)response.get("data");
                    }catch (Exception e){
                        Base.reportCrash(e);
                    }

                    if(data == null)
                        data = new LinkedTreeMap();

                    // Also reached when "data" was null or not a map.
                    if(data.isEmpty())
                        handler.onSuccess(new UserPackage[0]);
                    else {
                        ArrayList<UserPackage> packages = new ArrayList<>();

                        for (Object entry : data.entrySet()) {

                            try {
                                // A value that is not a map, or one that load rejects, is reported
                                // and skipped. For example, three entries with one string value
                                // give an array of two.
                                UserPackage pack = new UserPackage().load((Map<String, Object>) ((Map.Entry) entry).getValue());

                                packages.add(pack);

                            } catch (Exception e) {
                                Base.reportCrash(e);
                            }

                        }

                        // The array can be empty although the map was not, when every entry failed
                        // to load.
                        handler.onSuccess(packages.toArray(new UserPackage[packages.size()]));

                        packages.clear();
                    }

                    data.clear();
                }

                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    /**
     * This method using for payment the package with given gid from current user
     * @param gid
     * @param handler
     */
    public void payment(String gid, final PackagesResponseHandler handler) {
        RequestParams params = new RequestParams();

        // The package is identified by gid, and the payment type is fixed to "account"; the price
        // the server returns is written off AuthUser below.
        params.put("package_gid",gid);
        params.put("payment_type","account");

        ApiClient.getInstance().post(PackagesApiClient.paymentMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if(!errors.isEmpty()){
                    ArrayList<String> error_messages = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        error_messages.add(message.getText());
                    }

                    handler.onFailure(error_messages.toArray(new String[error_messages.size()]));

                    error_messages.clear();
                }
                else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                }
                else {
                    Map data = null;

                    try {
                        data = (Map)response.get("data");
                    }catch (Exception e){
                        Base.reportCrash(e);
                    }

                    if(data == null)
                        data = new LinkedTreeMap();

                    // Success needs "price" inside data. Without it the purchase is reported as
                    // failed and nothing is written off.
                    if(!data.containsKey("price")){
                        handler.onFailure(Base.getApiError());
                    }
                    else {
                        Double price = null;

                        try {
                            // A failed conversion is only reported; price stays null and the next
                            // check turns it into onFailure.
                            price = Utils.toDouble(data.get("price"));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if(price == null)
                            handler.onFailure(Base.getApiError());
                        else {
                            // This runs before the "messages" check below, so a data map that
                            // carries "messages" has already reduced the AuthUser amount when
                            // onFailure is sent.
                            AuthUser.getInstance().writeOff(price);

                            if(data.containsKey("messages")){
                                handler.onFailure(Base.getApiError());
                            }
                            else {
                                ArrayList<String> messages_text = new ArrayList<String>();

                                // Only the top-level response "messages" is shown on success,
                                // converted to one string; without it the handler gets an empty
                                // array.
                                if(response.containsKey("messages")) {
                                    try {
                                        messages_text.add(Utils.toString(response.get("messages")));
                                    } catch (Exception e) {
                                        Base.reportCrash(e);
                                    }
                                }

                                handler.onSuccess(messages_text.toArray(new String[messages_text.size()]));

                                messages_text.clear();
                            }
                        }
                    }

                    data.clear();
                }

                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

}
