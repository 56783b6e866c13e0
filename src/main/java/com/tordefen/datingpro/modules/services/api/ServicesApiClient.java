/*
 * Wraps five service endpoints of the shared ApiClient and turns each JSON-like response map into
 * a ServicesResponseHandler callback. Each public method builds RequestParams and posts them to
 * one endpoint path. Its anonymous ApiResponseHandler sends any returned errors to onFailure;
 * otherwise it reads the "data" or "messages" entry and builds models through ServiceFabric or
 * UserService.load. Parsing exceptions go to Base.reportCrash, and each callback calls super only
 * after the listener has been notified. A successful payment also passes the charged price to
 * AuthUser before the listener hears about it.
 */
package com.tordefen.datingpro.modules.services.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.services.models.ServiceFabric;
import com.tordefen.datingpro.modules.services.models.UserService;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

public class ServicesApiClient
{
    private static final String ERROR_API_GID = "SERVICES_API";

    /**
     * Endpoint paths relative to ApiClient; each is posted by exactly one method below.
     */
    private static final String getServicesMethod = "services/buy_list";
    private static final String getServiceMethod = "services/get";
    private static final String getMyServicesMethod = "services/my";
    private static final String paymentMethod = "services/form";
    private static final String activateServiceMethod = "services/user_service_activate";

    /**
     * The client holds no per-request state, so one lazily created instance serves every caller.
     */
    private static ServicesApiClient instance = null;

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized ServicesApiClient getInstance()
    {
        if (instance == null)
        {
            instance = new ServicesApiClient();
        }
        return instance;
    }

