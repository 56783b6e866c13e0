/*
 * Callback base class with empty overloads; callers override only the ones they need.
 * ServicesApiClient picks the overload by the type of result each request produces.
 */
package com.tordefen.datingpro.modules.services.handlers;

import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.services.models.UserService;

public class ServicesResponseHandler
{
    public void onSuccess(Service[] services)
    {

    }

    public void onSuccess(UserService[] services)
    {

    }

    public void onSuccess(Service service)
    {

    }

    public void onSuccess(String[] messages)
    {

    }

    public void onSuccess(int balance)
    {

    }

    public void onFailure(String[] errors)
    {

    }

    public void onSuccess()
    {

    }
}
