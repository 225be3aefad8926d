package tech.fenmeria.json;

public final class R {
    private R() {}

    public static final class string {
        public static final int ah_version_ikjson = 0x7f110028;
        public static final int app_name = 0x7f110050;

        private string() {}
    }
}
