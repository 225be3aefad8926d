package tech.fenmeria.encrypt;

/**
 * The R class contain the resource id of the component.
 */
public final class R {
  private R() {}

  public static final class string {
    public static final int ah_version_ikencrypt = 2131820581;

    public static final int app_name = 2131820624;

    private string() {}
  }
}
