package tech.fenmeria.logger;

public final class R {
    private R() {}

    public static final class string {
        public static final int ah_version_iklogger = 0x7f11002a;
        public static final int app_name = 0x7f110050;

        private string() {}
    }
}
