/*
 * Polls the backend on a repeating timer, sending one batched call that carries every registered
 * request's payload keyed by that request's name. The reply is split by the same names, and each
 * part goes to its request's handler. One shared instance holds the request list, the active flag,
 * the interval and an in-flight flag. The Handler reposts the runnable after each call finishes,
 * and after each idle tick while inactive.
 */
package com.tordefen.backend.models;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.application.Base;
import com.tordefen.backend.api.BackendApiClient;
import com.tordefen.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackendManager {

  private static BackendManager instance;
  protected ArrayList<ARequest> requests = new ArrayList<>();
  private static final int DEFAULT_TIMEOUT = 60; // seconds
  private boolean active = false;
  private int timeout = DEFAULT_TIMEOUT;
  private boolean isRunning = false;
  public Handler handler = new Handler();

  private Runnable runnable = new Runnable() {
    public void run() {
      execute();
    }
  };

  private BackendManager() {

  }

  public static synchronized BackendManager getInstance() {
    if (instance == null) {
      instance = new BackendManager();
    }
    return instance;
  }

  public static void addRequest(ARequest request) {
    getInstance().requests.add(request);
  }

  public static void addRequests(ARequest[] requests) {
    for (ARequest request : requests) {
      addRequest(request);
    }
  }

  public static void setRequests(ArrayList<ARequest> requests) {
    BackendManager.getInstance().requests = requests;
  }

  public static void removeRequests(ARequest[] requests) {
    for (ARequest request : requests) {
      removeRequest(request);
    }
  }

  public static void removeRequest(ARequest request) {
    getInstance().requests.remove(request);
  }

  /**
   * Only requests whose name appears as a key in the reply are called. A value that is not a map
   * fails the cast, and the onSuccess wrapper below reports that failure.
   */
  public void handleResponse(Map<String, Object> response) {
    for (ARequest request : requests) {
      if (response.containsKey(request.getName())) {
        request.handler((Map<String, Object>) response.get(request.getName()));
      }
    }
  }

  /**
   * With no call in flight, pending ticks are cancelled and a call is sent at once. Otherwise the
   * in-flight call's onFinish schedules the next tick.
   */
  public void start() {
    this.active = true;
    if (!this.isRunning) {
      handler.removeCallbacks(runnable);
      execute();
    }
  }

  public void stop() {
    this.active = false;
    this.timeout = DEFAULT_TIMEOUT;
    handler.removeCallbacks(runnable);
  }

  /**
   * Same rule as start: the new interval applies at once when idle, or from the next onFinish when
   * a call is in flight.
   */
  public void setTimeout(int seconds) {
    this.timeout = seconds;
    if (!this.isRunning) {
      handler.removeCallbacks(runnable);
      execute();
    }
  }

  public void resetTimeout() {
    this.timeout = DEFAULT_TIMEOUT;
  }

  private void execute() {
    if (!this.active) {
      // While inactive no request is sent, but the tick is reposted so the flag is checked again.
      // The default of 60 seconds gives a delay of 60000 ms.
      handler.postDelayed(runnable, this.timeout * 1000);
      return;
    }
    Map<String, Object> data = new HashMap<>();
    for (ARequest request : requests) {
      data.put(request.getName(), request.getData());
    }
    // Set before the call so that start and setTimeout do not fire a second, overlapping request.
    this.isRunning = true;
    BackendApiClient.getInstance().backend(data, new BackendResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> data) {
        try {
          handleResponse(data);
        } catch (Exception e) {
          Base.reportCrash(e);
        }
      }

      @Override
      public void onFailure(String[] errors) {
        Log.e("Heartbeat show", TextUtils.join(", ", errors));
      }

      @Override
      public void onFinish() {
        // Reads the current timeout, so a change made during the call takes effect here.
        isRunning = false;
        handler.postDelayed(runnable, timeout * 1000);
        super.onFinish();
      }
    });
  }

}
