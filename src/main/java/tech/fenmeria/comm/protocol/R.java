package tech.fenmeria.comm.protocol;

/**
 * The R class contain the resource id of the component.
 */
public final class R {
  private R() {}

  public static final class string {
    public static final int ah_version_lubancomm_ext_protocol = 2131820600;

    private string() {}
  }
}
