package tech.fenmeria.nvwasupport;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int ah_version_ikjson = 2131820584;
        public static final int ah_version_nvwasupport = 2131820606;
        public static final int app_name = 2131820624;

        private string() {
        }
    }
}
