package tech.fenmeria.iklifecycle;

/**
 * The R class contain the resource id of the component.
 */
public final class R {
  private R() {}

  public static final class string {
    public static final int ah_version_iklifecycle = 2131820585;

    private string() {}
  }
}
