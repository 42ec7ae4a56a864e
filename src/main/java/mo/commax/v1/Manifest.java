/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package mo.commax.v1;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "mo.commax.v1.permission.C2D_MESSAGE";
  }
}
