/*
 * Holds the package-scoped permission name for cloud-to-device messages as a constant.
 */
package com.tordefen.datingpro;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.tordefen.datingpro.permission.C2D_MESSAGE";
  }
}
