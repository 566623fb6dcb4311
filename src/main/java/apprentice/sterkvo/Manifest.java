/*
 * Holds the app's two custom permission names as string constants so code can refer to them by
 * field.
 */
package apprentice.sterkvo;

public final class Manifest {

  public static final class permission {
    public static final String MAPS_RECEIVE="apprentice.sterkvo.permission.MAPS_RECEIVE";
    public static final String C2D_MESSAGE="apprentice.sterkvo.permission.C2D_MESSAGE";
  }
}