    /**
     * Fetches one service by gid and delivers it through onSuccess(Service); a response without
     * "data" becomes Base.getApiError().
     */
    public void getService(String gid, final ServicesResponseHandler listener)
    {
        final RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient.getInstance().post(getServiceMethod, params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Есть ли ошибка в отпрвленных данных
                if (errors.isEmpty() == false)
                {
                    // Errors reported inside a successful response still count as a failure; the
                    // text of each ApiMessage is passed on, in order.
                    ArrayList<String> errorsList = new ArrayList<>();
                    for (ApiMessage item : errors)
                    {
                        errorsList.add(item.getText());
                    }

                    listener.onFailure(errorsList.toArray(new String[errorsList.size()]));
                    errorsList.clear();
                }
                else
                {
                    // Есть ли данные в ответе
                    if (data.containsKey("data") == false)
                    {
                        listener.onFailure(Base.getApiError());
                    }
                    else
                    {
                        Map<String, Object> serviceData = null;
                        try
                        {
                            // A value that is not a map makes the cast throw, which is reported,
                            // and the code falls through to the empty-map fallback below.
                            serviceData = (Map<String, Object>) data.get("data");
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                        }
                        if (serviceData == null)
                        {
                            // An empty map makes loadService throw "Invalid service data", so a
                            // null or malformed "data" reaches the listener as onFailure with that
                            // message rather than as a half-filled Service.
                            serviceData = new LinkedTreeMap<>();
                        }

                        try
                        {
                            Service service = ServiceFabric.loadService(serviceData);
                            listener.onSuccess(service);
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                            // Falls back to the first generic API error text when the exception
                            // carries no message, for example a NullPointerException raised inside
                            // loadTemplate.
                            listener.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                        }
                    }
                }

                // The listener is notified before the base handler runs, on every branch above.
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Failure path of the request itself; if it carries no ApiMessage items the
                // listener receives a zero-length array.
                ArrayList<String> errorsList = new ArrayList<>();
                for (ApiMessage item : errors)
                {
                    errorsList.add(item.getText());
                }

                listener.onFailure(errorsList.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Список услуг для покупки
     */
    public void getServices(final ServicesResponseHandler listener)
    {
        final RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getServicesMethod, params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Есть ли ошибка в отпрвленных данных
                if (errors.isEmpty() == false)
                {
                    ArrayList<String> errorsList = new ArrayList<>();
                    for (ApiMessage item : errors)
                    {
                        errorsList.add(item.getText());
                    }

                    listener.onFailure(errorsList.toArray(new String[errorsList.size()]));
                    errorsList.clear();
                }
                else
                {
                    // Есть ли данные в ответе
                    if (data.containsKey("data") == false)
                    {
                        // Unlike getService, a missing "data" entry counts as success with no
                        // services.
                        listener.onSuccess(new Service[0]);
                    }
                    else
                    {
                        ArrayList<Object> serviceItems = null;
                        try
                        {
                            // A non-list value is reported and replaced by an empty list, which
                            // also ends as onSuccess with zero services.
                            serviceItems = (ArrayList<Object>) data.get("data");
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                        }
                        if (serviceItems == null)
                        {
                            serviceItems = new ArrayList<>();
                        }

                        try
                        {
                            // loadServices stops at the first item that fails, so one bad item
                            // turns the whole call into onFailure.
                            Service[] serviceItemsModels = ServiceFabric.loadServices(serviceItems);
                            listener.onSuccess(serviceItemsModels);
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                            listener.onFailure(new String[]{e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]});
                        }

                        // Runs after the listener has its array, so the listener never sees the
                        // list emptied.
                        serviceItems.clear();
                    }
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                ArrayList<String> errorsList = new ArrayList<>();
                for (ApiMessage item : errors)
                {
                    errorsList.add(item.getText());
                }

                listener.onFailure(errorsList.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Lists the current user's services. Here "data" is a map whose values are the per-service
     * maps, not a list.
     */
    public void getMyServices(final ServicesResponseHandler listener)
    {
        final RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getMyServicesMethod, params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Есть ли ошибка в отпрвленных данных
                if (errors.isEmpty() == false)
                {
                    ArrayList<String> errorsList = new ArrayList<>();
                    for (ApiMessage item : errors)
                    {
                        errorsList.add(item.getText());
                    }

                    listener.onFailure(errorsList.toArray(new String[errorsList.size()]));
                    errorsList.clear();
                }
                else
                {
                    // Есть ли данные в ответе
                    if (data.containsKey("data") == false)
                    {
                        listener.onSuccess(new UserService[0]);
                    }
                    else
                    {
                        Map<String, Object> serviceItems = null;
                        try
                        {
                            serviceItems = (Map<String, Object>) data.get("data");
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                        }

                        if (serviceItems == null)
                        {
                            serviceItems = new LinkedTreeMap<>();
                        }

                        // An empty or unreadable "data" map still counts as success, with a
                        // zero-length UserService array.
                        if (serviceItems.isEmpty())
                        {
                            listener.onSuccess(new UserService[0]);
                        }
                        else
                        {
                            ArrayList<UserService> userServices = new ArrayList<>();
                            for (Map.Entry<String, Object> serviceItem : serviceItems.entrySet())
                            {
                                // Each entry is loaded on its own: an entry that fails to cast or
                                // load is reported and skipped, so the other services are still
                                // delivered.
                                try
                                {
                                    UserService us = new UserService();
                                    us.load((Map<String, Object>) serviceItem.getValue());
                                    userServices.add(us);
                                }
                                catch (Exception e)
                                {
                                    Base.reportCrash(e);
                                }
                            }

                            listener.onSuccess(userServices.toArray(new UserService[userServices.size()]));
                            userServices.clear();
                        }

                        serviceItems.clear();
                    }
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                ArrayList<String> errorsList = new ArrayList<>();
                for (ApiMessage item : errors)
                {
                    errorsList.add(item.getText());
                }

                listener.onFailure(errorsList.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Sends the user service id and gid; success is signalled through onSuccess(String[]) rather
     * than with a model.
     */
    public void activateService(UserService userService, final ServicesResponseHandler listener)
    {
        final RequestParams params = new RequestParams();
        params.put("id_user_service", userService.getId());
        params.put("get", userService.getGid());

        ApiClient.getInstance().post(activateServiceMethod, params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Есть ли ошибка в отпрвленных данных
                if (errors.isEmpty() == false)
                {
                    ArrayList<String> errorsList = new ArrayList<>();
                    for (ApiMessage item : errors)
                    {
                        errorsList.add(item.getText());
                    }

                    listener.onFailure(errorsList.toArray(new String[errorsList.size()]));
                    errorsList.clear();
                }
                else
                {
                    // Есть ли сообщения в ответе
                    if (data.containsKey("messages") == false)
                    {
                        listener.onFailure(Base.getApiError());
                    }
                    else
                    {
                        ArrayList<String> messsages = new ArrayList<>();
                        try
                        {
                            // The whole "messages" value becomes one string, so the listener gets
                            // a one-element array, or an empty array if the conversion throws.
                            messsages.add(Utils.toString(data.get("messages")));
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                        }
                        listener.onSuccess(messsages.toArray(new String[messsages.size()]));
                        messsages.clear();
                    }
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                ArrayList<String> errorsList = new ArrayList<>();
                for (ApiMessage item : errors)
                {
                    errorsList.add(item.getText());
                }

                listener.onFailure(errorsList.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }

    /**
     * Buys a service and pays for it from the account, since payment_type is always "account".
     * activateImmediately is forwarded to the server as is.
     */
    public void payment(String serviceGid, boolean activateImmediately, final ServicesResponseHandler listener)
    {
        final RequestParams params = new RequestParams();
        params.put("service_gid", serviceGid);
        params.put("activate_immediately", activateImmediately);
        params.put("payment_type", "account");

        ApiClient.getInstance().post(paymentMethod, params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                // Есть ли ошибка в отпрвленных данных
                if (errors.isEmpty() == false)
                {
                    ArrayList<String> errorsList = new ArrayList<>();
                    for (ApiMessage item : errors)
                    {
                        errorsList.add(item.getText());
                    }

                    listener.onFailure(errorsList.toArray(new String[errorsList.size()]));
                    errorsList.clear();
                }
                else
                {
                    // Есть ли данные в ответе
                    if (data.containsKey("data") == false)
                    {
                        listener.onFailure(Base.getApiError());
                    }
                    else
                    {
                        Map<String, Object> paymentData = null;
                        try
                        {
                            paymentData = (Map<String, Object>) data.get("data");
                        }
                        catch (Exception e)
                        {
                            Base.reportCrash(e);
                        }
                        if (paymentData == null)
                        {
                            paymentData = new LinkedTreeMap<String, Object>();
                        }

                        // The response must carry the charged price; without it the call fails and
                        // nothing is written off.
                        if (paymentData.containsKey("price") == false)
                        {
                            listener.onFailure(Base.getApiError());
                        }
                        else
                        {
                            // Example: a price of 15.5 in "data" is passed to
                            // AuthUser.writeOff(15.5) before the listener is told the payment
                            // succeeded.
                            double price = Utils.toDouble(paymentData.get("price"));
                            AuthUser.getInstance().writeOff(price);

                            // "messages" is optional here; if it is missing or not a list, the
                            // listener gets an empty array.
                            ArrayList<String> messagesList = null;
                            if (data.containsKey("messages"))
                            {
                                try
                                {
                                    messagesList = (ArrayList<String>) data.get("messages");
                                }
                                catch (Exception e)
                                {
                                    Base.reportCrash(e);
                                }
                            }
                            if (messagesList == null)
                            {
                                messagesList = new ArrayList<>();
                            }
                            listener.onSuccess(messagesList.toArray(new String[messagesList.size()]));
                            messagesList.clear();
                        }

                        paymentData.clear();
                    }
                }
                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages)
            {
                ArrayList<String> errorsList = new ArrayList<>();
                for (ApiMessage item : errors)
                {
                    errorsList.add(item.getText());
                }

                listener.onFailure(errorsList.toArray(new String[0]));

                super.onFailure(data, errors, messages);
            }
        });
    }
}
