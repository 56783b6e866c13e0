/*
 * Callback base with empty default hooks, so a subclass overrides only the success, failure or
 * finish events it needs.
 */
package com.tordefen.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {

  public BackendResponseHandler() {

  }

  public void onSuccess(Map<String, Object> data) {

  }

  public void onSuccess() {

  }

  public void onFailure(String[] errors) {

  }

  public void onFinish() {

  }

}
