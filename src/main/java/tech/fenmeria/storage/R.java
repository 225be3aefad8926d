package tech.fenmeria.storage;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int ah_version_ikguava = 2131820583;
        public static final int ah_version_ikjson = 2131820584;
        public static final int ah_version_ikstorage = 2131820594;
        public static final int ah_version_ikthread = 2131820595;
        public static final int app_name = 2131820624;

        private string() {
        }
    }
}
