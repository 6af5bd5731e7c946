/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time string constant.
 */
package jp.bravator.dasshutsu;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.bravator.dasshutsu.permission.C2D_MESSAGE";
  }
}
