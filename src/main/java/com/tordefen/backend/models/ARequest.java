/*
 * Contract for one named request whose payload is batched with others and whose reply part is
 * handed back to it.
 */
package com.tordefen.backend.models;

import java.util.Map;

public abstract class ARequest {
  public abstract String getName();
  public abstract Map<String, Object> getData();
  public abstract void handler(Map<String, Object> response);
}
