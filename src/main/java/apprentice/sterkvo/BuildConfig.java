package apprentice.sterkvo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
