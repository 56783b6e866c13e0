/*
 * Holds one API call's action path, form params and response handler, so ApiClient can queue it
 * and send it later; equality is by identity.
 */
package com.tordefen.api;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.handlers.ApiResponseHandler;

class ApiRequest
{
  public String url;
  public RequestParams params;
  public ApiResponseHandler handler;

  public ApiRequest(String url, RequestParams params, ApiResponseHandler handler)
  {
    this.url = url;
    this.params = params;
    this.handler = handler;
  }
}
